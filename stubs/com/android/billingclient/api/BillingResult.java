/* Stand-in for Google Play Billing: only what MainActivity calls. */
package com.android.billingclient.api;

public final class BillingResult {
    private final int code;
    private final String debugMessage;

    BillingResult(int code, String debugMessage) { this.code = code; this.debugMessage = debugMessage; }

    public int getResponseCode() { return code; }

    public String getDebugMessage() { return debugMessage; }
}
