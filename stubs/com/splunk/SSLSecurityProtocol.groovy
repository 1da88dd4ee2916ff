/*
 * Stand-in for the Splunk Java SDK (not served by any registry here): only the members
 * collectors/splunk/Splunk calls. It talks plain HTTP to stubs/splunkServer.groovy.
 */
package com.splunk

enum SSLSecurityProtocol { TLSv1_2 }
