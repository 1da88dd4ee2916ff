/*
 * Drives Ssh against an SshServer started on a free port with user perf and password secret. The
 * ssh.host and ssh.port properties are set to localhost and that server's port, while the Ssh
 * object itself is built with host remotebox. Because the server runs locally, the remote side of
 * each copy is also inside the temp directory.
 */
package collectors.ssh

import org.junit.Test
import sshstub.SshServer

class SshTest {

    // nothing in src calls Ssh, so the class itself, against the local SSH stand-in
    @Test
    void execBackgroundPskillAndCopyBothWays() {
        def server = SshServer.start(0, 'perf', 'secret')
        def dir = File.createTempDir()
        System.setProperty('ssh.host', 'localhost')
        System.setProperty('ssh.port', server.port as String)
        try {
            def ssh = new Ssh(host: 'remotebox', user: 'perf', password: 'secret', trust: true)
            assert ssh.exec('echo hi $((40+2))').trim() == 'hi 42'
            // grep -v grep removes the grep process itself, so the count covers only the sleep
            // command.
            def count = { ssh.exec("ps -ef | grep 'sleep 4242' | grep -v grep | wc -l").trim() }
            ssh.background('sleep 4242')
            // Gives the background command time to start before the count is taken.
            Thread.sleep(500)
            assert count() == '1'
            ssh.pskill("'sleep 4242'")
            assert count() == '0'
            new File(dir, 'up.txt').text = 'up'
            // with creates the directory and yields its path as the copy target.
            ssh.copyLocal(new File(dir, 'up.txt').path, new File(dir, 'remote').with { mkdir(); path })
            assert new File(dir, 'remote/up.txt').text == 'up'
            ssh.copyRemote(new File(dir, 'remote/up.txt').path, new File(dir, 'back').with { mkdir(); path })
            assert new File(dir, 'back/up.txt').text == 'up'
        } finally {
            System.clearProperty('ssh.host')
            System.clearProperty('ssh.port')
            server.stop(true)
            dir.deleteDir()
        }
    }
}
