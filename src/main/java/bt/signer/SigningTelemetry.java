/*
 * Holds the current token details and the always-authenticate flag in static fields. Each setter
 * replaces the old values under the class lock and logs the new state; nothing shown here reads
 * the fields back.
 */
package bt.signer;

/**
 * Udaje o prave probihajicim podepisovani (token a zda klic chce PIN pro kazdy podpis);
 * kazda zmena jde do logu.
 */
public final class SigningTelemetry {

    private static String tokenName;
    private static String tokenLabel;
    private static String tokenKind;
    private static boolean alwaysAuth;

    private SigningTelemetry() {}

    public static synchronized void setToken(String name, String label, String kind) {
        tokenName = name;
        tokenLabel = label;
        tokenKind = kind;
        Debug.info("[TELEMETRY] token name=" + tokenName + ", label=" + tokenLabel + ", kind=" + tokenKind);
    }

    public static synchronized void setAlwaysAuth(boolean value) {
        alwaysAuth = value;
        Debug.info("[TELEMETRY] alwaysAuth=" + alwaysAuth);
    }
}
