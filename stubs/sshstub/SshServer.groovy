/*
 * Local SSH server (Apache MINA sshd, with its SCP subsystem) in place of the remote hosts
 * collectors/ssh/Ssh runs commands on and copies files to/from. Commands run with /bin/sh on
 * this machine as the current user; a pass-through `sudo` (runs its arguments) is put first on
 * their PATH, as the code calls sudo. Accepts one user/password.
 * Start: bin/run stubs/sshstub/SshServer.groovy [port (0 = free port)] [user] [password]
 * (defaults 2222 perf perf); it prints the port, then serves until killed.
 */
package sshstub

import org.apache.sshd.scp.server.ScpCommandFactory
import org.apache.sshd.server.SshServer as MinaServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShellCommandFactory

class SshServer {
    static MinaServer start(int port, String user, String password) {
        def bin = File.createTempDir()
        def sudo = new File(bin, 'sudo')
        sudo.text = '#!/bin/sh\nexec "$@"\n'
        sudo.setExecutable(true)
        def server = MinaServer.setUpDefaultServer()
        server.port = port
        server.keyPairProvider = new SimpleGeneratorHostKeyProvider(new File(bin, 'hostkey.ser').toPath())
        server.passwordAuthenticator = { u, p, s -> u == user && p == password } as PasswordAuthenticator
        def shell = { ch, cmd -> ProcessShellCommandFactory.INSTANCE.createCommand(ch, "PATH=${bin}:\$PATH; export PATH; ${cmd}") } as CommandFactory
        server.commandFactory = new ScpCommandFactory.Builder().withDelegate(shell).build()
        server.start()
        server
    }

    static void main(String[] args) {
        def server = start((args ? args[0] : '2222') as int, args.length > 1 ? args[1] : 'perf', args.length > 2 ? args[2] : 'perf')
        println "SSH stand-in listening on port ${server.port}"
        Thread.currentThread().join()
    }
}
