/*
 * Runs metadata.groovy twice in a temporary root and checks the lines it appends to
 * build.properties and buildlog.properties. Each line names either the newest folder under the
 * group that carries the run id, or NOT FOUND.
 */
import org.junit.Test

class MetadataTest {

    static String metadata(String... a) {
        def out = new ByteArrayOutputStream()
        def saved = System.out
        System.out = new PrintStream(out)
        try {
            new GroovyShell(new Binding(args: a)).run(new File('src/main/groovy/metadata.groovy'), a)
        } finally {
            System.out = saved
        }
        out.toString()
    }

    @Test
    void recordsTheNewestMatchingRunInBuildAndBuildlogProperties() {
        def root = File.createTempDir()
        try {
            def old = new File(root, 'grp/r1_JM7'), newest = new File(root, 'grp/r2_JM7')
            [old, newest, new File(root, 'grp/r3_JM8')]*.mkdirs()
            // r1_JM7 is made a minute older than r2_JM7, so only the modification time decides
            // between them; r3_JM8 has a different id.
            old.lastModified = newest.lastModified() - 60000
            new File(root, 'build.properties').text = 'A=1\n'
            metadata('-p', root.path, '-g', 'grp', '-i', 'JM7', '-t', '10:00', '-b', '12', '-s', 'PASS', '-o', '5')
            // No folder matches JM9, and -t, -s and -o are left out, so the logged line has null
            // in their places and NOT FOUND as the folder.
            metadata('-p', root.path, '-g', 'grp', '-i', 'JM9', '-b', '13')
            assert new File(root, 'build.properties').readLines() == ['A=1', "RESULT_FOLDER=$newest", 'RESULT_FOLDER=NOT FOUND']
            assert new File(root, 'buildlog.properties').readLines() == ["12,10:00,5 mins,PASS,$newest", '13,null,null mins,null,NOT FOUND']
        } finally {
            root.deleteDir()
        }
        // The message comes from CliParser, with the short and long names joined by a comma, and
        // the script prints it into the captured output.
        assert metadata('-p', 'x', '-g', 'y').contains('Missing required option: i, run_id')
    }
}
