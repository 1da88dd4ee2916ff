/*
 * Local SMTP server for runs (GreenMail, a served package), standing in for the mail hosts the
 * scripts name. Start: bin/run stubs/smtpServer.groovy [port] [folder]   (port: SMTP_PORT, else 3025;
 * folder: where each received message is stored as <n>.eml, default ./mails). Point the scripts at it
 * with MAIL_HOST=localhost MAIL_PORT=<port>. Ctrl-C stops it.
 */
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup

int port = (args ? args[0] : System.getenv('SMTP_PORT') ?: '3025') as int
def folder = new File(args.length > 1 ? args[1] : 'mails')
folder.mkdirs()
def mail = new GreenMail(new ServerSetup(port, '127.0.0.1', ServerSetup.PROTOCOL_SMTP))
mail.start()
println "SMTP stand-in listening on localhost:${port}, storing messages in ${folder.absolutePath}"
int seen = 0, copies = 0
def ids = [] as Set
while (true) {
    // GreenMail keeps one copy per recipient, listed by mailbox: store each Message-ID once
    mail.waitForIncomingEmail(Long.MAX_VALUE, copies + 1)
    def all = mail.receivedMessages
    copies = all.size()
    all.findAll { ids.add(it.messageID) }.each { m ->
        new File(folder, "${++seen}.eml").withOutputStream { m.writeTo(it) }
        println "received ${seen}.eml: '${m.subject}' to ${m.allRecipients?.join(', ')}"
    }
}
