/*
 * Holds one image load: the request, resize size, error placeholder, cache key, tag and fade flag,
 * plus a weak link to the target it fills. The target is reached only through getTarget, which
 * returns null once the target has been collected. ActionRef lets code that drains the loader's
 * reference queue find the action whose target was collected. cancel only sets a flag for other
 * code to read.
 */
package app.imageloader;

import android.graphics.drawable.Drawable;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public abstract class ImageAction<T> {
  public final ImageLoader imageLoader;
  public final Request request;
  public final WeakReference<T> target;
  public final boolean fade;
  public final int resizeWidth;
  public final int resizeHeight;
  public final int errorResId;
  public final Drawable errorDrawable;
  public final String key;
  public final Object tag;

  public boolean retryEnabled;
  public boolean cancelled;

  public ImageAction(ImageLoader imageLoader, T target, Request request, int resizeWidth, int resizeHeight, int errorResId,
              Drawable errorDrawable, String key, Object tag, boolean fade) {
    this.imageLoader = imageLoader;
    this.request = request;
    // The weak reference does not keep the target alive. Once the target is collected,
    // imageLoader.referenceQueue yields this ref and its action.
    this.target = target == null ? null : new ActionRef<T>(this, target, imageLoader.referenceQueue);
    this.resizeWidth = resizeWidth;
    this.resizeHeight = resizeHeight;
    this.fade = fade;
    this.errorResId = errorResId;
    this.errorDrawable = errorDrawable;
    this.key = key;
    // Without a caller tag, the action itself becomes the tag, so tag is never null.
    this.tag = (tag != null ? tag : this);
  }

  public void cancel() {
    cancelled = true;
  }

  public T getTarget() {
    return target == null ? null : target.get();
  }

  public static class ActionRef<M> extends WeakReference<M> {
    public final ImageAction action;

    public ActionRef(ImageAction action, M referent, ReferenceQueue<? super M> q) {
      super(referent, q);
      this.action = action;
    }
  }
}
