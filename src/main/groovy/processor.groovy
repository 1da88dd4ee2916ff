/*
 * Dispatches a template path given on the command line to a Processor built from the remaining
 * arguments. A key in all_map runs its mapped default routine; otherwise the path is tried as a
 * class, then a directory, then a file, stopping at the first that reports success, and printing
 * usage if none does.
 */
import groovy.json.JsonSlurper
import processors.Processor

all_map = [
'jmeter.all': { p -> p.processDefaultTemplatesJmeter() }
]

/// run command
def process(args){

	def template_path = args[0]
	def template_args = args[1..-1] as String[]

	// 'last' as the last argument stands for the result_dir stored in last.json
	if (template_args[-1] == 'last'){
		// Only the final argument is swapped, with the value read from last.json in the working
		// directory, before the processor parses the arguments.
		template_args[-1]  = new JsonSlurper().parse(new File("last.json")).result_dir
	}
	println template_args

	def p = Processor.createFromCli(template_args)

	// check for default processors
	if (all_map[template_path]) {
		println "Hello"
		all_map[template_path](p)
		return
	}

	// let the processor attempt to process template by itself
	// attempt to read template as a directory - or as a file
	if (! p.processTemplateByClass(template_path) ){

		if (! p.processTemplateDirectory(template_path) ){

			// As the last fallback, success here returns early so the usage text is skipped.
			if ( p.processTemplateFile(template_path)){
				println "processed file: ${template_path}"
				return
			}

			println "\nUsage: \n\t1. run all registered jmeter processors \n\t\tjmeter.all -r <result_dir> <optional args>\n\t2. run specific default processor \n\t\tjmeter.<classname> -r <result_dir> <optional args>\n\t3. run processors from template directory \n\t\ttemplate_dir -r <result_dir> <optional args>\n\tExample: \n\t\t1 jmeter.all -r Repo/2015-06-30_16.07__service_test_8074d6d2-047c-4ed8-b432-e1e48d3825cc\n\t\t2.jmeter.Summary -r Repo/2015-06-30_16.07__service_test_8074d6d2-047c-4ed8-b432-e1e48d3825cc\n\t\t3.teplates -r Repo/2015-06-30_16.07__service_test_8074d6d2-047c-4ed8-b432-e1e48d3825cc\n\t"


		}else
			println "processed directory: ${template_path}"

	}else
		println "processed class: ${template_path}"

}

this.process(args)
