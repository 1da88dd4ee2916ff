/*
 * Command-line parser every script uses. Options are declared with flag, optional or required,
 * each with a short name ('_' for long-only), a long name and a map holding description and
 * default. parse(args) returns a plain Map keyed by both names. Options no declaration names are
 * kept under the name they were given, because Processor.createFromCli, runJmeter and the
 * templates each declare only part of one shared argument list.
 */
package helpers

class CliParser {
    String description = ''
    List<Map> options = []

    def flag(Map opts = [:], String shortName, String longName) { declare(opts, shortName, longName, 'flag') }
    def flag(String shortName, String longName, Map opts) { declare(opts, shortName, longName, 'flag') }
    def optional(Map opts = [:], String shortName, String longName) { declare(opts, shortName, longName, 'optional') }
    def optional(String shortName, String longName, Map opts) { declare(opts, shortName, longName, 'optional') }
    def required(Map opts = [:], String shortName, String longName) { declare(opts, shortName, longName, 'required') }
    def required(String shortName, String longName, Map opts) { declare(opts, shortName, longName, 'required') }

    private declare(Map opts, String shortName, String longName, String kind) {
        options << [short: shortName == '_' ? null : shortName, long: longName, kind: kind] + opts
        this
    }

    private Map find(String name) { options.find { it.short == name || it.long == name } }

    Map parse(args) {
        Map res = [:]
        List tokens = (args ?: []) as List
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens[i] as String
            if (!token.startsWith('-') || token == '-') continue
            String name = token.replaceFirst('^--?', '')
            String value = null
            if (name.contains('=')) {
                value = name.substring(name.indexOf('=') + 1)
                name = name.substring(0, name.indexOf('='))
            }
            Map opt = find(name)
            if (opt?.kind == 'flag') {
                value = value ?: 'true'
                put(res, opt, value != 'false')
                continue
            }
            if (value == null) {
                boolean hasNext = i + 1 < tokens.size() && !(opt == null && (tokens[i + 1] as String).startsWith('-'))
                if (hasNext) value = tokens[++i]
                else if (opt) throw new IllegalArgumentException("Missing argument for option: ${name}")
            }
            if (opt) put(res, opt, value)
            else res[name] = value ?: true
        }
        options.each { opt ->
            if (res.containsKey(opt.long)) return
            if (opt.kind == 'required') throw new IllegalArgumentException("Missing required option: ${opt.short ?: ''}${opt.short ? ', ' : ''}${opt.long}")
            if (opt.kind == 'flag') put(res, opt, false)
            else if (opt.containsKey('default')) put(res, opt, opt['default'])
        }
        res
    }

    private static put(Map res, Map opt, value) {
        if (opt.short) res[opt.short] = value
        res[opt.long] = value
    }

    String getUsage() {
        def lines = ["usage: ${description}"]
        options.each { opt ->
            def names = (opt.short ? "-${opt.short}, " : '    ') + "--${opt.long}"
            def extra = (opt.kind == 'required' ? ' (required)' : '') + (opt.containsKey('default') ? " [default: ${opt['default']}]" : '')
            lines << "  ${names.padRight(28)} ${opt.description ?: ''}${extra}"
        }
        lines.join('\n')
    }
}
