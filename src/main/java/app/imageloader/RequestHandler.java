/*
 * Base of the loaders that ImageLoader.decode tries in order: canHandle picks the first handler
 * able to serve a request, and load returns its bytes as an okio Source that the caller closes.
 */
package app.imageloader;

import java.io.IOException;

/**
 * Loads the bytes of the requests it can handle.
 */
public abstract class RequestHandler {

  public abstract boolean canHandle(Request data);

  public abstract Result load(Request request, int networkPolicy) throws IOException;

  public static final class Result {
    public final okio.Source source;
    public final ImageLoader.LoadedFrom loadedFrom;

    public Result(okio.Source source, ImageLoader.LoadedFrom loadedFrom) {
      this.source = source;
      this.loadedFrom = loadedFrom;
    }
  }
}
