/*
 * Stand-in for the Splunk Java SDK: the login arguments Service.connect reads.
 */
package com.splunk

class ServiceArgs extends HashMap<String, Object> {
    void setHost(String host) { put('host', host) }
    void setUsername(String username) { put('username', username) }
    void setPassword(String password) { put('password', password) }
    void setPort(int port) { put('port', port) }
    void setApp(String app) { put('app', app) }
}
