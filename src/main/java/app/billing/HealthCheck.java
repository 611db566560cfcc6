/*
 * Probes baseUrl plus /health with 3-second connect and read timeouts and without following
 * redirects. It returns the base URL itself on a 200 reply, so the result names the server that
 * answered, and throws IOException for any other status.
 */
package app.billing;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class HealthCheck implements EndpointCall {
    public final int variant;

    public HealthCheck(int variant) {
        this.variant = variant;
    }

    @Override
    public Object fetchFrom(String baseUrl) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL(baseUrl + "/health").openConnection();
        c.setConnectTimeout(3000);
        c.setReadTimeout(3000);
        c.setInstanceFollowRedirects(false);
        try {
            if (c.getResponseCode() != 200)
                throw new IOException("Regional service unavailable");
            return baseUrl;
        } finally {
            c.disconnect();
        }
    }
}
