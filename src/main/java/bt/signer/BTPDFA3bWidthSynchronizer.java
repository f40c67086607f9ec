package bt.signer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;

/**
 * Brings the advance widths embedded in a font program to the widths the font
 * dictionary declares for it.
 *
 * <p>The metrics of the embedded program ({@code hmtx} of a TrueType or
 * OpenType sfnt) and the widths the dictionary declares ({@code /Widths},
 * {@code /W}) must not disagree by more than a thousandth of an em. Programs
 * without an {@code hmtx} table are reported and left alone.</p>
 *
 * <p>A font program is rewritten at most once. When several font dictionaries
 * point at the same program stream, the later ones get a private copy of the
 * original program carrying their own widths.</p>
 */
public class BTPDFA3bWidthSynchronizer {

	/**
	 * Largest disagreement, in thousandths of an em, that still counts as
	 * agreement.
	 */
	static final float VERAPDF_TOLERANCE = 1f;

	/**
	 * 65535 is the largest CID, the largest two-byte value.
	 */
	private static final int MAX_CID = 65535;
	private static final COSName COS_NAME_MMTYPE1 = COSName.getPDFName("MMType1");
	private static final COSName COS_NAME_OPENTYPE = COSName.getPDFName("OpenType");

	/** Font programs which a font dictionary already owns, rewritten or found agreeing, by identity. */
	private final Set<COSBase> repairedPrograms = Collections.newSetFromMap(new IdentityHashMap<COSBase, Boolean>());
	/** Programs as they were on input, a copy comes from here. */
	private final Map<COSStream, byte[]> originalPrograms = new IdentityHashMap<COSStream, byte[]>();

	/**
	 * The counters are never reset, so they add up across calls on the same instance.
	 */
	private int correctedPrograms = 0;
	private int correctedAdvances = 0;
	private int reportedFonts = 0;
	private int privateCopies = 0;

	public int getCorrectedPrograms() {
		return correctedPrograms;
	}

	/**
	 * How many advance widths were changed, this adds up the fonts together.
	 */
	public int getCorrectedAdvances() {
		return correctedAdvances;
	}

	/**
	 * Fonts which could not be checked or repaired and were left alone, CFF
	 * and Type 1 programs in most cases.
	 */
	public int getReportedFonts() {
		return reportedFonts;
	}

	/**
	 * How many font dictionaries got a copy of a shared program of their own.
	 */
	public int getPrivateProgramCopies() {
		return privateCopies;
	}

	/**
	 * Aligns all fonts of the document.
	 *
	 * @param doc the document
	 * @return a human readable report
	 * @throws IOException if the document cannot be walked
	 */
	public String synchronize(PDDocument doc) throws IOException {
		// Fonts are collected before any change, so DescendantFonts replaced during the loop do
		// not affect the walk.
		for (COSDictionary fontDict : collectFontDictionaries(doc)) {
			COSName subtype = fontDict.getCOSName(COSName.SUBTYPE);
			try {
				if (COSName.TYPE0.equals(subtype)) {
					synchronizeComposite(doc, fontDict);
				}
				else if (COSName.TRUE_TYPE.equals(subtype) || COSName.TYPE1.equals(subtype)
						|| COS_NAME_MMTYPE1.equals(subtype)) {
					synchronizeSimple(doc, fontDict);
				}
			}
			catch (Exception e) {
				// one unreadable font must not cost the widths of all others
				Debug.error("[WidthSync] " + baseFontOf(fontDict) + " could not be checked: " + e.getMessage());
			}
		}
		String report = "Width synchronizer: " + correctedPrograms + " font program(s) aligned to the dictionary ("
				+ correctedAdvances + " advance(s)), " + privateCopies
				+ " program(s) copied for a second dictionary, " + reportedFonts + " font(s) reported and left alone.\n";
		Debug.println(report);
		return report;
	}

	// composite fonts

	private void synchronizeComposite(PDDocument doc, COSDictionary fontDict) throws IOException {
		String baseFont = baseFontOf(fontDict);

		COSDictionary cidFont = descendantFont(fontDict);
		if (cidFont == null)
			return;

		COSBase descriptorBase = cidFont.getDictionaryObject(COSName.FONT_DESC);
		if (!(descriptorBase instanceof COSDictionary))
			return;
		COSDictionary descriptor = (COSDictionary) descriptorBase;
		if (!isEmbedded(descriptor))
			return;

		COSStream program = sfntProgram(descriptor);
		if (program == null) {
			reportedFonts++;
			Debug.println("[WidthSync] " + baseFont
					+ ": the embedded program carries no hmtx table (CFF or Type 1), widths left as they are.");
			return;
		}
		ProgramOwner owner = new ProgramOwner(fontDict, cidFont, descriptor, sfntProgramKey(descriptor));

		byte[] original = readProgram(program);
		Sfnt sfnt = Sfnt.parse(original);
		if (sfnt == null) {
			reportedFonts++;
			Debug.println("[WidthSync] " + baseFont
					+ ": the embedded program is not a readable sfnt file, widths left as they are.");
			return;
		}

		int[] cidToGID = readCIDToGID(cidFont);
		// Without a map the mapping is Identity, so CIDs run up to the last glyph id. A map
		// shorter than two bytes gives -1 here.
		int maxCid = cidToGID != null ? cidToGID.length - 1 : sfnt.numGlyphs - 1;
		if (maxCid > MAX_CID) {
			maxCid = MAX_CID;
		}
		if (maxCid < 0)
			return;

		float defaultWidth = cidFont.getItem(COSName.DW) != null ? cidFont.getInt(COSName.DW, 1000) : 1000f;
		Map<Integer, Float> widths = parseWidths(cidFont);

		// with a /W only its CIDs are checked, otherwise every CID up to maxCid
		List<Integer> cids = widths.isEmpty() ? allCids(maxCid) : sortedKeys(widths);

		int mismatches = 0;
		float maxDelta = 0;
		for (int cid : cids) {
			int gid = glyphOf(cidToGID, cid);
			// A nonzero CID that lands on glyph 0 (.notdef) is unmapped and is not compared.
			if (gid < 0 || gid >= sfnt.numGlyphs || (gid == 0 && cid != 0))
				continue;
			Float wantedF = widths.get(cid);
			float wanted = wantedF != null ? wantedF : defaultWidth;
			float delta = Math.abs(wanted - sfnt.width(gid));
			if (delta > maxDelta) {
				maxDelta = delta;
			}
			if (delta > VERAPDF_TOLERANCE) {
				mismatches++;
			}
		}
		// When nothing exceeds the tolerance, the program is left alone, even if rounding differs
		// in font units, and this dictionary owns it.
		if (mismatches == 0) {
			claimProgram(program, original);
			return;
		}

		correctProgram(doc, owner, program, sfnt, cidToGID, widths, defaultWidth, maxCid, baseFont, maxDelta);
	}

	/**
	 * Puts the advance widths into the program, owned by the given font.
	 */
	private void correctProgram(PDDocument doc, ProgramOwner owner, COSStream program, Sfnt sfnt, int[] cidToGID,
			Map<Integer, Float> widths, float defaultWidth, int maxCid, String baseFont, float maxDelta)
			throws IOException {
		// for glyphs that several CIDs map onto, the first CID decides the width
		int[] target = new int[sfnt.numGlyphs];
		Arrays.fill(target, -1);
		int changed = 0;
		int ambiguous = 0;
		// Every CID up to maxCid is written, not only those the check looked at. CIDs missing from
		// /W get the default width here.
		for (int cid = 0; cid <= maxCid; cid++) {
			int gid = glyphOf(cidToGID, cid);
			if (gid < 0 || gid >= sfnt.numGlyphs || (gid == 0 && cid != 0))
				continue;
			Float wantedF = widths.get(cid);
			float wanted = wantedF != null ? wantedF : defaultWidth;
			// Thousandths of an em are converted to font units. With unitsPerEm 2048, a width of
			// 600 gives 1228.8, which rounds to 1229. That reads back as 600.1, which is within
			// the tolerance.
			int units = Math.round(wanted * sfnt.unitsPerEm / 1000f);
			if (units < 0) {
				units = 0;
			}
			// hmtx advances are unsigned 16-bit values.
			if (units > 0xFFFF) {
				units = 0xFFFF;
			}
			// The first CID to reach a glyph fixes its width. A later CID that wants a different
			// width is only counted.
			if (target[gid] >= 0) {
				if (target[gid] != units) {
					ambiguous++;
				}
			}
			else {
				if (units != sfnt.advanceWidth(gid)) {
					changed++;
				}
				target[gid] = units;
			}
		}
		if (changed == 0)
			return;
		// When the copy fails, the counters stay as they were.
		if (!repair(doc, owner, program, sfnt, target, baseFont))
			return;
		correctedPrograms++;
		correctedAdvances += changed;
		Debug.println("[WidthSync] " + baseFont + ": " + changed
				+ " advance width(s) in the embedded program moved onto the dictionary, largest disagreement was "
				+ maxDelta + "/1000 em" + (ambiguous > 0 ? ", " + ambiguous
						+ " glyph(s) are shared by codes of different width" : "") + ".");
	}

	// simple TrueType fonts

	private void synchronizeSimple(PDDocument doc, COSDictionary fontDict) throws IOException {
		String baseFont = baseFontOf(fontDict);

		COSBase descriptorBase = fontDict.getDictionaryObject(COSName.FONT_DESC);
		if (!(descriptorBase instanceof COSDictionary) || !isEmbedded((COSDictionary) descriptorBase))
			return;
		COSBase widthsBase = fontDict.getDictionaryObject(COSName.WIDTHS);
		if (!(widthsBase instanceof COSArray))
			return;
		COSArray dictWidths = (COSArray) widthsBase;
		int firstChar = fontDict.getInt(COSName.FIRST_CHAR, -1);
		if (firstChar < 0)
			return;

		COSDictionary descriptor = (COSDictionary) descriptorBase;
		COSStream program = sfntProgram(descriptor);
		if (program == null) {
			reportedFonts++;
			Debug.println("[WidthSync] " + baseFont
					+ ": the embedded program carries no hmtx table (CFF or Type 1), widths left as they are.");
			return;
		}

		PDFont font;
		try {
			font = PDFontFactory.createFont(fontDict);
		}
		catch (IOException e) {
			reportedFonts++;
			Debug.println(
					"[WidthSync] " + baseFont + ": the embedded program could not be read (" + e.getMessage()
							+ "), widths left as they are.");
			return;
		}
		// A Type1 or MMType1 dictionary that carries a FontFile2 ends up here and is reported.
		if (!(font instanceof PDTrueTypeFont) || !font.isEmbedded()) {
			reportedFonts++;
			Debug.println("[WidthSync] " + baseFont
					+ ": no way from a character code to a glyph of the embedded program, widths left as they are.");
			return;
		}
		PDTrueTypeFont ttf = (PDTrueTypeFont) font;

		// a simple font dictionary holds its descriptor itself
		ProgramOwner owner = new ProgramOwner(fontDict, fontDict, descriptor, sfntProgramKey(descriptor));

		Sfnt sfnt = Sfnt.parse(readProgram(program));
		if (sfnt == null) {
			reportedFonts++;
			Debug.println("[WidthSync] " + baseFont
					+ ": the embedded program is not a readable sfnt file, widths left as they are.");
			return;
		}

		int[] target = new int[sfnt.numGlyphs];
		Arrays.fill(target, -1);
		int mismatches = 0;
		int changed = 0;
		int ambiguous = 0;
		float maxDelta = 0;
		for (int i = 0; i < dictWidths.size(); i++) {
			COSBase entryBase = dictWidths.getObject(i);
			if (!(entryBase instanceof COSNumber))
				continue;
			float wanted = ((COSNumber) entryBase).floatValue();
			// Zero or negative widths are skipped in simple fonts. Composite fonts clamp such a
			// width to 0 instead.
			if (wanted <= 0)
				continue;
			int gid;
			try {
				gid = ttf.codeToGID(firstChar + i);
			}
			catch (Exception e) {
				continue;
			}
			// Glyph 0 is skipped, since codes that the font cannot map fall onto it.
			if (gid <= 0 || gid >= sfnt.numGlyphs)
				continue;
			float delta = Math.abs(wanted - sfnt.width(gid));
			if (delta > maxDelta) {
				maxDelta = delta;
			}
			if (delta > VERAPDF_TOLERANCE) {
				mismatches++;
			}
			int units = Math.round(wanted * sfnt.unitsPerEm / 1000f);
			if (units < 0) {
				units = 0;
			}
			if (units > 0xFFFF) {
				units = 0xFFFF;
			}
			if (target[gid] >= 0) {
				if (target[gid] != units) {
					ambiguous++;
				}
			}
			else {
				if (units != sfnt.advanceWidth(gid)) {
					changed++;
				}
				target[gid] = units;
			}
		}
		// Both conditions are needed. Widths within the tolerance do not trigger a rewrite, and
		// neither do widths that already round to the stored units; this dictionary then owns the
		// program as it is.
		if (mismatches == 0 || changed == 0) {
			claimProgram(program, sfnt.data);
			return;
		}
		if (!repair(doc, owner, program, sfnt, target, baseFont))
			return;
		correctedPrograms++;
		correctedAdvances += changed;
		Debug.println("[WidthSync] " + baseFont + ": " + changed
				+ " advance width(s) in the embedded program moved onto Widths, largest disagreement was "
				+ maxDelta + "/1000 em" + (ambiguous > 0 ? ", " + ambiguous
						+ " glyph(s) are shared by codes of different width" : "") + ".");
	}

	// program repair

	/**
	 * Puts {@code target} into the program described by the owner, once per
	 * program, and a private copy when another font dictionary shares the
	 * program. So the same font program can end up in the file several times.
	 *
	 * @param baseFont what to call the font in log output
	 * @return {@code true} when the owner now holds the corrected program
	 */
	private boolean repair(PDDocument doc, ProgramOwner owner, COSStream program, Sfnt sfnt, int[] target,
			String baseFont) throws IOException {
		// Streams are tracked by identity. A dictionary that needs a change rewrites the shared
		// stream in place only when no dictionary owns it yet, otherwise it gets a copy.
		if (!repairedPrograms.contains(program)) {
			// sfnt.data holds the bytes as read before any rewrite. Copies for later dictionaries
			// start from these, not from the first dictionary's widths.
			claimProgram(program, sfnt.data);
			writeProgram(program, sfnt.withAdvances(target));
			return true;
		}
		// the program already belongs to another dictionary, this one
		// needs a copy of its own
		COSStream copy = privateProgram(doc, owner, program, target);
		if (copy == null) {
			reportedFonts++;
			Debug.println("[WidthSync] " + baseFont
					+ ": the font program is shared with another font dictionary and could not be copied, widths left as they are.");
			return false;
		}
		privateCopies++;
		Debug.println("[WidthSync] " + baseFont
				+ ": the font program is shared with another font dictionary, this one got a copy of its own.");
		return true;
	}

	/**
	 * Records that a font dictionary owns the program, as it is or as rewritten for it, so that a
	 * later dictionary needing other widths gets a copy instead of changing it.
	 */
	private void claimProgram(COSStream program, byte[] data) {
		// The first bytes seen stay, they are the program as it was on input.
		originalPrograms.putIfAbsent(program, data);
		repairedPrograms.add(program);
	}

	/**
	 * A font dictionary which owns a program, and the descriptor dictionary on which that can be read or changed.
	 */
	private static final class ProgramOwner {

		final COSDictionary fontDictionary;
		final COSDictionary holder;
		final COSDictionary descriptor;
		final COSName key;

		ProgramOwner(COSDictionary fontDictionary, COSDictionary holder, COSDictionary descriptor, COSName key) {
			this.fontDictionary = fontDictionary;
			this.holder = holder;
			this.descriptor = descriptor;
			this.key = key;
		}
	}

	/**
	 * Creates a second program of the font from the program as it was on
	 * input, for a font that shares its program with another one.
	 *
	 * @return the new program stream, or {@code null} when no copy can be made
	 */
	private COSStream privateProgram(PDDocument doc, ProgramOwner owner, COSStream shared, int[] target)
			throws IOException {
		byte[] original = originalPrograms.get(shared);
		if (original == null || owner.key == null || owner.descriptor == null)
			return null;
		Sfnt sfnt = Sfnt.parse(original);
		// target is indexed by the glyph ids of the program as it was read, so the copy must have
		// the same glyph count.
		if (sfnt == null || sfnt.numGlyphs != target.length)
			return null;

		COSStream copy = doc.getDocument().createCOSStream();
		for (COSName key : shared.keySet()) {
			// the length depends on the encoding, the filter too
			if (COSName.LENGTH.equals(key) || COSName.FILTER.equals(key) || COSName.DECODE_PARMS.equals(key))
				continue;
			// Other entries, such as Length1 or Subtype, carry over, so a FontFile3 copy stays
			// OpenType.
			copy.setItem(key, shared.getItem(key));
		}
		writeProgram(copy, sfnt.withAdvances(target));

		// This is a new descriptor, so the other dictionary's descriptor keeps pointing at the
		// shared stream.
		COSDictionary newDescriptor = new COSDictionary(owner.descriptor);
		newDescriptor.setItem(owner.key, copy);

		// This holds for simple fonts, whose owner is built with the font dictionary as holder.
		if (owner.holder == owner.fontDictionary) {
			owner.fontDictionary.setItem(COSName.FONT_DESC, newDescriptor);
		}
		else {
			// the descriptor sits in the descendant font, which gets a copy too
			COSDictionary newDescendant = new COSDictionary(owner.holder);
			newDescendant.setItem(COSName.FONT_DESC, newDescriptor);
			// The new DescendantFonts array has only the copied descendant, which is the only
			// entry descendantFont reads.
			COSArray descendants = new COSArray();
			descendants.add(newDescendant);
			owner.fontDictionary.setItem(COSName.DESCENDANT_FONTS, descendants);
		}
		return copy;
	}

	// walking the document

	/**
	 * Finds all fonts of the document. Each font is returned once, by
	 * identity, otherwise a font referenced from two places would be
	 * corrected twice.
	 */
	private List<COSDictionary> collectFontDictionaries(PDDocument doc) {
		List<COSDictionary> fonts = new ArrayList<COSDictionary>();
		Set<COSBase> visited = Collections.newSetFromMap(new IdentityHashMap<COSBase, Boolean>());
		Deque<COSBase> stack = new ArrayDeque<COSBase>();
		// The walk starts at the trailer, so every font reachable in the file is found, not only
		// those in page resources.
		stack.push(doc.getDocument().getTrailer());
		while (!stack.isEmpty()) {
			COSBase object = stack.pop();
			if (object instanceof COSObject) {
				// the dereferenced object stands for all its references by identity
				object = ((COSObject) object).getObject();
			}
			// The visited set ends cycles such as /Parent back references, which would otherwise
			// loop forever.
			if (object == null || !visited.add(object))
				continue;
			if (object instanceof COSArray) {
				COSArray array = (COSArray) object;
				for (int i = 0; i < array.size(); i++) {
					stack.push(array.get(i));
				}
				continue;
			}
			if (!(object instanceof COSDictionary))
				continue;
			COSDictionary dict = (COSDictionary) object;
			if (isFontDictionary(dict)) {
				fonts.add(dict);
			}
			for (COSName key : dict.keySet()) {
				stack.push(dict.getItem(key));
			}
		}
		return fonts;
	}

	private boolean isFontDictionary(COSDictionary dict) {
		COSName subtype = dict.getCOSName(COSName.SUBTYPE);
		if (!COSName.TYPE0.equals(subtype) && !COSName.TRUE_TYPE.equals(subtype) && !COSName.TYPE1.equals(subtype)
				&& !COS_NAME_MMTYPE1.equals(subtype))
			return false;
		COSName type = dict.getCOSName(COSName.TYPE);
		// A font dictionary without /Type still counts.
		return type == null || COSName.FONT.equals(type);
	}

	private COSDictionary descendantFont(COSDictionary fontDict) {
		COSBase base = fontDict.getDictionaryObject(COSName.DESCENDANT_FONTS);
		if (!(base instanceof COSArray) || ((COSArray) base).size() == 0)
			return null;
		COSBase descendant = ((COSArray) base).getObject(0);
		return descendant instanceof COSDictionary ? (COSDictionary) descendant : null;
	}

	private boolean isEmbedded(COSDictionary descriptor) {
		return descriptor.getDictionaryObject(COSName.FONT_FILE) != null
				|| descriptor.getDictionaryObject(COSName.FONT_FILE2) != null
				|| descriptor.getDictionaryObject(COSName.FONT_FILE3) != null;
	}

	/**
	 * The embedded program that carries an {@code hmtx} table:
	 * {@code FontFile2}, otherwise {@code FontFile3} of subtype
	 * {@code OpenType}; {@code null} when there is none.
	 */
	private COSStream sfntProgram(COSDictionary descriptor) {
		COSBase file2 = descriptor.getDictionaryObject(COSName.FONT_FILE2);
		if (file2 instanceof COSStream)
			return (COSStream) file2;
		COSBase file3 = descriptor.getDictionaryObject(COSName.FONT_FILE3);
		if (file3 instanceof COSStream && COS_NAME_OPENTYPE.equals(((COSStream) file3).getCOSName(COSName.SUBTYPE)))
			return (COSStream) file3;
		return null;
	}

	/**
	 * Under which of the program relations the owner (see {@link ProgramOwner}) holds the stream.
	 */
	private COSName sfntProgramKey(COSDictionary descriptor) {
		if (descriptor.getDictionaryObject(COSName.FONT_FILE2) instanceof COSStream)
			return COSName.FONT_FILE2;
		COSBase file3 = descriptor.getDictionaryObject(COSName.FONT_FILE3);
		if (file3 instanceof COSStream && COS_NAME_OPENTYPE.equals(((COSStream) file3).getCOSName(COSName.SUBTYPE)))
			return COSName.FONT_FILE3;
		return null;
	}

	private String baseFontOf(COSDictionary fontDict) {
		String baseFont = fontDict.getNameAsString(COSName.BASE_FONT);
		return baseFont != null ? baseFont : "font without a name";
	}

	// /W and /CIDToGIDMap

	/**
	 * Parses a complete {@code /W} array, in both its forms. A malformed
	 * element ends the parsing, CIDs above {@code MAX_CID} are skipped.
	 */
	static Map<Integer, Float> parseWidths(COSDictionary cidFont) {
		// When a CID appears twice, the later entry in /W overwrites the earlier one.
		Map<Integer, Float> widths = new LinkedHashMap<Integer, Float>();
		COSBase base = cidFont.getDictionaryObject(COSName.W);
		if (!(base instanceof COSArray))
			return widths;
		COSArray w = (COSArray) base;
		int i = 0;
		while (i < w.size()) {
			COSBase element = w.getObject(i);
			if (!(element instanceof COSNumber) || i + 1 >= w.size())
				break;
			int start = ((COSNumber) element).intValue();
			COSBase second = w.getObject(i + 1);
			if (second instanceof COSArray) {
				COSArray values = (COSArray) second;
				for (int j = 0; j < values.size(); j++) {
					COSBase value = values.getObject(j);
					// A CID above MAX_CID is skipped on its own, and the rest of the array is
					// still read.
					if (value instanceof COSNumber && start + j <= MAX_CID) {
						widths.put(start + j, ((COSNumber) value).floatValue());
					}
				}
				i += 2;
			}
			else if (second instanceof COSNumber && i + 2 < w.size()) {
				COSBase width = w.getObject(i + 2);
				int end = ((COSNumber) second).intValue();
				// An unusable range is skipped, but parsing goes on after its three elements.
				if (width instanceof COSNumber && end >= start && end <= MAX_CID) {
					float value = ((COSNumber) width).floatValue();
					for (int cid = start; cid <= end; cid++) {
						widths.put(cid, value);
					}
				}
				i += 3;
			}
			else {
				break;
			}
		}
		return widths;
	}

	/**
	 * @return the map as int array, indexed by CID, or {@code null} for
	 *         {@code Identity} or when no map is given
	 */
	private int[] readCIDToGID(COSDictionary cidFont) throws IOException {
		COSBase base = cidFont.getDictionaryObject(COSName.CID_TO_GID_MAP);
		if (!(base instanceof COSStream))
			return null;
		byte[] data = readProgram((COSStream) base);
		// Each CID takes two big-endian bytes, and an odd trailing byte is ignored. For example,
		// 0x01 0x02 gives glyph 258.
		int[] map = new int[data.length / 2];
		for (int i = 0; i < map.length; i++) {
			map[i] = ((data[i * 2] & 0xFF) << 8) | (data[i * 2 + 1] & 0xFF);
		}
		return map;
	}

	/**
	 * @return the glyph id of a CID, or {@code -1} when the map cannot give the CID one.
	 */
	private int glyphOf(int[] cidToGID, int cid) {
		// A null map means Identity, where the glyph id equals the CID.
		if (cidToGID == null)
			return cid;
		return cid < cidToGID.length ? cidToGID[cid] : -1;
	}

	private static List<Integer> allCids(int maxCid) {
		List<Integer> cids = new ArrayList<Integer>(maxCid + 1);
		for (int cid = 0; cid <= maxCid; cid++) {
			cids.add(cid);
		}
		return cids;
	}

	private static List<Integer> sortedKeys(Map<Integer, Float> widths) {
		List<Integer> keys = new ArrayList<Integer>(widths.keySet());
		Collections.sort(keys);
		return keys;
	}

	// streams

	static byte[] readProgram(COSStream stream) throws IOException {
		InputStream in = stream.createInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		}
		finally {
			in.close();
		}
	}

	/**
	 * Writes the program compressed, {@code Length1} is the uncompressed size.
	 */
	private void writeProgram(COSStream stream, byte[] data) throws IOException {
		// the new encoding makes the old parameters invalid
		stream.removeItem(COSName.DECODE_PARMS);
		// Length1 is the uncompressed size that FontFile2 requires, while Length follows the Flate
		// encoding.
		OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE);
		try {
			out.write(data);
		}
		finally {
			out.close();
		}
		stream.setInt(COSName.LENGTH1, data.length);
	}

	// sfnt / TrueType

	/**
	 * A minimal view of an sfnt file: its table directory and the horizontal
	 * metrics.
	 */
	static final class Sfnt {

		private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

		final byte[] data;
		final Map<String, int[]> tables;
		final int unitsPerEm;
		final int numGlyphs;
		final int numberOfHMetrics;

		private Sfnt(byte[] data, Map<String, int[]> tables, int unitsPerEm, int numGlyphs, int numberOfHMetrics) {
			this.data = data;
			this.tables = tables;
			this.unitsPerEm = unitsPerEm;
			this.numGlyphs = numGlyphs;
			this.numberOfHMetrics = numberOfHMetrics;
		}

		/**
		 * @return the parsed font or {@code null} when {@code data} is no sfnt
		 *         file a reader could use
		 */
		static Sfnt parse(byte[] data) {
			if (data == null || data.length < 12)
				return null;
			long version = readU32(data, 0);
			// 0x00010000 is TrueType, "true" Apple and "OTTO" CFF; a collection
			// has no single directory and cannot be aligned in any case
			if (version != 0x00010000L && version != 0x74727565L && version != 0x4F54544FL)
				return null;
			int numTables = readU16(data, 4);
			// The header is 12 bytes and each directory entry is 16. With 10 tables the file needs
			// at least 172 bytes.
			if (numTables <= 0 || 12 + numTables * 16 > data.length)
				return null;

			Map<String, int[]> tables = new HashMap<String, int[]>();
			for (int i = 0; i < numTables; i++) {
				int entry = 12 + i * 16;
				String tag = new String(data, entry, 4, LATIN1);
				long offset = readU32(data, entry + 8);
				long length = readU32(data, entry + 12);
				// entries that point outside the file are skipped
				if (offset < 0 || length < 0 || offset + length > data.length)
					continue;
				// Each entry holds the directory entry offset, the table offset and the table
				// length, in that order. The code reads them as [0], [1] and [2].
				tables.put(tag, new int[] { entry, (int) offset, (int) length });
			}

			int[] head = tables.get("head");
			int[] hhea = tables.get("hhea");
			int[] maxp = tables.get("maxp");
			int[] hmtx = tables.get("hmtx");
			if (head == null || hhea == null || maxp == null || hmtx == null)
				return null;
			// These are the smallest sizes that cover the fields read here: unitsPerEm at head+18,
			// checkSumAdjustment at head+8, numberOfHMetrics at hhea+34 and numGlyphs at maxp+4.
			if (head[2] < 54 || hhea[2] < 36 || maxp[2] < 6)
				return null;

			int unitsPerEm = readU16(data, head[1] + 18);
			int numGlyphs = readU16(data, maxp[1] + 4);
			int numberOfHMetrics = readU16(data, hhea[1] + 34);
			// Keeping numberOfHMetrics between 1 and numGlyphs guarantees that advanceWidth always
			// has a last full metric to fall back on.
			if (unitsPerEm <= 0 || numGlyphs <= 0 || numberOfHMetrics <= 0 || numberOfHMetrics > numGlyphs)
				return null;
			// Only the full metrics are required here. A short trailing side-bearing array makes
			// leftSideBearing return 0.
			if (hmtx[2] < numberOfHMetrics * 4)
				return null;
			return new Sfnt(data, tables, unitsPerEm, numGlyphs, numberOfHMetrics);
		}

		/**
		 * @return the advance width in font units, gids at or beyond
		 *         {@code numberOfHMetrics} re-use the last full metric
		 */
		int advanceWidth(int gid) {
			int hmtx = tables.get("hmtx")[1];
			// Glyphs past the full metrics share the last advance. With numberOfHMetrics 3, gid 7
			// reads index 2.
			int index = gid < numberOfHMetrics ? gid : numberOfHMetrics - 1;
			return readU16(data, hmtx + index * 4);
		}

		/**
		 * @return the advance width as it appears in {@code /Widths}
		 */
		float width(int gid) {
			// This converts to thousandths of an em. For example, 1024 font units at unitsPerEm
			// 2048 give 500.
			return advanceWidth(gid) * 1000f / unitsPerEm;
		}

		int leftSideBearing(int gid) {
			int[] hmtx = tables.get("hmtx");
			if (gid < numberOfHMetrics) {
				return readS16(data, hmtx[1] + gid * 4 + 2);
			}
			// The side bearings after the full metrics are two bytes each. With numberOfHMetrics
			// 3, gid 5 sits at 12 + 2 * 2 = 16.
			int offset = numberOfHMetrics * 4 + (gid - numberOfHMetrics) * 2;
			return offset + 2 <= hmtx[2] ? readS16(data, hmtx[1] + offset) : 0;
		}

		/**
		 * A new sfnt with the given advance widths.
		 *
		 * <p>The {@code hmtx} table is written with a full metric for every
		 * glyph and {@code numberOfHMetrics} set to {@code numGlyphs}. Left side
		 * bearings of gids beyond the old {@code numberOfHMetrics} are carried
		 * over. When the old table is too short, the new one is appended to the
		 * file.</p>
		 *
		 * @param target advance width in font units per gid, a negative value
		 *               keeps the current one (gids beyond the array too)
		 */
		byte[] withAdvances(int[] target) {
			byte[] table = new byte[numGlyphs * 4];
			for (int gid = 0; gid < numGlyphs; gid++) {
				int advance = gid < target.length && target[gid] >= 0 ? target[gid] : advanceWidth(gid);
				writeU16(table, gid * 4, advance);
				// The mask turns a negative side bearing into its 16-bit pattern.
				writeU16(table, gid * 4 + 2, leftSideBearing(gid) & 0xFFFF);
			}

			int[] hmtxEntry = tables.get("hmtx");
			byte[] result;
			int hmtxOffset;
			int hmtxLength;
			// Writing in place is only possible when every glyph already has a full metric and the
			// old table has room. A short-form hmtx, with numberOfHMetrics below numGlyphs, is
			// smaller than numGlyphs * 4 bytes and would overrun the next table.
			if (numberOfHMetrics == numGlyphs && hmtxEntry[2] >= table.length) {
				result = data.clone();
				hmtxOffset = hmtxEntry[1];
				hmtxLength = hmtxEntry[2];
				System.arraycopy(table, 0, result, hmtxOffset, table.length);
			}
			else {
				// appending keeps every other table untouched, the new table
				// starts and ends on a four byte boundary
				int base = data.length + 3 & ~3;
				// Arrays.copyOf fills the grown part with zeros, so the bytes after the table are
				// zero padding up to the next four-byte boundary.
				result = Arrays.copyOf(data, base + table.length + 3 & ~3);
				Arrays.fill(result, data.length, base, (byte) 0);
				hmtxOffset = base;
				hmtxLength = table.length;
				System.arraycopy(table, 0, result, hmtxOffset, table.length);
				// Only the directory entry moves. The old hmtx bytes stay in the file but nothing
				// points at them any more.
				writeU32(result, hmtxEntry[0] + 8, hmtxOffset);
				writeU32(result, hmtxEntry[0] + 12, hmtxLength);
			}
			// Every glyph now has a full four-byte metric, so hhea must say so. A reader would
			// otherwise take the later entries as bare side bearings.
			writeU16(result, tables.get("hhea")[1] + 34, numGlyphs);

			// table checksums and the file checksum adjustment are recomputed
			writeU32(result, hmtxEntry[0] + 4, checksum(result, hmtxOffset, hmtxLength));
			int[] hhea = tables.get("hhea");
			writeU32(result, hhea[0] + 4, checksum(result, hhea[1], hhea[2]));
			int[] head = tables.get("head");
			// The adjustment field must read zero while the head checksum and the file sum are
			// taken. Otherwise the old adjustment would be counted into both.
			writeU32(result, head[1] + 8, 0);
			writeU32(result, head[0] + 4, checksum(result, head[1], head[2]));
			long file = checksum(result, 0, result.length);
			// The head checkSumAdjustment is 0xB1B0AFBA minus the sum of the whole file, taken mod
			// 2^32. That sum has to include the new hmtx, hhea and head checksums, so this is
			// written last.
			writeU32(result, head[1] + 8, (0xB1B0AFBAL - file) & 0xFFFFFFFFL);
			return result;
		}

		// checksums

		static long checksum(byte[] data, int offset, int length) {
			long sum = 0;
			for (int i = 0; i < length; i += 4) {
				long word = 0;
				for (int b = 0; b < 4; b++) {
					int index = offset + i + b;
					// A partial last word is padded with zeros. With length 6, the second word is
					// bytes 5 and 6 followed by two zeros.
					word = (word << 8) | (index < offset + length && index < data.length ? data[index] & 0xFF : 0);
				}
				// The sum wraps at 2^32.
				sum = (sum + word) & 0xFFFFFFFFL;
			}
			return sum;
		}

		// big endian

		static int readU16(byte[] data, int offset) {
			return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
		}

		static int readS16(byte[] data, int offset) {
			// The cast to short restores the sign, so 0xFFFF reads as -1.
			return (short) readU16(data, offset);
		}

		static long readU32(byte[] data, int offset) {
			// A long keeps values above 0x7FFFFFFF positive.
			return ((long) readU16(data, offset) << 16) | readU16(data, offset + 2);
		}

		static void writeU16(byte[] data, int offset, int value) {
			data[offset] = (byte) (value >> 8 & 0xFF);
			data[offset + 1] = (byte) (value & 0xFF);
		}

		static void writeU32(byte[] data, int offset, long value) {
			writeU16(data, offset, (int) (value >> 16 & 0xFFFF));
			writeU16(data, offset + 2, (int) (value & 0xFFFF));
		}
	}
}
