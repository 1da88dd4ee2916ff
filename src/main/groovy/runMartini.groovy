/*
 * Runs a Martini test from command-line options (every String property of Martini, e.g.
 * --jar_file, --testclass, --cmdLine) and records it under --result_basepath.
 */
import drivers.martini.Martini

return Martini.fromCli(args)?.run()
