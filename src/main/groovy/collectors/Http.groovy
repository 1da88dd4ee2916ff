/*
 * Wraps a shared Apache HTTP client so that each request goes to the base URL plus a path. Each
 * verb method applies the default headers and then the per-call headers, times the execute call,
 * and packs the elapsed milliseconds, the flattened response headers, the status code and the body
 * text into a Resp. Resp parses that body as JSON and exposes the joined cookie string.
 */
package collectors

import groovy.json.JsonSlurper
import groovy.transform.ToString
import org.apache.http.client.methods.HttpDelete
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPatch
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.util.EntityUtils

class Http{

  String baseurl
  Map default_headers
  /**
   * This single client instance serves every request this object makes.
   */
  DefaultHttpClient httpclient = new DefaultHttpClient()

  Http(baseurl, default_headers = [:]){
    this.baseurl = baseurl
    this.default_headers = default_headers
  }
  def setHeaders(req, headers){
    default_headers.each{ k,v ->  req.setHeader(k,v) }
    // These are set after the defaults, so a per-call header replaces a default header of the same
    // name.
    headers.each{  k,v -> req.setHeader(k,v) }
  }
  def getHeaders(resp){
    def _headers = [:]
    resp.allHeaders.each{
      if (it.name == "Set-Cookie"){
        // multiple cookies are joined, keeping only the name=value part of each
        _headers[it.name] = _headers[it.name] ?: ''
        // For example, "a=1; Path=/" followed by "b=2; HttpOnly" yields "a=1; b=2; ", trailing
        // separator included.
        _headers[it.name] += (it.value.split(';')[0] + '; ')
      }else{
        // When any other header repeats, the last value wins.
        _headers[it.name] = it.value
      }
    }
    return _headers
  }
  def get(path, headers = [:]){
    def req = new HttpGet(baseurl + path)
    setHeaders(req, headers)
    def start = System.currentTimeMillis()
    def resp = httpclient.execute(req)
    // Arguments are evaluated left to right, so ms is computed before the body is read and
    // excludes that read.
    return new Resp(System.currentTimeMillis() - start, getHeaders(resp), resp.statusLine.statusCode, resp.entity?.content?.text ?: '')
  }
  def delete(path, headers = [:]){
    def req = new HttpDelete(baseurl + path)
    setHeaders(req, headers)
    def start = System.currentTimeMillis()
    def resp = httpclient.execute(req)
    // DELETE discards the response entity (after ms is taken), which releases the connection for
    // the next request, so body is always empty.
    return new Resp(System.currentTimeMillis() - start, getHeaders(resp), resp.statusLine.statusCode, EntityUtils.consume(resp.entity) ?: '')
  }
  def patch(path, body, headers = [:]){
    def req = new HttpPatch(baseurl + path)
    setHeaders(req, headers)
    req.setEntity(new StringEntity(body))
    def start = System.currentTimeMillis()
    def resp = httpclient.execute(req)
    return new Resp(System.currentTimeMillis() - start, getHeaders(resp), resp.statusLine.statusCode, resp.entity?.content?.text ?: '')
  }
  def post(path, body, headers = [:]){
    def req = new HttpPost(baseurl + path)
    setHeaders(req, headers)
    req.setEntity(new StringEntity(body))
    def start = System.currentTimeMillis()
    def resp = httpclient.execute(req)
    return new Resp(System.currentTimeMillis() - start, getHeaders(resp), resp.statusLine.statusCode, resp.entity?.content?.text ?: '')
  }

  @ToString
  class Resp {
    Long ms
    Map headers
    String body
    int code

    /**
     * The constructor takes code before body, unlike the field order.
     */
    Resp(ms, headers, code, body){
      this.ms = ms
      this.headers = headers
      this.code = code
      this.body = body
    }

    def getJson(){
      // Reading resp.json parses the body again on every access.
      new JsonSlurper().parseText(body)
    }
    def getCookies(){
      // This is null when the response set no cookies.
      headers['Set-Cookie']
    }
  }
}
