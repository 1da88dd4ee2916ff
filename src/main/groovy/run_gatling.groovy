/*
 * Parses command-line options for a Gatling load test, then builds a Gatling driver from them and
 * runs it through Maven. Parsed options flow from the CliParser closure into named constructor
 * arguments of the driver. runMvn is the only call made on the driver, and the Groovy truth of its
 * return value picks the success or failure message. If parsing throws, a usage text is printed
 * and the script returns before any driver is built.
 */
import drivers.gatling.Gatling
import helpers.CliParser

// Parse CLI Args
def opts = null
// Any exception from building the parser or parsing is caught below and reported as missing
// required arguments, whatever its real cause.
try{
    opts = new CliParser(
            description: "gatling runner"
    ).with {
        // required args
        required 'p', 'project_path', description: 'path to folder containing gatling test, the one with POM.xml in it'
        required 'c', 'simulation_class', description: 'name of simulation class to run'
        required 'b', 'base_url', description: 'url to run test against, ex: https://perf-test.example/app1 '

        // optional args
        optional 'n', 'number_users', description: 'number_users, defaults to default value in gatling test'
        optional 'a', 'ramp_up_time', description: 'ramp up time, defaults to default value in gatling test'
        optional 's', 'steady_state_time', description: 'steady state time, defaults to default value in gatling test'
        optional 'm', 'max_tps', description: 'max/peak tps,  defaults to default value in gatling test if applicable'
        optional 'w', 'workspace', description: 'root workspace path'
        optional 't', 'test_group', description: 'test_group'
        optional 'r', 'run_id', description: 'run_id'
        optional 'i', 'ius_environment', description: 'ius_environment'
        optional 'g', 'region', description: 'region'
        optional 'y', 'scrum_team', description: "scrum team, defaults to 'e2e-perf' "
        optional 'u', 'user_prefix', description: 'user prefix'
        optional 'd', 'splunk_index_tag', description: 'splunk index tag'
        optional 'e', 'env_tag', description: 'env tag'
        optional 'o', 'billing_code', description: 'billing code'
        optional 'q', 'email_list', description: 'comma separated email list'

        // flags
        flag 'j', 'on_jenkins', description: 'include this flag if running job on Jenkins to automatically attach Jenkins metadata'
        flag 'h', 'help', description: 'show help message'

        // Because with returns the closure's value, the parsed options become opts.
        return parse(args)
    }
}
catch(Exception ex ){
    // Since this usage text is hand-written, an option added above only shows up here if it is
    // also added to this list.
    println "ERROR: required arguments not provided."
    println "Usage : java -cp [path]/perf_runner-[version]-all.jar run_gatling [args]"
    println "Required:"
    println "   -p, --project_path, path to folder containing gatling test, the one with POM.xml in it"
    println "   -c, --simulation_class, name of simulation class to run"
    println "   -b, --base_url, url to run test against, e.g. https://perf-test.example/app1"
    println "Optional:"
    println "   -n, --number_users, number_users, defaults to default value in gatling test"
    println "   -a, --ramp_up_time, ramp up time, defaults to default value in gatling test"
    println "   -s, --steady_state_time, steady state time, defaults to default value in gatling test"
    println "   -m, --max_tps, max/peak tps,  defaults to default value in gatling test if applicable"
    println "   -w, --workspace, root workspace path"
    println "   -t, --test_group, test group"
    println "   -r, --run_id, run id"
    println "   -i, --ius_environment, ius environment"
    println "   -g, --region, region"
    println "   -y, --scrum_team, scrum team, defaults to 'e2e-perf'"
    println "   -d, --splunk_index_tag, splunk index tag"
    println "   -e, --env_tag, env tag"
    println "   -o, --billing_code, billing code"
    println "   -q, --email_list, comma separated email list"
    println "Flags:"
    println "   -j, --on_jenkins, include this flag if running job on Jenkins to automatically attach Jenkins metadata"
    println "   -h, --help, show this message"
    // Returning from the script body ends the run here, so the driver code below is never reached
    // with a null opts.
    return null
}

// The pom path is the folder plus "/pom.xml", so -p /tests/app gives /tests/app/pom.xml. Because
// runMvn is chained onto the constructor, runner holds runMvn's return value, not the Gatling
// object.
def runner = new Gatling(
        project_path: opts.project_path + "/pom.xml",
        gatling_cls: opts.simulation_class,
        environment: opts.base_url,
        numberUsers: opts.number_users,
        rampUpTime: opts.ramp_up_time,
        steadyStateTime: opts.steady_state_time,
        maxTPS: opts.max_tps,
        workspace: opts.workspace,
        testGroup: opts.test_group,
        runID: opts.run_id,
        IUSEnvironment: opts.ius_environment,
        region: opts.region,
        envTag: opts.env_tag,
        billingCode: opts.billing_code
).runMvn()

// By Groovy truth, a null, false, zero or empty result from runMvn takes the failure branch.
if(runner){
    try{

        return println("DONE TEST!")

    } catch(Exception e) {
        e.printStackTrace()
        return System.err.println("ERROR: error caught in post processing.")
    }
} else {
    return  System.err.println("ERROR: gatling driver failed.")
}
