/*
 * Launches FactoryMIDlet through Phone.launch with descriptor text whose notify URL points at this
 * test's TestServer, then checks what reached the server and what stayed in the "Fet.Properties"
 * store. Launches within one test chain: the first drops earlier RMS, and later ones keep it, so
 * they see the Date and AckRC left by the launch before.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

import Factory.Phone;

/** The delivery ack as FactoryMIDlet.startApp runs it, against a loopback notify server. */
public class AckSenderTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own server and port,
     * stopped again in stop.
     */
    private final TestServer server;

    public AckSenderTest() throws IOException {
        server = new TestServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * more is appended as it stands after the date line, so it must end with its own newline, as
     * "MIDlet-Thread: N\n" does.
     */
    private String jad(String userID, String date, String more) {
        return "MIDlet-1: Factory, , Factory.FactoryMIDlet\n"
                + "MIDlet-Fet-Notify: " + server.url() + "\n"
                + "MIDlet-userID: " + userID + "\n"
                + "MIDlet-ServiceID: s2\nMIDlet-txToken: t3\nMIDlet-ack: a4\n"
                + "MIDlet-date: " + date + "\n" + more;
    }

    /** The stored values AckRC, AckCount, Date and AckResult, as one line. */
    private static String stored() {
        // The defaults 99, 0 and "-" appear in the line only for keys that were never written, as
        // in "-100 0 - ...".
        SettingsStore store = new SettingsStore();
        assertEquals(0, store.open("Fet.Properties"));
        String values = store.getInt("AckRC", 99) + " " + store.getInt("AckCount", 0) + " "
                + store.getString("Date", "-") + " " + store.getString("AckResult", "-");
        assertEquals(0, store.commit());
        return values;
    }

    @Test
    public void theAckIsSentOnceADate() throws Exception {
        // The server echoes "METHOD query body", and a POST without a query has a null raw query,
        // hence "POST null"; the stored AckResult is this echo.
        String sent = "POST null ACKXML=<ACKXML><userID>u1</userID><serviceID>s2</serviceID>"
                + "<txToken>t3</txToken><ack>a4</ack></ACKXML>";
        MIDlet midlet = Phone.launch(jad("u1", "d1", ""), true);
        assertEquals(sent, server.requests.get(0));
        assertEquals("0 1 d1 " + sent, stored());
        assertEquals(sent, new AckSender().getAckResult(midlet));

        // The same date d1 as the stored Date sends nothing, so the count stays 1.
        Phone.launch(jad("u1", "d1", ""), false);
        assertEquals(1, server.requests.size());

        Phone.launch(jad("u1", "d2", ""), false);
        assertEquals(2, server.requests.size());
        assertEquals("0 1 d2 " + sent, stored());
    }

    @Test
    public void noUserIDIsStoredAsMinus100AndTheGameGoesOn() throws Exception {
        Phone.launch(jad("", "d1", ""), true);
        assertEquals(0, server.requests.size());
        assertEquals("-100 0 - Notify-URL, UID, ServiceID empty!", stored());
        assertTrue(Phone.waitForPhase(10, 5000));
    }

    @Test
    public void aFailedAckIsMinus101AndSentAgainAtTheNextLaunch() throws Exception {
        // Any status but 200 makes HttpConnector throw, which is stored as -101 with no Date
        // written.
        server.status = 500;
        Phone.launch(jad("u1", "d1", "MIDlet-Thread: N\n"), true);
        assertTrue(stored().startsWith("-101 0 - HTTPConnector Error:"));
        assertTrue(Phone.waitForPhase(10, 5000));

        server.status = 200;
        // Because no Date was stored, the same d1 posts again, making two requests.
        Phone.launch(jad("u1", "d1", "MIDlet-Thread: N\n"), false);
        assertEquals(2, server.requests.size());
        assertTrue(stored().startsWith("0 1 d1 POST"));
    }
}
