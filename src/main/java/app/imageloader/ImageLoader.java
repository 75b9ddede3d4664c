/*
 * The shared loader comes lazily from get(), and load wraps a uri string in a Request. into
 * cancels the view's earlier action, records the new one in targets and decodes on one of two
 * daemon threads by trying the handlers in order. The bitmap or the error is then posted to the
 * main thread. There complete applies it only if the action was not cancelled and its view is
 * still there. The handler list is built once, from the first target's application context.
 */
package app.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the main thread and sets them on image views: get().load(uri).into(view, callback).
 */
public class ImageLoader {
  public enum LoadedFrom { DISK, NETWORK }

  public interface Callback {
    void onSuccess();

    void onError(Exception e);
  }

  public static ImageLoader singleton;

  public final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<>();
  /**
   * Daemon threads, so loads still pending never keep the process alive; at most two decodes run
   * at once.
   */
  public final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
    Thread t = new Thread(r, "image-loader");
    t.setDaemon(true);
    return t;
  });
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /** The pending action of each view; touched on the main thread only. */
  public final Map<ImageView, ImageAction<ImageView>> targets = new WeakHashMap<>();
  public List<RequestHandler> handlers;

  public static synchronized ImageLoader get() {
    if (singleton == null) {
      singleton = new ImageLoader();
    }
    return singleton;
  }

  public Request load(String uri) {
    return new Request(Uri.parse(uri));
  }

  public void into(final Request request, ImageView target, final Callback callback) {
    // Built on the first into and reused; assets are tried before the network.
    if (handlers == null) {
      handlers = Arrays.asList(
              new AssetRequestHandler(target.getContext().getApplicationContext()),
              new NetworkRequestHandler());
    }
    // Rows are recycled: a view's earlier request must not overwrite the new one.
    ImageAction<ImageView> previous = targets.get(target);
    if (previous != null) {
      previous.cancel();
    }
    final ImageAction<ImageView> action = new ImageAction<ImageView>(this, target, request, 0, 0, 0,
            null, request.uri.toString(), null, false) {};
    targets.put(target, action);
    executor.execute(() -> {
      Bitmap bitmap = null;
      Exception error = null;
      try {
        bitmap = decode(request);
      } catch (Exception e) {
        error = e;
      }
      final Bitmap result = bitmap;
      final Exception failure = error;
      // complete runs on the main looper because it touches the view and the targets map.
      mainHandler.post(() -> complete(action, result, failure, callback));
    });
  }

  public Bitmap decode(Request request) throws IOException {
    // The first handler whose canHandle is true decides; its source is closed by
    // try-with-resources whether decoding succeeds or not.
    for (RequestHandler handler : handlers) {
      if (handler.canHandle(request)) {
        try (okio.BufferedSource source = okio.Okio.buffer(handler.load(request, 0).source)) {
          Bitmap bitmap = BitmapFactory.decodeStream(source.inputStream());
          if (bitmap == null) {
            throw new IOException("Not an image: " + request.uri);
          }
          return bitmap;
        }
      }
    }
    // This IOException, like a non-image stream, reaches the callback's onError through complete.
    throw new IOException("No handler for " + request.uri);
  }

  public void complete(ImageAction<ImageView> action, Bitmap bitmap, Exception error, Callback callback) {
    ImageView view = action.getTarget();
    // A result for an action replaced by a newer into is dropped without calling the callback.
    if (action.cancelled || view == null) {
      return;
    }
    targets.remove(view);
    if (bitmap != null) {
      view.setImageBitmap(bitmap);
      if (callback != null) {
        callback.onSuccess();
      }
    } else if (callback != null) {
      callback.onError(error);
    }
  }
}
