/*
 * Loads http and https uris with HttpURLConnection and hands the response body to ImageLoader as
 * an okio Source.
 */
package app.imageloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads http(s) images, such as the store's thumbnails.
 */
public class NetworkRequestHandler extends RequestHandler {

  @Override public boolean canHandle(Request data) {
    String scheme = data.uri.getScheme();
    return "http".equals(scheme) || "https".equals(scheme);
  }

  @Override public Result load(Request request, int networkPolicy) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
    // A 404, for example, disconnects and throws IOException "404 <uri>"; networkPolicy is not
    // read.
    if (connection.getResponseCode() >= 300) {
      connection.disconnect();
      throw new IOException(connection.getResponseCode() + " " + request.uri);
    }
    return new Result(okio.Okio.source(connection.getInputStream()), ImageLoader.LoadedFrom.NETWORK);
  }
}
