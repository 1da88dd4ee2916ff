/*
 * Builds an Apache DefaultHttpClient whose connection manager sends plain http on port 80 and
 * https on 443 through a socket factory that accepts any certificate chain and hostname.
 * HttpClient creates the client and passes it to configureSSLHandling, which gets that factory
 * from buildSSLSocketFactory before registering both schemes.
 */
package collectors

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import org.apache.http.conn.scheme.PlainSocketFactory
import org.apache.http.conn.scheme.Scheme
import org.apache.http.conn.scheme.SchemeRegistry
import org.apache.http.conn.ssl.SSLSocketFactory
import org.apache.http.conn.ssl.TrustStrategy
import org.apache.http.impl.client.DefaultHttpClient

class InsecureHttpClientFactory {
    DefaultHttpClient HttpClient() {
        def hc = new DefaultHttpClient()
        configureSSLHandling(hc)
        return hc
    }

    private void configureSSLHandling(hc) {
        Scheme http = new Scheme("http", 80, PlainSocketFactory.getSocketFactory())
        SSLSocketFactory sf = buildSSLSocketFactory()
        Scheme https = new Scheme("https", 443, sf)
        // Registering by name on the client's own registry replaces any existing http or https
        // entry, so every request through hc uses these two factories.
        SchemeRegistry sr = hc.getConnectionManager().getSchemeRegistry()
        sr.register(http)
        sr.register(https)
    }

    private SSLSocketFactory buildSSLSocketFactory() {
        // Accepts every certificate chain
        TrustStrategy ts = new TrustStrategy() {
            boolean isTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                return true
            }
        }
        try {
            return new SSLSocketFactory(ts, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER)
        } catch (Exception e) {
            // Do nothing
        }
        return null
    }
}
