/*
 * Sends HTTP requests to endpoints built from one base URL and delivers each reply to a
 * ResponseListener on the thread that created the client. sendRequest encodes a parameter map into
 * a string and starts a RequestTask. Its background step opens the connection, trusting only the
 * PEM in certificatePem when one is set, sends the request, and then either saves an octet-stream
 * reply to a file or reads the body as text. The result arrives in onPostExecute, or in
 * onCancelled when the 45 second timer fires, and each posts a SuccessCallback or ErrorCallback to
 * handler.
 */
package app.cloud;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class CloudClient {

    public String versionInfoUrl = null;
    public String downloadUrl = null;
    public String featureInfoUrl = null;
    public String featureDataUrl = null;
    public String featureClearUrl = null;
    public String pingbackUrl = null;
    public String featureListUrl = null;
    public String provisionStatusUrl = null;
    public String provisionStartUrl = null;
    public String provisionConfirmUrl = null;
    public String storeListingUrl = null;
    public String checkoutCartUrl = null;
    public String checkoutFlowUrl = null;

    /**
     * AsyncTask runs each instance once, so sendRequest creates a new task per call; params arrive
     * as method, URL, encoded parameters and, for downloads, a save directory.
     */
    public class RequestTask extends AsyncTask {
        /**
         * Watchdog that cancels the task 45 seconds after its last reset.
         */
        public Timer timer = null;

        @Override
        public Object doInBackground(Object[] objects) {
            String[] params = (String[])objects;
            // The watchdog starts before any network work, so a stalled connect is bounded too.
            resetTimeout();
            try {
                URL urlObj = null;
                if ("GET".equals(params[0]) || "DELETE".equals(params[0])) {
                    // GET and DELETE carry the parameters in the query string, and an empty
                    // parameter string still leaves a trailing "?". Only POST, below, writes them
                    // as a body.
                    urlObj = new URL(params[1] + "?" + params[2]);
                } else {
                    urlObj = new URL(params[1]);
                }

                HttpURLConnection conn = null;
                // The custom trust store applies only to https URLs and only when a certificate
                // has been set; otherwise the platform default trust is used.
                if (params[1].toLowerCase().startsWith("https://") && certificatePem != null) {
                    HttpsURLConnection sslConn = (HttpsURLConnection)urlObj.openConnection();
                    conn = sslConn;
                    Certificate ca = null;
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        InputStream is = new ByteArrayInputStream(certificatePem.getBytes());
                        // If the PEM fails to parse, ca stays null and the connection keeps
                        // default trust.
                        ca = cf.generateCertificate(is);
                    }
                    catch (CertificateException ex) {
                        ex.printStackTrace();
                    }
                    if (ca != null) {
                        try {
                            /* Create a TrustManager that trusts the CAs in our KeyStore */
                            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                            keyStore.load(null, null);
                            // The key store holds this one certificate, so the SSLContext built
                            // from it accepts only servers whose chain leads to it.
                            keyStore.setCertificateEntry("ca", ca);
                            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                            tmf.init(keyStore);

                            /* Create an SSLContext that uses our TrustManager */
                            SSLContext context = SSLContext.getInstance("TLS");
                            context.init(null, tmf.getTrustManagers(), null);

                            sslConn.setSSLSocketFactory(context.getSocketFactory());
                        }
                        catch (KeyManagementException ex) {
                            ex.printStackTrace();
                        }
                        catch (NoSuchAlgorithmException ex) {
                            ex.printStackTrace();
                        }
                        catch (KeyStoreException ex) {
                            ex.printStackTrace();
                        }
                        catch (CertificateException ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    conn = (HttpURLConnection)urlObj.openConnection();
                }
                // These timeouts bound single socket operations, while the 45 s timer bounds the
                // whole task.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(20000 /* milliseconds */);
                String postParams = null;
                if ("POST".equals(params[0])) {
                    postParams = params[2];
                    // setDoOutput must be called before connect so the body can be written
                    // afterwards.
                    conn.setDoOutput(true);
                }
                conn.setRequestMethod(params[0]);
                // Once set, the session id goes as a header on every request.
                if (sessionId != null) {
                    conn.setRequestProperty("x-4iiii-sid", sessionId);
                }
                conn.connect();
                if (postParams != null) {
                    OutputStream os = conn.getOutputStream();
                    os.write(postParams.getBytes());
                    os.flush();
                    os.close();
                }
                // Binary replies are streamed to a file; everything else is read as text.
                if ("application/octet-stream".equals(conn.getContentType())) {
                    String filename = "response.bin";
                    String cdHeader = conn.getHeaderField("Content-Disposition");
                    if (cdHeader != null) {
                        String[] cdParts = cdHeader.split(";");
                        for (String part : cdParts) {
                            part = part.trim();
                            if (part.startsWith("filename=")) {
                                // Takes the text after filename= and strips quotes, so
                                // filename="fw.bin" gives fw.bin.
                                filename = part.substring(9, part.length());
                                filename = filename.replace("\"", "").replace("'", "");
                            }
                        }
                    }
                    // getName drops any directory part, so ../x/fw.bin becomes fw.bin inside the
                    // save directory. Empty, "." and ".." fall back to response.bin.
                    filename = new File(filename).getName();
                    if (filename.length() == 0 || ".".equals(filename) || "..".equals(filename)) {
                        filename = "response.bin";
                    }
                    File saveFile = new File(params[3], filename);
                    // An existing file with that name is removed before writing.
                    if (saveFile.exists()) {
                        saveFile.delete();
                    }
                    try (InputStream is = conn.getInputStream();
                         OutputStream os = new FileOutputStream(saveFile)) {
                        byte[] readBuf = new byte[1024];
                        int readCount = 0;
                        while ((readCount = is.read(readBuf)) != -1) {
                            os.write(readBuf, 0, readCount);
                            // Reset timeout while data keeps arriving
                            if (readCount > 0) {
                                // Each chunk restarts the 45 s timer, so a long download continues
                                // as long as data keeps arriving.
                                resetTimeout();
                            }
                        }
                        os.flush();
                    }
                    // The result carries the saved file's absolute path, which onPostExecute
                    // passes to onSuccess.
                    return "{ 'status': '" + saveFile.getAbsolutePath() + "' }";
                } else {
                    InputStream is = null;
                    // The bytes are decoded once at the end, so a character split across two
                    // reads stays whole.
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // Non-2xx responses are read from the error stream and still returned as a
                    // success body. One without a body has no error stream and is an error.
                    if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
                        is = conn.getInputStream();
                    } else {
                        is = conn.getErrorStream();
                    }
                    if (is == null) {
                        throw new IOException("HTTP " + conn.getResponseCode() + " without a body");
                    }
                    try {
                        byte[] readBuf = new byte[1024];
                        int readCount = 0;
                        while ((readCount = is.read(readBuf)) != -1) {
                            body.write(readBuf, 0, readCount);
                        }
                    } finally {
                        is.close();
                    }
                    // ByteArrayOutputStream.toString decodes with the platform default charset.
                    return body.toString();
                }
            }
            catch (MalformedURLException ex) {
                ex.printStackTrace();
            }
            catch (SocketTimeoutException ex) {
                ex.printStackTrace();
            }
            catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            // Every caught exception ends here, and onPostExecute recognises this exact string as
            // failure.
            return "{'status': 'error'}";
        }

        /**
         * Runs on the main thread instead of onPostExecute once the timer's cancel takes effect,
         * and reports an error carrying timeout: true.
         */
        @Override
        public void onCancelled(Object o) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            super.onCancelled(o);

            if (listener != null && handler != null) {
                handler.post(new ErrorCallback(CloudClient.this, "{'status': 'error','timeout': true}"));
            }
        }

        @Override
        public void onPostExecute(Object o) {
            String result = (String)o;
            // Cancel the timeout timer
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // A server body that equals this error string exactly is also treated as failure.
            if (result == null || "{'status': 'error'}".equals(result)) {
                if (listener != null && handler != null) {
                    handler.post(new ErrorCallback(CloudClient.this, "{'status': 'error'}"));
                }
            } else if (listener != null) {
                // Posting through handler makes the listener methods run on the handler's thread.
                if (handler != null) {
                    handler.post(new SuccessCallback(CloudClient.this, result));
                }
            }
        }

        /**
         * Replaces any running timer with a fresh 45 s one; it is called at task start and on each
         * downloaded chunk.
         */
        public final void resetTimeout() {
            // Cancel the timeout timer
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer runs on its own thread, and cancel(true) interrupts the background
                    // work, which leads to onCancelled.
                    RequestTask.this.cancel(true);
                }
            }, 45000); // 45 s timeout
        }
    }

    public String baseUrl;
    public String sessionId = null;
    public String certificatePem = null;
    public Handler handler = null;
    public ResponseListener listener = null;

    /**
     * new Handler() binds to the calling thread's Looper, so the client must be built on a thread
     * that has one, and all callbacks return there.
     */
    public CloudClient(String url, ResponseListener lstnr) {
        handler = new Handler();
        baseUrl = url;
        // The %s placeholders are filled with a product id by String.format in getVersionInfo and
        // downloadFirmware.
        versionInfoUrl = baseUrl + "/firmware/%s/versioninfo";
        downloadUrl = baseUrl + "/firmware/%s/download";
        featureInfoUrl = baseUrl + "/products/featureinfo/";
        featureDataUrl = baseUrl + "/products/featuredata/";
        featureClearUrl = baseUrl + "/products/featureclear/";
        pingbackUrl = baseUrl + "/products/pingback/";
        featureListUrl = baseUrl + "/products/featurelist/";
        provisionStatusUrl = baseUrl + "/deviceprovision/provisionstatus/";
        provisionStartUrl = baseUrl + "/deviceprovision/provisionstart/";
        provisionConfirmUrl = baseUrl + "/deviceprovision/provisionconfirm/";
        storeListingUrl = baseUrl + "/catalog/storelisting/";
        checkoutCartUrl = baseUrl + "/catalog/checkoutcart/";
        checkoutFlowUrl = baseUrl + "/catalog/checkoutflow/";
        String platformTokenUrl = baseUrl + "/beacons/platformtoken/";
        listener = lstnr;
    }

    // Send Request ------------------------------------------------------------------------------

    public final void sendRequest(String method, String url, HashMap<String, String> params, String fileSaveDir) {
        // Convert params hash map into URL parameters
        StringBuffer paramBuf = new StringBuffer();
        // Keys go in as given, and only the values are URL-encoded in UTF-8, with null becoming
        // empty, so {q: "a b"} gives q=a+b. HashMap order is unspecified, so parameter order can
        // vary.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            try {
                if (paramBuf.length() > 0) {
                    paramBuf.append("&");
                }
                paramBuf.append(String.format("%s=%s", entry.getKey(), URLEncoder.encode(entry.getValue() != null ? entry.getValue() : "", "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Make asynchronous request
        AsyncTask task = new RequestTask();
        // The save directory is added only when given, and the task reads it as the fourth element
        // for binary replies.
        if (fileSaveDir == null) {
            task.execute(new String[]{method, url, paramBuf.toString()});
        } else {
            task.execute(new String[]{method, url, paramBuf.toString(), fileSaveDir});
        }
    }

    // Firmware Downloading ----------------------------------------------------------------------

    public void getVersionInfo(HashMap<String, String> params) {
        String prodId = params.get("prodid");
        // prodid fills the path and also stays in params, so it is sent in the query too; with
        // only prodid=7 the URL ends /firmware/7/versioninfo?prodid=7.
        String methodUrl = String.format(versionInfoUrl, prodId == null ? "0" : prodId);
        sendRequest("GET", methodUrl, params, null);
    }

    public void downloadFirmware(HashMap<String, String> params, String fileSaveDir) {
        String prodId = params.get("prodid");
        String methodUrl = String.format(downloadUrl, prodId == null ? "0" : prodId);
        sendRequest("GET", methodUrl, params, fileSaveDir);
    }

    // Feature Management ------------------------------------------------------------------------

    public void sendPingback(HashMap<String, String> params, HashMap<String, String> pingExtra) {
        if (pingExtra != null && pingExtra.size() > 0) {
            // pingExtra is serialised to one JSON string under pingextra, and this adds that entry
            // to the caller's params map.
            params.put("pingextra", ((JSONObject) JSONObject.wrap(pingExtra)).toString());
        }
        // As a POST, the parameters travel in the body rather than in the URL.
        sendRequest("POST", pingbackUrl, params, null);
    }

}
