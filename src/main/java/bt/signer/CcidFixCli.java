package bt.signer;

/**
 * CLI wrapper around {@link CcidFixFlow} for local testing.
 * Exit codes: 0 fixed, 1 not needed, 2 declined (or middleware advisor shown),
 * 3 other result, 4 unexpected error.
 */
public final class CcidFixCli {
    private CcidFixCli() {}

    public static void main(String[] args) {
        try {
            // Run as a background UI element (no Dock icon on macOS).
            System.setProperty("apple.awt.UIElement", "true");
            // The middleware advisor runs first; if it had to be shown, the
            // CCID flow is skipped.
            boolean advised = MacMiddlewareAdvisor.runIfNeeded(null);
            System.out.println("ADVISOR:" + (advised ? "shown" : "not_needed"));
            if (advised) {
                System.out.println("RESULT:DECLINED (middleware missing, CCID flow skipped)");
                // Exit code 2 is shared with DECLINED; only the RESULT line on stdout tells the
                // two apart.
                System.exit(2);
            }

            CcidFixFlow.Result result = CcidFixFlow.runIfNeeded(null,
                msg -> System.out.println("[CCID-FLOW]" + msg));
            System.out.println("RESULT:" + result);
            int code;
            switch (result) {
                case FIXED:       code = 0; break;
                case NOT_NEEDED:  code = 1; break;
                case DECLINED:    code = 2; break;
                // Any other Result value maps to 3.
                default:          code = 3; break;
            }
            System.exit(code);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(4);
        }
    }
}
