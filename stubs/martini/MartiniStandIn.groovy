/*
 * Stand-in for a Martini test jar (a host program no registry serves), run by drivers/martini/Martini
 * as `java <cmdLine> -jar <jar_file> -testclass <X>` in the working directory. It times real work
 * for <X> (martini.iterations rounds, default 5, of a SHA-256 chain and a sort) and writes
 * test-output/performance_results/results.csv (name,duration,success).
 * Make the jar once (it holds only a manifest naming this class and the current classpath):
 *   bin/run stubs/martini/MartiniStandIn.groovy -jar martini-standin.jar
 */
package martini

import helpers.CliParser

import java.security.MessageDigest
import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest

def opts = new CliParser(description: 'MartiniStandIn -testclass X | -jar file').with {
    optional 't', 'testclass', [description: 'test class whose run is timed']
    optional 'j', 'jar', [description: 'write a runnable jar of this stand-in to file']
    it
}.parse(args)

if (opts.jar) {
    def mf = new Manifest()
    mf.mainAttributes[Attributes.Name.MANIFEST_VERSION] = '1.0'
    mf.mainAttributes[Attributes.Name.MAIN_CLASS] = 'martini.MartiniStandIn'
    mf.mainAttributes[Attributes.Name.CLASS_PATH] = System.getProperty('java.class.path').split(File.pathSeparator)
            .collect { new File(it).toURI().toString() }.join(' ')
    new JarOutputStream(new FileOutputStream(opts.jar as String), mf).close()
    return println("wrote ${opts.jar}")
}
if (!opts.testclass) return println('usage: MartiniStandIn -testclass X | -jar file')

def steps = [
        hash: { byte[] b = opts.testclass.bytes; 20000.times { b = MessageDigest.getInstance('SHA-256').digest(b) }; b.length == 32 },
        sort: { def r = new Random(opts.testclass.hashCode()); def l = (1..200000).collect { r.nextInt() }.sort(); l.first() <= l.last() },
]
def rows = ['name,duration,success']
Integer.getInteger('martini.iterations', 5).times {
    steps.each { name, work ->
        long t0 = System.nanoTime()
        def ok = false
        try { ok = work() } catch (e) { println(e) }
        rows << "${opts.testclass}.${name},${(System.nanoTime() - t0).intdiv(1000000)},${ok}"
    }
}
def out = new File('test-output/performance_results')
out.mkdirs()
new File(out, 'results.csv').text = rows.join('\n') + '\n'
println("${rows.size() - 1} results in ${new File(out, 'results.csv')}")
