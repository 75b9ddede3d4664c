/*
 * Tests ImageLoader: the asset handler's URI filter and read, cancellation when a second request
 * targets the same view, and HTTPS loading from a local server. It also tests that an ImageAction
 * holds its target only weakly. Results are gathered through callbacks that append to events, and
 * drain waits for them. Clearing the singleton before each test makes ImageLoader.get build a
 * fresh loader.
 */
package app.imageloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private static final String ASSET = "file:///android_asset/placeholder.png";
    private final List<String> events = new ArrayList<>();

    private ImageLoader.Callback callback(String name) {
        return new ImageLoader.Callback() {
            public void onSuccess() { events.add(name + " ok"); }
            public void onError(Exception e) { events.add(name + " error"); }
        };
    }

    @Before
    public void freshLoader() {
        ImageLoader.singleton = null;
    }

    private void drain(int count) throws InterruptedException {
        // Waits up to 1000 rounds of 10 ms, idling the main looper so posted callbacks run; it
        // does not assert, so callers check events themselves.
        for (int i = 0; i < 1000 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void assetHandlerLoadsOnlyAndroidAssets() throws Exception {
        AssetRequestHandler h = new AssetRequestHandler(RuntimeEnvironment.getApplication());
        // Only android_asset file URIs are handled; another file path and an https URL are
        // refused.
        assertTrue(h.canHandle(new Request(Uri.parse(ASSET))));
        assertFalse(h.canHandle(new Request(Uri.parse("file:///sdcard/placeholder.png"))));
        assertFalse(h.canHandle(new Request(Uri.parse("https://portal.shop.example/a.png"))));
        RequestHandler.Result r = h.load(new Request(Uri.parse(ASSET)), 0);
        assertEquals(ImageLoader.LoadedFrom.DISK, r.loadedFrom);
        // The whole source is read, and its length must match the asset's size.
        assertEquals(73, okio.Okio.buffer(r.source).readByteArray().length);
    }

    @Test
    public void newerRequestOnTheSameViewCancelsTheOlder() throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoader.get().load(ASSET).into(view, callback("first"));
        // The second into on the same view replaces the first request, so only the second callback
        // fires.
        ImageLoader.get().load(ASSET).into(view, callback("second"));
        drain(1);
        // The extra wait and idle give a late callback from the first request time to show up
        // before the assertion.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("second ok"), events);
        assertNotNull(view.getDrawable());
    }

    @Test
    public void thumbnailsLoadOverHttps() throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream("stubs/host/server.p12"), pw);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // The server presents only its own key; passing null trust managers and randomness selects
        // the defaults.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back for the URLs.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/placeholder.png"));
        server.createContext("/", ex -> {
            boolean found = ex.getRequestURI().getPath().equals("/t.png");
            // Only /t.png gets a 200 response with the PNG body; any other path gets a 404 with
            // length -1, which sends no body.
            ex.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            if (found) ex.getResponseBody().write(png);
            ex.close();
        });
        server.start();
        try {
            String base = "https://portal.shop.example:" + server.getAddress().getPort();
            ImageView view = new ImageView(RuntimeEnvironment.getApplication());
            ImageLoader.get().load(base + "/t.png").into(view, callback("thumb"));
            ImageView missing = new ImageView(RuntimeEnvironment.getApplication());
            ImageLoader.get().load(base + "/none.png").into(missing, callback("missing"));
            drain(2);
            // The two requests finish in either order, so containsAll is used rather than list
            // equality.
            assertTrue(events.toString(), events.containsAll(List.of("thumb ok", "missing error")));
            assertNotNull(view.getDrawable());
            assertNull(missing.getDrawable()); // also keeps the weakly held target alive until here
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void actionKeepsOnlyAWeakTarget() throws Exception {
        Object target = new Object();
        // The trailing {} makes an anonymous subclass so that ImageAction can be instantiated
        // here.
        ImageAction<Object> action = new ImageAction<Object>(ImageLoader.get(), target, null, 0, 0, 0,
                null, "k", null, false) {};
        assertSame(target, action.getTarget());
        assertSame(action, action.tag);
        // Dropping the only strong reference lets the garbage collector clear the weak one; the
        // loop retries collection up to 20 times.
        target = null;
        for (int i = 0; i < 20 && action.getTarget() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(action.getTarget());
        // cancel still marks the action as cancelled after its target is gone.
        action.cancel();
        assertTrue(action.cancelled);
    }
}
