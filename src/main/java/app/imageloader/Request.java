/*
 * Immutable holder of one image uri; into hands it to the shared ImageLoader, which replaces any
 * earlier load for the same view.
 */
package app.imageloader;

import android.net.Uri;
import android.widget.ImageView;

/**
 * One image to load, named by its uri.
 */
public class Request {
  public final Uri uri;

  public Request(Uri uri) {
    this.uri = uri;
  }

  /**
   * Loads the image into the view through the shared loader; the callback may be null.
   */
  public void into(ImageView target, ImageLoader.Callback callback) {
    ImageLoader.get().into(this, target, callback);
  }
}
