package bt.signer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Graphics pass for PDF/A-3b output.
 *
 * <p>Walks every object reachable from the trailer and removes prepress keys,
 * non-conforming halftones, PostScript XObjects and reference XObject keys,
 * and replaces disallowed blend modes and rendering intents.</p>
 */
public class BTPDFA3bGraphicsSanitizer {

    private static final Set<String> ALLOWED_BLEND_MODES = new HashSet<String>(Arrays.asList(
            "Normal", "Compatible", "Multiply", "Screen", "Overlay", "Darken", "Lighten",
            "ColorDodge", "ColorBurn", "HardLight", "SoftLight", "Difference", "Exclusion",
            "Hue", "Saturation", "Color", "Luminosity"));

    private static final Set<String> ALLOWED_RENDERING_INTENTS = new HashSet<String>(Arrays.asList(
            "RelativeColorimetric", "AbsoluteColorimetric", "Perceptual", "Saturation"));

    private static final COSName COS_NAME_ALTERNATES = COSName.getPDFName("Alternates");
    private static final COSName COS_NAME_BM = COSName.getPDFName("BM");
    private static final COSName COS_NAME_HALFTONE_NAME = COSName.getPDFName("HalftoneName");
    private static final COSName COS_NAME_INTENT = COSName.getPDFName("Intent");
    private static final COSName COS_NAME_HALFTONE_TYPE = COSName.getPDFName("HalftoneType");
    private static final COSName COS_NAME_HT = COSName.getPDFName("HT");
    private static final COSName COS_NAME_HTP = COSName.getPDFName("HTP");
    private static final COSName COS_NAME_NORMAL = COSName.getPDFName("Normal");
    private static final COSName COS_NAME_OPI = COSName.getPDFName("OPI");
    private static final COSName COS_NAME_PS = COSName.getPDFName("PS");
    private static final COSName COS_NAME_REF = COSName.getPDFName("Ref");
    private static final COSName COS_NAME_RELATIVE_COLORIMETRIC = COSName.getPDFName("RelativeColorimetric");
    private static final COSName COS_NAME_RI = COSName.getPDFName("RI");
    private static final COSName COS_NAME_SUBTYPE2 = COSName.getPDFName("Subtype2");
    private static final COSName COS_NAME_TRANSFER_FUNCTION = COSName.getPDFName("TransferFunction");

    /**
     * These counters are never reset, so calling sanitize again on the same instance adds to the
     * earlier totals.
     */
    private int removedPrepressKeys = 0;
    private int removedHalftones = 0;
    private int repairedBlendModes = 0;
    private int repairedIntents = 0;
    private int removedPostScriptObjects = 0;
    private int removedReferences = 0;

    /**
     * Walk the object tree and apply every graphics repair.
     *
     * @param document loaded PDFBox document
     * @return diagnostic log of changes (also routed to {@link Debug})
     */
    public String sanitize(final PDDocument document) {
        walkObjectTree(document);

        // One summary line with all six counts, which include any totals from earlier calls on
        // this instance.
        final String log = "Graphics sanitizer: " + removedPrepressKeys + " prepress key(s) removed, "
                + removedHalftones + " halftone(s) removed, " + repairedBlendModes
                + " blend mode(s) normalised, " + repairedIntents + " rendering intent(s) corrected, "
                + removedPostScriptObjects + " PostScript XObject(s) removed, "
                + removedReferences + " reference XObject key(s) removed.\n";
        Debug.println(log);
        return log;
    }

    /** Depth-first walk from the trailer, visiting each COS object once. */
    private void walkObjectTree(final PDDocument document) {
        // Identity-based so each COS object is handled once however many paths reach it, and so
        // reference cycles such as Parent/Kids cannot loop forever; two distinct but equal objects
        // are still each visited.
        final Set<COSBase> visited = Collections.newSetFromMap(new IdentityHashMap<COSBase, Boolean>());
        final Deque<COSBase> toVisit = new ArrayDeque<COSBase>();
        // Only objects reachable from the trailer are examined; anything else in the file is left
        // unchanged.
        toVisit.push(document.getDocument().getTrailer());

        while (!toVisit.isEmpty()) {
            COSBase base = toVisit.pop();
            // Indirect references are resolved before the visited check, so an object reached both
            // directly and through a reference counts as one visit. A reference that resolves to
            // null is skipped below.
            if (base instanceof COSObject) {
                base = ((COSObject) base).getObject();
            }
            if (base == null || !visited.add(base)) {
                continue;
            }

            if (base instanceof COSArray) {
                final COSArray array = (COSArray) base;
                for (int i = 0; i < array.size(); i++) {
                    toVisit.push(array.get(i));
                }
                continue;
            }

            if (!(base instanceof COSDictionary)) {
                continue;
            }

            final COSDictionary dictionary = (COSDictionary) base;
            // Repairs run before the children are queued, so XObjects and halftones removed here
            // are not walked further unless they are reachable by another path.
            sanitizeExtGStates(dictionary);
            sanitizeXObjectContainer(dictionary);
            sanitizeXObject(dictionary);
            sanitizeRenderingIntent(dictionary);

            // Raw items are queued, and references are resolved when popped.
            for (final COSName key : dictionary.keySet()) {
                toVisit.push(dictionary.getItem(key));
            }
        }
    }

    // ------------------------------------------------------------------
    // ExtGState prepress keys
    // ------------------------------------------------------------------

    /**
     * Sanitizes the dictionary itself when it is of {@code /Type /ExtGState}, and
     * every dictionary value of a resource map named {@code /ExtGState}.
     */
    private void sanitizeExtGStates(final COSDictionary dictionary) {
        // A graphics state may be repaired twice, once through its resource map and once when it
        // is visited. The second pass changes nothing and counts nothing, because removed keys are
        // gone and a blend mode array has already become an allowed name.
        if (COSName.EXT_G_STATE.equals(dictionary.getCOSName(COSName.TYPE))) {
            sanitizeExtGState(dictionary);
        }

        // This reaches graphics states that have no /Type entry, through the resources' ExtGState
        // map.
        final COSBase extGStateEntry = dictionary.getDictionaryObject(COSName.EXT_G_STATE);
        if (!(extGStateEntry instanceof COSDictionary)) {
            return;
        }

        final COSDictionary extGStateMap = (COSDictionary) extGStateEntry;
        for (final COSName resourceName : extGStateMap.keySet()) {
            final COSBase graphicsState = extGStateMap.getDictionaryObject(resourceName);
            if (graphicsState instanceof COSDictionary) {
                sanitizeExtGState((COSDictionary) graphicsState);
            }
        }
    }

    /**
     * Removes {@code HTP} and repairs the halftone and blend mode of a graphics state.
     */
    private void sanitizeExtGState(final COSDictionary extGState) {
        if (extGState.getItem(COS_NAME_HTP) != null) {
            extGState.removeItem(COS_NAME_HTP);
            removedPrepressKeys++;
        }
        sanitizeHalftone(extGState);
        sanitizeBlendMode(extGState);
    }

    /**
     * Keeps only halftone dictionaries of type 1 or 5; any other non-name
     * {@code HT} value is removed. Kept halftones and their component
     * dictionaries lose {@code HalftoneName} and {@code TransferFunction}.
     *
     * <p>A named halftone is left untouched.</p>
     */
    private void sanitizeHalftone(final COSDictionary extGState) {
        final COSBase halftone = extGState.getDictionaryObject(COS_NAME_HT);
        if (halftone instanceof COSName) {
            return;
        }

        // In PDFBox a COSStream is a COSDictionary, so halftone streams reach the type check below
        // and are dropped unless their HalftoneType is 1 or 5.
        if (!(halftone instanceof COSDictionary)) {
            if (halftone != null) {
                extGState.removeItem(COS_NAME_HT);
                removedHalftones++;
            }
            return;
        }

        final COSDictionary halftoneDictionary = (COSDictionary) halftone;
        if (!isConformingHalftone(halftoneDictionary)) {
            extGState.removeItem(COS_NAME_HT);
            removedHalftones++;
            return;
        }

        if (halftoneDictionary.getItem(COS_NAME_HALFTONE_NAME) != null) {
            halftoneDictionary.removeItem(COS_NAME_HALFTONE_NAME);
            removedPrepressKeys++;
        }
        if (halftoneDictionary.getItem(COS_NAME_TRANSFER_FUNCTION) != null) {
            halftoneDictionary.removeItem(COS_NAME_TRANSFER_FUNCTION);
            removedPrepressKeys++;
        }

        for (final COSName key : halftoneDictionary.keySet()) {
            final COSBase item = halftoneDictionary.getDictionaryObject(key);
            // Only plain dictionaries are checked as components. Streams and non-dictionary values
            // are left in place.
            if (!(item instanceof COSDictionary) || item instanceof COSStream) {
                continue;
            }

            // Component halftone dictionaries, recognised by their HalftoneType.
            final COSDictionary component = (COSDictionary) item;
            // Other dictionary entries without a HalftoneType are left unchanged.
            if (component.getDictionaryObject(COS_NAME_HALFTONE_TYPE) == null) {
                continue;
            }
            if (component.getItem(COS_NAME_HALFTONE_NAME) != null) {
                component.removeItem(COS_NAME_HALFTONE_NAME);
                removedPrepressKeys++;
            }
            if (component.getItem(COS_NAME_TRANSFER_FUNCTION) != null) {
                component.removeItem(COS_NAME_TRANSFER_FUNCTION);
                removedPrepressKeys++;
            }
        }
    }

    /**
     * A missing or non-numeric HalftoneType counts as non-conforming, so the whole HT entry is
     * removed. intValue truncates, so a type of 1.5 is treated as 1.
     */
    private boolean isConformingHalftone(final COSDictionary halftone) {
        final COSBase type = halftone.getDictionaryObject(COS_NAME_HALFTONE_TYPE);
        if (!(type instanceof COSNumber)) {
            return false;
        }
        final int halftoneType = ((COSNumber) type).intValue();
        return halftoneType == 1 || halftoneType == 5;
    }

    /**
     * A disallowed blend mode name is replaced with Normal. An array is replaced
     * by its first allowed entry, or by Normal if it has none. Other values are
     * left alone.
     */
    private void sanitizeBlendMode(final COSDictionary extGState) {
        final COSBase blendMode = extGState.getDictionaryObject(COS_NAME_BM);
        if (blendMode instanceof COSName) {
            // Names are matched exactly by string, so a difference in case counts as disallowed.
            if (!ALLOWED_BLEND_MODES.contains(((COSName) blendMode).getName())) {
                extGState.setItem(COS_NAME_BM, COS_NAME_NORMAL);
                repairedBlendModes++;
            }
            return;
        }
        if (!(blendMode instanceof COSArray)) {
            return;
        }

        final COSArray blendModes = (COSArray) blendMode;
        // An array always becomes a single name, and it is counted as a repair even when its first
        // entry was already allowed. For example, [/Foo /Multiply /Screen] becomes /Multiply.
        for (int i = 0; i < blendModes.size(); i++) {
            final COSBase supported = blendModes.getObject(i);
            if (supported instanceof COSName
                    && ALLOWED_BLEND_MODES.contains(((COSName) supported).getName())) {
                extGState.setItem(COS_NAME_BM, supported);
                repairedBlendModes++;
                return;
            }
        }

        // This is reached when the array is empty or none of its entries is an allowed name.
        extGState.setItem(COS_NAME_BM, COS_NAME_NORMAL);
        repairedBlendModes++;
    }

    // ------------------------------------------------------------------
    // Rendering intents
    // ------------------------------------------------------------------

    /**
     * Corrects the {@code RI} entry of any dictionary and the {@code Intent} entry of an image.
     */
    private void sanitizeRenderingIntent(final COSDictionary dictionary) {
        // This runs on every dictionary in the walk, so a name-valued RI entry is corrected
        // wherever it appears. Intent is a rendering intent only in an image; in optional content
        // groups and configurations it names View or Design and stays.
        correctIntent(dictionary, COS_NAME_RI);
        if (COSName.IMAGE.equals(dictionary.getCOSName(COSName.SUBTYPE))) {
            correctIntent(dictionary, COS_NAME_INTENT);
        }
    }

    /**
     * Replaces a name that is not an allowed intent with RelativeColorimetric.
     * Non-name values are left alone.
     */
    private void correctIntent(final COSDictionary dictionary, final COSName intentKey) {
        // References are resolved here. A non-name value, such as an array, is left unchanged.
        final COSBase intent = dictionary.getDictionaryObject(intentKey);
        if (!(intent instanceof COSName)) {
            return;
        }

        final String intentName = ((COSName) intent).getName();
        if (ALLOWED_RENDERING_INTENTS.contains(intentName)) {
            return;
        }

        dictionary.setItem(intentKey, COS_NAME_RELATIVE_COLORIMETRIC);
        repairedIntents++;
    }

    // ------------------------------------------------------------------
    // PostScript XObjects
    // ------------------------------------------------------------------

    /**
     * Remove PostScript XObjects from an XObject resource map.
     *
     * <p>Content streams referencing them are not rewritten.</p>
     */
    private void sanitizeXObjectContainer(final COSDictionary dictionary) {
        final COSBase xObjectEntry = dictionary.getDictionaryObject(COSName.XOBJECT);
        if (!(xObjectEntry instanceof COSDictionary)) {
            return;
        }

        final COSDictionary xObjects = (COSDictionary) xObjectEntry;
        // Collected first so the map is not changed while its keys are iterated.
        final List<COSName> postScriptEntries = new ArrayList<COSName>();
        for (final COSName resourceName : xObjects.keySet()) {
            final COSBase object = xObjects.getDictionaryObject(resourceName);
            if (object instanceof COSDictionary && isPostScriptXObject((COSDictionary) object)) {
                postScriptEntries.add(resourceName);
            }
        }

        for (final COSName resourceName : postScriptEntries) {
            // Only the resource map entry is removed. The same stream stays in the document if it
            // is reachable some other way.
            xObjects.removeItem(resourceName);
            removedPostScriptObjects++;
        }
    }

    private boolean isPostScriptXObject(final COSDictionary xObject) {
        // getCOSName gives null when Subtype is missing or not a name, so such entries are kept.
        return COS_NAME_PS.equals(xObject.getCOSName(COSName.SUBTYPE));
    }

    // ------------------------------------------------------------------
    // Prepress XObject keys and reference XObjects
    // ------------------------------------------------------------------

    /**
     * An image XObject loses {@code Alternates} and {@code OPI}.
     * A form XObject loses {@code OPI}, {@code PS}, a {@code Subtype2} of {@code PS}
     * and {@code Ref}.
     * <p>Only {@link COSStream} dictionaries are handled.</p>
     */
    private void sanitizeXObject(final COSDictionary dictionary) {
        // Image and form XObjects are streams, so a plain dictionary with an Image or Form subtype
        // is not changed.
        if (!(dictionary instanceof COSStream)) {
            return;
        }
        final COSName subtype = dictionary.getCOSName(COSName.SUBTYPE);
        if (COSName.IMAGE.equals(subtype)) {
            removePrepressKey(dictionary, COS_NAME_ALTERNATES);
            removePrepressKey(dictionary, COS_NAME_OPI);
        } else if (COSName.FORM.equals(subtype)) {
            removePrepressKey(dictionary, COS_NAME_OPI);
            removePrepressKey(dictionary, COS_NAME_PS);
            // Subtype2 is removed only when its value is PS. Any other value is kept.
            if (COS_NAME_PS.equals(dictionary.getCOSName(COS_NAME_SUBTYPE2))) {
                dictionary.removeItem(COS_NAME_SUBTYPE2);
                removedPrepressKeys++;
            }
            // A removed Ref is counted as a reference, not as a prepress key, so it shows up
            // separately in the log.
            if (dictionary.getItem(COS_NAME_REF) != null) {
                dictionary.removeItem(COS_NAME_REF);
                removedReferences++;
            }
        }
    }

    /**
     * Removes a prepress key if present and counts the removal.
     */
    private void removePrepressKey(final COSDictionary dictionary, final COSName key) {
        if (dictionary.getItem(key) == null) {
            return;
        }
        dictionary.removeItem(key);
        removedPrepressKeys++;
    }
}
