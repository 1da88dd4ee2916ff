/*
 * Stand-in for the Splunk Java SDK: keeps the protocol the caller asks for; the local search
 * stand-in is reached over plain HTTP.
 */
package com.splunk

class HttpService {
    static SSLSecurityProtocol sslSecurityProtocol

    static void setSslSecurityProtocol(SSLSecurityProtocol protocol) { sslSecurityProtocol = protocol }
}
