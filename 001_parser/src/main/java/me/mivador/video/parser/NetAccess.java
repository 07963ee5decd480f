/*
 * Thin HTTP layer over Apache HttpClient used by the parsers. getHttpClient builds a client with
 * the shared timeout, and the private request sends a GET or a form POST. The public request and
 * isReal wrap it to fetch a page as text or to probe a url. Each call creates its own client and
 * shuts its connection manager down afterwards, so no connection state is shared between calls.
 */
package me.mivador.video.parser;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class NetAccess {

    /**
     * In milliseconds: 30 s for connecting, for each socket read, and for waiting on a pooled
     * connection.
     */
    public static final int HTTP_TIMEOUT = 30 * 1000;

    /**
     * Counts tries after the first, so at most three attempts: retries goes 2, then 1, then 0,
     * after which the result is null.
     */
    private static final int RETRIES = 2;

    /**
     * Returns the body decoded as UTF-8. On IOException it tries the same url again, up to
     * RETRIES more times, and gives null when every try failed.
     */
    public static String request(String url) {
        return request(url, RETRIES);
    }

    private static String request(String url, int retries) {

        String html = null;

        HttpClient httpClient = null;

        try {
            httpClient = getHttpClient();
            HttpResponse response;

            response = request(httpClient, url, null);
            // The whole body is read into the string before the client is shut down.
            html = EntityUtils.toString(response.getEntity(), "utf8");

            try {
                httpClient.getConnectionManager().shutdown();
                response.getEntity().getContent().close();
            } catch (Exception e) {
            }
        } catch (IOException e) {
            System.out.println("load failed.");
            // httpClient is always set here, because only the calls after getHttpClient throw
            // IOException; other exception types are not caught and reach the caller.
            httpClient.getConnectionManager().shutdown();
            html = retries > 0 ? request(url, retries - 1) : null;
        }
        return html;
    }

    /**
     * True unless the status is 404 or 503, so other error codes count as available. A request
     * that fails with an exception counts as not available.
     */
    public static boolean isReal(String url) {

        DefaultHttpClient httpClient = getHttpClient();
        boolean available = true;

        try {
            HttpResponse response = request(httpClient, url, null);
            int code = response.getStatusLine().getStatusCode();
            available = (404 != code && 503 != code);
        } catch (Exception e) {
            available = false;
        }
        httpClient.getConnectionManager().shutdown();
        return available;
    }

    /**
     * HttpClient with HTTP_TIMEOUT parms
     */
    public static DefaultHttpClient getHttpClient() {
        DefaultHttpClient http = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(http.getParams(), HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(http.getParams(), HTTP_TIMEOUT);
        // Limits the wait for a connection from the connection manager, apart from the connect and
        // read timeouts.
        ConnManagerParams.setTimeout(http.getParams(), HTTP_TIMEOUT);
        return http;
    }

    /**
     * 执行请求
     */
    private static HttpResponse request(HttpClient httpClient, String url, List<BasicNameValuePair> params) throws IOException {
        HttpUriRequest request = null;
        if (params == null || (params.size() <= 0)) {
            request = new HttpGet(url);
        } else {
            request = new HttpPost(url);
            ((HttpPost) request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        }

        return httpClient.execute(request);
    }

}
