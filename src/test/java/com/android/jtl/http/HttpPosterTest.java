/*
 * Exercises HttpPoster and HttpResponse against StubServer, a bare JDK HttpServer, and hand-made
 * HttpURLConnection objects. The tests fix when a response counts as failed: a Status header of
 * 400 or more or, with no header, a 500 response code. They also fix the message the resulting
 * HttpException carries. That is the error body with a trailing newline, an empty string, or a
 * fixed text naming the status code when the body cannot be read.
 */
package com.android.jtl.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import stubserver.StubServer;

public class HttpPosterTest {
    private StubServer stub;

    @Before
    public void startServer() throws IOException {
        // Data comes from the stubs folder relative to the working directory; port 0 takes a free
        // loopback port.
        stub = new StubServer(new java.io.File("stubs"), 0);
    }

    @After
    public void stopServer() {
        // Stopped after every test, so each test gets a new server with an empty record list.
        stub.stop();
    }

    @Test
    public void postsTheBodyAndAnErrorStatusBecomesAnException() throws IOException {
        HttpResponse response = new HttpPoster().postWithHeaders(stub.url() + "/SalesTrack/Add",
                "{\"MacAddress\":\"AA:BB\",\"DeviceModel\":\"IQ-10\"}",
                Collections.singletonMap("Content-Type", "application/json"));
        assertEquals(200, response.getStatusCode());
        // StubServer answers with the number of records it holds, 1 here, and the model joined to
        // the address with @.
        assertEquals("{\"c\":1,\"v\":\"IQ-10@AA:BB\"}",
                new String(response.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("AA:BB", stub.salesRecords().get(0).get("MacAddress").getAsString());

        try {
            // StubServer answers a body that is not JSON with 400 and a Status header; the
            // exception message is its body plus a newline.
            new HttpPoster().post(stub.url() + "/SalesTrack/Add", "not json");
            fail();
        } catch (HttpException e) {
            assertEquals("a JSON object with MacAddress is needed\n", e.getMessage());
        }
    }

    @Test
    public void anErrorStatusWithoutAStatusHeaderFailsToo() throws IOException {
        // Unlike StubServer, this server sends a 500 with no Status header.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", exchange -> {
            byte[] body = "broken".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        try {
            new HttpPoster().post("http://127.0.0.1:" + plain.getAddress().getPort() + "/", "{}");
            fail();
        } catch (HttpException e) {
            assertEquals("broken\n", e.getMessage());
        } finally {
            plain.stop(0);
        }
    }

    /** A connection that answers with the given Status header and error stream. */
    private static HttpURLConnection answering(String status, InputStream errorStream) throws IOException {
        // Never touches the network: connect and disconnect do nothing, and getInputStream always
        // throws refused, so only the Status header and the error stream steer HttpResponse.
        return new HttpURLConnection(new URL("http://127.0.0.1/")) {
            @Override
            public String getHeaderField(String name) {
                return "Status".equals(name) ? status : null;
            }

            @Override
            public InputStream getErrorStream() {
                return errorStream;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                throw new IOException("refused");
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
    }

    /**
     * Returns null when checkStatus passes, else the HttpException's message.
     */
    private static String errorOf(HttpResponse response) {
        try {
            response.checkStatus();
            return null;
        } catch (HttpException e) {
            return e.getMessage();
        }
    }

    @Test
    public void onlyAStatusHeaderOf400AndUpFails() throws IOException {
        // No Status header and a 399 status both pass; 410 fails with its body plus a newline; 500
        // with no error stream fails with an empty message.
        assertEquals(null, errorOf(new HttpResponse(answering(null, null))));
        assertEquals(null, errorOf(new HttpResponse(answering("399 Odd", null))));
        assertEquals("gone\n", errorOf(new HttpResponse(answering("410 Gone",
                new ByteArrayInputStream("gone".getBytes(StandardCharsets.UTF_8))))));
        assertEquals("", errorOf(new HttpResponse(answering("500 Server Error", null))));
        InputStream unreadable = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("reset");
            }
        };
        // When the error stream throws, the message falls back to a fixed text naming the status
        // code, 502 here.
        assertEquals("There was a connection error.  The server responded with status code 502.",
                errorOf(new HttpResponse(answering("502 Bad Gateway", unreadable))));
    }

    @Test
    public void aFailedReadIsAnHttpExceptionOnlyForAnErrorStatus() throws IOException {
        try {
            // With an error status and no error stream, the failed read becomes an HttpException
            // with an empty message.
            new HttpResponse(answering("404 Not Found", null)).getInputStream();
            fail();
        } catch (HttpException e) {
            assertEquals("", e.getMessage());
        }
        try {
            // With 200 OK, the IOException from getInputStream passes through unchanged.
            new HttpResponse(answering("200 OK", null)).getInputStream();
            fail();
        } catch (IOException e) {
            assertEquals("refused", e.getMessage());
        }
    }
}
