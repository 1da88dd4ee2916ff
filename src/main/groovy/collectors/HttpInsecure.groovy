/*
 * Http variant whose httpclient, replaced after super runs, accepts any server certificate and
 * hostname.
 */
package collectors

class HttpInsecure extends Http {
    HttpInsecure(baseurl, default_headers = [:]) {
        super(baseurl, default_headers)
        this.httpclient = new InsecureHttpClientFactory().HttpClient()
    }
}
