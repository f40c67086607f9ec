package bt.signer;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

/**
 * Pre-conversion input check: detect an already-signed/sealed input
 * PDF before it is rewritten into PDF/A-3b (an invalidating change), and
 * produce a warning suitable for display.
 *
 * <p>A PDF is considered to contain a signature/seal iff it has at least
 * one signature dictionary with a ByteRange entry. A document timestamp
 * (DocTimeStamp / ETSI.RFC3161) counts as SIGNED too. Signature fields
 * with no value are not considered signed.</p>
 */
public final class BTSignedInputCheck {

    /**
     * UNKNOWN is kept when inspection throws, so in that case signed and unsigned inputs look the
     * same.
     */
    public enum State { UNKNOWN, NONE, EMPTY_FIELD, SIGNED }

    public static final class Result {
        public State state = State.UNKNOWN;
        public int signatureCount = 0;
        public int timestampCount = 0;
    }

    private BTSignedInputCheck() {}

    /** Inspect a PDF on disk. */
    public static Result check(File pdf) throws IOException {
        // The document is closed as soon as the check returns.
        try (PDDocument doc = BTPdfLoader.loadPDF(pdf)) {
            return check(doc);
        }
    }

    /** Inspect a loaded document. */
    public static Result check(PDDocument doc) {
        Result r = new Result();
        try {
            List<PDSignature> signatures = doc.getSignatureDictionaries();
            int fields = 0;
            // A failed field scan is isolated so that signature dictionaries are still counted.
            try {
                fields = doc.getSignatureFields().size();
            } catch (Exception ignored) {
                // field scan failed; treat as no fields
            }
            for (PDSignature sig : signatures) {
                // A missing ByteRange, or one with fewer than two entries, counts as an empty
                // field.
                if (!hasByteRange(sig)) {
                    continue; // field container without a value = empty field
                }
                r.signatureCount++;
                if (isDocTimeStamp(sig)) {
                    r.timestampCount++;
                }
            }
            if (r.signatureCount > 0) {
                r.state = State.SIGNED;
            } else if (fields > 0 || !signatures.isEmpty()) {
                // Fields or signature dictionaries exist but none holds a value, for example an
                // unsigned signature field.
                r.state = State.EMPTY_FIELD;
            } else {
                r.state = State.NONE;
            }
        } catch (Exception ex) {
            // Counts gathered before the exception keep their partial values.
            r.state = State.UNKNOWN;
        }
        return r;
    }

    private static boolean hasByteRange(PDSignature sig) {
        COSBase br = sig.getCOSObject().getDictionaryObject(COSName.BYTERANGE);
        return br instanceof COSArray && ((COSArray) br).size() >= 2;
    }

    private static boolean isDocTimeStamp(PDSignature sig) {
        COSBase type = sig.getCOSObject().getDictionaryObject(COSName.TYPE);
        // Either marker is enough: Type DocTimeStamp, or a SubFilter starting with ETSI.RFC3161.
        if (type instanceof COSName && "DocTimeStamp".equals(((COSName) type).getName())) {
            return true;
        }
        String sub = sig.getSubFilter();
        return sub != null && sub.startsWith("ETSI.RFC3161");
    }

    public static boolean isSigned(Result r) {
        return r != null && r.state == State.SIGNED;
    }

    /**
     * Czech warning for a signed input, or null when the input is not signed.
     * Timestamp-only signatures get a timestamp-specific wording.
     */
    public static String warningIfSigned(Result r) {
        // Returns null for NONE, EMPTY_FIELD and UNKNOWN alike, so a failed inspection produces no
        // warning.
        if (!isSigned(r)) {
            return null;
        }
        // Timestamp wording is used only when every counted signature is a timestamp: 2 of 2 gives
        // the timestamp text, 1 of 2 the signature text.
        boolean onlyTimestamps = r.timestampCount > 0 && r.timestampCount == r.signatureCount;
        StringBuilder msg = new StringBuilder();
        msg.append(onlyTimestamps
                ? "Vstupní soubor už obsahuje časové razítko"
                : "Vstupní soubor už obsahuje elektronický podpis");
        // The total is shown only when more than one signature was counted.
        if (r.signatureCount > 1) {
            msg.append(" (celkem ").append(r.signatureCount).append(")");
        }
        msg.append(". Převodem do PDF/A se dokument přepíše, takže ");
        msg.append(onlyTimestamps ? "razítko" : "podpis");
        msg.append(" přestane platit a výsledek neprojde ověřením PDF/A (pravidlo 6.4.3 normy ISO 19005-3). ");
        msg.append("Podepisuje se až po převodu — použijte prosím původní nepodepsaný soubor, ");
        msg.append("ten se převede do PDF/A a podepíše se až výsledek.");
        return msg.toString();
    }
}
