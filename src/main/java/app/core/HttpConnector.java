package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Class to establish a HTTP connection to a <code>URL</code> that returns the
 * downloaded data as a String.
 * 
 */
public class HttpConnector {

    private HttpConnection connection = null;
    private String url = null;
    private String postData = null;
    /**
     * Shared by every instance. Each request sends it and then replaces it with that response's
     * Set-Cookie value, which is null when the header is absent.
     */
    private static String cookie = null;

    /**
     * Class constructor.
     * 
     * @param urlnq
     *            the URL to connect to.
     * @exception IOException
     *                if an I/O error occurs.
     */

    public HttpConnector(String urlnq) throws IOException {
        url = urlnq;
    }

    /**
     * The query is appended after "?" as given; nothing is encoded here.
     */
    public HttpConnector(String webServer, String query) throws IOException {
        this(webServer + "?" + query);
    }

    public void disconnect() throws IOException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    public void setPostData(String data) {
        postData = data;
    }

    /**
     * Opens the connection, sends, reads and closes in a single call. Every failure, including a
     * non-200 status, reaches the caller as an IOException.
     */
    public String execute() throws IOException {
        InputStream dataStream = null;
        OutputStream dataStreamout = null;
        String msg = ""; // The data returned by the web server.

        try {
            // Establish the HTTP connection with a connector to the URL.

            connection = (HttpConnection) Connector.open(url);
            // Request properties can only be set before the output stream is opened or a response
            // field is read.
            applyHeaders();

            if (postData != null) {
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                // This is the character count of postData. It equals the bytes written only when
                // every character encodes to one byte.
                connection.setRequestProperty("Content-Length", Integer
                        .toString(postData.length()));

                dataStreamout = connection.openOutputStream();
                dataStreamout.write(postData.getBytes());
                dataStreamout.flush();
            } else {
                connection.setRequestMethod(HttpConnection.GET);
            }
            // Reading a header field sends the request, so the method and properties must already
            // be set at this point.
            cookie =connection.getHeaderField("Set-Cookie");
            // Check the return code. Codes between 400 and 499 indicate problems with the request from the client.
            // Codes between 500 and 599 indicate an error happened on the server.
            int code = connection.getResponseCode();
            // Every status other than 200, including other 2xx codes and redirects, counts as a
            // failure.
            if (code != 200) // 200 indicates that everything is OK
            {
                throw new IOException("HTTPConnector Response Code: "
                        + Integer.toString(code));
            }

            // Establish an InputStream for this connection and read the data
            dataStream = connection.openInputStream();

            // Get the length and process the data
            int len = (int) connection.getLength();
            StringBuffer raw = new StringBuffer();

            // getLength returns -1 when the server gives no length.
            if (len != -1) {
                byte[] rawdata = new byte[len];

                // A single read may return fewer bytes than requested
                int actual = 0;
                int n;
                while (actual < len && (n = dataStream.read(rawdata, actual, len - actual)) != -1) {
                    actual += n;
                }

                // If the stream ends early, only the bytes actually read are decoded.
                raw.append(new String(rawdata, 0, actual));
            } else {
                int ch;
                while ((ch = dataStream.read()) != -1) // Keep reading the
                // returning data until EOF
                {
                    // Each byte becomes one char, so multi-byte characters are not decoded.
                    raw.append((char) ch);
                }
            }

            msg = raw.toString().trim();
            raw = null;
        } catch (Exception e) {
            // The web server has thrown an error.
            throw new IOException("HTTPConnector Error:" + e.getMessage());
        } finally {
            // Close the connection to the web server.
            try {
                // The connection is cleared here, so a later disconnect() does nothing.
                if (dataStream != null) {
                    dataStream.close();
                    dataStream = null;
                }
                if (dataStreamout != null) {
                    dataStreamout.close();
                    dataStreamout = null;
                }
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } catch (IOException e) {
                // Ignore errors while closing.
            }
        }

        // Return the String
        return msg;
    }

    /**
     * Sets the request headers used by this application on the current
     * connection, including the stored cookie if there is one.
     */
    public void applyHeaders() throws IOException {
        // The connection must already be open, or the first call throws NullPointerException,
        // which is not caught here.
        try {
            connection.setRequestProperty("User-Agent",
                    "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Language", "en-US");

            connection.setRequestProperty("Accept", "application/octet-stream");
            connection.setRequestProperty("Connection", "close");
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
        } catch (IOException e) {
            // Ignore.

        }
    }
}
