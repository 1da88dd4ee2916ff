/*
 * Tests CliParser in two ways. The killJmeter script is run in-process with no arguments, with
 * System.out captured to read its usage text, and a parser built with required, optional and flag
 * options is checked against short names, long names, defaults, flags and undeclared options.
 */
package helpers

import org.junit.Test

import static groovy.test.GroovyAssert.shouldFail

class CliParserTest {

    // the killJmeter script's parser, run as the script runs it
    @Test
    void scriptWithoutItsRequiredOptionPrintsUsage() {
        def out = new ByteArrayOutputStream()
        def saved = System.out
        // System.out is replaced for the whole JVM, so the finally block restores it for later
        // tests.
        System.out = new PrintStream(out)
        try {
            new GroovyShell(new Binding(args: [] as String[])).run(new File('src/main/groovy/killJmeter.groovy'), [] as String[])
        } finally {
            System.out = saved
        }
        assert out.toString().contains('Missing required option: f, last')
        assert out.toString().contains('--last')
    }

    @Test
    void readsShortLongAndDefaultsAndKeepsUndeclaredOptions() {
        def parser = new CliParser(description: 'd').with {
            required 'c', 'current_path', [description: 'current']
            optional 'd', 'diff_threshold', description: 'threshold', default: '5'
            optional '_', 'useStdout', [description: 'long only']
            flag 'x', 'skip', [description: 'flag']
            it
        }
        // '-r' is not declared, and '--useStdout=yes' uses the long form with '='.
        def opts = parser.parse(['--current_path', 'a.csv', '-r', 'dir', '--useStdout=yes'] as String[])
        assert opts.c == 'a.csv' && opts.current_path == 'a.csv'
        assert opts.d == '5' && opts.diff_threshold == '5'
        // The short name '_' marks an option as long-only, so no key is stored under '_'.
        assert opts.useStdout == 'yes' && !opts.containsKey('_')
        // A flag that is not given reads false under both of its names.
        assert opts.x == false && opts.skip == false
        assert opts.r == 'dir'
        assert parser.parse(['-c', 'b', '-x'] as String[]).skip == true
        // '-c' with no value after it fails the parse with an IllegalArgumentException.
        shouldFail(IllegalArgumentException) { parser.parse(['-c'] as String[]) }
    }
}
