package app.billing;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Ties an {@link HttpsURLConnection} lifetime to its response stream:
 * closing the stream also disconnects the connection, so nothing is
 * left dangling.
 */
public final class ConnectionClosingStream extends FilterInputStream {
    public final HttpsURLConnection connection;

    public ConnectionClosingStream(InputStream in, HttpsURLConnection connection) {
        super(in);
        this.connection = connection;
    }

    @Override
    public void close() throws IOException {
        // disconnect runs in finally, so the connection is released even when closing the wrapped
        // stream throws.
        try {
            super.close();
        } finally {
            connection.disconnect();
        }
    }
}
