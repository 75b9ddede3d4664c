/*
 * Serves image requests whose URI is a file URI under android_asset by opening the named asset as
 * an okio source and reporting it as loaded from disk. canHandle filters requests by scheme and
 * first path segment. load fetches the AssetManager once, under a lock, then strips a fixed prefix
 * from the URI to get the asset path.
 */
package app.imageloader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

public class AssetRequestHandler extends RequestHandler {
  private static final int ASSET_PREFIX_LENGTH =
          (ContentResolver.SCHEME_FILE + ":///android_asset/").length();

  public final Context context;
  public AssetManager assets;
  public final Object assetsLock = new Object();

  public AssetRequestHandler(Context context) {
    this.context = context;
  }

  @Override public boolean canHandle(Request data) {
    Uri uri = data.uri;
    return ContentResolver.SCHEME_FILE.equals(uri.getScheme())
            && !uri.getPathSegments().isEmpty()
            && "android_asset".equals(uri.getPathSegments().get(0));
  }

  @Override public RequestHandler.Result load(Request request, int networkPolicy) throws IOException {
    if (assets == null) {
      synchronized (assetsLock) {
        if (assets == null) {
          assets = context.getAssets();
        }
      }
    }

    String path = request.uri.toString().substring(ASSET_PREFIX_LENGTH);
    okio.Source source = okio.Okio.source(assets.open(path));

    return new RequestHandler.Result(source, ImageLoader.LoadedFrom.DISK);
  }
}
