/*
 * Failed entitlement request whose reason code reaches callbacks; the exception message is fixed.
 */
package app.billing;

import java.io.IOException;

public final class EntitlementException extends IOException {
        public final String reason;
        public EntitlementException(String reason) { super("Entitlement request failed"); this.reason = reason; }
}
