/*
 * Sends an HTML mail through Ant's mail task, with the sender address built from the local host
 * name, and returns the result of that task call.
 */
package helpers

class Mailer {
    public static mail(def to, def subject, def body) {
        def host = java.net.InetAddress.getLocalHost().getHostName()
        AntBuilder ant = new AntBuilder()
        
        return ant.mail(mailhost:System.getProperty('mail.host') ?: System.getenv('MAIL_HOST') ?: "mail.example",
            mailport:System.getProperty('mail.port') ?: System.getenv('MAIL_PORT') ?: 25,
            messagemimetype:"text/html",
            subject:subject,
            tolist:to
        ) {
            from(address:"$host-no-reply@mailer.example") 
            message(body)
        }
    }
}
