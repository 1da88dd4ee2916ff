/*
 * Runs shell commands and copies files over SSH through Ant's sshexec and scp tasks, driven by a
 * map holding host, user, password, keyFile and trust. The static methods take that map
 * explicitly. The instance methods build it from the object's fields and delegate, so both styles
 * reach the same Ant call. When the task throws, exec returns the exception message as text in
 * place of command output.
 */
package collectors.ssh

class Ssh {
  String host
  String user
  String password
  String keyFile
  boolean trust = false
  
  // host and port from the settings ssh.host / SSH_HOST and ssh.port / SSH_PORT, else the given host and 22
  static host(Map opts) { System.getProperty('ssh.host') ?: System.getenv('SSH_HOST') ?: opts.host }
  static port() { System.getProperty('ssh.port') ?: System.getenv('SSH_PORT') ?: 22 }

  public static String exec(Map opts, String cmd) {
    def ant = new AntBuilder()
      
    def output = ""
    try {  
      // null attributes (no keyFile or no password) are left out, Ant would take them as "null"
      ant.sshexec([
        host:host(opts),
        port:port(),
        trust:opts.trust,
        username:opts.user,
        keyfile:opts.keyFile,
        password:opts.password,
        command:cmd,
        verbose:false,
        usepty:false,
        suppresssystemout:false,
        outputproperty:'result'
      ].findAll { it.value != null })
      // The output is read back from the project property named by outputproperty; a fresh
      // AntBuilder per call means a new project, so no earlier result is carried over.
      output = ant.project.properties.result
    } catch(Exception e) {
      output = e.message
    }
      
    return output as String
  }
  
  public static background(Map opts, String cmd) {
    // For example, cmd "run.sh" becomes sudo nohup sh -c '(run.sh &> /dev/null &)', so the remote
    // shell returns at once and the output is discarded.
    return Ssh.exec(opts, "sudo nohup sh -c '(${cmd} &> /dev/null &)'")
  }
  
  public static pskill(Map opts, String kill) {
    // Every ps line matching the pattern, except the grep and this remote shell (both hold "grep"),
    // yields its second column, the PID, which is then killed with signal 9.
    return Ssh.exec(opts, "ps -ef | grep ${kill} | grep -v grep | awk '{print \$2}' | xargs sudo kill -9")
  }
  
  public static copyRemote(Map opts, String remoteFile, String toDir) {
    def ant = new AntBuilder()
    // The copy runs from user@host:remoteFile on the remote side into the local toDir; copyLocal
    // below runs the other way.
    return ant.scp([
      port:port(),
      trust:opts.trust,
      keyfile:opts.keyFile,
      password:opts.password,
      file: "${opts.user}@${host(opts)}:${remoteFile}",
      todir: toDir,
      verbose: false
    ].findAll { it.value != null })
  }
  
  public static copyLocal(Map opts, String localFile, String toDir) {
    def ant = new AntBuilder()
    return ant.scp([
      port:port(),
      trust:opts.trust,
      keyfile:opts.keyFile,
      password:opts.password,
      file: localFile,
      todir: "${opts.user}@${host(opts)}:${toDir}",
      verbose: false
    ].findAll { it.value != null })
  }
  
  /**
   * Groovy gathers the named arguments into the leading Map parameter of the static exec, with cmd
   * as the second argument.
   */
  def exec(String cmd) {
    return Ssh.exec(
      host: host, 
      user: user, 
      password: password, 
      keyFile: keyFile, 
      trust: trust, 
      cmd
    )
  }
  
  def background(String cmd) {
    return Ssh.background(
      host: host, 
      user: user, 
      password: password, 
      keyFile: keyFile, 
      trust: trust, 
    cmd)
  }
  
  def pskill(String kill) {
    return Ssh.pskill(
      host: host, 
      user: user, 
      password: password, 
      keyFile: keyFile, 
      trust: trust, 
      kill)
  }
  
  def copyRemote(String remoteFile, String toDir) {
    return Ssh.copyRemote(
      host: host, 
      user: user, 
      password: password, 
      keyFile: keyFile, 
      trust: trust, 
      remoteFile, toDir)
  }
  
  def copyLocal(String localFile, String toDir) {
    return Ssh.copyLocal(
      host: host, 
      user: user, 
      password: password, 
      keyFile: keyFile, 
      trust: trust, 
      localFile, toDir)
  }
}
