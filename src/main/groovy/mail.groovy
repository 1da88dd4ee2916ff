/*
 * With more than two arguments, parses recipients, subject and body options and sends one mail;
 * otherwise it returns null.
 */
import helpers.CliParser
import helpers.Mailer

if(args.length > 2){
	def parser = new CliParser(description: "Initialize ${this.class.name} from CliParser")
	parser.with {
	    required 't', 'to',      [description: "recipients"]
	    required 's', 'subject', [description: "subject"]
	    optional 'b', 'body',    [description: "raw body"]
	    optional 'f', 'file',    [description: "read file as body"]
	}

	def opts = parser.parse(args)
	println (opts)
	println (args)

	// The mail body is the whole text of the file named by -f, else the -b text.
	Mailer.mail(opts.to, opts.subject, opts.f ? new File(opts.f).text : opts.b)
} else { //not a valid parameters set
	return null
}
