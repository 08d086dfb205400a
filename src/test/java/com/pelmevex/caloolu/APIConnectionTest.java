/*
 * Runs APIConnection requests under Robolectric against a loopback HttpServer and checks the exact
 * order of listener callbacks each request produces. Each test calls run, which builds and
 * executes a connection, pumps the main looper until the task reports FINISHED, and returns what
 * the Recorder logged. The server handler copies each request's method, URI, headers and body into
 * volatile fields that the test thread then asserts on. It answers with whatever status and reply
 * the test set beforehand. The held and release latches let one test pause the server mid-request
 * so a cancel lands while the request is in flight.
 */
package com.pelmevex.caloolu;

import static com.pelmevex.caloolu.APIConnection.APIConnectionType.DELETE;
import static com.pelmevex.caloolu.APIConnection.APIConnectionType.GET;
import static com.pelmevex.caloolu.APIConnection.APIConnectionType.PATCH;
import static com.pelmevex.caloolu.APIConnection.APIConnectionType.POST;
import static com.pelmevex.caloolu.APIConnection.APIConnectionType.PUT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.android.okhttp.HttpHandler;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs APIConnection under Robolectric against a loopback server that stands in for the REST API. */
@RunWith(RobolectricTestRunner.class)
public class APIConnectionTest {

    private HttpServer server;
    /**
     * Scheme, host and the port actually bound, so tests only append paths.
     */
    private String base;
    /**
     * The handler thread reads status and reply on every request, so changing them between run
     * calls changes only later responses; volatile makes the test thread's writes visible there.
     */
    private volatile int status = 200;
    private volatile String reply = "{\"ok\":true}";
    /**
     * While null the handler answers at once; once set, the handler blocks after counting down
     * held until this latch is released.
     */
    private volatile CountDownLatch release;
    /**
     * Count of one, so only the first request to arrive opens it.
     */
    private final CountDownLatch held = new CountDownLatch(1);
    private volatile String method;
    private volatile String uri;
    private volatile String body;
    private volatile Headers headers;

    /**
     * setURLStreamHandlerFactory may be set only once per JVM, so it runs once per class;
     * returning null leaves other protocols on their default handlers.
     */
    @BeforeClass
    public static void useDeviceHttpStack() {
        // The JDK's HttpURLConnection refuses PATCH; the device's own stack in android-all sends it.
        URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new HttpHandler() : null);
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI().toString();
            headers = exchange.getRequestHeaders();
            // Read in full before replying; tests compare it with the sent entity, for example
            // "{}" for a DELETE sent with a null entity.
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            held.countDown();
            try {
                // The wait is bounded at ten seconds and its result is ignored, so a latch that is
                // never released still ends in a normal reply.
                if (release != null) release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // Length is the UTF-8 byte count, for example 11 for {"ok":true}.
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops without a grace period; pending exchanges are not waited for.
        server.stop(0);
    }

    @Test
    public void getSendsTokenAndHeadersAndHandsOnTheJsonObject() throws Exception {
        // Confirms Robolectric built MyApp as the application, so the static token set next is the
        // one the connection reads.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        MyApp.token_id = "abc123";
        reply = "{\"kcal\":250}";
        // Leading and trailing spaces plus inner spaces in the path and query; the URI asserted
        // below shows them trimmed and encoded as %20.
        List<String> events = run(new Recorder(), GET, "  " + base + "/food items?q=pan tostado ", null);
        assertEquals(Arrays.asList("start", "data 200 {\"kcal\":250}", "finished"), events);
        assertEquals("GET", method);
        assertEquals("/food%20items?q=pan%20tostado", uri);
        assertEquals("Token abc123", headers.getFirst("Authorization"));
        assertEquals("es", headers.getFirst("Accept-Language"));
        assertEquals("application/json;charset=utf-8", headers.getFirst("Content-Type"));
    }

    @Test
    public void bodyMethodsSendTheEntity() throws Exception {
        String entity = "{\"nombre\":\"Año nuevo\",\"kcal\":250}";
        // Sends the same entity, including the non-ASCII ñ, with each body method; the server
        // decodes UTF-8, so equality proves the bytes round-trip.
        for (APIConnection.APIConnectionType type : new APIConnection.APIConnectionType[]{POST, PUT, PATCH, DELETE}) {
            List<String> events = run(new Recorder(), type, base + "/meals", entity);
            assertEquals(Arrays.asList("start", "data 200 {\"ok\":true}", "finished"), events);
            assertEquals(type.toString(), method);
            assertEquals(entity, body);
        }
        run(new Recorder(), DELETE, base + "/meals/1", null);
        assertEquals("{}", body);

        // Other 2xx codes still go to onDataArrival; a 204 with an empty body arrives as a null
        // object, which prints as "null".
        status = 201;
        assertEquals(Arrays.asList("start", "data 201 {\"ok\":true}", "finished"), run(new Recorder(), POST, base + "/meals", entity));
        status = 204;
        reply = "";
        assertEquals(Arrays.asList("start", "data 204 null", "finished"), run(new Recorder(), DELETE, base + "/meals/1", null));
    }

    @Test
    public void errorStatusBodyIsReadFromTheErrorStream() throws Exception {
        // A 404 is still reported through onDataArrival, not onError, with the JSON read from the
        // error body.
        status = 404;
        reply = "{\"detail\":\"No encontrado\"}";
        List<String> events = run(new Recorder(), GET, base + "/meals/9", null);
        assertEquals(Arrays.asList("start", "data 404 {\"detail\":\"No encontrado\"}", "finished"), events);
    }

    @Test
    public void transportFailureEndsInErrorWithCodeZero() throws Exception {
        // With the server stopped the request cannot connect, which yields onError with code 0 and
        // no object, still followed by finished.
        server.stop(0);
        List<String> events = run(new Recorder(), GET, base + "/meals", null);
        assertEquals(Arrays.asList("start", "error 0 null", "finished"), events);
    }

    @Test
    public void cancelledRequestOnlyReportsCancelled() throws Exception {
        // The handler will hold the request, so cancel(true) fires while it is in flight; expected
        // events stop at cancelled, with neither data nor finished.
        release = new CountDownLatch(1);
        Recorder recorder = new Recorder();
        APIConnection conn = new APIConnection(recorder, GET, base + "/meals", null);
        conn.execute();
        assertTrue(held.await(10, TimeUnit.SECONDS));
        conn.cancel(true);
        release.countDown();
        waitUntilFinished(conn);
        assertEquals(Arrays.asList("start", "cancelled"), recorder.events);
    }

    @Test
    public void bodiesThatAreNoObjectAndListenerFailures() throws Exception {
        // An array body gives data with a null object; truncated JSON gives error with the status
        // 200; a listener that throws either exception after logging data gets error with the same
        // object.
        reply = "[1,2]";
        assertEquals(Arrays.asList("start", "data 200 null", "finished"), run(new Recorder(), GET, base, null));

        reply = "{\"kcal\":";
        assertEquals(Arrays.asList("start", "error 200 null", "finished"), run(new Recorder(), GET, base, null));

        reply = "{\"kcal\":250}";
        Recorder failing = new Recorder();
        failing.failOnData = true;
        assertEquals(Arrays.asList("start", "data 200 {\"kcal\":250}", "error 200 {\"kcal\":250}", "finished"),
                run(failing, GET, base, null));

        Recorder crashing = new Recorder();
        crashing.crashOnData = true;
        assertEquals(Arrays.asList("start", "data 200 {\"kcal\":250}", "error 200 {\"kcal\":250}", "finished"),
                run(crashing, GET, base, null));
    }

    @Test
    public void tokenIsReadWhenTheConnectionIsBuilt() throws Exception {
        // The connection built while the token is "first" still sends it after the token has
        // changed, so the header is fixed at construction.
        MyApp.token_id = "first";
        APIConnection early = new APIConnection(new Recorder(), GET, base, null);
        MyApp.token_id = "second";
        run(new Recorder(), GET, base, null);
        assertEquals("Token second", headers.getFirst("Authorization"));
        early.execute();
        waitUntilFinished(early);
        assertEquals("Token first", headers.getFirst("Authorization"));
    }

    private List<String> run(Recorder recorder, APIConnection.APIConnectionType type, String url, String entity)
            throws InterruptedException {
        APIConnection conn = new APIConnection(recorder, type, url, entity);
        conn.execute();
        waitUntilFinished(conn);
        return recorder.events;
    }

    private static void waitUntilFinished(APIConnection conn) throws InterruptedException {
        // Callbacks posted to the main looper run only when it is idled; polling 1000 times with
        // 10 ms sleeps bounds the wait at about ten seconds.
        for (int i = 0; i < 1000 && conn.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, conn.getStatus());
    }

    /**
     * Logs each callback as a short string in call order; failOnData and crashOnData make
     * onDataArrival throw after its entry is logged.
     */
    private static class Recorder implements APIConnection.APIConnectionInterface {
        final List<String> events = new ArrayList<>();
        boolean failOnData;
        boolean crashOnData;

        @Override
        public void onStartLoading(APIConnection conn) {
            events.add("start");
        }

        @Override
        public void onDataArrival(APIConnection conn, JSONObject jObject, int httpCode) throws JSONException {
            // A null object concatenates as "null", which several expected lists rely on.
            events.add("data " + httpCode + " " + jObject);
            if (failOnData) throw new JSONException("listener failed");
            if (crashOnData) throw new IllegalStateException("listener crashed");
        }

        @Override
        public void onFinishedLoading(APIConnection conn) {
            events.add("finished");
        }

        @Override
        public void onError(APIConnection conn, JSONObject jObject, int httpCode) {
            events.add("error " + httpCode + " " + jObject);
        }

        @Override
        public void onCancelled(APIConnection conn) {
            events.add("cancelled");
        }
    }
}
