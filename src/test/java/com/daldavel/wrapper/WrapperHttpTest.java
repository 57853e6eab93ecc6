/*
 * Drives WrapperHttp the way native code does, against a real HttpServer on the loopback address.
 * The steps are: open a URL, set the method and body, start the connect, then poll getHttpStatus
 * until it leaves STATUS_CONNECT. The first test checks that a POST reaches the handler and that
 * the status, read status, response code and body come back. The second checks that a connect
 * after a failed open ends in STATUS_ERROR. Each test sets up MainActivity before it creates
 * WrapperHttp.
 */
package com.daldavel.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.MainActivity;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** HTTP for native code: a request runs on its own thread and ends in nativeConnectCB. */
@RunWith(RobolectricTestRunner.class)
public class WrapperHttpTest {

    @Test
    public void postFetchesTheReplyAndCallsBack() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Port 0 lets the OS pick a free port. The test reads it back through
        // getAddress().getPort() when it builds the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/score", exchange -> {
            byte[] sent = exchange.getRequestBody().readAllBytes();
            // The reply puts a newline between the echoed body and the method. The expected body
            // below has no newline, so netHttpGetResponseBody drops it: "got level=3", "\n", "from
            // POST" comes back as "got level=3from POST".
            byte[] reply = ("got " + new String(sent, StandardCharsets.UTF_8) + "\nfrom " + exchange.getRequestMethod())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            WrapperHttp http = new WrapperHttp();
            http.netHttpOpenEx("http://127.0.0.1:" + server.getAddress().getPort() + "/score");
            // A 0 from these two calls means the call was accepted. The request itself runs on its
            // own thread, so the reply is not ready yet.
            assertEquals(0, http.netHttpSetRequestMethodEx("POST", "level=3"));
            assertEquals(0, http.netHttpConnectEx(7));
            // Polls every 20 ms for up to 10 s while the status is still STATUS_CONNECT. A request
            // that never finishes then fails the status assertion instead of blocking the test.
            long end = System.currentTimeMillis() + 10000;
            while (http.getHttpStatus() == WrapperHttp.STATUS_CONNECT && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(WrapperHttp.STATUS_CALLBACK, http.getHttpStatus());
            assertEquals(0, http.getReadStatus());
            assertEquals(200, http.netHttpGetResponseCodeEx());
            assertEquals("got level=3from POST", http.netHttpGetResponseBody());
            http.netHttpCloseEx();
        } finally {
            // Runs in finally, so a failed assertion still stops the server.
            server.stop(0);
        }
    }

    @Test
    public void connectWithoutAValidUrlEndsInError() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        WrapperHttp http = new WrapperHttp();
        // A URL with no scheme cannot be opened, so netHttpOpenEx returns false. netHttpConnectEx
        // still returns 0, and the failure only shows later as STATUS_ERROR.
        assertFalse(http.netHttpOpenEx("score"));
        assertEquals(0, http.netHttpConnectEx(7));
        long end = System.currentTimeMillis() + 5000;
        while (http.getHttpStatus() == WrapperHttp.STATUS_CONNECT && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(WrapperHttp.STATUS_ERROR, http.getHttpStatus());
    }
}
