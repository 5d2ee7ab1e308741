package app.core;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/** Utilities for fetching data from the server over HTTP. */
public class ServerFetcher {
  private static final String BASE_URL = "http://www.appserver.example/";
  private static final String FALLBACK_URL = "http://203.0.113.10/";
  /** System property that, when set, replaces both addresses (a base URL ending in "/"). */
  public static final String SERVER_PROPERTY = "babyreminder.server";

  /** Requests the fallback address first, then the base address,
    * and returns the response of the base address.
    */
  public static String fetch(String urlSuffix, String tag, int timeout) {
    // The fallback response is discarded; this request is made only for its side effects on the
    // server.
    // With the server setting both addresses are the same server, which would record it twice.
    if (System.getProperty(SERVER_PROPERTY) == null)
      fetchFrom(urlSuffix, tag, timeout, /* useFallback= */ true);
    return fetchFrom(urlSuffix, tag, timeout, /* useFallback= */ false);
  }

  /**
   * Returns the body of a 200 response, or "" on any failure or non-200 status; exceptions are
   * swallowed.
   */
  public static String fetchFrom(String urlSuffix, String tag, int timeout,
      boolean useFallback) {
    HttpResponse response = null;
    String result = "", url;
    if (System.getProperty(SERVER_PROPERTY) != null) {
      url = System.getProperty(SERVER_PROPERTY) + urlSuffix;
    } else if (useFallback) {
      url = FALLBACK_URL + urlSuffix;
    } else {
      url = BASE_URL + urlSuffix;
    }
    // up to 10 attempts to get a response
    int count = 10;
    while (count-- > 0) {
      try {
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        httpclient.getParams().setParameter("http.socket.timeout", new Integer(timeout));
        response = httpclient.execute(get);
        break;
      } catch (Exception e) {}
    }
    try {
      if(response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        HttpEntity entity = response.getEntity();
        if (entity != null) {
          InputStream in = entity.getContent();
          StringBuffer sb = new StringBuffer();

          int chr;
          while (true) {
            if ((chr = in.read()) == -1) break;
            // Each byte is cast to a char, so multi-byte UTF-8 text is not decoded correctly.
            sb.append((char) chr);
          }

          result = sb.toString(); 
        }
      }
    } catch (Exception e) {}
    return result;
  }

	/** @return server url. */
  public static String getBaseUrl() {
    return System.getProperty(SERVER_PROPERTY, BASE_URL);
  }
}
