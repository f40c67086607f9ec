package bt.signer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.fontbox.afm.AFMParser;
import org.apache.fontbox.afm.FontMetrics;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.encoding.DictionaryEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.StandardEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.SymbolEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.ZapfDingbatsEncoding;

/**
 * Embeds a font program for every Standard 14 font that lacks one.
 *
 * The text fonts get a Liberation TrueType substitute of the same family
 * (Helvetica -> Liberation Sans, Times -> Liberation Serif, Courier -> Liberation
 * Mono). Symbol and ZapfDingbats are embedded as Type 1 fonts.
 *
 * /Widths is written from the standard font's AFM metrics when the font dictionary
 * has none, with /FirstChar and /LastChar taken from the range of measured codes.
 */
public class BTPDFA3bStandard14Embedder {

	private static final COSName COS_NAME_MMTYPE1 = COSName.getPDFName("MMType1");

	/** Glyph name given in /Differences to codes that the encoding leaves unnamed. */
	private static final COSName EMPTY_GLYPH = COSName.getPDFName("space");

	/**
	 * Glyph names that may have no AFM width, mapped to the glyph whose width is used
	 * in their place.
	 */
	private static final Map<String, String> DUPLICATE_CODES = new LinkedHashMap<String, String>();
	static {
		DUPLICATE_CODES.put("nbspace", "space");
		DUPLICATE_CODES.put("sfthyphen", "hyphen");
	}

	/** Standard 14 text fonts that are replaced by a TrueType font program. */
	private static final Map<String, String> REPLACEMENTS = new LinkedHashMap<String, String>();
	/** Symbolic Standard 14 fonts embedded as a Type 1 PFB rather than a TrueType substitute. */
	private static final Map<String, String> SYMBOLIC = new LinkedHashMap<String, String>();
	/** Memoizes the generated font descriptor per standard font so its font program is embedded once. */
	private final Map<String, COSDictionary> descriptorCache = new HashMap<String, COSDictionary>();
	/** Parsed Adobe Font Metrics per standard font, which are immutable once read. */
	private static final Map<String, FontMetrics> METRICS_CACHE = new ConcurrentHashMap<String, FontMetrics>();

	static {
		REPLACEMENTS.put("Helvetica", "/fonts/LiberationSans-Regular.ttf");
		REPLACEMENTS.put("Helvetica-Bold", "/fonts/LiberationSans-Bold.ttf");
		REPLACEMENTS.put("Helvetica-Oblique", "/fonts/LiberationSans-Italic.ttf");
		REPLACEMENTS.put("Helvetica-BoldOblique", "/fonts/LiberationSans-BoldItalic.ttf");
		REPLACEMENTS.put("Times-Roman", "/fonts/LiberationSerif-Regular.ttf");
		REPLACEMENTS.put("Times-Bold", "/fonts/LiberationSerif-Bold.ttf");
		REPLACEMENTS.put("Times-Italic", "/fonts/LiberationSerif-Italic.ttf");
		REPLACEMENTS.put("Times-BoldItalic", "/fonts/LiberationSerif-BoldItalic.ttf");
		REPLACEMENTS.put("Courier", "/fonts/LiberationMono-Regular.ttf");
		REPLACEMENTS.put("Courier-Bold", "/fonts/LiberationMono-Bold.ttf");
		REPLACEMENTS.put("Courier-Oblique", "/fonts/LiberationMono-Italic.ttf");
		REPLACEMENTS.put("Courier-BoldOblique", "/fonts/LiberationMono-BoldItalic.ttf");
		SYMBOLIC.put("Symbol", "/fonts/StandardSymbolsPS.pfb");
		SYMBOLIC.put("ZapfDingbats", "/fonts/D050000L.pfb");
	}

	/**
	 * These counters add up across every call to embed on this instance.
	 */
	private int embeddedFonts = 0;
	private int symbolicFonts = 0;

	public int getEmbeddedFonts() {
		return embeddedFonts;
	}

	public int getSymbolicFonts() {
		return symbolicFonts;
	}

	/**
	 * Find every font dictionary reachable in the document and embed the Standard 14
	 * fonts that lack a font program.
	 *
	 * @param document the document to process
	 * @return a report of the embedding work done
	 * @throws IOException if a font program cannot be read or embedded
	 */
	public String embed(PDDocument document) throws IOException {
		for (COSDictionary fontDictionary : collectFontDictionaries(document)) {
			embedInto(document, fontDictionary);
		}
		String report = "Standard 14 embedder: " + embeddedFonts + " font program(s) embedded, "
				+ symbolicFonts + " symbolic standard font(s) embedded as Type 1.\n";
		Debug.println(report);
		return report;
	}

	/** Depth-first walk from the trailer collecting every simple-font dictionary once. */
	private List<COSDictionary> collectFontDictionaries(PDDocument document) {
		List<COSDictionary> fonts = new ArrayList<COSDictionary>();
		// Identity, not equality, decides whether an object was seen. Back-references such as
		// /Parent would otherwise loop forever.
		Set<COSBase> visited = Collections.newSetFromMap(new IdentityHashMap<COSBase, Boolean>());
		Deque<COSBase> pending = new ArrayDeque<COSBase>();
		// Only objects reachable from the trailer are found.
		pending.push(document.getDocument().getTrailer());
		while (!pending.isEmpty()) {
			COSBase base = pending.pop();
			if (base instanceof COSObject) {
				// Indirect references are resolved first, so an object reached through several
				// references is visited once.
				base = ((COSObject) base).getObject();
			}
			// A reference that resolves to nothing is skipped.
			if (base == null || !visited.add(base)) {
				continue;
			}
			if (base instanceof COSArray) {
				COSArray array = (COSArray) base;
				for (int index = 0; index < array.size(); index++) {
					pending.push(array.get(index));
				}
			} else if (base instanceof COSDictionary) {
				COSDictionary dictionary = (COSDictionary) base;
				if (isSimpleFontDictionary(dictionary)) {
					fonts.add(dictionary);
				}
				for (COSName key : dictionary.keySet()) {
					pending.push(dictionary.getItem(key));
				}
			}
		}
		return fonts;
	}

	private boolean isSimpleFontDictionary(COSDictionary dictionary) {
		COSName subtype = dictionary.getCOSName(COSName.SUBTYPE);
		if (!COSName.TYPE1.equals(subtype) && !COSName.TRUE_TYPE.equals(subtype)
				&& !COS_NAME_MMTYPE1.equals(subtype)) {
			return false;
		}
		COSName type = dictionary.getCOSName(COSName.TYPE);
		// A missing /Type is accepted; a different one is not.
		if (type != null && !COSName.FONT.equals(type)) {
			return false;
		}
		// A font without /BaseFont cannot be matched to a standard font, so it is not collected.
		return dictionary.getNameAsString(COSName.BASE_FONT) != null;
	}

	private void embedInto(PDDocument document, COSDictionary fontDictionary) throws IOException {
		// A descriptor with any of /FontFile, /FontFile2 or /FontFile3 is left untouched.
		if (hasFontProgram(fontDictionary)) {
			return;
		}
		// The prefix is stripped so that "ABCDEF+Helvetica" is looked up as "Helvetica".
		String baseFont = stripSubsetPrefix(fontDictionary.getNameAsString(COSName.BASE_FONT));
		// Symbol and ZapfDingbats are checked first; names in neither map are left as they are.
		String symbolic = SYMBOLIC.get(baseFont);
		if (symbolic != null) {
			embedSymbolic(document, fontDictionary, baseFont, symbolic);
			return;
		}
		String replacement = REPLACEMENTS.get(baseFont);
		if (replacement == null) {
			return;
		}
		COSDictionary generated = generatedDescriptor(document, baseFont, replacement);
		if (generated == null) {
			Debug.error("[Standard14] replacement font " + replacement + " could not be loaded, "
					+ baseFont + " stays without a font program.");
			return;
		}
		// The order matters. The encoding is resolved before writeEncoding rewrites it, so /Widths
		// is keyed by the document's own codes. The descriptor is installed before
		// nameUnnamedCodes, so /MissingWidth lands on the descriptor the font finally uses.
		Encoding encoding = encodingOf(fontDictionary);
		writeWidths(fontDictionary, baseFont, encoding);
		writeEncoding(fontDictionary, encoding);
		installDescriptor(fontDictionary, generated, baseFont);
		nameUnnamedCodes(fontDictionary);
		// The embedded program is TrueType, so the font dictionary must declare it as such.
		fontDictionary.setItem(COSName.SUBTYPE, COSName.TRUE_TYPE);
		embeddedFonts++;
		Debug.println("[Standard14] " + baseFont + " now carries " + replacement);
	}

	/**
	 * Give every code that the font's encoding leaves unnamed or maps to .notdef the
	 * glyph name "space" in /Differences, and set the descriptor's /MissingWidth to 0.
	 */
	private void nameUnnamedCodes(COSDictionary fontDictionary) {
		// This is read again rather than reused, because writeEncoding may have just replaced
		// /Encoding with a WinAnsi-based one.
		Encoding encoding = encodingOf(fontDictionary);

		List<Integer> unnamed = new ArrayList<Integer>();
		for (int code = 0; code < 256; code++) {
			String glyph = encoding.getName(code);
			// Only codes 0 to 255 exist in a simple font; null and .notdef both count as unnamed.
			if (glyph == null || ".notdef".equals(glyph)) {
				unnamed.add(code);
			}
		}
		if (unnamed.isEmpty()) {
			return;
		}
		addToDifferences(fontDictionary, unnamed);

		// Codes without an entry in /Widths take no advance
		COSBase descriptor = fontDictionary.getDictionaryObject(COSName.FONT_DESC);
		// The generated descriptor may hang off several font dictionaries through the cache, so
		// this /MissingWidth applies to all of them.
		if (descriptor instanceof COSDictionary) {
			((COSDictionary) descriptor).setInt(COSName.MISSING_WIDTH, 0);
		}
	}

	/**
	 * Append the given codes to /Differences, each named "space", starting a new run
	 * wherever a code does not follow the previous one.
	 */
	private void addToDifferences(COSDictionary fontDictionary, List<Integer> codes) {
		COSBase current = fontDictionary.getDictionaryObject(COSName.ENCODING);

		COSDictionary encodingDictionary;
		if (current instanceof COSDictionary) {
			encodingDictionary = (COSDictionary) current;
		} else {
			encodingDictionary = new COSDictionary();
			encodingDictionary.setItem(COSName.TYPE, COSName.ENCODING);
			// A named encoding becomes /BaseEncoding, so wrapping it in a dictionary keeps the
			// existing code-to-glyph mapping.
			if (current instanceof COSName) {
				encodingDictionary.setItem(COSName.BASE_ENCODING, current);
			}
			fontDictionary.setItem(COSName.ENCODING, encodingDictionary);
		}

		COSBase existing = encodingDictionary.getDictionaryObject(COSName.DIFFERENCES);
		// New entries are appended after any existing /Differences.
		COSArray differences = existing instanceof COSArray ? (COSArray) existing : new COSArray();
		// Starting at -2 makes the first code always open a run. For example, codes 3, 4 and 7
		// give [3 /space /space 7 /space].
		int previous = -2;
		for (Integer code : codes) {
			if (code != previous + 1) {
				differences.add(COSInteger.get(code));
			}
			differences.add(EMPTY_GLYPH);
			previous = code;
		}
		encodingDictionary.setItem(COSName.DIFFERENCES, differences);
	}

	/**
	 * Embed Symbol or ZapfDingbats as a Type 1 symbolic font.
	 *
	 * /Widths is written from the AFM metrics under the font's encoding, the font program
	 * goes into the document's descriptor when one exists, and the descriptor is marked
	 * symbolic.
	 */
	private void embedSymbolic(PDDocument document, COSDictionary fontDictionary, String baseFont,
			String resource) throws IOException {
		COSDictionary generated = generatedType1Descriptor(document, baseFont, resource);
		if (generated == null) {
			Debug.error("[Standard14] replacement font " + resource + " could not be loaded, "
					+ baseFont + " stays without a font program.");
			return;
		}
		writeWidths(fontDictionary, baseFont, symbolicEncodingOf(fontDictionary, baseFont));

		COSBase existing = fontDictionary.getDictionaryObject(COSName.FONT_DESC);
		COSDictionary descriptor;
		if (existing instanceof COSDictionary) {
			// Put the substitute's font program into the document's own descriptor.
			descriptor = (COSDictionary) existing;
			descriptor.setItem(COSName.TYPE, COSName.FONT_DESC);
			// Every Symbol or ZapfDingbats dictionary shares the same cached /FontFile object.
			descriptor.setItem(COSName.FONT_FILE, generated.getItem(COSName.FONT_FILE));
			// Take the substitute's metrics where the descriptor has none of its own.
			for (COSName key : new COSName[] { COSName.FONT_BBOX, COSName.ITALIC_ANGLE,
					COSName.ASCENT, COSName.DESCENT, COSName.CAP_HEIGHT, COSName.STEM_V }) {
				if (descriptor.getItem(key) == null) {
					descriptor.setItem(key, generated.getItem(key));
				}
			}
		} else {
			descriptor = generated;
			fontDictionary.setItem(COSName.FONT_DESC, descriptor);
		}

		// The descriptor carries the standard font's name rather than the substitute's.
		descriptor.setName(COSName.FONT_NAME, baseFont);

		// Set /Symbolic and clear /Nonsymbolic.
		int flags = descriptor.getInt(COSName.FLAGS, 4);
		flags |= 4;
		flags &= ~32;
		descriptor.setInt(COSName.FLAGS, flags);

		// MMType1 fonts also become Type1 here.
		fontDictionary.setItem(COSName.SUBTYPE, COSName.TYPE1);
		symbolicFonts++;
		Debug.println("[Standard14] " + baseFont + " now carries " + resource);
	}

	/** The font's declared encoding, falling back to its built-in one. */
	private Encoding symbolicEncodingOf(COSDictionary fontDictionary, String baseFont) {
		Encoding builtIn = "ZapfDingbats".equals(baseFont) ? ZapfDingbatsEncoding.INSTANCE
				: SymbolEncoding.INSTANCE;
		COSBase encoding = fontDictionary.getDictionaryObject(COSName.ENCODING);
		if (encoding instanceof COSDictionary) {
			COSDictionary dictionary = (COSDictionary) encoding;
			COSName baseEncoding = dictionary.getCOSName(COSName.BASE_ENCODING);
			Encoding base = baseEncoding != null ? Encoding.getInstance(baseEncoding) : null;
			// Symbolic, so Differences without a usable /BaseEncoding apply to the built-in encoding.
			return new DictionaryEncoding(dictionary, false,
					base != null ? base : builtIn);
		}
		if (encoding instanceof COSName) {
			Encoding named = Encoding.getInstance((COSName) encoding);
			if (named != null) {
				return named;
			}
		}
		return builtIn;
	}

	/**
	 * Embed a PFB substitute as /Type1 and return its (not yet installed) descriptor.
	 * The descriptor is cached per standard font so its program stream is embedded once.
	 */
	private COSDictionary generatedType1Descriptor(PDDocument document, String baseFont, String resource)
			throws IOException {
		// The cache is keyed only by standard font name and is shared by both descriptor builders;
		// the two name sets are disjoint. An instance therefore serves one document, since a
		// cached descriptor belongs to the document it was built for.
		COSDictionary cached = descriptorCache.get(baseFont);
		if (cached != null) {
			return cached;
		}
		InputStream stream = getClass().getResourceAsStream(resource);
		if (stream == null) {
			return null;
		}
		try {
			PDType1Font font = new PDType1Font(document, stream);
			COSBase base = font.getCOSObject().getDictionaryObject(COSName.FONT_DESC);
			if (!(base instanceof COSDictionary)) {
				return null;
			}
			COSDictionary descriptor = (COSDictionary) base;
			descriptor.setName(COSName.FONT_NAME, baseFont);
			rewriteFontFileLength(descriptor);
			descriptorCache.put(baseFont, descriptor);
			return descriptor;
		} finally {
			stream.close();
		}
	}

	/**
	 * Re-write the descriptor's /FontFile stream from its decoded content, Flate-compressed
	 * and without /DecodeParms.
	 */
	private void rewriteFontFileLength(COSDictionary descriptor) throws IOException {
		COSBase base = descriptor.getDictionaryObject(COSName.FONT_FILE);
		if (!(base instanceof COSStream)) {
			return;
		}
		COSStream fontFile = (COSStream) base;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		InputStream in = fontFile.createInputStream();
		try {
			byte[] chunk = new byte[8192];
			int read;
			// read returns -1 at the end; it cannot return 0 with a non-empty buffer.
			while ((read = in.read(chunk)) > 0) {
				buffer.write(chunk, 0, read);
			}
		} finally {
			in.close();
		}
		// /DecodeParms belonged to the old filter chain and is dropped before Flate becomes the
		// only filter.
		fontFile.removeItem(COSName.DECODE_PARMS);
		// The bytes come from and go back into the same stream, so the whole decoded content is
		// buffered before the output stream is opened and replaces it.
		OutputStream out = fontFile.createOutputStream(COSName.FLATE_DECODE);
		try {
			out.write(buffer.toByteArray());
		} finally {
			out.close();
		}
	}

	/**
	 * Build (once per standard font) the font descriptor carrying a TrueType substitute.
	 * It is returned without being installed anywhere.
	 */
	private COSDictionary generatedDescriptor(PDDocument document, String baseFont, String resource)
			throws IOException {
		COSDictionary cached = descriptorCache.get(baseFont);
		if (cached != null) {
			return cached;
		}
		InputStream stream = getClass().getResourceAsStream(resource);
		if (stream == null) {
			return null;
		}
		try {
			// Only the descriptor of this temporary font is kept; its own font dictionary is
			// discarded.
			PDTrueTypeFont font = PDTrueTypeFont.load(document, stream, WinAnsiEncoding.INSTANCE);
			COSBase base = font.getCOSObject().getDictionaryObject(COSName.FONT_DESC);
			if (!(base instanceof COSDictionary)) {
				return null;
			}
			COSDictionary descriptor = (COSDictionary) base;
			descriptor.setName(COSName.FONT_NAME, baseFont);
			// Clear /Symbolic and set /Nonsymbolic.
			int flags = descriptor.getInt(COSName.FLAGS, 32);
			flags &= ~4;
			flags |= 32;
			descriptor.setInt(COSName.FLAGS, flags);
			descriptorCache.put(baseFont, descriptor);
			return descriptor;
		} finally {
			stream.close();
		}
	}

	/**
	 * Install the font program into the document's own descriptor when one exists,
	 * filling in only the metrics it lacks; otherwise hang the substitute's descriptor
	 * off the font dictionary.
	 */
	private void installDescriptor(COSDictionary fontDictionary, COSDictionary generated, String baseFont) {
		COSBase existing = fontDictionary.getDictionaryObject(COSName.FONT_DESC);
		if (!(existing instanceof COSDictionary)) {
			fontDictionary.setItem(COSName.FONT_DESC, generated);
			return;
		}
		COSDictionary descriptor = (COSDictionary) existing;
		descriptor.setItem(COSName.TYPE, COSName.FONT_DESC);
		// The generated descriptor's /FontFile2 object is shared, so one program stream serves
		// every font dictionary for this standard font.
		descriptor.setItem(COSName.FONT_FILE2, generated.getItem(COSName.FONT_FILE2));
		descriptor.setName(COSName.FONT_NAME, baseFont);
		// Keep the document's own metrics and only fill in what it lacks.
		for (COSName key : new COSName[] { COSName.FONT_BBOX, COSName.ITALIC_ANGLE,
				COSName.ASCENT, COSName.DESCENT, COSName.CAP_HEIGHT, COSName.STEM_V,
				COSName.FLAGS }) {
			if (descriptor.getItem(key) == null) {
				descriptor.setItem(key, generated.getItem(key));
			}
		}
		// Mark the font non-symbolic, whatever the document's descriptor claimed.
		int flags = descriptor.getInt(COSName.FLAGS, 32);
		flags &= ~4;
		flags |= 32;
		descriptor.setInt(COSName.FLAGS, flags);
	}

	/**
	 * Compute /Widths from the AFM metrics of the standard font, keyed by character code,
	 * when the font dictionary has no /Widths array.
	 */
	private void writeWidths(COSDictionary fontDictionary, String baseFont, Encoding encoding) throws IOException {
		// An existing /Widths is kept along with its own /FirstChar and /LastChar.
		COSBase widths = fontDictionary.getDictionaryObject(COSName.WIDTHS);
		if (widths instanceof COSArray) {
			return;
		}
		FontMetrics metrics = metricsOf(baseFont);
		if (metrics == null) {
			return;
		}
		// Codes between first and last with no usable width stay 0. For example, if only codes 32
		// to 126 are measured, /Widths has 95 entries starting at 32.
		int[] byCode = new int[256];
		int first = -1;
		int last = -1;
		for (int code = 0; code < 256; code++) {
			String glyph = encoding.getName(code);
			if (glyph == null || ".notdef".equals(glyph)) {
				continue;
			}
			float width = characterWidth(metrics, glyph);
			// A non-positive width neither gets an entry nor widens the FirstChar..LastChar range.
			if (width <= 0f) {
				continue;
			}
			// AFM widths are in thousandths of an em and /Widths takes integers, so each width is
			// rounded.
			byCode[code] = Math.round(width);
			if (first < 0) {
				first = code;
			}
			last = code;
		}
		// No measurable code leaves the font dictionary without /Widths.
		if (first < 0) {
			return;
		}
		COSArray array = new COSArray();
		for (int code = first; code <= last; code++) {
			array.add(COSInteger.get(byCode[code]));
		}
		fontDictionary.setInt(COSName.FIRST_CHAR, first);
		fontDictionary.setInt(COSName.LAST_CHAR, last);
		fontDictionary.setItem(COSName.WIDTHS, array);
	}

	/**
	 * Look up a glyph's AFM width, falling back to the width of its duplicate glyph
	 * when the AFM gives none.
	 */
	private static float characterWidth(FontMetrics metrics, String glyph) {
		// nbspace and sfthyphen borrow the widths of space and hyphen when the AFM gives them no
		// width.
		float width = metrics.getCharacterWidth(glyph);
		if (width > 0f) {
			return width;
		}
		String duplicate = DUPLICATE_CODES.get(glyph);
		return duplicate != null ? metrics.getCharacterWidth(duplicate) : width;
	}

	/**
	 * The AFM width of a glyph, or null if the font is not one this class handles or
	 * the glyph has no positive width.
	 */
	static Float standardWidth(String baseFont, String glyph) throws IOException {
		String name = stripSubsetPrefix(baseFont);
		// Fonts outside both maps, and a null glyph, give null without reading any AFM.
		if (glyph == null || (!REPLACEMENTS.containsKey(name) && !SYMBOLIC.containsKey(name))) {
			return null;
		}
		FontMetrics metrics = metricsOf(name);
		if (metrics == null) {
			return null;
		}
		float width = characterWidth(metrics, glyph);
		return width > 0f ? Float.valueOf(width) : null;
	}

	/**
	 * Replace the font's /Encoding with /WinAnsiEncoding, adding /Differences for every
	 * named code whose glyph differs from WinAnsi. Encodings already based on WinAnsi or
	 * MacRoman are left untouched.
	 */
	private void writeEncoding(COSDictionary fontDictionary, Encoding encoding) {
		if (alreadyConforming(fontDictionary)) {
			return;
		}
		COSArray differences = new COSArray();
		// As in addToDifferences, -2 forces a leading code. For example, glyphs differing at 128
		// and 129 give [128 /a /b].
		int previous = -2;
		for (int code = 0; code < 256; code++) {
			String glyph = encoding.getName(code);
			// Unnamed codes and .notdef are not written to /Differences.
			if (glyph == null || ".notdef".equals(glyph)) {
				continue;
			}
			// A code whose glyph is the same under WinAnsi needs no /Differences entry.
			if (glyph.equals(WinAnsiEncoding.INSTANCE.getName(code))) {
				continue;
			}
			if (code != previous + 1) {
				differences.add(COSInteger.get(code));
			}
			differences.add(COSName.getPDFName(glyph));
			previous = code;
		}
		// When every named code matches WinAnsi, the plain name is enough.
		if (differences.size() == 0) {
			fontDictionary.setItem(COSName.ENCODING, COSName.WIN_ANSI_ENCODING);
			return;
		}
		COSDictionary rewritten = new COSDictionary();
		rewritten.setItem(COSName.TYPE, COSName.ENCODING);
		rewritten.setItem(COSName.BASE_ENCODING, COSName.WIN_ANSI_ENCODING);
		rewritten.setItem(COSName.DIFFERENCES, differences);
		fontDictionary.setItem(COSName.ENCODING, rewritten);
	}

	private boolean alreadyConforming(COSDictionary fontDictionary) {
		COSBase encoding = fontDictionary.getDictionaryObject(COSName.ENCODING);
		COSName named = null;
		if (encoding instanceof COSName) {
			named = (COSName) encoding;
		} else if (encoding instanceof COSDictionary) {
			named = ((COSDictionary) encoding).getCOSName(COSName.BASE_ENCODING);
		}
		// Encodings based on MacRoman are treated as conforming too and are not rewritten.
		return COSName.WIN_ANSI_ENCODING.equals(named)
				|| COSName.MAC_ROMAN_ENCODING.equals(named);
	}

	/**
	 * Resolve the font's encoding to a concrete code table: a named encoding, or a
	 * /Differences dictionary applied over its /BaseEncoding. StandardEncoding is used
	 * where nothing else is given.
	 */
	private Encoding encodingOf(COSDictionary fontDictionary) {
		COSBase encoding = fontDictionary.getDictionaryObject(COSName.ENCODING);
		if (encoding instanceof COSName) {
			Encoding named = Encoding.getInstance((COSName) encoding);
			return named != null ? named : StandardEncoding.INSTANCE;
		}
		if (encoding instanceof COSDictionary) {
			COSDictionary dictionary = (COSDictionary) encoding;
			COSName baseEncoding = dictionary.getCOSName(COSName.BASE_ENCODING);
			// An unknown /BaseEncoding name gives null here.
			Encoding base = baseEncoding != null ? Encoding.getInstance(baseEncoding) : null;
			if (base == null) {
				// No usable /BaseEncoding: apply the differences to StandardEncoding.
				base = StandardEncoding.INSTANCE;
			}
			return new DictionaryEncoding(dictionary, true, base);
		}
		return StandardEncoding.INSTANCE;
	}

	/**
	 * The AFM metrics of a Standard 14 font, read from PDFBox's resources and cached
	 * across the process.
	 */
	private static FontMetrics metricsOf(String baseFont) throws IOException {
		FontMetrics cached = METRICS_CACHE.get(baseFont);
		if (cached != null) {
			return cached;
		}
		InputStream stream = BTPDFA3bStandard14Embedder.class
				.getResourceAsStream("/org/apache/pdfbox/resources/afm/" + baseFont + ".afm");
		if (stream == null) {
			return null;
		}
		try {
			FontMetrics metrics = new AFMParser(stream).parse();
			// Concurrent callers may each parse the same file; either result is a parse of the
			// same AFM.
			METRICS_CACHE.put(baseFont, metrics);
			return metrics;
		} finally {
			stream.close();
		}
	}

	private boolean hasFontProgram(COSDictionary fontDictionary) {
		COSBase base = fontDictionary.getDictionaryObject(COSName.FONT_DESC);
		if (!(base instanceof COSDictionary)) {
			return false;
		}
		COSDictionary descriptor = (COSDictionary) base;
		return descriptor.getItem(COSName.FONT_FILE) != null
				|| descriptor.getItem(COSName.FONT_FILE2) != null
				|| descriptor.getItem(COSName.FONT_FILE3) != null;
	}

	/** Strip a six-character subset prefix followed by '+', e.g. "ABCDEF+Helvetica". */
	static String stripSubsetPrefix(String baseFont) {
		if (baseFont == null) {
			// Null becomes "", which is no key of either map, so such a font is skipped.
			return "";
		}
		// Any six characters followed by '+' count as a prefix. More than seven characters are
		// needed, so "ABCDEF+" stays as it is.
		if (baseFont.length() > 7 && baseFont.charAt(6) == '+') {
			return baseFont.substring(7);
		}
		return baseFont;
	}
}
