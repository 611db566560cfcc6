/*
 * Receives an entitlement outcome as a reason string and an optional grant.
 */
package app.billing;

import org.json.JSONObject;

public interface ResultCallback {
        void onResult(String reason, JSONObject grant);
}
