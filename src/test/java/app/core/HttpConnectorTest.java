/*
 * Runs HttpConnector straight against a TestServer, whose echoed "METHOD query body" shows how
 * each request went out.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;

public class HttpConnectorTest {

    private final TestServer server;

    public HttpConnectorTest() throws IOException {
        server = new TestServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void getsWithTheQueryAndSendsTheCookieBack() throws IOException {
        server.setCookie = "session=42";
        // The second argument goes out as the URL query of a GET.
        HttpConnector first = new HttpConnector(server.url(), "a=1&b=2");
        assertEquals("GET a=1&b=2", first.execute());
        first.disconnect();

        server.setCookie = null;
        // cookies entry 1 is this second request, from a new connector, so the cookie outlives the
        // connector that received it.
        new HttpConnector(server.url()).execute();
        assertEquals("session=42", server.cookies.get(1));
    }

    @Test
    public void aStatusOtherThan200IsAnIOException() {
        server.status = 404;
        try {
            new HttpConnector(server.url()).execute();
            fail();
        } catch (IOException e) {
            // The exception message must carry the status code.
            assertTrue(e.getMessage(), e.getMessage().indexOf("404") >= 0);
        }
    }
}
