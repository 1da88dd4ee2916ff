// Runs the script named by the first argument, handing it the rest as args.
def path = new File(args[0])

def bindings = new Binding()

if (args.length > 1)
	bindings.setVariable( "args", args[1..-1] as String[])
else
	bindings.setVariable( "args", [] as String[])

return new GroovyShell(bindings).parse(path).run()
