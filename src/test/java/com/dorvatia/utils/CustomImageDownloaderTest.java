/*
 * Checks that CustomImageDownloader sends no Authorization header to an image host other than the
 * media host, using a local JDK HttpServer that records the header of the request it receives.
 */
package com.dorvatia.utils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CustomImageDownloaderTest {

    @Test
    public void anImageHostOtherThanTheMediaHostGetsNoCredentials() throws Exception {
        // Starts as "not asked", so a download that never reaches the server fails the test
        // instead of passing.
        final AtomicReference<String> authorization = new AtomicReference<String>("not asked");
        // Port 0 lets the system pick a free port, read back to build the image URL.
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // String.valueOf turns a missing header into "null", the value asserted at the
                // end.
                authorization.set(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
                // Length -1 answers 200 with no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        other.start();
        try {
            new CustomImageDownloader(RuntimeEnvironment.getApplication())
                    .getStream("http://localhost:" + other.getAddress().getPort() + "/nb11.png", null).close();
        } finally {
            other.stop(0);
        }
        assertEquals("null", authorization.get());
    }
}
