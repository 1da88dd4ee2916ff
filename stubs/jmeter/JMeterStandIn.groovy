/*
 * Stand-in for JMeter in non-GUI mode (a host program no registry serves), started by the
 * executable stubs/jmeter/jmeter that JMETER_EXECUTABLE names:
 *   stubs/jmeter/jmeter -n -t plan.jmx -l result.csv -j jmeter.log -Jname=value...
 * It reads the plan's ThreadGroups (ThreadGroup.num_threads, LoopController.loops, -1 = until
 * stopped) and the HTTPSamplerProxy samplers in their trees (protocol, domain, port, path,
 * method), with ${__P(name,default)} taken from the -J options, makes the requests and appends one
 * JMeter CSV row per sample to the -l file (field names first when
 * jmeter.save.saveservice.print_field_names=true, a Hostname column when
 * jmeter.save.saveservice.hostname=true). It listens on the UDP port jmeterengine.nongui.port
 * (default 4445); Shutdown or StopTestNow ends the test after the samples in flight.
 */
import java.util.concurrent.atomic.AtomicInteger

def opts = [:], props = [:]
for (int i = 0; i < args.length; i++) {
    if (args[i].startsWith('-J')) { def kv = args[i].substring(2).split('=', 2); props[kv[0]] = kv.length > 1 ? kv[1] : '' }
    else if (args[i] in ['-t', '-l', '-j']) { opts[args[i]] = args[i + 1]; i++ }
}
def log = new File(opts['-j'] ?: 'jmeter.log')
log << "${new Date()} stand-in JMeter ${args.join(' ')}\n"
def plan = new XmlParser().parseText(new File(opts['-t']).text.replaceAll(/\$\{__P\(([^,)]+),?([^)]*)\)\}/) { all, k, d -> props[k] ?: d })
def hostname = props['jmeter.save.saveservice.hostname'] == 'true'
def resultFile = new File(opts['-l'])
def out = new PrintWriter(new FileWriter(resultFile, true))
if (resultFile.length() == 0 && props['jmeter.save.saveservice.print_field_names'] == 'true')
    out.println('timeStamp,elapsed,label,responseCode,responseMessage,threadName,dataType,success,failureMessage,bytes,sentBytes,grpThreads,allThreads,URL,Latency,' + (hostname ? 'Hostname,' : '') + 'IdleTime,Connect')
def csv = { v -> v = String.valueOf(v); v =~ /[,"\n]/ ? '"' + v.replace('"', '""') + '"' : v }
def host = InetAddress.localHost.hostName

def running = true
def port = (props['jmeterengine.nongui.port'] ?: '4445') as int
def udp = new DatagramSocket(port)
Thread.startDaemon {
    def buf = new byte[64]
    while (running) {
        def packet = new DatagramPacket(buf, buf.length)
        try { udp.receive(packet) } catch (IOException e) { break }
        def cmd = new String(buf, 0, packet.length, 'ASCII')
        log << "${new Date()} command received: ${cmd}\n"
        println "Command ${cmd} received from ${packet.address}"
        if (cmd in ['Shutdown', 'StopTestNow']) running = false
    }
}
println "Waiting for possible Shutdown/StopTestNow message on port ${port}"

def allThreads = new AtomicInteger(), samples = new AtomicInteger(), threads = []
plan.'**'.findAll { it instanceof Node && it.name() == 'ThreadGroup' }.eachWithIndex { tg, g ->
    def tgProp = { n -> tg.'**'.find { it instanceof Node && it.@name == n }?.text() }
    def siblings = tg.parent().children()
    def samplers = siblings[siblings.indexOf(tg) + 1].'**'.findAll { it instanceof Node && it.name() == 'HTTPSamplerProxy' }
    int loops = tgProp('LoopController.loops') as int
    def active = new AtomicInteger()
    (1..(tgProp('ThreadGroup.num_threads') as int)).each { t ->
        threads << Thread.start {
            active.incrementAndGet(); allThreads.incrementAndGet()
            for (int i = 0; running && (loops < 0 || i < loops); i++) samplers.each { s ->
                if (!running) return
                def p = { n -> s.children().find { it.@name == n }?.text() ?: '' }
                def url = "${p('HTTPSampler.protocol') ?: 'http'}://${p('HTTPSampler.domain')}${p('HTTPSampler.port') ? ':' + p('HTTPSampler.port') : ''}${p('HTTPSampler.path')}"
                long start = System.currentTimeMillis(), connect = 0, latency = 0
                def code, msg, bytes = 0
                try {
                    def c = new URL(url).openConnection()
                    c.requestMethod = p('HTTPSampler.method') ?: 'GET'
                    c.connect(); connect = System.currentTimeMillis() - start
                    code = c.responseCode; msg = c.responseMessage; latency = System.currentTimeMillis() - start
                    bytes = ((code < 400 ? c.inputStream : c.errorStream)?.bytes?.length ?: 0)
                } catch (Exception e) {
                    code = "Non HTTP response code: ${e.class.name}"; msg = "Non HTTP response message: ${e.message}"
                }
                boolean ok = code instanceof Integer && code < 400
                def row = [start, System.currentTimeMillis() - start, s.@testname, code, msg, "${tg.@testname} ${g + 1}-${t}",
                           ok ? 'text' : '', ok, '', bytes, 0, active.get(), allThreads.get(), url, latency] + (hostname ? [host] : []) + [0, connect]
                synchronized (out) { out.println(row.collect(csv).join(',')); out.flush() }
                samples.incrementAndGet()
            }
            active.decrementAndGet(); allThreads.decrementAndGet()
        }
    }
}
threads*.join()
running = false
udp.close()
out.close()
log << "${new Date()} end of run, ${samples.get()} samples\n"
println "summary = ${samples.get()} samples\n... end of run"
