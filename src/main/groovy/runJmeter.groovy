/*
 * Runs a JMeter test from command-line options and, unless the process option is 'false',
 * processes its results with the default JMeter templates; any exception prints the usage text and
 * ends the script with that exception.
 */
import drivers.jmeter.JMeter
import helpers.CliParser
import processors.Processor

//// Run Jmeter Test
// command line options
def parser = new CliParser(description:'runJMeter').with {
	optional 'p', 'process', [description: 'process results', default:'true']
	it

}

try{
	def opts=parser.parse(args)
	println opts

	def runner = JMeter.fromCli(args)?.run()

	if ( runner && (opts.process != 'false')){
		println 'processing default reports'
		def p = new Processor( result_dir: runner.result_dir, args:args)
		return p.processDefaultTemplatesJmeter()
	}

} catch (Exception e) {
	println parser.usage
	throw e
}
