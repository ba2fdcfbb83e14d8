/*
 * Checks HTTPClient against a local TLS mock bank: GET retries and POST does not, form and JSON
 * bodies with custom headers are encoded, redirects are followed, and each reply is wrapped as a
 * JSON object with status, body, final url and headers. A fresh MockWebServer starts before each
 * test and is shut down after it. TlsBank.trust is switched on for the whole class and off at the
 * end. Replies that cannot be reached or are not trusted come back as an empty object.
 */
package com.torsania.khenshin.kabuto;

import com.torsania.example.ExampleApplication;
import com.torsania.khenshin.Khenshin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.net.InetAddress;
import java.net.ServerSocket;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HTTPClientTest {
    MockWebServer bank;
    Khenshin khenshin;
    HTTPClient client;

    @BeforeClass
    public static void trust() throws Exception {
        TlsBank.trust(true);
    }

    @AfterClass
    public static void distrust() throws Exception {
        TlsBank.trust(false);
    }

    @Before
    public void setUp() throws Exception {
        bank = TlsBank.start(null);
        // The bank's root URL is put into khenshin.baseUrl before the application's Khenshin is
        // fetched, so the client built from it points at this test's server.
        System.setProperty("khenshin.baseUrl", bank.url("/").toString());
        khenshin = ((ExampleApplication) RuntimeEnvironment.getApplication()).getKhenshin();
        client = new HTTPClient(khenshin);
    }

    @After
    public void tearDown() throws Exception {
        bank.shutdown();
    }

    String url(String path) {
        return bank.url(path).toString();
    }

    @Test
    public void failedGetsAreTriedThreeTimesAndPostsOnce() throws Exception {
        // Four 503 replies are queued; only three are used by the GET, and the fourth is left for
        // the POST below.
        for (int i = 0; i < 4; i++) bank.enqueue(new MockResponse().setResponseCode(503).setBody("busy " + i));
        JSONObject reply = new JSONObject(client.get(url("/balance")));
        assertEquals(503, reply.getInt("status"));
        // "busy 2" is the third queued body, so the GET stops after its third try and replies with
        // that last failure.
        assertEquals("busy 2", reply.getString("body"));
        assertEquals(3, bank.getRequestCount());
        assertEquals(503, new JSONObject(client.post(url("/login"), "[]")).getInt("status"));
        // The count goes from 3 to 4, so the failed POST is sent once and not retried.
        assertEquals(4, bank.getRequestCount());
    }

    @Test
    public void requestsCarryTheScriptsFieldsAndHeadersAndRepliesTheFinalUrlAndLastHeaderValue() throws Exception {
        bank.enqueue(new MockResponse().setBody("ok"));
        bank.enqueue(new MockResponse().setBody("ok"));
        bank.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "/home"));
        bank.enqueue(new MockResponse().addHeader("X-A", "1").addHeader("X-A", "2").setBody("hola"));

        client.post(url("/form"), "[{\"a\":\"1\",\"b\":\"ñ &=\"},{\"a\":\"2\"}]");
        // Each object in the array adds its pairs in order, so the repeated key "a" appears twice;
        // values are UTF-8 percent-encoded, with a space as %20 rather than "+", and "&" and "="
        // escaped.
        assertEquals("a=1&b=%C3%B1%20%26%3D&a=2", bank.takeRequest().getBody().readUtf8());
        client.postJsonWithHeaders(url("/json"), "{\"k\":1}", "{\"X-One\":\"1\",\"X-Two\":\"dos\"}");
        RecordedRequest json = bank.takeRequest();
        assertEquals("1 dos application/json; charset=utf-8 {\"k\":1}", json.getHeader("X-One") + " " + json.getHeader("X-Two")
                + " " + json.getHeader("Content-Type") + " " + json.getBody().readUtf8());

        JSONObject reply = new JSONObject(client.get(url("/start")));
        // The 302 is followed to /home, the reply's url is that final address, and the header X-A,
        // sent twice, keeps its last value "2".
        assertEquals("200 hola " + url("/home") + " 2", reply.getInt("status") + " " + reply.getString("body") + " "
                + reply.getString("url") + " " + reply.getJSONObject("headers").getString("X-A"));
    }

    @Test
    public void unreachableOrUntrustedRepliesGiveAnEmptyObjectAndPlainOnesTheirBody() throws Exception {
        int closed;
        // Binding to port 0 picks a free loopback port, and closing the socket leaves that port
        // unused, so nothing answers there.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        String down = "https://localhost:" + closed + "/login";
        assertEquals("{}", client.get(down));
        // The failed request still records its address as Kabuto's current URL.
        assertEquals(down, khenshin.getKabuto().getCurrentUrl());

        MockWebServer plain = new MockWebServer();
        plain.enqueue(new MockResponse().setBody("hola"));
        plain.start(InetAddress.getLoopbackAddress(), 0);
        try {
            JSONObject reply = new JSONObject(client.get(plain.url("/").toString()));
            assertEquals("200 hola", reply.getInt("status") + " " + reply.getString("body"));
            assertEquals(1, plain.getRequestCount());
        } finally {
            plain.shutdown();
        }

        bank.enqueue(new MockResponse().setBody("hola"));
        // A client built while trust is off gets "{}" from the TLS bank. The finally block turns
        // trust back on because the rest of the class expects it.
        TlsBank.trust(false);
        try {
            assertEquals("{}", new HTTPClient(khenshin).get(url("/")));
        } finally {
            TlsBank.trust(true);
        }
    }
}
