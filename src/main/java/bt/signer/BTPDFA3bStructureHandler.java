/*
 * Repairs PDF/A-3b structure objects of an already loaded document in place and counts each change
 * for a one-line summary. sanitize runs three passes in a fixed order. First it names optional
 * content configurations in the catalog, then it fixes page annotation flags and appearances, and
 * last it walks every object reachable from the trailer and applies the per-dictionary repairs.
 * Because the walk runs last, appearance streams created by the annotation pass also go through
 * the object-level repairs. The nine counters are instance state shared by all passes; nothing
 * resets them, so a second sanitize call on the same instance reports running totals.
 */
package bt.signer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Structure sanitizer for PDF/A-3b output.
 *
 * <p>This handler does not decide how to convert a page. It only repairs
 * PDF/A-3b structure objects that are invalid independently of the page content
 * strategy, such as Interpolate on image streams.</p>
 */
public class BTPDFA3bStructureHandler {

	/**
	 * Bit masks for the annotation F entry: values 1, 2, 4, 32 and 256. repairFlags sets the Print
	 * bit and clears the other four.
	 */
	private static final int FLAG_INVISIBLE = 1;
	private static final int FLAG_HIDDEN = 2;
	private static final int FLAG_PRINT = 4;
	private static final int FLAG_NO_VIEW = 1 << 5;
	private static final int FLAG_TOGGLE_NO_VIEW = 1 << 8;

	private static final COSName COS_NAME_CHAR_SET = COSName.getPDFName("CharSet");
	private static final COSName COS_NAME_CONFIGS = COSName.getPDFName("Configs");
	private static final COSName COS_NAME_LINK = COSName.getPDFName("Link");
	private static final COSName COS_NAME_TR = COSName.getPDFName("TR");
	private static final COSName COS_NAME_TR2 = COSName.getPDFName("TR2");
	private static final COSName COS_NAME_DEFAULT = COSName.getPDFName("Default");

	/**
	 * Per-instance tallies read only when sanitize builds its log; each repair method increments
	 * its own counter only when it actually changes something.
	 */
	private int namedConfigurations = 0;
	private int repairedFlags = 0;
	private int addedAppearances = 0;
	private int disabledInterpolations = 0;
	private int removedCidSets = 0;
	private int removedCharSets = 0;
	private int removedTransferFunctions = 0;
	private int removedObjectMetadata = 0;
	private int addedCidToGidMaps = 0;

	/**
	 * Sanitize the PDF/A-3b output document in place and return a summary log.
	 */
	public String sanitize(PDDocument document) throws IOException {
		// Optional content and annotations are fixed before the walk, so the form streams added by
		// repairAnnotations are reachable from the trailer and get the object-level repairs too.
		nameOptionalContentConfigurations(document);
		repairAnnotations(document);
		walkObjectTree(document);
		String log = "Structure sanitizer: "
				+ namedConfigurations + " optional content configuration(s) named, "
				+ repairedFlags + " annotation flag(s) repaired, "
				+ addedAppearances + " empty appearance stream(s) added, "
				+ disabledInterpolations + " image interpolation(s) disabled, "
				+ removedCidSets + " CIDSet(s) removed, "
				+ removedCharSets + " CharSet(s) removed, "
				+ removedTransferFunctions + " transfer function(s) removed, "
				+ removedObjectMetadata + " object-level metadata stream(s) removed, "
				+ addedCidToGidMaps + " CIDToGIDMap(s) set to Identity.\n";
		Debug.println(log);
		return log;
	}

	/**
	 * Single iterative walk of the whole object graph, starting at the trailer,
	 * performing the object-level repairs (image Interpolate, font CIDSet/CharSet
	 * removal, CIDToGIDMap addition, ExtGState transfer-function removal,
	 * object-level Metadata removal).
	 */
	private void walkObjectTree(PDDocument document) {
		// An identity set, not equals-based, marks each resolved object once. Shared objects such
		// as fonts are repaired once, and cycles through Parent or Kids links cannot loop forever.
		Set<COSBase> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		Deque<COSBase> queue = new ArrayDeque<>();
		// The deque is used as a stack, so traversal is depth-first. Names, numbers and strings
		// are popped and ignored because only arrays and dictionaries have children.
		queue.push(document.getDocument().getTrailer());
		while (!queue.isEmpty()) {
			COSBase current = queue.pop();
			if (current instanceof COSObject) {
				// Indirect references are resolved before the visited check, so every reference to
				// the same object collapses to one visit; an unresolvable reference yields null
				// and is skipped.
				current = ((COSObject) current).getObject();
			}
			if (current == null || !visited.add(current)) {
				continue;
			}
			if (current instanceof COSArray) {
				COSArray array = (COSArray) current;
				for (int i = 0; i < array.size(); i++) {
					queue.push(array.get(i));
				}
			} else if (current instanceof COSDictionary) {
				COSDictionary dict = (COSDictionary) current;
				// Repairs run before children are pushed, so removed entries such as CIDSet, TR or
				// Metadata are not traversed. Streams are dictionaries here, so their dictionaries
				// are repaired but their bytes are never read.
				disableInterpolation(dict);
				removeCidSet(dict);
				removeCharSet(dict);
				addCidToGidMap(dict);
				stripTransferFunctions(dict);
				removeObjectMetadata(dict);
				for (COSName key : dict.keySet()) {
					queue.push(dict.getItem(key));
				}
			}
		}
	}

	// ---- object-level structure repairs ---------------------------------

	private void disableInterpolation(COSDictionary dict) {
		// Only image XObject streams qualify. A missing Interpolate reads as false and is left
		// absent rather than written and counted.
		if (!(dict instanceof COSStream) || !COSName.IMAGE.equals(dict.getCOSName(COSName.SUBTYPE))) {
			return;
		}
		if (!dict.getBoolean(COSName.INTERPOLATE, false)) {
			return;
		}
		dict.setBoolean(COSName.INTERPOLATE, false);
		disabledInterpolations++;
	}

	private void removeCidSet(COSDictionary dict) {
		// Only dictionaries whose Type is FontDescriptor are touched; a CIDSet key elsewhere is
		// left alone.
		if (!COSName.FONT_DESC.equals(dict.getCOSName(COSName.TYPE))) {
			return;
		}
		if (dict.getItem(COSName.CID_SET) == null) {
			return;
		}
		dict.removeItem(COSName.CID_SET);
		removedCidSets++;
	}

	private void removeCharSet(COSDictionary dict) {
		if (!COSName.FONT_DESC.equals(dict.getCOSName(COSName.TYPE))) {
			return;
		}
		if (dict.getItem(COS_NAME_CHAR_SET) == null) {
			return;
		}
		dict.removeItem(COS_NAME_CHAR_SET);
		removedCharSets++;
	}

	private void addCidToGidMap(COSDictionary dict) {
		// A CIDFontType2 that already has any CIDToGIDMap keeps it. A missing map is set to
		// Identity only when the descriptor points at an embedded program.
		if (!COSName.CID_FONT_TYPE2.equals(dict.getCOSName(COSName.SUBTYPE))) {
			return;
		}
		if (dict.getItem(COSName.CID_TO_GID_MAP) != null) {
			return;
		}
		if (!hasEmbeddedFontProgram(dict)) {
			return;
		}
		dict.setItem(COSName.CID_TO_GID_MAP, COSName.IDENTITY);
		addedCidToGidMaps++;
	}

	private boolean hasEmbeddedFontProgram(COSDictionary cidFont) {
		// getDictionaryObject resolves an indirect FontDescriptor. Any one of FontFile, FontFile2
		// or FontFile3 counts as embedded.
		COSBase fontDescriptor = cidFont.getDictionaryObject(COSName.FONT_DESC);
		if (!(fontDescriptor instanceof COSDictionary)) {
			return false;
		}
		COSDictionary descriptor = (COSDictionary) fontDescriptor;
		return descriptor.getItem(COSName.FONT_FILE) != null
				|| descriptor.getItem(COSName.FONT_FILE2) != null
				|| descriptor.getItem(COSName.FONT_FILE3) != null;
	}

	private void stripTransferFunctions(COSDictionary dict) {
		// Two routes reach a graphics state: a dictionary typed ExtGState, and entries of a
		// resource ExtGState dictionary, which covers states without a Type. A state reached by
		// both routes is stripped the first time, and the second pass finds nothing, so counts are
		// not doubled.
		if (COSName.EXT_G_STATE.equals(dict.getCOSName(COSName.TYPE))) {
			stripTransferFunction(dict);
		}

		COSBase extGStateBase = dict.getDictionaryObject(COSName.EXT_G_STATE);
		if (!(extGStateBase instanceof COSDictionary)) {
			return;
		}
		COSDictionary extGStates = (COSDictionary) extGStateBase;
		for (COSName key : extGStates.keySet()) {
			COSBase state = extGStates.getDictionaryObject(key);
			if (state instanceof COSDictionary) {
				stripTransferFunction((COSDictionary) state);
			}
		}
	}

	private void stripTransferFunction(COSDictionary state) {
		// TR is removed whatever its value. TR2 survives only as the name Default. A state holding
		// both non-default entries adds 2 to the counter.
		if (state.getItem(COS_NAME_TR) != null) {
			state.removeItem(COS_NAME_TR);
			removedTransferFunctions++;
		}
		COSBase tr2 = state.getDictionaryObject(COS_NAME_TR2);
		if (tr2 != null && !COS_NAME_DEFAULT.equals(tr2)) {
			state.removeItem(COS_NAME_TR2);
			removedTransferFunctions++;
		}
	}

	private void removeObjectMetadata(COSDictionary dict) {
		// Metadata is removed from every dictionary except the one typed Catalog, including
		// streams, images and fonts, so the document-level metadata stays.
		if (COSName.CATALOG.equals(dict.getCOSName(COSName.TYPE))) {
			return;
		}
		if (dict.getItem(COSName.METADATA) == null) {
			return;
		}
		dict.removeItem(COSName.METADATA);
		removedObjectMetadata++;
	}

	private void nameOptionalContentConfigurations(PDDocument document) {
		PDDocumentCatalog catalog = document.getDocumentCatalog();
		COSBase ocPropertiesBase = catalog.getCOSObject().getDictionaryObject(COSName.OCPROPERTIES);
		if (!(ocPropertiesBase instanceof COSDictionary)) {
			return;
		}

		COSDictionary ocProperties = (COSDictionary) ocPropertiesBase;
		// The default configuration D falls back to the name "Default". Entries in Configs get
		// 1-based names, so the first array element becomes "Configuration 1". An existing Name of
		// any value is kept.
		nameConfiguration(ocProperties.getDictionaryObject(COSName.D), "Default");

		COSBase configsBase = ocProperties.getDictionaryObject(COS_NAME_CONFIGS);
		if (configsBase instanceof COSArray) {
			COSArray configs = (COSArray) configsBase;
			for (int i = 0; i < configs.size(); i++) {
				nameConfiguration(configs.getObject(i), "Configuration " + (i + 1));
			}
		}
	}

	private void nameConfiguration(COSBase base, String fallbackName) {
		if (!(base instanceof COSDictionary)) {
			return;
		}
		COSDictionary configuration = (COSDictionary) base;
		if (configuration.getDictionaryObject(COSName.NAME) != null) {
			return;
		}
		configuration.setItem(COSName.NAME, new COSString(fallbackName));
		namedConfigurations++;
	}

	private void repairAnnotations(PDDocument document) throws IOException {
		// Only annotations listed in a page's Annots array are repaired. Non-array Annots values
		// and non-dictionary entries are skipped.
		for (PDPage page : document.getPages()) {
			COSBase annotsBase = page.getCOSObject().getDictionaryObject(COSName.ANNOTS);
			if (!(annotsBase instanceof COSArray)) {
				continue;
			}
			COSArray annots = (COSArray) annotsBase;
			for (int i = 0; i < annots.size(); i++) {
				COSBase annotBase = annots.getObject(i);
				if (!(annotBase instanceof COSDictionary)) {
					continue;
				}
				COSDictionary annot = (COSDictionary) annotBase;
				repairFlags(annot);
				addEmptyAppearanceIfMissing(document, annot);
			}
		}
	}

	private void repairFlags(COSDictionary annot) {
		int flags = annot.getInt(COSName.F, 0);
		// Example: F = 2 (Hidden) gives 2|4 = 6, and 6 with bits 1, 2, 32 and 256 cleared gives 4.
		// That differs from 2, so it is written and counted. F = 4 is already correct and is not
		// counted, and a missing F reads as 0 and becomes 4.
		int updated = flags | FLAG_PRINT;
		updated &= ~(FLAG_INVISIBLE | FLAG_HIDDEN | FLAG_NO_VIEW | FLAG_TOGGLE_NO_VIEW);
		if (updated != flags) {
			annot.setInt(COSName.F, updated);
			repairedFlags++;
		}
	}

	private void addEmptyAppearanceIfMissing(PDDocument document, COSDictionary annot) throws IOException {
		COSName subtype = annot.getCOSName(COSName.SUBTYPE);
		// Popup and Link annotations are never given an appearance here.
		if (COSName.POPUP.equals(subtype) || COS_NAME_LINK.equals(subtype)) {
			return;
		}

		COSBase apBase = annot.getDictionaryObject(COSName.AP);
		// An existing AP with an N entry is kept. An AP without N is replaced by a new dictionary
		// holding only N, so any D or R entries in it are dropped.
		if (apBase instanceof COSDictionary && ((COSDictionary) apBase).getDictionaryObject(COSName.N) != null) {
			return;
		}

		float[] rect = normalizedRectangle(annot);
		if (rect == null) {
			return;
		}
		// Example: Rect [100 200 50 260] normalizes to [50 200 100 260], giving width 50 and
		// height 60 and BBox [0 0 50 60]. A zero or negative size means no appearance is added.
		float width = rect[2] - rect[0];
		float height = rect[3] - rect[1];
		if (width <= 0 || height <= 0) {
			return;
		}

		COSStream form = document.getDocument().createCOSStream();
		form.setItem(COSName.TYPE, COSName.XOBJECT);
		form.setItem(COSName.SUBTYPE, COSName.FORM);
		form.setInt(COSName.FORMTYPE, 1);
		form.setItem(COSName.RESOURCES, new COSDictionary());

		COSArray bbox = new COSArray();
		bbox.add(COSInteger.ZERO);
		bbox.add(COSInteger.ZERO);
		bbox.add(new COSFloat(width));
		bbox.add(new COSFloat(height));
		form.setItem(COSName.BBOX, bbox);
		// Opening and closing the output stream without writing gives the form an empty content
		// stream.
		try (OutputStream ignored = form.createOutputStream()) {
			// Empty normal appearance stream.
		}

		COSDictionary ap = new COSDictionary();
		ap.setItem(COSName.N, form);
		annot.setItem(COSName.AP, ap);
		addedAppearances++;
	}

	private float[] normalizedRectangle(COSDictionary annot) {
		COSBase rectBase = annot.getDictionaryObject(COSName.RECT);
		if (!(rectBase instanceof COSArray)) {
			return null;
		}
		COSArray rectArray = (COSArray) rectBase;
		// Elements beyond the fourth are ignored. A missing Rect, fewer than four elements, or any
		// non-number returns null, which the caller treats as "no appearance".
		if (rectArray.size() < 4) {
			return null;
		}
		float[] values = new float[4];
		for (int i = 0; i < 4; i++) {
			COSBase value = rectArray.getObject(i);
			if (!(value instanceof COSNumber)) {
				return null;
			}
			values[i] = ((COSNumber) value).floatValue();
		}
		// Corners are reordered so the result is always lower-left x, lower-left y, upper-right x,
		// upper-right y, whichever corners the Rect names.
		return new float[] {
				Math.min(values[0], values[2]),
				Math.min(values[1], values[3]),
				Math.max(values[0], values[2]),
				Math.max(values[1], values[3]) };
	}

}
