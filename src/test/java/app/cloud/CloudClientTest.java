/*
 * Runs CloudClient against a local HttpServer on a free port. Its handler logs each request's
 * method, path, raw query, session header and body, and chooses the reply by path suffix: a file
 * download, a 500, a 404, an empty 503, or a reply held until release counts down. Replies reach
 * the ResponseListener on the main looper, so await idles the looper while polling. The tests
 * check request encoding, file saving, and which outcomes go to onSuccess or to onError.
 */
package app.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {

    private HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private final List<String> replies = new ArrayList<>();
    /**
     * Holds /stall requests open; tearDown counts it down so no handler thread is left blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private CloudClient client;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        client = new CloudClient("http://127.0.0.1:" + server.getAddress().getPort() + "/api", new ResponseListener() {
            @Override
            public void onSuccess(String body) {
                replies.add("ok " + body);
            }

            @Override
            public void onError(String message) {
                replies.add("error " + message);
            }
        });
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        // Handler threads may add entries at the same time, so the list is guarded.
        synchronized (requests) {
            requests.add(exchange.getRequestMethod() + " " + path + " ? " + exchange.getRequestURI().getRawQuery()
                    + " sid=" + exchange.getRequestHeaders().getFirst("x-4iiii-sid")
                    + " body=" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII));
        }
        int code = 200;
        byte[] reply = "{'status': 'ok'}".getBytes(StandardCharsets.US_ASCII);
        if (path.endsWith("/download")) {
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            // The attachment name includes "../"; the download test expects only fw.bin inside the
            // given directory.
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"../fw.bin\"");
            reply = new byte[]{1, 2, 3};
        } else if (path.endsWith("/refused")) {
            code = 500;
            reply = "{'status': 'error'}".getBytes(StandardCharsets.US_ASCII);
        } else if (path.endsWith("/missing")) {
            code = 404;
            reply = "{'status': 'missing'}".getBytes(StandardCharsets.US_ASCII);
        } else if (path.endsWith("/empty")) {
            code = 503;
            reply = new byte[0];
        } else if (path.endsWith("/stall")) {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A length of -1 tells HttpServer there is no body, while 0 would mean chunked encoding.
        exchange.sendResponseHeaders(code, reply.length > 0 ? reply.length : -1);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1500 rounds of 10 ms, about 15 seconds, before the assertion fails.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static HashMap<String, String> params(String... keyThenValue) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keyThenValue.length; i += 2) {
            map.put(keyThenValue[i], keyThenValue[i + 1]);
        }
        return map;
    }

    private static Set<String> query(String request) {
        // Takes the raw query between " ? " and the next space and splits it on "&" into a set,
        // because parameter order comes from a HashMap and is not fixed.
        return Set.of(request.split(" \\? ")[1].split(" ")[0].split("&"));
    }

    @Test
    public void getSendsQueryAndSessionAndDeliversTheJsonReply() throws Exception {
        client.sessionId = "token 1";
        client.getVersionInfo(params("prodid", "7", "serialnumber", "A B&1"));
        await(() -> replies.size() == 1);

        assertEquals("ok {'status': 'ok'}", replies.get(0));
        String request = requests.get(0);
        assertTrue(request, request.startsWith("GET /api/firmware/7/versioninfo ? "));
        // Form encoding turns the space into "+" and "&" into "%26"; prodid also appears in the
        // path.
        assertEquals(Set.of("prodid=7", "serialnumber=A+B%261"), query(request));
        assertTrue(request, request.endsWith(" sid=token 1 body="));
    }

    @Test
    public void postSendsFormBodyAndDeleteSendsQuery() throws Exception {
        HashMap<String, String> extra = params("k", "v");
        // The null battery value is sent as an empty "battery=", and the extra map is sent
        // JSON-encoded as pingextra.
        client.sendPingback(params("serialnumber", "S1", "battery", null), extra);
        await(() -> replies.size() == 1);
        client.sendRequest("DELETE", client.featureClearUrl, params("serialnumber", "S1"), null);
        await(() -> replies.size() == 2);

        String post = requests.get(0);
        assertTrue(post, post.startsWith("POST /api/products/pingback/ ? null sid=null body="));
        // pingextra percent-decodes to {"k":"v"}.
        assertEquals(Set.of("serialnumber=S1", "battery=", "pingextra=%7B%22k%22%3A%22v%22%7D"),
                Set.of(post.split("body=")[1].split("&")));
        assertEquals("DELETE /api/products/featureclear/ ? serialnumber=S1 sid=null body=", requests.get(1));
    }

    @Test
    public void fileReplyIsSavedUnderItsOwnNameInTheCallersDirectory() throws Exception {
        File dir = Files.createTempDirectory("dl").toFile();
        client.downloadFirmware(params("prodid", "7"), dir.getAbsolutePath());
        await(() -> replies.size() == 1);

        File saved = new File(dir, "fw.bin");
        // The success body carries the absolute path of the saved file.
        assertEquals("ok { 'status': '" + saved.getAbsolutePath() + "' }", replies.get(0));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void errorsFailuresAndTheWatchdogReachOnError() throws Exception {
        client.sendRequest("GET", client.baseUrl + "/missing", params(), null);
        client.sendRequest("GET", client.baseUrl + "/refused", params(), null);
        // Binding a socket and then closing it leaves a port with nothing listening, so that
        // request fails to connect.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, server.getAddress().getAddress());
        closed.close();
        client.sendRequest("GET", "http://127.0.0.1:" + closed.getLocalPort() + "/api", params(), null);
        client.sendRequest("GET", client.baseUrl + "/empty", params(), null);
        await(() -> replies.size() == 4);
        // A 404 with a body still reaches onSuccess; a 500, a refused connection and an empty 503
        // all produce the same error body.
        assertEquals(List.of("ok {'status': 'missing'}", "error {'status': 'error'}", "error {'status': 'error'}",
                "error {'status': 'error'}"), replies);

        CloudClient.RequestTask task = client.new RequestTask();
        task.execute(new String[]{"GET", client.baseUrl + "/stall", ""});
        // Waits until the stalled request has reached the server and the task's watchdog timer has
        // been set.
        await(() -> requests.size() == 4 && task.timer != null);
        task.cancel(true);
        release.countDown();
        await(() -> replies.size() == 5);
        // Cancelling the stalled task produces the timeout error body, and the timer is cleared
        // afterwards.
        assertEquals("error {'status': 'error','timeout': true}", replies.get(4));
        assertNull(task.timer);
    }
}
