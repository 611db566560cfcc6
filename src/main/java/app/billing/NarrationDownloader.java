/*
 * Acts in two roles that depend on what the two Object fields hold. As an EndpointCall, context is
 * a TrialBillingClient and request a JSON payload. fetchFrom then POSTs it to the narration file
 * endpoint and returns the audio body as a stream. As a ResultCallback, context is a
 * NevaMessageJob and request its JobParameters, and onResult finishes that job.
 */
package app.billing;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Base64;

import ir.fenrirel.poetbooks.NevaMessageJob;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class NarrationDownloader implements EndpointCall, ResultCallback {
    public final Object context;
    public final Object request;

    public NarrationDownloader(Object context, Object request) {
        this.context = context;
        this.request = request;
    }

    @Override
    public Object fetchFrom(String baseUrl) throws Exception {
        TrialBillingClient client = (TrialBillingClient) context;
        JSONObject payload = (JSONObject) request;
        // The payload is copied through its string form, so the caller's object is left unchanged.
        // The fixed fields are put after the copy, so they replace same-named payload keys.
        JSONObject body = new JSONObject(payload.toString())
                .put("package", "com.example.poetapp")
                .put("device_id", Entitlements.deviceHash);
        byte[] nonce = new byte[24];
        new SecureRandom().nextBytes(nonce);
        // Each request gets a fresh 24-byte nonce, encoded URL-safe without padding or line
        // wrapping.
        body.put("nonce", Base64.encodeToString(nonce, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP))
                .put("session", client.session);
        URL url = new URL(baseUrl + "/v1/poet/narration/file");
        if (!"https".equals(url.getProtocol())) {
            throw new SecurityException();
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try {
            PurchaseHelper.verifyTlsPin(connection, client.config);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) {
                String code = "voice_unavailable";
                try (InputStream stream = connection.getErrorStream()) {
                    if (stream != null) {
                        // The error body's error field replaces voice_unavailable only when the
                        // body exists and parses as JSON.
                        code = new JSONObject(TrialBillingClient.readStream(stream, 4096))
                                .optString("error", code);
                    }
                }
                throw new IOException(code);
            }
            String type = connection.getContentType();
            // Only a content type beginning with audio/mpeg is accepted, so suffixes such as
            // parameters still pass.
            if (type == null || !type.startsWith("audio/mpeg")) {
                throw new IOException("voice_unavailable");
            }
            // On success the connection stays open and the returned stream owns it, so the caller
            // must close the stream. Failures inside the try disconnect in the catch and are
            // rethrown.
            return new ConnectionClosingStream(connection.getInputStream(), connection);
        } catch (Exception error) {
            connection.disconnect();
            throw error;
        }
    }

    @Override
    public void onResult(String error, JSONObject result) {
        JobService service = (NevaMessageJob) context;
        JobParameters parameters = (JobParameters) request;
        // The reschedule flag is true only when no result arrived. The error string is not
        // consulted.
        service.jobFinished(parameters, result == null);
    }
}
