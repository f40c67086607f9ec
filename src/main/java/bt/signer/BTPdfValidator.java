package bt.signer;

/**
 * Validator PDF; BTPDFToPDFA3ConversionTester ho pouze vytvari.
 */
public class BTPdfValidator {
}
