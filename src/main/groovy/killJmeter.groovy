/*
 * Parses the required last.json path and shuts JMeter down from it, printing usage on any error.
 */
import drivers.jmeter.JMeter
import helpers.CliParser

def parser = new CliParser(description: 'killJmeter').with {
    required 'f', 'last', [description: "location of last.json"]
    return it
}

try{
    def opts = parser.parse(args)
    JMeter.shutdownJMeter(opts.f)
} catch(Exception e) {
    println(e)
    println(parser.usage) 
}
