/*
 * Turns a test-result directory into report files by running template scripts or classes against a
 * configured Processor instance. A Processor is built from a map or from command-line arguments,
 * and `parseCli`/`setExtras` fold processor-specific options into `extras`. A template receives
 * the processor and calls its `write*` helpers. Every helper ends in `write()`, which sends text
 * to the current `writer` and flushes it. Calling `useFileWriter` (or
 * `run`/`writeHtml`/`writeJson` with a filename) first sends that text to a file under `out_dir`;
 * otherwise it goes to whatever writer was set before, or to stdout after `createFromCli`.
 */
package processors

import com.intuit.tools.CsvReader
import com.intuit.tools.Datavore
import drivers.jmeter.JMeter
import groovy.json.JsonBuilder
import groovy.json.JsonSlurper
import groovy.transform.CompileStatic
import groovy.transform.ToString
import groovy.xml.MarkupBuilder
import helpers.CliParser
import processors.common.Partials
import processors.jmeter.registered
import processors.gatling.registered as gatlingRegistered

@ToString(includeNames=true)
class Processor{
	@Delegate
	Partials processorPartials = new Partials()
	
	boolean useStdout = false
	
	/**
	 * `result_dir` is the base directory for relative input lookups in `parseJson`, `parseCsv`,
	 * `parseCsvSelect`, `jmeterFromJson` and `resultFileExists`.
	 */
	String result_dir = '.',comparison_dir = '',comparison_file = ''
	String out_dir
	
	// Command line args passed to this processor
	List<String> args = []
	
	// Any extra arguments passed to this processor that are not part of the Processor API from the commandline
	Map extras = [:]
	
	/**
	 * The current output target of `write()`; it is only set by `createFromCli`, `useFileWriter`
	 * or a caller, and `write()` throws a NullPointerException while it is null.
	 */
	Writer writer
	/**
	 * Rebuilt on each `run()` over a fresh buffer, so markup from one run never leaks into the
	 * next.
	 */
	MarkupBuilder markup
	
	public Processor(Map opts){
		// Copies an option only when its value is Groovy-truthy, so false, empty or zero values
		// keep the defaults; an `extras` entry goes through `setExtras`, which also appends to
		// `args`.
		this.metaClass.properties.each{ return (it.name!='args' && opts[it.name])?(this[(it.name)] = opts[it.name]):null} // populate API properties
		// `args` is skipped above so the given tokens are appended to, rather than replace, any
		// already added by `setExtras`.
		if(opts.args) this.args.addAll(opts.args)
		
		if(!result_dir){
			println("Warning: result_dir is empty")
			result_dir = '.'
		}
		
		// Sensible output locations
		
		out_dir = out_dir?:(result_dir+"/results")
	}
	
	// Unknown properties are looked up in the extra cli arguments
	def propertyMissing(String name){
		// Lets templates read CLI extras as properties, e.g. `processor.threads` returns
		// `extras.threads`, or null when it is absent.
		extras[name]
	}

	/**
	 * The closure runs with the parser as delegate, so callers declare extra options before
	 * parsing; returns null after printing help or on a parse error.
	 */
	public static Processor createFromCli(String[] args, Closure parseAdditionalCliArgs = {null}){
		def parser = new CliParser(description:"Initialize ${Processor.class.name} from CliParser")
		// Always required.
		parser.with{
			flag('h','help',[description:'usage'])
			optional( "r" , "result_dir" , [description:"result/repo directory - where the input files live" , "default" : "."] )
			optional( "o" , "out_dir" , [description:"output directory - where to place output files"] )
			flag(              "_" , "useStdout" , [description:"write to stdout instead of file"] )
		}
		// Processor-specific arguments
		parser.with(parseAdditionalCliArgs)
		
		try {
			def opts = parser.parse(args)
			
			if("." == opts.r){
				println("Processor.createFromCli(args) - Warn: result_dir is pointing to current directory('.')")
			}
			
			if(!opts.h){
				// Sensible output locations
				opts.out_dir = opts.out_dir?:"${opts.result_dir}/results"
				
				// Stdout is the default writer; `write()` warns while it is still this PrintWriter
				// unless `useStdout` is set.
				def p = new Processor(result_dir: opts.result_dir, out_dir: opts.out_dir, useStdout: opts.useStdout,args:args).with{
					writer = new PrintWriter(System.out)
					it
				}
				
				
				// Clear out the expected properties leaving the processor-specific properties
				p.metaClass.properties.each{ opts.remove(it.name) } 
				// This assignment calls `setExtras`, so each leftover option is merged into
				// `extras` and also re-encoded onto the end of `args`.
				p.extras = opts
				return p
			}else{
				println(parser.usage)
			}
		} catch (Exception e) {
			println("${Processor.class.name}: ${e.message}")
			println(parser.usage)
			println("Acutual parameters: " + args)
		}
		null
	}
	/**
	 * 
	 * @param args	member list<string> or args like from {@link Processor#run}
	 * @param cl	cli closure
	 * @return all cli values as map, an empty map when there are no args, or null on a parse error
	 */
	
	public static Map parseCli(List<String> args, Closure cl ={null}){
		
		def parser = new CliParser(description:"cli arguments")
		parser.with(cl)
		
		// The closure has already run on the parser; an empty map makes `parseCli(Closure)` leave
		// `extras` unchanged.
		if(null==args || args.size() == 0) return [:]
		
		try{
			parser.parse(args)
		} catch (Exception e) {
			println(parser.usage)
			// As the catch block's last expression, null becomes the method result; on success the
			// parse result is returned.
			null
		}
		
	}
	
	@CompileStatic
	public Map parseCli(Closure cl){
		Map opts = Processor.parseCli(this.args,cl)
		// Both null and an empty map are falsy, so a failed or empty parse merges nothing.
		if(opts) extras<<opts
		extras
	}
	
	@CompileStatic
	public Processor setExtras(Map m){
		extras<<m
		// Each entry becomes option tokens: one-character keys get a single dash, longer keys two,
		// e.g. `[x:1, threads:5]` appends `-x 1 --threads 5`.
		m.each{k,v->
			String kk = k.toString()
			args << ((kk.size()==1?'-':'--')+kk)
			args<< v.toString()
		}
		
		this
	}
	
	@CompileStatic
	public static Object parseJson(File json){
		new JsonSlurper().parse(json)
	}
	@CompileStatic
	public Object parseJson(String jsonName){
		return Processor.parseJson(new File(result_dir,jsonName))
	}
	
	@CompileStatic
	public static Datavore parseCsv(File csv){
		return CsvReader.parse(csv)
	}
	@CompileStatic
	public Datavore parseCsv(String csvName){
		return Processor.parseCsv(new File(result_dir,csvName))
	}
	
	@CompileStatic
	public static Datavore parseCsvSelect(File csv,String select){
		return CsvReader.parseSelect(csv,select)
	}
	@CompileStatic
	public Datavore parseCsvSelect(String csvName,String select){
		return Processor.parseCsvSelect(new File(result_dir,csvName),select)
	}
	
	@CompileStatic
	public static JMeter jmeterFromJson(File json){
		return JMeter.fromJson(json)
	}
	@CompileStatic
	public JMeter jmeterFromJson(){
		// Reads `results/metadata.json` under `result_dir`, not under `out_dir`.
		return JMeter.fromJson(new File(result_dir, "results/metadata.json"))
	}
	
	@CompileStatic
	public static processorSidebar(parent,runInfo){
		Partials.sidebar(parent,runInfo)
	}
	
	/**
	 * New style to run a processor - call directly from a template object instead of CLI, with or without cli args 
	 */
	@CompileStatic
	String run(String name,Closure cl){
		// Opens the output file first; the closure's output is buffered and written in one call at
		// the end, so the file only gets content after the closure finishes.
		if(!useStdout)
			useFileWriter(name)
		
		StringWriter sw =new StringWriter()
		
		// By using the markup here, we can assume all run()s produce HTML though this is not part of the run() api contract
		markup = new MarkupBuilder(new IndentPrinter(sw, " ", true))
		
		// With this delegate, names the closure's owner does not resolve, such as `markup` or
		// `write`, are looked up on the processor.
		cl.delegate = this
		cl()
		
		write(sw.toString())
		
	}
	
	/**
	 * Writes all subsequent calls of {@link #write} to file for {@link #run}. File will be in {@link #out_dir}.
	 * @param name Name of the file will appear in the {@link #out_dir}
	 * @return this
	 */
	@CompileStatic
	Processor useFileWriter(String name) {
		// In stdout mode the existing writer is kept.
		if(useStdout)
			return this
		
		File f = new File(out_dir, name)
		println ("Write result to " + f)
		
		// `name` may contain subdirectories, e.g. `html/index.html` creates `out_dir/html` before
		// the file is opened.
		if(!f.parentFile.exists()) f.parentFile.mkdirs()
		// FileWriter truncates an existing file, so each call starts that file afresh; the file
		// written before is closed.
		if(writer instanceof FileWriter) writer.close()
		writer = new FileWriter(f)
		
		this
	}
	
	/**
	 * Helper method to mark up HTML closures.
	 * @param htmlBodyClosure
	 * @return the string -> <html> htmlBodyClosure </html>
	 */
	String writeHtml(Closure htmlBodyClosure){
		def sw = new StringWriter()
		def mb = new MarkupBuilder(new IndentPrinter(sw, " ", true))
		htmlBodyClosure.delegate = mb
		// `html` wraps the body in an html element; with `mb` as delegate, tag calls inside the
		// closure become child elements.
		mb.html(htmlBodyClosure)
		
		// `write` returns the StringWriter itself; the declared String return type converts it to
		// its text.
		write(sw)
	}
	
	/**
	 * Writes to to filename given the htmlBodyClosure
	 * @see #writeHtml(Closure)
	 */
	@CompileStatic
	String writeHtml(String filename,Closure htmlBodyClosure){
		useFileWriter(filename)
		writeHtml(htmlBodyClosure)
	}
	
	/**
	 * Generic write to the current {@link #writer} and returns what was written
	 * @param to_write
	 */
	@CompileStatic
	String write(Object to_write){
		// A FileWriter is not a PrintWriter, so this warns only while output still goes to the
		// stdout writer from `createFromCli` or another PrintWriter.
		if(!useStdout && writer instanceof PrintWriter){
			println("Warning:\tWriting to stdout only. To write to file, call useFileWriter(filename) or set writer property before calling write*. ")
		}
		writer.write(to_write.toString())
		// Flushing on every write makes output appear even though the writer is never closed here.
		writer.flush()
		to_write
	}
	
	/**
	 * Convenience - calls {@link #useFileWriter} then {@link #write}
	 * 
	 * Given filename, write an obj.toString()
	 */
	@CompileStatic
	Object write(String filename,Object to_write){
		useFileWriter(filename)
		write(to_write)
	}
	
	/**
	 * Writes given obj to json equivalent.
	 * @param obj Some Groovy POJO/POGO
	 * @param pretty default false, if true uses {@link JsonBuilder#toPrettyString()} - otherwise {@link JsonBuilder#toString()}
	 */
	@CompileStatic
	String writeJson(Object obj,def pretty=false){
		JsonBuilder json = new JsonBuilder(obj)
		write(pretty?json.toPrettyString():json.toString())
	}
	
	/**
	 * convenience method for {@link #useFileWriter(String)} and {@link #writeJson(Object, Object)}
	 * writes json to filename relative to {@link #out_dir}
	 */
	@CompileStatic
	String writeJson(String filename, Object obj,def pretty=false){
		useFileWriter(filename)
		writeJson(obj,pretty)
	}
	
	@CompileStatic
	private String csvHelperValueToString(val){
		// Standardize how to represent dates.
		def res = val
		if(res in Date){
			// Dates become epoch milliseconds, e.g. `new Date(0)` is written as `0`.
			res = ((Date) res).getTime()
		}
		// With no quoting, commas inside a value would shift columns, so `a,b` becomes `aCOMMAb`.
		res.toString().replace(',','COMMA')
	}
	
	@CompileStatic
	private String writeCsvListOfList(List list){
		// An empty list still writes an empty string, which leaves a file opened by
		// `useFileWriter` empty.
		if(list.size()==0)
		{
			return write("")
		}
		
		StringWriter writer = new StringWriter()
		list.each{
			// Each inner list becomes one row with no header line.
			writer.write(it.collect{csvHelperValueToString(it)}.join(",")+"\n")
		}
		
		write(writer)
	}
	
	/**
	 * Writes the given objList to the current writer in CSV format
	 * 
	 * @param objList		Some list of objects
	 * @return the output in CSV format
	 */
	String writeCsv(List<Object> objList){
		if(objList.size()==0)
		{
			return write("")
		}
		def sw = new StringWriter()
		def headers = []
		def first = objList[0]
		// The type of the first element decides the format for the whole list.
		if(first instanceof List){
			return writeCsvListOfList(objList)
		}
		if(first instanceof Map){
			// Headers come only from the first map's keys; a later row that lacks a key gets
			// `null` in that column.
			headers = first.keySet()
		}else{
			// Assumption is that all row objects share the same headers as first in the objList
			headers = first.class.declaredFields.findAll { !it.synthetic }.collect { it.name }
		}
		
		// For plain objects, the headers are the non-synthetic fields declared on the first row's
		// class, without inherited ones, and `row[it]` reads each field as a property by name.
		sw.write(headers.join(",")+"\n")
		objList.each{ row ->
			sw.write(
				headers.collect{
					csvHelperValueToString(row[it])
				}.join(",") + "\n"
			)
		}
		
		write(sw)
	}
	
	/**
	 * called from the result repository directory this processes the template directory from root of the repository instead of from within the GAR.
	 * @param template_path		path to template directory e.g. src/main/templates
	 */
	boolean processTemplateDirectory(String template_path) {
		def path = new File(template_path)
		if(path.exists()){
			if(path.isDirectory()){
			
				// Only top-level names ending in `groovy` are run, in the order `File.list()`
				// gives; one failing template neither stops the others nor changes the `true`
				// result.
				path.list().findAll{
					it.endsWith("groovy") 
				}.each{ file ->
					println("${path}, ${file}")
					processTemplateFile("${path}/${file}")
				}
			
				return true
			}else{
				println("template path is not directory")
			}
		}else{
			println("template path not found ${template_path}")
		}
		
		false
	}
 
	/**
	 * Processes just a single template
	 */
	boolean processTemplateFile(String file){
		def path = new File(file)
		
		if(path.exists()){
			
			try {
				def bindings = new Binding()
				// The script body sees an empty `args`, as if it were run with no command-line
				// arguments.
				bindings.setVariable("args", new String[0])
				
				def t = new GroovyShell(bindings).parse(path)
				
				// The script body runs first, so its top-level setup is in place before its
				// `template` method receives this processor.
				t.run()
				t.template(this)
				
				return true
			} catch (Exception e) {
				e.printStackTrace()
				// log it, but don't rethrow. we want to continue
			}
		}else{
			println("template path not found ${file}")
		}
		
		false
	}
	
	boolean processDefaultTemplatesJmeter(){
		Boolean good = true
		 
		// Each name is still tried after a failure, but one failure makes the result false.
		registered.all.each{ def r = processTemplateByClass(it); if(!r) good = r }
		
		good
	}
	boolean processDefaultTemplatesGatling(){
		Boolean good = true

		gatlingRegistered.all.each{ def r = processTemplateByClass(it); if(!r) good = r }

		good
	}
	
	/**
	 * Known class name relative to the processors package
	 */
	boolean processTemplateByClass(String cls){
		try {
			def gcl = new GroovyClassLoader()
			// Resolves the name under the `processors` package and may compile it from a script
			// source; `template` is called on the class itself, so it must be a static method.
			def t = gcl.loadClass("processors."+cls,true,false)
			
			t.template(this)
			
			return true
		} catch(Exception e) {
			println("processTemplateByClass - Error - ${e.message}")
		}
				
		// log it, but don't rethrow. we want to continue
		false
	}

	/**
	 * Processes a template script found on the classpath
	 * @return true if were able to run it.
	 */
	boolean processTemplateFileFromClasspath(String path,String[] _args=[]){
		def input = getClass().getClassLoader().getResourceAsStream(path)?.text
		// Both a missing resource (null) and an empty one are falsy and reach the error branch.
		if(input){
			try {
				def bindings = new Binding()
				bindings.setVariable("args", _args)
				
				def t = new GroovyShell(bindings).parse(input)
				
				t.run()
				t.template(this)
				
				return true
			} catch (Exception e) {
				// log it, but don't rethrow. we want to continue
				println("processTemplateFileFromClasspath - Error - ${e.message}")
			}
		}else{
			println("Error: no file with ${path} was found in in classpath.")
		}
		
		false
	}
	
	/**
	 * Does the file exist in the result directory for this specific processor.
	 */
	boolean resultFileExists(String fln){
		return new File(result_dir,fln).exists()
	}
	
	/**
	 * Runs the script at path (or path.groovy) and returns the script object if the file exists, null otherwise
	 */
	static Object load(String path, String[] args=[]){
		def f = new File(path)
		if(f.exists()){
			def bindings = new Binding()
			bindings.setVariable("args", args)
			
			def t = new GroovyShell(bindings).parse(f)
			
			t.run()
			return t
		}
		
		// The fallback appends the extension, e.g. `load("report")` tries `report`, then
		// `report.groovy`; the script is returned after its body has run, so callers can call its
		// methods.
		f = new File(path+".groovy")
		if(f.exists()){
			def bindings = new Binding()
			bindings.setVariable("args", args)
			
			def t = new GroovyShell(bindings).parse(f)
			
			t.run()
			return t
		}
		
		null
		
	}
	
	/**
	 * Convenience for debugging purposes
	 * @param cl	filter applied to the descriptions of this class' methods
	 * @return		the result of println, the filtered methods list is printed to stdout
	 */
	static Object printMethods(Closure cl = {true}){
		// The filter is applied to the string form of each metaClass method, e.g.
		// `{it.contains('write')}`.
		println(Processor.metaClass.methods*.toString().findAll(cl).join('\n'))
	}
	
}
