/*
 * Runs self-checking scenarios against five PDF/A-3b repair components: the structure handler, the
 * Standard 14 embedder, the intent handler, the width synchronizer and the .notdef fixer. Each
 * scenario builds a small in-memory PDDocument from raw COS objects and keeps references to those
 * objects. It then runs one component over the document and inspects the same objects, often by
 * reference identity, to see what was added, kept or removed. Every outcome goes through check,
 * which updates a two-slot counter array shared by all scenarios and prints OK or FAIL. No COS
 * objects are shared between scenarios, because each one owns its document in a try-with-resources
 * block. The helpers after main build fixtures and read back widths, Differences names, color
 * spaces and embedded font programs.
 */
package bt.signer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;

/**
 * Self-checking tests for the PDF/A-3b structure handler, the Standard 14 embedder, the intent
 * handler, the width synchronizer and the .notdef glyph fixer.
 */
public final class BTPDFA3bStructureHandlerTest
{
    /**
     * Square annotations are the ones the structure handler must make printable and visible. Link
     * is the subtype for which no appearance may appear. StandardEncoding is the encoding the
     * embedder is expected to rebase on WinAnsiEncoding.
     */
    private static final COSName COS_NAME_LINK = COSName.getPDFName("Link");
    private static final COSName COS_NAME_SQUARE = COSName.getPDFName("Square");
    private static final COSName COS_NAME_STANDARD_ENCODING = COSName.getPDFName("StandardEncoding");

    /**
     * A failing check does not stop the run, because each check only records its outcome. One run
     * therefore lists every failing expectation before the exit status is decided at the end.
     */
    public static void main(String[] args) throws Exception
    {
        // Slot 0 counts passed checks and slot 1 counts failed ones. The totals live in an array
        // so that the static check helper can update them in place.
        int[] counters = new int[] { 0, 0 };
        try (PDDocument document = new PDDocument())
        {
            PDPage firstPage = new PDPage();
            document.addPage(firstPage);

            // Flags 64 has neither the Print bit (4) nor the Hidden bit (2). This annotation
            // therefore tests that the handler sets Print, and that its Contents text survives the
            // change unaltered.
            COSDictionary signature = annotation(COS_NAME_SQUARE, 306, 196, 256, 212, 64);
            signature.setItem(COSName.CONTENTS, new COSString("S-009/26"));

            // Flags 2 is the Hidden bit alone. The handler must clear it and must still give this
            // annotation a normal appearance.
            COSDictionary invisible = annotation(COS_NAME_SQUARE, 10, 10, 100, 100, 2);
            // Both corners are equal, so the rectangle has zero width and zero height. The checks
            // expect no appearance to be added for it.
            COSDictionary degenerate = annotation(COS_NAME_SQUARE, 50, 50, 50, 50, 0);
            // A Link with a real 100 by 40 rectangle still must not gain an appearance. Its
            // subtype, not its size, is what excludes it.
            COSDictionary link = annotation(COS_NAME_LINK, 20, 20, 120, 60, 0);

            COSArray annotations = new COSArray();
            annotations.add(signature);
            annotations.add(invisible);
            annotations.add(degenerate);
            annotations.add(link);
            // All four annotations stay in this one array. The later size check of 4 shows that
            // the handler changes annotations in place and neither drops nor adds entries.
            firstPage.getCOSObject().setItem(COSName.ANNOTS, annotations);

            // Optional content: missing Name must be filled
            COSDictionary ocProperties = new COSDictionary();
            // Both D and the single Configs entry lack Name, and the checks expect the handler to
            // give each one a name. OCGs is an empty array, so only the two configuration
            // dictionaries matter here.
            COSDictionary ocD = new COSDictionary();
            COSDictionary configHolder = new COSDictionary();
            COSArray configs = new COSArray();
            configs.add(configHolder);
            ocProperties.setItem(COSName.D, ocD);
            ocProperties.setItem(COSName.getPDFName("Configs"), configs);
            ocProperties.setItem(COSName.OCGS, new COSArray());
            document.getDocumentCatalog().getCOSObject().setItem(COSName.OCPROPERTIES, ocProperties);

            // images: top-level and nested inside a form
            COSStream topImage = image(document, true);
            // Both images start with Interpolate true. nestedImage can only be reached through the
            // form XObject's own XObject resources, so clearing it shows that the handler descends
            // into forms.
            COSStream nestedImage = image(document, true);
            COSStream formXObject = document.getDocument().createCOSStream();
            formXObject.setItem(COSName.TYPE, COSName.XOBJECT);
            formXObject.setItem(COSName.SUBTYPE, COSName.FORM);
            COSDictionary formXObjects = new COSDictionary();
            formXObjects.setItem(COSName.getPDFName("Im1"), nestedImage);
            COSDictionary formResources = new COSDictionary();
            formResources.setItem(COSName.XOBJECT, formXObjects);
            formXObject.setItem(COSName.RESOURCES, formResources);

            // a non-image XObject with Interpolate must be left untouched
            COSStream otherStream = document.getDocument().createCOSStream();
            // This stream has neither Type nor Subtype, so it is neither an image nor a form.
            // Interpolate must still read true afterwards.
            otherStream.setBoolean(COSName.INTERPOLATE, true);

            COSDictionary xObjects = new COSDictionary();
            xObjects.setItem(COSName.getPDFName("Im0"), topImage);
            xObjects.setItem(COSName.getPDFName("Fm0"), formXObject);
            xObjects.setItem(COSName.getPDFName("Other"), otherStream);

            // font directly in the page resources
            COSDictionary fontDescriptor = new COSDictionary();
            // The descriptor carries a CIDSet stream next to a subset-prefixed FontName. The
            // checks expect CIDSet to be removed while FontName stays.
            fontDescriptor.setItem(COSName.TYPE, COSName.FONT_DESC);
            COSStream subsetMarker = document.getDocument().createCOSStream();
            fontDescriptor.setItem(COSName.CID_SET, subsetMarker);
            fontDescriptor.setItem(COSName.FONT_NAME, COSName.getPDFName("AGHWNL+Calibri"));

            // The descendant has a descriptor but no Subtype. It is the case in which no
            // CIDToGIDMap may be added, because the handler cannot tell what kind of CIDFont it
            // is.
            COSDictionary descendant = new COSDictionary();
            descendant.setItem(COSName.FONT_DESC, fontDescriptor);
            COSArray descendants = new COSArray();
            descendants.add(descendant);

            COSDictionary font = new COSDictionary();
            font.setItem(COSName.TYPE, COSName.FONT);
            font.setItem(COSName.SUBTYPE, COSName.TYPE0);
            font.setItem(COSName.DESCENDANT_FONTS, descendants);

            COSDictionary fonts = new COSDictionary();
            fonts.setItem(COSName.getPDFName("F0"), font);

            // Embedded CIDFontType2 fonts whose dictionary lacks CIDToGIDMap
            COSDictionary cidWithoutMap = cidFont(COSName.CID_FONT_TYPE2,
                    embeddedDescriptor(document, COSName.FONT_FILE2));

            // cidWithoutMap, built just above with a FontFile2 descriptor, is the only dictionary
            // among F1 to F5 that is embedded, TrueType based and without a map. That is why the
            // log must report exactly one map set to Identity. This one already holds a stream,
            // and the next one already holds the Identity name.
            COSStream existingMapStream = document.getDocument().createCOSStream();
            COSDictionary cidWithStream = cidFont(COSName.CID_FONT_TYPE2,
                    embeddedDescriptor(document, COSName.FONT_FILE2));
            cidWithStream.setItem(COSName.CID_TO_GID_MAP, existingMapStream);

            COSDictionary cidWithName = cidFont(COSName.CID_FONT_TYPE2,
                    embeddedDescriptor(document, COSName.FONT_FILE2));
            cidWithName.setItem(COSName.CID_TO_GID_MAP, COSName.IDENTITY);

            // CIDFontType0 (CFF) and non-embedded fonts must be left untouched
            COSDictionary cidType0 = cidFont(COSName.CID_FONT_TYPE0,
                    embeddedDescriptor(document, COSName.FONT_FILE3));
            // An empty descriptor has no font file key at all, so this CIDFontType2 counts as not
            // embedded and must stay without a map.
            COSDictionary unembedded = cidFont(COSName.CID_FONT_TYPE2, new COSDictionary());

            // These CIDFont dictionaries sit directly in the page Font resources rather than under
            // a Type0 font's DescendantFonts. The handler is expected to find them there as well.
            fonts.setItem(COSName.getPDFName("F1"), cidWithoutMap);
            fonts.setItem(COSName.getPDFName("F2"), cidWithStream);
            fonts.setItem(COSName.getPDFName("F3"), cidWithName);
            fonts.setItem(COSName.getPDFName("F4"), cidType0);
            fonts.setItem(COSName.getPDFName("F5"), unembedded);

            COSDictionary pageResources = new COSDictionary();
            pageResources.setItem(COSName.XOBJECT, xObjects);
            pageResources.setItem(COSName.FONT, fonts);

            // ExtGState: TR may not survive into PDF/A-3b; TR2 only as Default, CA must stay.
            COSDictionary transparencyState = new COSDictionary();
            // CA 0.5 sits next to the two transfer entries as a control value that no rule may
            // touch. GS1 holds only the TR2 value that must be kept.
            transparencyState.setItem(COSName.getPDFName("TR"), COSName.getPDFName("Identity"));
            transparencyState.setItem(COSName.getPDFName("TR2"), COSName.getPDFName("Identity"));
            transparencyState.setItem(COSName.CA, new COSFloat(0.5f));

            COSDictionary defaultTransferState = new COSDictionary();
            defaultTransferState.setItem(COSName.getPDFName("TR2"), COSName.getPDFName("Default"));

            COSDictionary extGStates = new COSDictionary();
            extGStates.setItem(COSName.getPDFName("GS0"), transparencyState);
            extGStates.setItem(COSName.getPDFName("GS1"), defaultTransferState);
            pageResources.setItem(COSName.EXT_G_STATE, extGStates);

            // Object-level Metadata must go; document-level Metadata must stay.
            COSStream imageMetadata = document.getDocument().createCOSStream();
            // The image's Metadata stream is object-level metadata. The catalog entry set next is
            // document-level metadata, and only the first one is expected to disappear.
            topImage.setItem(COSName.METADATA, imageMetadata);
            COSStream documentMetadata = document.getDocument().createCOSStream();
            document.getDocumentCatalog().getCOSObject().setItem(COSName.METADATA, documentMetadata);

            firstPage.getCOSObject().setItem(COSName.RESOURCES, pageResources);

            BTPDFA3bStructureHandler handler = new BTPDFA3bStructureHandler();
            // sanitize changes the document in place and returns a text log. The checks below read
            // the fixture objects directly, and only the last check reads the log.
            String log = handler.sanitize(document);

            check(counters, "D configuration named", ocD.getDictionaryObject(COSName.NAME) != null,
                    "Name missing");
            check(counters, "Configs entry named", configHolder.getDictionaryObject(COSName.NAME) != null,
                    "Name missing");
            // Bit 4 is Print. Starting from 64, any value with that bit set passes the check, for
            // example 68.
            check(counters, "Print flag set", (signature.getInt(COSName.F, 0) & 4) == 4,
                    "F=" + signature.getInt(COSName.F, 0));
            // Bit 2 is Hidden, which was the only bit set in the flags of invisible.
            check(counters, "Hidden flag cleared", (invisible.getInt(COSName.F, 0) & 2) == 0,
                    "F=" + invisible.getInt(COSName.F, 0));
            check(counters, "appearance added", appearance(signature) != null, "AP/N missing");
            check(counters, "appearance added to hidden annotation", appearance(invisible) != null, "AP/N missing");
            check(counters, "degenerate rectangle left alone", appearance(degenerate) == null, "AP/N added");
            check(counters, "Link left alone", appearance(link) == null, "AP/N added");
            COSBase form = appearance(signature);
            // The new normal appearance must be a stream of length 0. The annotation thus takes
            // part in rendering and printing without drawing anything over the page.
            check(counters, "appearance renders nothing",
                    form instanceof COSStream && ((COSStream) form).getLength() == 0, "appearance stream is not empty");
            check(counters, "annotation text preserved", "S-009/26".equals(signature.getString(COSName.CONTENTS)),
                    "Contents=" + signature.getString(COSName.CONTENTS));
            check(counters, "annotation count unchanged", annotations.size() == 4, "count=" + annotations.size());
            // getBoolean with the default false treats a removed entry like an explicit false.
            // Either way of clearing Interpolate therefore passes this check.
            check(counters, "Interpolate cleared on page image", !topImage.getBoolean(COSName.INTERPOLATE, false),
                    "still true");
            check(counters, "Interpolate cleared inside form XObject", !nestedImage.getBoolean(COSName.INTERPOLATE, false),
                    "still true");
            // Here the default false works the other way: a removed entry would fail the check.
            // Only an entry that is still present and true passes.
            check(counters, "non-image stream left alone", otherStream.getBoolean(COSName.INTERPOLATE, false),
                    "was modified");
            check(counters, "CIDSet removed from font descriptor", fontDescriptor.getItem(COSName.CID_SET) == null,
                    "CIDSet still present");
            // Keeping FontName while CIDSet goes shows that the handler removes single keys and
            // does not rebuild the descriptor.
            check(counters, "font descriptor otherwise untouched", fontDescriptor.getCOSName(COSName.FONT_NAME) != null,
                    "FontName lost");
            check(counters, "TR removed from ExtGState", transparencyState.getItem(COSName.getPDFName("TR")) == null,
                    "TR still present");
            // TR2 with the Identity name counts as non-Default, so it must go along with TR. In
            // GS1 the Default value must stay.
            check(counters, "non-Default TR2 removed", transparencyState.getItem(COSName.getPDFName("TR2")) == null,
                    "TR2 still present");
            check(counters, "TR2 with value Default kept", defaultTransferState.getItem(COSName.getPDFName("TR2")) != null,
                    "TR2 lost");
            check(counters, "ExtGState otherwise untouched", transparencyState.getItem(COSName.CA) != null, "CA lost");
            check(counters, "object-level metadata removed from image", topImage.getItem(COSName.METADATA) == null,
                    "Metadata still present");
            // The catalog's Metadata stream is the document-level metadata and must survive the
            // removal of object-level streams.
            check(counters, "document metadata in catalog kept",
                    document.getDocumentCatalog().getCOSObject().getItem(COSName.METADATA) != null,
                    "catalog Metadata lost");
            // The entry is compared with the IDENTITY name itself, so the map must be stored as a
            // direct name and not as a stream.
            check(counters, "CIDToGIDMap added to embedded Type 2 CIDFont",
                    COSName.IDENTITY.equals(cidWithoutMap.getItem(COSName.CID_TO_GID_MAP)),
                    "CIDToGIDMap=" + cidWithoutMap.getItem(COSName.CID_TO_GID_MAP));
            // The comparison uses == on the original stream object, so even an equal replacement
            // stream would fail.
            check(counters, "existing CIDToGIDMap stream kept untouched",
                    cidWithStream.getDictionaryObject(COSName.CID_TO_GID_MAP) == existingMapStream,
                    "stream replaced");
            check(counters, "existing CIDToGIDMap name kept untouched",
                    COSName.IDENTITY.equals(cidWithName.getItem(COSName.CID_TO_GID_MAP)),
                    "CIDToGIDMap=" + cidWithName.getItem(COSName.CID_TO_GID_MAP));
            check(counters, "CIDFontType0 left alone", cidType0.getItem(COSName.CID_TO_GID_MAP) == null,
                    "CIDToGIDMap added");
            check(counters, "CIDFont without embedded font program left alone",
                    unembedded.getItem(COSName.CID_TO_GID_MAP) == null, "CIDToGIDMap added");
            // descendant has no Subtype, so even with a descriptor it must not receive a map.
            check(counters, "dictionary without Subtype left alone",
                    descendant.getItem(COSName.CID_TO_GID_MAP) == null, "CIDToGIDMap added");
            // The count of one matches the one qualifying dictionary, cidWithoutMap, in the
            // fixture.
            check(counters, "exactly one CIDToGIDMap written", log.contains("1 CIDToGIDMap(s) set to Identity"),
                    "log=" + log.trim());
        }

        // Standard 14 names without a font program.
        try (PDDocument document = new PDDocument())
        {
            PDPage page = new PDPage();
            document.addPage(page);

            // helvetica uses StandardEncoding, while sameFont and anotherCopy use WinAnsiEncoding.
            // All three name the same base font, so the widths and program-sharing checks can
            // compare dictionaries whose encodings differ.
            COSDictionary helvetica = standardFont("Helvetica", COS_NAME_STANDARD_ENCODING);
            COSDictionary sameFont = standardFont("Helvetica", COSName.WIN_ANSI_ENCODING);
            COSDictionary anotherCopy = standardFont("Helvetica", COSName.WIN_ANSI_ENCODING);

            // A subset-prefixed name, and names outside the Standard 14.
            COSDictionary prefixed = standardFont("ABCDEF+Helvetica", COSName.WIN_ANSI_ENCODING);
            // Arial is not a Standard 14 name and must stay an unembedded Type1. Symbol and
            // ZapfDingbats get no Encoding entry at all.
            COSDictionary foreign = standardFont("Arial", COSName.WIN_ANSI_ENCODING);
            COSDictionary symbol = standardFont("Symbol", null);
            COSDictionary dingbats = standardFont("ZapfDingbats", null);

            // A font that already carries Widths must keep them.
            COSDictionary ownWidths = standardFont("Times-Roman", COSName.WIN_ANSI_ENCODING);
            // Widths 11 and 22 for codes 65 and 66 are not real metrics, so any recomputation
            // would show. The check compares the array by reference and FirstChar by value.
            COSArray widthsArray = new COSArray();
            widthsArray.add(COSInteger.get(11));
            widthsArray.add(COSInteger.get(22));
            ownWidths.setInt(COSName.FIRST_CHAR, 65);
            ownWidths.setInt(COSName.LAST_CHAR, 66);
            ownWidths.setItem(COSName.WIDTHS, widthsArray);

            // A font that is already embedded must not be touched.
            COSDictionary embedded = standardFont("Helvetica", COSName.WIN_ANSI_ENCODING);
            // A FontFile key counts as an existing program. This Helvetica must therefore keep
            // Subtype Type1 and gain no FontFile2.
            embedded.setItem(COSName.FONT_DESC, embeddedDescriptor(document, COSName.FONT_FILE));

            // Reached through a form XObject.
            COSDictionary insideForm = standardFont("Courier", COSName.WIN_ANSI_ENCODING);
            // Courier is reachable only through the form XObject X0 in the page resources.
            // Embedding it shows that the embedder walks into forms.
            COSDictionary formFonts = new COSDictionary();
            formFonts.setItem(COSName.getPDFName("C0"), insideForm);
            COSDictionary formResources = new COSDictionary();
            formResources.setItem(COSName.FONT, formFonts);
            COSStream form = document.getDocument().createCOSStream();
            form.setItem(COSName.TYPE, COSName.XOBJECT);
            form.setItem(COSName.SUBTYPE, COSName.FORM);
            form.setItem(COSName.RESOURCES, formResources);

            COSDictionary pageFonts = new COSDictionary();
            pageFonts.setItem(COSName.getPDFName("F1"), helvetica);
            pageFonts.setItem(COSName.getPDFName("F2"), sameFont);
            pageFonts.setItem(COSName.getPDFName("F3"), anotherCopy);
            pageFonts.setItem(COSName.getPDFName("F4"), prefixed);
            pageFonts.setItem(COSName.getPDFName("F5"), foreign);
            pageFonts.setItem(COSName.getPDFName("F6"), symbol);
            pageFonts.setItem(COSName.getPDFName("F7"), dingbats);
            pageFonts.setItem(COSName.getPDFName("F8"), ownWidths);
            pageFonts.setItem(COSName.getPDFName("F9"), embedded);
            COSDictionary pageResources = new COSDictionary();
            pageResources.setItem(COSName.FONT, pageFonts);
            COSDictionary pageXObjects = new COSDictionary();
            pageXObjects.setItem(COSName.getPDFName("X0"), form);
            pageResources.setItem(COSName.XOBJECT, pageXObjects);
            page.getCOSObject().setItem(COSName.RESOURCES, pageResources);

            BTPDFA3bStandard14Embedder embedder = new BTPDFA3bStandard14Embedder();
            // embed rewrites the dictionaries in place and returns a log whose counts are checked
            // at the end of this block.
            String log = embedder.embed(document);

            // fontProgram reads FontFile2 from the descriptor. A non-null result shows that
            // Helvetica now carries a TrueType program, which matches the Subtype check that
            // follows.
            check(counters, "standard font gained a font program", fontProgram(helvetica) != null, "no FontFile2");
            check(counters, "standard font is now a TrueType font", COSName.TRUE_TYPE.equals(helvetica.getCOSName(COSName.SUBTYPE)),
                    "Subtype=" + helvetica.getCOSName(COSName.SUBTYPE));
            check(counters, "descriptor keeps the name of the standard font",
                    "Helvetica".equals(descriptor(helvetica).getNameAsString(COSName.FONT_NAME)),
                    "FontName=" + descriptor(helvetica).getNameAsString(COSName.FONT_NAME));
            // Flags bit 32 is Nonsymbolic and bit 4 is Symbolic. The embedded Helvetica must have
            // the first bit and lack the second.
            check(counters, "descriptor is marked non-symbolic",
                    (descriptor(helvetica).getInt(COSName.FLAGS, 0) & 32) != 0,
                    "Flags=" + descriptor(helvetica).getInt(COSName.FLAGS, 0));
            check(counters, "descriptor is not marked symbolic",
                    (descriptor(helvetica).getInt(COSName.FLAGS, 0) & 4) == 0,
                    "Flags=" + descriptor(helvetica).getInt(COSName.FLAGS, 0));
            // StandardEncoding names no code below 32 (space) and none above 251. The checks
            // expect the Widths range to match exactly those bounds.
            check(counters, "widths start at the first encoded code", helvetica.getInt(COSName.FIRST_CHAR, -1) == 32,
                    "FirstChar=" + helvetica.getInt(COSName.FIRST_CHAR, -1));
            check(counters, "widths end at the last encoded code", helvetica.getInt(COSName.LAST_CHAR, -1) == 251,
                    "LastChar=" + helvetica.getInt(COSName.LAST_CHAR, -1));
            // width subtracts FirstChar, so code 65 reads Widths index 65 - 32 = 33.
            check(counters, "width of space is the Helvetica metric", width(helvetica, 32) == 278,
                    "width=" + width(helvetica, 32));
            check(counters, "width of A is the Helvetica metric", width(helvetica, 65) == 667, "width=" + width(helvetica, 65));
            // Code 39 is quoteright under StandardEncoding but quotesingle under WinAnsiEncoding.
            // 222 against 191 shows that each dictionary's widths follow its own encoding.
            check(counters, "width follows the encoding of the dictionary (quoteright)", width(helvetica, 39) == 222,
                    "width=" + width(helvetica, 39));
            check(counters, "WinAnsi dictionary gets the WinAnsi metric (quotesingle)", width(sameFont, 39) == 191,
                    "width=" + width(sameFont, 39));
            check(counters, "existing widths are never recomputed",
                    ownWidths.getDictionaryObject(COSName.WIDTHS) == widthsArray
                            && ownWidths.getInt(COSName.FIRST_CHAR, -1) == 65, "widths replaced");
            // StandardEncoding is rebased on WinAnsiEncoding; every code keeps the glyph it had.
            COSBase rewritten = helvetica.getDictionaryObject(COSName.ENCODING);
            // The check requires a dictionary Encoding whose BaseEncoding is WinAnsiEncoding, no
            // longer the plain StandardEncoding name.
            check(counters, "StandardEncoding is rebased on WinAnsiEncoding",
                    rewritten instanceof COSDictionary
                            && COSName.WIN_ANSI_ENCODING.equals(((COSDictionary) rewritten).getCOSName(COSName.BASE_ENCODING)),
                    "Encoding=" + rewritten);
            // WinAnsiEncoding alone would map 39 to quotesingle. Differences must therefore
            // restore quoteright so that the code keeps its original glyph.
            check(counters, "rebasing keeps the original glyph of every code",
                    "quoteright".equals(differenceName(rewritten, 39)), "code 39 -> " + differenceName(rewritten, 39));
            // A code nobody named gets the Adobe Glyph List name "space", not a "uni" name.
            check(counters, "an unnamed code is named after the space glyph", "space".equals(differenceName(rewritten, 2)),
                    "code 2 -> " + differenceName(rewritten, 2));
            // Names that start with uni or with a dot, such as .notdef, are rejected. Code 2 is
            // named by neither StandardEncoding nor WinAnsiEncoding.
            check(counters, "the name comes from the Adobe Glyph List, not the uni convention",
                    differenceName(rewritten, 2) != null && !differenceName(rewritten, 2).startsWith("uni")
                            && !differenceName(rewritten, 2).startsWith("."),
                    "code 2 -> " + differenceName(rewritten, 2));
            // Code 2 gets a name but stays below FirstChar 32. Its advance therefore comes from
            // MissingWidth, which is checked next, and not from Widths.
            check(counters, "naming a code does not widen Widths",
                    helvetica.getInt(COSName.FIRST_CHAR, -1) == 32 && helvetica.getInt(COSName.LAST_CHAR, -1) == 251,
                    "FirstChar=" + helvetica.getInt(COSName.FIRST_CHAR, -1)
                            + " LastChar=" + helvetica.getInt(COSName.LAST_CHAR, -1));
            check(counters, "a code outside Widths advances by a MissingWidth of zero",
                    descriptor(helvetica).getInt(COSName.MISSING_WIDTH, -1) == 0,
                    "MissingWidth=" + descriptor(helvetica).getInt(COSName.MISSING_WIDTH, -1));
            // WinAnsiEncoding stays the base encoding and only gains names for unnamed codes.
            COSBase winAnsiEncoding = sameFont.getDictionaryObject(COSName.ENCODING);
            check(counters, "WinAnsiEncoding survives as the base encoding",
                    winAnsiEncoding instanceof COSDictionary
                            && COSName.WIN_ANSI_ENCODING.equals(((COSDictionary) winAnsiEncoding)
                            .getCOSName(COSName.BASE_ENCODING)), "Encoding=" + winAnsiEncoding);
            // Code 65 is already A under WinAnsiEncoding, so it must not appear in Differences.
            // Code 2 has no name there, so it must.
            check(counters, "WinAnsi only gains names for codes it never named",
                    "space".equals(differenceName(winAnsiEncoding, 2))
                            && differenceName(winAnsiEncoding, 65) == null,
                    "code 2 -> " + differenceName(winAnsiEncoding, 2)
                            + ", code 65 -> " + differenceName(winAnsiEncoding, 65));
            check(counters, "subset prefixed standard font is recognised", fontProgram(prefixed) != null, "no FontFile2");
            // stripSubsetPrefix is static and is called directly. It drops the six-letter tag and
            // the plus sign.
            check(counters, "subset prefix stripped", "Helvetica".equals(
                    BTPDFA3bStandard14Embedder.stripSubsetPrefix("ABCDEF+Helvetica")),
                    BTPDFA3bStandard14Embedder.stripSubsetPrefix("ABCDEF+Helvetica"));
            // Reference equality of the two FontFile2 streams. helvetica (StandardEncoding) and
            // anotherCopy (WinAnsiEncoding) must point at one stream object.
            check(counters, "one font program shared by both Helvetica dictionaries", fontProgram(helvetica) == fontProgram(anotherCopy),
                    "program duplicated");
            check(counters, "standard font inside a form XObject is reached", fontProgram(insideForm) != null,
                    "no FontFile2");

            // The two symbolic fonts.
            check(counters, "Symbol gains a Type 1 program and stays Type 1",
                    type1Program(symbol) != null && COSName.TYPE1.equals(symbol.getCOSName(COSName.SUBTYPE)),
                    "FontFile=" + type1Program(symbol) + " Subtype=" + symbol.getCOSName(COSName.SUBTYPE));
            // Bit 4 is Symbolic. Symbol had no Encoding entry before embedding and must still have
            // none afterwards, so its built-in encoding stays in force.
            check(counters, "Symbol stays symbolic and is never rebased on an encoding",
                    (descriptor(symbol).getInt(COSName.FLAGS, 0) & 4) != 0
                            && symbol.getDictionaryObject(COSName.ENCODING) == null,
                    "Flags=" + descriptor(symbol).getInt(COSName.FLAGS, 0)
                            + " Encoding=" + symbol.getDictionaryObject(COSName.ENCODING));
            check(counters, "ZapfDingbats gains a Type 1 program and stays Type 1",
                    type1Program(dingbats) != null && COSName.TYPE1.equals(dingbats.getCOSName(COSName.SUBTYPE)),
                    "FontFile=" + type1Program(dingbats) + " Subtype=" + dingbats.getCOSName(COSName.SUBTYPE));
            check(counters, "ZapfDingbats stays symbolic",
                    (descriptor(dingbats).getInt(COSName.FLAGS, 0) & 4) != 0,
                    "Flags=" + descriptor(dingbats).getInt(COSName.FLAGS, 0));

            // No descriptor and an unchanged Subtype mean that the embedder never touched the
            // dictionary.
            check(counters, "font outside the standard fourteen left alone",
                    foreign.getDictionaryObject(COSName.FONT_DESC) == null
                            && COSName.TYPE1.equals(foreign.getCOSName(COSName.SUBTYPE)),
                    "Arial was touched");
            check(counters, "font with its own program left alone",
                    COSName.TYPE1.equals(embedded.getCOSName(COSName.SUBTYPE))
                            && fontProgram(embedded) == null, "embedded font was rewritten");
            // Six matches the non-symbolic Standard 14 dictionaries of this fixture: three plain
            // Helvetica, the prefixed one, Times-Roman and Courier. The two symbolic ones are
            // counted separately.
            check(counters, "six font programs embedded, two symbolic fonts embedded as Type 1",
                    log.contains("6 font program(s) embedded") && log.contains("2 symbolic standard font(s)"),
                    "log=" + log.trim());
        }

        // DeviceCMYK used in a content stream gets an ICCBased DefaultCMYK in the page resources
        try (PDDocument document = new PDDocument())
        {
            // The k operator sets a DeviceCMYK fill color directly, with no color space resource.
            // Every CMYK scenario passes true as the second argument; the RGB scenario below
            // passes false.
            PDPage page = pageWith(document, "0 0 0 1 k 10 10 100 100 re f");
            int changed = new BTPDFA3bIntentHandler().addDefaultColorSpaceForDeviceUsage(document, true);

            COSBase profile = defaultColorSpace(page, COSName.DEFAULT_CMYK);
            check(counters, "DefaultCMYK added for the k operator", profile != null, "no DefaultCMYK in page resources");
            check(counters, "DefaultCMYK is ICCBased with four components", iccComponents(profile) == 4,
                    "N=" + iccComponents(profile));
            // The page has one resource dictionary, so exactly one change is reported.
            check(counters, "exactly one resource dictionary changed", changed == 1, "added=" + changed);
        }

        try (PDDocument document = new PDDocument())
        {
            // cs with the DeviceCMYK name followed by sc reaches the same color space by name
            // instead of through the k shortcut.
            PDPage page = pageWith(document, "/DeviceCMYK cs 0 0 0 1 sc 10 10 100 100 re f");
            new BTPDFA3bIntentHandler().addDefaultColorSpaceForDeviceUsage(document, true);
            check(counters, "DefaultCMYK added for the cs operator",
                    iccComponents(defaultColorSpace(page, COSName.DEFAULT_CMYK)) == 4,
                    "no ICCBased DefaultCMYK in page resources");
        }

        // No DeviceCMYK usage, no DefaultCMYK
        try (PDDocument document = new PDDocument())
        {
            // With true, an rg fill earns nothing. The change count is zero, so no DefaultRGB is
            // added either.
            PDPage page = pageWith(document, "1 0 0 rg 10 10 100 100 re f");
            int changed = new BTPDFA3bIntentHandler().addDefaultColorSpaceForDeviceUsage(document, true);
            check(counters, "no DefaultCMYK without DeviceCMYK usage", defaultColorSpace(page, COSName.DEFAULT_CMYK) == null,
                    "DefaultCMYK added");
            check(counters, "nothing reported as changed", changed == 0, "added=" + changed);
        }

        // The operators may sit in form XObjects as well
        try (PDDocument document = new PDDocument())
        {
            COSDictionary formResources = new COSDictionary();
            COSStream form = document.getDocument().createCOSStream();
            form.setItem(COSName.TYPE, COSName.XOBJECT);
            form.setItem(COSName.SUBTYPE, COSName.FORM);
            form.setItem(COSName.RESOURCES, formResources);
            // K is the stroking counterpart of k, and S strokes the path built by m and l.
            write(form, "0 0 0 1 K 5 5 m 50 50 l S");

            // the page itself only draws the form
            PDPage page = pageWith(document, "/Fm0 Do");
            // The page only draws the form with Do. The checks still expect DefaultCMYK both in
            // the form's own resources and in the page resources.
            COSDictionary xObjects = new COSDictionary();
            xObjects.setItem(COSName.getPDFName("Fm0"), form);
            COSDictionary pageResources = new COSDictionary();
            pageResources.setItem(COSName.XOBJECT, xObjects);
            page.getCOSObject().setItem(COSName.RESOURCES, pageResources);

            BTPDFA3bIntentHandler handler = new BTPDFA3bIntentHandler();
            handler.addDefaultColorSpaceForDeviceUsage(document, true);
            check(counters, "DefaultCMYK added inside the form XObject",
                    iccComponents(defaultColorSpace(formResources, COSName.DEFAULT_CMYK)) == 4,
                    "no ICCBased DefaultCMYK in form resources");
            check(counters, "DefaultCMYK added to the page that shows the form",
                    iccComponents(defaultColorSpace(pageResources, COSName.DEFAULT_CMYK)) == 4,
                    "no ICCBased DefaultCMYK in page resources");
        }

        // A DefaultCMYK that is already declared must not be touched
        try (PDDocument document = new PDDocument())
        {
            // Any existing DefaultCMYK, even a plain name, must be kept as it is and counted as no
            // change.
            COSName originalEntry = COSName.getPDFName("AuthorsOwnEntry");
            COSDictionary pageColorSpaces = new COSDictionary();
            pageColorSpaces.setItem(COSName.DEFAULT_CMYK, originalEntry);
            COSDictionary pageResources = new COSDictionary();
            pageResources.setItem(COSName.COLORSPACE, pageColorSpaces);

            PDPage page = pageWith(document, "0 0 0 1 k 10 10 100 100 re f");
            page.getCOSObject().setItem(COSName.RESOURCES, pageResources);
            int changed = new BTPDFA3bIntentHandler().addDefaultColorSpaceForDeviceUsage(document, true);
            check(counters, "existing DefaultCMYK left alone",
                    originalEntry.equals(defaultColorSpace(pageResources, COSName.DEFAULT_CMYK)) && changed == 0,
                    "entry replaced, added=" + changed);
        }

        // DeviceRGB usage gets a DefaultRGB, an RGB only page no DefaultCMYK
        try (PDDocument document = new PDDocument())
        {
            PDPage page = pageWith(document, "1 0 0 rg 10 10 100 100 re f");
            // With false, the same rg fill earns a three-component ICCBased DefaultRGB instead.
            new BTPDFA3bIntentHandler().addDefaultColorSpaceForDeviceUsage(document, false);

            check(counters, "DefaultRGB added for the rg operator with three components",
                    iccComponents(defaultColorSpace(page, COSName.DEFAULT_RGB)) == 3,
                    "N=" + iccComponents(defaultColorSpace(page, COSName.DEFAULT_RGB)));
            check(counters, "DefaultCMYK not added to an RGB only page",
                    defaultColorSpace(page, COSName.DEFAULT_CMYK) == null, "DefaultCMYK added");
        }

        // OPM is switched off next to DeviceCMYK usage; OP and CA stay
        try (PDDocument document = new PDDocument())
        {
            // GS0 combines OPM 1 with OP true and CA 0.5, and only OPM may change, to 0. GS1 has
            // OP but no OPM.
            COSDictionary defaultState = new COSDictionary();
            defaultState.setInt(COSName.OPM, 1);
            defaultState.setBoolean(COSName.OP, true);
            defaultState.setItem(COSName.CA, new COSFloat(0.5f));
            COSDictionary bareState = new COSDictionary();
            bareState.setBoolean(COSName.OP, true);
            COSDictionary defaultStates = new COSDictionary();
            defaultStates.setItem(COSName.getPDFName("GS0"), defaultState);
            defaultStates.setItem(COSName.getPDFName("GS1"), bareState);
            COSDictionary pageResources = new COSDictionary();
            pageResources.setItem(COSName.EXT_G_STATE, defaultStates);

            // The content applies GS0 and fills with DeviceCMYK. GS1 is declared but never used,
            // and it must not gain an OPM entry.
            PDPage page = pageWith(document, "/GS0 gs 0 0 0 1 k 10 10 100 100 re f");
            page.getCOSObject().setItem(COSName.RESOURCES, pageResources);
            new BTPDFA3bIntentHandler().addDefaultColorSpaceForDeviceUsage(document, true);

            check(counters, "OPM switched off next to DeviceCMYK", defaultState.getInt(COSName.OPM, -1) == 0,
                    "OPM=" + defaultState.getInt(COSName.OPM, -1));
            check(counters, "overprinting itself left alone",
                    defaultState.getBoolean(COSName.OP, false) && defaultState.getItem(COSName.CA) != null,
                    "OP or CA lost");
            check(counters, "graphics state without OPM stays without it", bareState.getItem(COSName.OPM) == null,
                    "OPM added");
        }

        // ... checked inside a form XObject too
        try (PDDocument document = new PDDocument())
        {
            COSDictionary defaultState = new COSDictionary();
            defaultState.setInt(COSName.OPM, 1);
            COSDictionary formStates = new COSDictionary();
            formStates.setItem(COSName.getPDFName("GS0"), defaultState);
            COSDictionary formResources = new COSDictionary();
            formResources.setItem(COSName.EXT_G_STATE, formStates);
            COSStream form = document.getDocument().createCOSStream();
            form.setItem(COSName.TYPE, COSName.XOBJECT);
            form.setItem(COSName.SUBTYPE, COSName.FORM);
            form.setItem(COSName.RESOURCES, formResources);
            // The gs and the DeviceCMYK stroke both sit in the form, while the page content only
            // calls Do.
            write(form, "/GS0 gs 0 0 0 1 K 5 5 m 50 50 l S");

            PDPage page = pageWith(document, "/Fm0 Do");
            COSDictionary xObjects = new COSDictionary();
            xObjects.setItem(COSName.getPDFName("Fm0"), form);
            COSDictionary pageResources = new COSDictionary();
            pageResources.setItem(COSName.XOBJECT, xObjects);
            page.getCOSObject().setItem(COSName.RESOURCES, pageResources);
            new BTPDFA3bIntentHandler().addDefaultColorSpaceForDeviceUsage(document, true);
            check(counters, "OPM switched off inside the form XObject", defaultState.getInt(COSName.OPM, -1) == 0,
                    "OPM=" + defaultState.getInt(COSName.OPM, -1));
        }

        // a document without DeviceCMYK keeps its OPM entries untouched
        try (PDDocument document = new PDDocument())
        {
            COSDictionary defaultState = new COSDictionary();
            defaultState.setInt(COSName.OPM, 1);
            COSDictionary states = new COSDictionary();
            states.setItem(COSName.getPDFName("GS0"), defaultState);
            COSDictionary pageResources = new COSDictionary();
            pageResources.setItem(COSName.EXT_G_STATE, states);

            // GS0 is applied, but the fill uses rg only. No DeviceCMYK is ever used, so OPM 1 must
            // stay.
            PDPage page = pageWith(document, "/GS0 gs 1 0 0 rg 10 10 100 100 re f");
            page.getCOSObject().setItem(COSName.RESOURCES, pageResources);
            new BTPDFA3bIntentHandler().addDefaultColorSpaceForDeviceUsage(document, true);
            check(counters, "OPM left alone without any DeviceCMYK usage", defaultState.getInt(COSName.OPM, -1) == 1,
                    "OPM=" + defaultState.getInt(COSName.OPM, -1));
        }

        // A small difference between W and the program is repaired in the program, W stays
        try (PDDocument document = new PDDocument())
        {
            // A separate parse of the same resource that is embedded next. It gives the reference
            // advances, looked up by glyph id.
            TrueTypeFont program = bundledProgram(LIBERATION_SANS);
            // firstWideGlyph skips .notdef and picks an advance between 100 and 900. A width of
            // 1000 is then more than 100 units away, and the advance plus 1.2 stays in range.
            int gid = firstWideGlyph(program);
            float exact = programWidth(program, gid);
            // 1.2 units per 1000 exceeds the 1-unit tolerance of the checks. The program's advance
            // must move to this value while W keeps it.
            float rounded = exact + 1.2f;
            PDType0Font font = bundledFont(document, LIBERATION_SANS);
            COSDictionary cidFont = descendantOf(font);
            setSingleWidth(cidFont, gid, rounded);
            // Kept to compare by reference after synchronize, which proves that W was neither
            // rebuilt nor replaced.
            COSBase widthsBefore = cidFont.getDictionaryObject(COSName.W);
            BTPDFA3bWidthSynchronizer synchronizer = new BTPDFA3bWidthSynchronizer();
            synchronizer.synchronize(document);
            check(counters, "fixture addresses the glyphs of the program directly",
                    COSName.IDENTITY.equals(cidFont.getDictionaryObject(COSName.CID_TO_GID_MAP)),
                    "CIDToGIDMap=" + cidFont.getDictionaryObject(COSName.CID_TO_GID_MAP));
            check(counters, "a difference of one and a half units is repaired as well",
                    Math.abs(programWidth(embeddedProgram(cidFont), gid) - rounded) < 1f,
                    "advance=" + programWidth(embeddedProgram(cidFont), gid) + ", W=" + rounded);
            check(counters, "the rounded width in W stays exactly where it was",
                    widthsBefore == cidFont.getDictionaryObject(COSName.W)
                            && Math.abs(singleWidth(cidFont, gid) - rounded) < 0.001f,
                    "W=" + singleWidth(cidFont, gid) + " instead of " + rounded);
            // getCorrectedPrograms counts the programs the synchronizer rewrote; here there is
            // exactly one.
            check(counters, "one program reported as corrected", synchronizer.getCorrectedPrograms() == 1,
                    "programs=" + synchronizer.getCorrectedPrograms());
        }

        // Matching widths change nothing
        try (PDDocument document = new PDDocument())
        {
            TrueTypeFont program = bundledProgram(LIBERATION_SANS);
            int gid = firstWideGlyph(program);
            PDType0Font font = bundledFont(document, LIBERATION_SANS);
            COSDictionary cidFont = descendantOf(font);
            // W now equals the program's own advance, so the synchronizer has nothing to change.
            setSingleWidth(cidFont, gid, programWidth(program, gid));
            COSBase widthsBefore = cidFont.getDictionaryObject(COSName.W);
            // The raw program bytes taken before synchronize. Arrays.equals later proves that the
            // program was not rewritten at all.
            byte[] programBefore = programBytes(cidFont);
            new BTPDFA3bWidthSynchronizer().synchronize(document);
            check(counters, "matching widths leave the dictionary alone",
                    widthsBefore == cidFont.getDictionaryObject(COSName.W), "W rebuilt");
            check(counters, "matching widths leave the font program alone",
                    Arrays.equals(programBefore, programBytes(cidFont)), "font program rewritten");
        }

        // A large difference: the program follows the dictionary
        try (PDDocument document = new PDDocument())
        {
            TrueTypeFont program = bundledProgram(LIBERATION_SANS);
            int gid = firstWideGlyph(program);
            float exact = programWidth(program, gid);
            // Bearing and glyph count are read from the untouched parse. They are the values the
            // rewritten program must still have.
            int bearing = program.getHorizontalMetrics().getLeftSideBearing(gid);
            int glyphs = program.getNumberOfGlyphs();
            PDType0Font font = bundledFont(document, LIBERATION_SANS);
            COSDictionary cidFont = descendantOf(font);
            // firstWideGlyph keeps this glyph below 900, so 1000 disagrees by more than 100 units,
            // as the fixture check confirms.
            setSingleWidth(cidFont, gid, 1000f);
            BTPDFA3bWidthSynchronizer synchronizer = new BTPDFA3bWidthSynchronizer();
            synchronizer.synchronize(document);
            TrueTypeFont repaired = embeddedProgram(cidFont);
            check(counters, "fixture really disagrees", Math.abs(1000f - exact) > 1f, "program width " + exact);
            check(counters, "advance width in the program follows the dictionary",
                    Math.abs(programWidth(repaired, gid) - 1000f) < 1f, "advance=" + programWidth(repaired, gid));
            check(counters, "the width in the dictionary is never moved in that case",
                    Math.abs(singleWidth(cidFont, gid) - 1000f) < 0.001f, "W=" + singleWidth(cidFont, gid));
            check(counters, "the repaired program is still a readable TrueType file",
                    repaired.getNumberOfGlyphs() == glyphs,
                    "glyphs=" + repaired.getNumberOfGlyphs() + " instead of " + glyphs);
            check(counters, "the glyph keeps its left side bearing",
                    repaired.getHorizontalMetrics().getLeftSideBearing(gid) == bearing,
                    "bearing=" + repaired.getHorizontalMetrics().getLeftSideBearing(gid));
            // Length1 must equal the decoded byte count of the new program, as PDF requires for
            // FontFile2.
            check(counters, "Length1 follows the length of the repaired program",
                    fontProgramStream(cidFont).getInt(COSName.LENGTH1, -1) == programBytes(cidFont).length,
                    "Length1=" + fontProgramStream(cidFont).getInt(COSName.LENGTH1, -1) + ", program="
                            + programBytes(cidFont).length);
            check(counters, "one program reported as corrected", synchronizer.getCorrectedPrograms() == 1,
                    "programs=" + synchronizer.getCorrectedPrograms());
        }

        // A program with fewer advance records than glyphs gets one record per glyph
        try (PDDocument document = new PDDocument())
        {
            // The checks below confirm that this program has fewer advance records than glyphs. In
            // TrueType the glyphs after the last record share that record's advance and keep only
            // a bearing each.
            TrueTypeFont program = bundledProgram(LIBERATION_MONO);
            int gid = firstWideGlyph(program);
            int glyphs = program.getNumberOfGlyphs();
            int records = program.getHorizontalHeader().getNumberOfHMetrics();
            int bearing = program.getHorizontalMetrics().getLeftSideBearing(gid);
            // The last glyph lies past the final advance record, so its bearing comes from the
            // bearing-only part of the table.
            int lastBearing = program.getHorizontalMetrics().getLeftSideBearing(glyphs - 1);
            PDType0Font font = bundledFont(document, LIBERATION_MONO);
            COSDictionary cidFont = descendantOf(font);
            // Only gid has a W entry, and every other glyph falls back to DW. The check expects
            // the last glyph at 1000 too, the DW value in force.
            setSingleWidth(cidFont, gid, 1000f);
            new BTPDFA3bWidthSynchronizer().synchronize(document);
            TrueTypeFont repaired = embeddedProgram(cidFont);
            check(counters, "fixture keeps fewer advance records than it has glyphs", records < glyphs,
                    "records=" + records + ", glyphs=" + glyphs);
            check(counters, "the grown table has one record per glyph",
                    repaired.getHorizontalHeader().getNumberOfHMetrics() == glyphs,
                    "records=" + repaired.getHorizontalHeader().getNumberOfHMetrics());
            check(counters, "advance width of the grown table follows the dictionary",
                    Math.abs(programWidth(repaired, gid) - 1000f) < 1f, "advance=" + programWidth(repaired, gid));
            check(counters, "a glyph the dictionary leaves to DW follows DW as well",
                    Math.abs(programWidth(repaired, glyphs - 1) - 1000f) < 1f,
                    "advance=" + programWidth(repaired, glyphs - 1));
            check(counters, "the grown program is still a readable TrueType file",
                    repaired.getNumberOfGlyphs() == glyphs,
                    "glyphs=" + repaired.getNumberOfGlyphs() + " instead of " + glyphs);
            check(counters, "bearings from behind the last record are carried over",
                    repaired.getHorizontalMetrics().getLeftSideBearing(gid) == bearing
                            && repaired.getHorizontalMetrics().getLeftSideBearing(glyphs - 1) == lastBearing,
                    "bearing=" + repaired.getHorizontalMetrics().getLeftSideBearing(glyphs - 1) + " instead of "
                            + lastBearing);
        }

        // Simple TrueType font: the program follows Widths for the glyphs the codes reach
        try (PDDocument document = new PDDocument())
        {
            PDTrueTypeFont font = simpleFont(document, LIBERATION_SANS);
            COSDictionary fontDictionary = font.getCOSObject();
            // Code 65 under WinAnsi encoding leads to one glyph id. That glyph's advance is then
            // pushed to 1000 through Widths.
            int gid = font.codeToGID(65);
            TrueTypeFont before = embeddedProgram(fontDictionary);
            float exact = programWidth(before, gid);
            // the highest glyph with an advance that no code of the encoding reaches
            int untouched = -1;
            // Searches from the highest glyph id downward and stops above 0, so .notdef is never
            // picked.
            for (int candidate = before.getNumberOfGlyphs() - 1; candidate > 0; candidate--)
            {
                boolean reached = false;
                // 256 covers every single-byte code, and the loop stops at the first code that
                // reaches the candidate.
                for (int code = 0; code < 256 && !reached; code++)
                {
                    reached = font.codeToGID(code) == candidate;
                }
                // A zero advance could not show whether the program was rewritten, so only glyphs
                // with a positive advance qualify.
                if (!reached && before.getAdvanceWidth(candidate) > 0)
                {
                    untouched = candidate;
                    break;
                }
            }
            float untouchedWidth = programWidth(before, untouched);
            COSArray widths = (COSArray) fontDictionary.getDictionaryObject(COSName.WIDTHS);
            // The Widths index of code 65 is 65 minus FirstChar; for example, FirstChar 32 gives
            // index 33.
            widths.set(65 - fontDictionary.getInt(COSName.FIRST_CHAR, 0), COSInteger.get(1000));
            new BTPDFA3bWidthSynchronizer().synchronize(document);
            TrueTypeFont repaired = embeddedProgram(fontDictionary);
            check(counters, "fixture disagrees on the glyph of one code", gid > 0 && Math.abs(1000f - exact) > 1f,
                    "gid=" + gid + ", program width " + exact);
            check(counters, "advance width of a simple font follows Widths",
                    Math.abs(programWidth(repaired, gid) - 1000f) < 1f, "advance=" + programWidth(repaired, gid));
            check(counters, "the Widths array of a simple font is never moved",
                    widths == fontDictionary.getDictionaryObject(COSName.WIDTHS)
                            && widths.getInt(65 - fontDictionary.getInt(COSName.FIRST_CHAR, 0)) == 1000,
                    "Widths changed");
            // untouched > 0 also fails the check when the search found no such glyph and left it
            // at -1.
            check(counters, "a glyph no code reaches keeps its own advance",
                    untouched > 0 && Math.abs(programWidth(repaired, untouched) - untouchedWidth) < 0.001f,
                    "gid=" + untouched + ", advance=" + programWidth(repaired, untouched) + " instead of "
                            + untouchedWidth);
        }

        // Fonts without an embedded program keep their widths
        try (PDDocument document = new PDDocument())
        {
            // The empty descriptor has no font program. W [1 [1000]] gives cid 1 a width of 1000
            // that must survive unchanged.
            COSDictionary notEmbedded = cidFont(COSName.CID_FONT_TYPE2, new COSDictionary());
            COSArray widths = new COSArray();
            COSArray run = new COSArray();
            run.add(COSInteger.get(1000));
            widths.add(COSInteger.get(1));
            widths.add(run);
            notEmbedded.setItem(COSName.W, widths);
            COSArray descendants = new COSArray();
            descendants.add(notEmbedded);
            COSDictionary composite = new COSDictionary();
            composite.setItem(COSName.TYPE, COSName.FONT);
            composite.setItem(COSName.SUBTYPE, COSName.TYPE0);
            composite.setName(COSName.BASE_FONT, "Broadsheet");
            composite.setItem(COSName.DESCENDANT_FONTS, descendants);

            // A simple font with one Widths entry of 500 for code 65 and no descriptor, so it has
            // nothing to synchronize with.
            COSDictionary simple = standardFont("Arial", COSName.WIN_ANSI_ENCODING);
            COSArray simpleWidths = new COSArray();
            simpleWidths.add(COSInteger.get(500));
            simple.setInt(COSName.FIRST_CHAR, 65);
            simple.setInt(COSName.LAST_CHAR, 65);
            simple.setItem(COSName.WIDTHS, simpleWidths);

            COSDictionary fonts = new COSDictionary();
            fonts.setItem(COSName.getPDFName("F1"), composite);
            fonts.setItem(COSName.getPDFName("F2"), simple);
            COSDictionary resources = new COSDictionary();
            resources.setItem(COSName.FONT, fonts);
            PDPage page = new PDPage();
            document.addPage(page);
            page.getCOSObject().setItem(COSName.RESOURCES, resources);
            new BTPDFA3bWidthSynchronizer().synchronize(document);
            check(counters, "composite font without a program left alone",
                    widths == notEmbedded.getDictionaryObject(COSName.W) && singleWidth(notEmbedded, 1) == 1000f,
                    "W changed");
            check(counters, "simple font without a program left alone",
                    simpleWidths == simple.getDictionaryObject(COSName.WIDTHS) && simpleWidths.getInt(0) == 500,
                    "Widths changed");
        }

        // A CID keyed CFF program that carries only an empty .notdef is rebuilt
        try (PDDocument document = new PDDocument())
        {
            // Only the last argument separates this program (1) from withGlyphs (4). The checks
            // treat the first as carrying only .notdef and the second as carrying more.
            byte[] onlyNotdef = BTPDFA3bNotdefGlyphFixer.buildEmptyCidFont("HiddenHorzOCl", "Adobe", "Identity", 0,
                    1000, new int[] { 0, 0, 1000, 1000 }, 1);
            COSStream program = document.getDocument().createCOSStream();
            program.setItem(COSName.SUBTYPE, COS_NAME_CID_FONT_TYPE0C);
            writeBytes(program, onlyNotdef);
            COSStream toUnicode = document.getDocument().createCOSStream();
            write(toUnicode, TO_UNICODE);
            // readProgram serves here as a plain stream reader. The ToUnicode bytes can then be
            // compared byte for byte after repair.
            byte[] toUnicodeBefore = BTPDFA3bWidthSynchronizer.readProgram(toUnicode);
            COSDictionary composite = compositeCffFont("HiddenHorzOCR", program, toUnicode);

            byte[] withGlyphs = BTPDFA3bNotdefGlyphFixer.buildEmptyCidFont("Broadsheet", "Adobe", "Identity", 0, 500,
                    new int[] { 0, 0, 1000, 1000 }, 4);
            COSStream realProgram = document.getDocument().createCOSStream();
            realProgram.setItem(COSName.SUBTYPE, COS_NAME_CID_FONT_TYPE0C);
            writeBytes(realProgram, withGlyphs);
            COSDictionary realFont = compositeCffFont("Broadsheet", realProgram, null);

            // buildCidFont takes an explicit charstring for the glyph. The labels treat this one
            // as a .notdef that draws something, so the program must stay byte-identical.
            byte[] drawingNotdef = BTPDFA3bNotdefGlyphFixer.buildCidFont("Boxed", "Adobe", "Identity", 0, 1000,
                    new int[] { 0, 0, 1000, 1000 }, 1, new byte[] { -17, -17, 21, -17, 6, 14 });
            COSStream drawingProgram = document.getDocument().createCOSStream();
            drawingProgram.setItem(COSName.SUBTYPE, COS_NAME_CID_FONT_TYPE0C);
            writeBytes(drawingProgram, drawingNotdef);
            COSDictionary drawingFont = compositeCffFont("Boxed", drawingProgram, null);

            COSDictionary fonts = new COSDictionary();
            fonts.setItem(COSName.getPDFName("F1"), composite);
            fonts.setItem(COSName.getPDFName("F2"), realFont);
            fonts.setItem(COSName.getPDFName("F3"), drawingFont);
            COSDictionary resources = new COSDictionary();
            resources.setItem(COSName.FONT, fonts);
            // Only F1 is shown, at 12 points; 3 Tr is the invisible text rendering mode. The
            // string holds three two-byte Identity-H codes: 0x0041 (65), 0x00B7 (183) and 0x0384
            // (900).
            PDPage page = pageWith(document, "BT /F1 12 Tf 3 Tr <004100B70384> Tj ET");
            page.getCOSObject().setItem(COSName.RESOURCES, resources);

            BTPDFA3bNotdefGlyphFixer fixer = new BTPDFA3bNotdefGlyphFixer();
            fixer.repair(document);
            byte[] repaired = BTPDFA3bWidthSynchronizer.readProgram(program);
            // The bytes are parsed again with the CFF parser. A null rebuilt makes every later
            // check report that the program was not parsed instead of throwing.
            List<CFFFont> parsed = new CFFParser().parse(repaired);
            CFFCIDFont rebuilt = !parsed.isEmpty() && parsed.get(0) instanceof CFFCIDFont
                    ? (CFFCIDFont) parsed.get(0) : null;
            // One rebuild and no reported fonts: F2 and F3 must count toward neither total.
            check(counters, "the program of an OCR layer is rebuilt",
                    fixer.getRebuiltPrograms() == 1 && fixer.getReportedFonts() == 0,
                    "rebuilt " + fixer.getRebuiltPrograms() + ", reported " + fixer.getReportedFonts());
            // The name is compared with the program's own name, not with the BaseFont of the
            // dictionary.
            check(counters, "the rebuilt program is a readable CID keyed CFF",
                    rebuilt != null && "HiddenHorzOCl".equals(rebuilt.getName()),
                    rebuilt == null ? "not parsed" : "name " + rebuilt.getName());
            // The highest code shown is 900, so glyph ids 0 through 900 give 901 charstrings.
            check(counters, "the highest code shown decides how many glyphs there are",
                    rebuilt != null && rebuilt.getCharStringBytes().size() == 901,
                    rebuilt == null ? "not parsed" : "glyphs " + rebuilt.getCharStringBytes().size());
            // CID 65, 183 and 900 each map to the same glyph id, so none of them falls back to
            // .notdef at id 0.
            check(counters, "every code of the layer now reaches a glyph that is not .notdef",
                    rebuilt != null && rebuilt.getCharset().getGIDForCID(65) == 65
                            && rebuilt.getCharset().getGIDForCID(183) == 183
                            && rebuilt.getCharset().getGIDForCID(900) == 900,
                    rebuilt == null ? "not parsed"
                            : "65 -> " + rebuilt.getCharset().getGIDForCID(65) + ", 900 -> "
                                    + rebuilt.getCharset().getGIDForCID(900));
            // An empty path, whose iterator is done at once, with width 1000, the DW set by
            // compositeCffFont.
            check(counters, "the glyph a code reaches is empty and keeps the advance of DW",
                    rebuilt != null && rebuilt.getType2CharString(65).getPath().getPathIterator(null).isDone()
                            && rebuilt.getType2CharString(65).getWidth() == 1000f,
                    rebuilt == null ? "not parsed" : "width " + rebuilt.getType2CharString(65).getWidth());
            check(counters, "the CID system info of the dictionary is carried over",
                    rebuilt != null && "Adobe".equals(rebuilt.getRegistry())
                            && "Identity".equals(rebuilt.getOrdering()),
                    rebuilt == null ? "not parsed" : rebuilt.getRegistry() + "-" + rebuilt.getOrdering());
            // Both the reference and the bytes of ToUnicode must be unchanged after the program is
            // rebuilt.
            check(counters, "ToUnicode of the OCR layer is left untouched",
                    toUnicode == composite.getDictionaryObject(COSName.TO_UNICODE)
                            && Arrays.equals(toUnicodeBefore, BTPDFA3bWidthSynchronizer.readProgram(toUnicode)),
                    "ToUnicode changed");
            check(counters, "a program that carries more than .notdef is left alone",
                    Arrays.equals(withGlyphs, BTPDFA3bWidthSynchronizer.readProgram(realProgram)),
                    "program rewritten");
            check(counters, "a .notdef that draws something is left alone",
                    Arrays.equals(drawingNotdef, BTPDFA3bWidthSynchronizer.readProgram(drawingProgram)),
                    "program rewritten");
        }

        // A TrueType based CID font is never touched by the .notdef fixer
        try (PDDocument document = new PDDocument())
        {
            // The whole TrueType file goes under FontFile2 of a CIDFontType2 descendant. The fixer
            // must not read it as a CFF program.
            COSStream sfnt = document.getDocument().createCOSStream();
            writeBytes(sfnt, loadResource(LIBERATION_SANS));
            byte[] before = BTPDFA3bWidthSynchronizer.readProgram(sfnt);
            COSDictionary descriptor = new COSDictionary();
            descriptor.setItem(COSName.TYPE, COSName.FONT_DESC);
            descriptor.setName(COSName.FONT_NAME, "Liberation");
            descriptor.setItem(COSName.FONT_FILE2, sfnt);
            COSDictionary trueTypeCid = cidFont(COSName.CID_FONT_TYPE2, descriptor);
            COSArray descendants = new COSArray();
            descendants.add(trueTypeCid);
            COSDictionary composite = new COSDictionary();
            composite.setItem(COSName.TYPE, COSName.FONT);
            composite.setItem(COSName.SUBTYPE, COSName.TYPE0);
            composite.setName(COSName.BASE_FONT, "Liberation");
            composite.setItem(COSName.ENCODING, COSName.IDENTITY_H);
            composite.setItem(COSName.DESCENDANT_FONTS, descendants);
            COSDictionary fonts = new COSDictionary();
            fonts.setItem(COSName.getPDFName("F1"), composite);
            COSDictionary resources = new COSDictionary();
            resources.setItem(COSName.FONT, fonts);
            PDPage page = new PDPage();
            document.addPage(page);
            page.getCOSObject().setItem(COSName.RESOURCES, resources);
            BTPDFA3bNotdefGlyphFixer fixer = new BTPDFA3bNotdefGlyphFixer();
            fixer.repair(document);
            check(counters, "a TrueType based CID font is never touched",
                    fixer.getRebuiltPrograms() == 0
                            && Arrays.equals(before, BTPDFA3bWidthSynchronizer.readProgram(sfnt)),
                    "rebuilt " + fixer.getRebuiltPrograms());
        }

        // Symbol with Differences but no BaseEncoding: the other codes keep the built-in encoding
        try (PDDocument document = new PDDocument())
        {
            COSDictionary symbol = standardFont("Symbol", null);
            COSDictionary encoding = new COSDictionary();
            COSArray differences = new COSArray();
            differences.add(COSInteger.get(200));
            differences.add(COSName.getPDFName("heart"));
            encoding.setItem(COSName.DIFFERENCES, differences);
            // Unlike the earlier Symbol fixture, this one has an Encoding dictionary. The embedder
            // must still add Widths that follow both its Differences and the built-in codes.
            symbol.setItem(COSName.ENCODING, encoding);
            COSDictionary fonts = new COSDictionary();
            fonts.setItem(COSName.getPDFName("F1"), symbol);
            COSDictionary resources = new COSDictionary();
            resources.setItem(COSName.FONT, fonts);
            pageWith(document, "").getCOSObject().setItem(COSName.RESOURCES, resources);
            new BTPDFA3bStandard14Embedder().embed(document);
            // 631 and 753 are the Symbol metrics of alpha, built in at code 97, and of heart.
            check(counters, "Differences of Symbol without BaseEncoding apply to its built-in encoding",
                    width(symbol, 97) == 631 && width(symbol, 200) == 753,
                    "widths " + width(symbol, 97) + ", " + width(symbol, 200));
        }

        // Two simple fonts share one program: the one that agrees with it keeps it as it is
        try (PDDocument document = new PDDocument())
        {
            PDTrueTypeFont font = simpleFont(document, LIBERATION_SANS);
            COSDictionary agreeing = font.getCOSObject();
            int gid = font.codeToGID(65);
            // The copy keeps the same FontDescriptor reference as agreeing, so both fonts start
            // from one embedded program.
            COSDictionary disagreeing = new COSDictionary(agreeing);
            // A fresh Widths array is filled from agreeing's, so raising code 65 to 1000 changes
            // only disagreeing.
            COSArray widths = new COSArray();
            widths.addAll((COSArray) agreeing.getDictionaryObject(COSName.WIDTHS));
            widths.set(65 - agreeing.getInt(COSName.FIRST_CHAR, 0), COSInteger.get(1000));
            disagreeing.setItem(COSName.WIDTHS, widths);
            // The synchronizer meets the fonts in the reverse order of this dictionary, the
            // agreeing one first.
            COSDictionary fonts = new COSDictionary();
            fonts.setItem(COSName.getPDFName("F2"), disagreeing);
            fonts.setItem(COSName.getPDFName("F1"), agreeing);
            document.getPage(0).getResources().getCOSObject().setItem(COSName.FONT, fonts);
            // The Widths value for code 65 before synchronize, which the shared program is
            // expected to keep.
            float agreed = width(agreeing, 65);
            new BTPDFA3bWidthSynchronizer().synchronize(document);
            check(counters, "a shared program keeps the widths of the font that agreed with it",
                    Math.abs(programWidth(embeddedProgram(agreeing), gid) - agreed) < 1f,
                    "advance=" + programWidth(embeddedProgram(agreeing), gid) + ", Widths=" + agreed);
            // The disagreeing font must now point at a separate program whose advance for this
            // glyph is 1000.
            check(counters, "the font that disagreed gets a program with its own widths",
                    Math.abs(programWidth(embeddedProgram(disagreeing), gid) - 1000f) < 1f,
                    "advance=" + programWidth(embeddedProgram(disagreeing), gid));
        }

        // A candidate font shown only in an annotation appearance gets glyphs up to the codes shown there
        try (PDDocument document = new PDDocument())
        {
            COSStream program = document.getDocument().createCOSStream();
            program.setItem(COSName.SUBTYPE, COS_NAME_CID_FONT_TYPE0C);
            writeBytes(program, BTPDFA3bNotdefGlyphFixer.buildEmptyCidFont("Stamp", "Adobe", "Identity", 0,
                    1000, new int[] { 0, 0, 1000, 1000 }, 1));
            COSDictionary fonts = new COSDictionary();
            fonts.setItem(COSName.getPDFName("F1"), compositeCffFont("Stamp", program, null));
            COSDictionary resources = new COSDictionary();
            resources.setItem(COSName.FONT, fonts);
            // <0190> shows cid 400.
            COSStream form = document.getDocument().createCOSStream();
            write(form, "BT /F1 12 Tf <0190> Tj ET");
            form.setItem(COSName.TYPE, COSName.XOBJECT);
            form.setItem(COSName.SUBTYPE, COSName.FORM);
            // The 100 by 50 BBox matches the 100 by 50 rectangle of the annotation (10,10 to
            // 110,60).
            form.setItem(COSName.BBOX, new PDRectangle(100, 50).getCOSArray());
            form.setItem(COSName.RESOURCES, resources);
            COSDictionary appearances = new COSDictionary();
            appearances.setItem(COSName.N, form);
            // Flags 4 is Print, so the annotation is a normal, printable stamp that uses the font
            // only in its appearance.
            COSDictionary stamp = annotation(COS_NAME_SQUARE, 10, 10, 110, 60, 4);
            stamp.setItem(COSName.AP, appearances);
            COSArray annotations = new COSArray();
            annotations.add(stamp);
            // The page content is empty. The codes are shown only through the annotation's normal
            // appearance.
            pageWith(document, "").getCOSObject().setItem(COSName.ANNOTS, annotations);
            new BTPDFA3bNotdefGlyphFixer().repair(document);
            List<CFFFont> parsed = new CFFParser().parse(BTPDFA3bWidthSynchronizer.readProgram(program));
            int glyphs = parsed.get(0).getCharStringBytes().size();
            // CID 400 is the highest code shown, so glyph ids 0 through 400 give 401 charstrings.
            check(counters, "codes shown in an annotation appearance reach glyphs", glyphs == 401,
                    "glyphs " + glyphs);
        }

        System.out.println("passed: " + counters[0] + ", failed: " + counters[1]);
        // A non-zero exit status lets a build or script see that some checks failed, after all of
        // them have printed.
        if (counters[1] > 0)
        {
            System.exit(1);
        }
    }

    /** A page whose content stream draws exactly what {@code content} says. */
    private static PDPage pageWith(PDDocument document, String content) throws IOException
    {
        // Each call adds a new page. Scenarios that call it several times, or mix it with the font
        // helpers, get several pages.
        PDPage page = new PDPage();
        document.addPage(page);
        COSStream stream = document.getDocument().createCOSStream();
        write(stream, content);
        page.getCOSObject().setItem(COSName.CONTENTS, stream);
        return page;
    }

    private static void write(COSStream stream, String content) throws IOException
    {
        try (OutputStream out = stream.createOutputStream())
        {
            // The fixture content is plain operator text, so US-ASCII encodes it byte for byte.
            out.write(content.getBytes("US-ASCII"));
        }
    }

    /** The entry {@code name} in the ColorSpace resources of the page. */
    private static COSBase defaultColorSpace(PDPage page, COSName name)
    {
        PDResources resources = page.getResources();
        // A page without resources yields null instead of throwing, so a missing entry simply
        // fails the check.
        return resources == null ? null : defaultColorSpace(resources.getCOSObject(), name);
    }

    private static COSBase defaultColorSpace(COSDictionary resources, COSName name)
    {
        COSBase colorSpaces = resources.getDictionaryObject(COSName.COLORSPACE);
        // Anything other than a ColorSpace dictionary counts as absent.
        return colorSpaces instanceof COSDictionary
                ? ((COSDictionary) colorSpaces).getDictionaryObject(name) : null;
    }

    /** Number of components of an ICCBased color space, or -1 when it is not one. */
    private static int iccComponents(COSBase colorSpace)
    {
        if (!(colorSpace instanceof COSArray))
        {
            return -1;
        }
        COSArray array = (COSArray) colorSpace;
        // An ICCBased space is the array [/ICCBased stream] with exactly two elements. N of the
        // stream is the component count, for example 4 for CMYK and 3 for RGB.
        if (array.size() != 2 || !COSName.ICCBASED.equals(array.getObject(0)))
        {
            return -1;
        }
        COSBase profile = array.getObject(1);
        return profile instanceof COSStream ? ((COSStream) profile).getInt(COSName.N, -1) : -1;
    }

    /** A Type1 font dictionary with the given BaseFont and no font program. */
    private static COSDictionary standardFont(String baseFont, COSName encoding)
    {
        COSDictionary font = new COSDictionary();
        font.setItem(COSName.TYPE, COSName.FONT);
        font.setItem(COSName.SUBTYPE, COSName.TYPE1);
        font.setName(COSName.BASE_FONT, baseFont);
        // A null encoding leaves the Encoding key out altogether, which is how the symbolic
        // fixtures rely on their built-in encodings.
        if (encoding != null)
        {
            font.setItem(COSName.ENCODING, encoding);
        }
        return font;
    }

    private static COSDictionary descriptor(COSDictionary font)
    {
        COSBase descriptor = font.getDictionaryObject(COSName.FONT_DESC);
        // Returns an empty dictionary when no descriptor exists. Callers can then read Flags or
        // font files without null checks, and the result reads as no program and Flags 0.
        return descriptor instanceof COSDictionary ? (COSDictionary) descriptor : new COSDictionary();
    }

    private static COSBase fontProgram(COSDictionary font)
    {
        // FontFile2 is where TrueType programs live, used for both the embedded Standard 14 fonts
        // and the synchronizer fixtures.
        return descriptor(font).getDictionaryObject(COSName.FONT_FILE2);
    }

    private static COSBase type1Program(COSDictionary font)
    {
        // FontFile is the key for Type 1 programs, which the symbolic Standard 14 fonts are
        // expected to receive.
        return descriptor(font).getDictionaryObject(COSName.FONT_FILE);
    }

    private static int width(COSDictionary font, int code)
    {
        COSBase widths = font.getDictionaryObject(COSName.WIDTHS);
        if (!(widths instanceof COSArray))
        {
            return -1;
        }
        // Codes map to Widths from FirstChar on: with FirstChar 32, code 39 reads index 7. A
        // missing FirstChar counts as 0.
        int index = code - font.getInt(COSName.FIRST_CHAR, 0);
        COSArray array = (COSArray) widths;
        // Codes outside the array, below FirstChar or past its end, return -1 instead of throwing.
        return index >= 0 && index < array.size() ? array.getInt(index) : -1;
    }

    /** Name of the glyph the Differences array of a dictionary Encoding assigns to a code. */
    private static String differenceName(COSBase encoding, int code)
    {
        if (!(encoding instanceof COSDictionary))
        {
            return null;
        }
        COSBase differences = ((COSDictionary) encoding).getDictionaryObject(COSName.DIFFERENCES);
        if (!(differences instanceof COSArray))
        {
            return null;
        }
        COSArray array = (COSArray) differences;
        // Holds the code that the next name in Differences applies to, and stays at -1 until the
        // first integer is read.
        int pending = -1;
        for (int i = 0; i < array.size(); i++)
        {
            COSBase item = array.getObject(i);
            if (item instanceof COSInteger)
            {
                // An integer restarts the run at that code.
                pending = ((COSInteger) item).intValue();
            }
            else if (item instanceof COSName)
            {
                if (pending == code)
                {
                    return ((COSName) item).getName();
                }
                // Each name covers one code and moves on to the next. In [39 /quoteright
                // /parenleft], code 40 gives parenleft.
                pending++;
            }
        }
        return null;
    }

    private static COSBase appearance(COSDictionary annotation)
    {
        COSBase ap = annotation.getDictionaryObject(COSName.AP);
        // Only the normal appearance N is read; rollover and down appearances are ignored.
        return ap instanceof COSDictionary ? ((COSDictionary) ap).getDictionaryObject(COSName.N) : null;
    }

    private static COSDictionary cidFont(COSName subtype, COSDictionary descriptor)
    {
        COSDictionary dict = new COSDictionary();
        dict.setItem(COSName.TYPE, COSName.FONT);
        dict.setItem(COSName.SUBTYPE, subtype);
        dict.setItem(COSName.FONT_DESC, descriptor);
        return dict;
    }

    private static COSDictionary embeddedDescriptor(PDDocument document, COSName fontFileKey)
    {
        COSDictionary descriptor = new COSDictionary();
        descriptor.setItem(COSName.TYPE, COSName.FONT_DESC);
        // The stream is empty. The scenarios that use it only need the key to exist so that the
        // font counts as embedded.
        descriptor.setItem(fontFileKey, document.getDocument().createCOSStream());
        return descriptor;
    }

    private static COSStream image(PDDocument document, boolean interpolate)
    {
        COSStream image = document.getDocument().createCOSStream();
        image.setItem(COSName.TYPE, COSName.XOBJECT);
        image.setItem(COSName.SUBTYPE, COSName.IMAGE);
        image.setBoolean(COSName.INTERPOLATE, interpolate);
        return image;
    }

    private static COSDictionary annotation(COSName subtype, float x1, float y1, float x2, float y2,
                                            int flags)
    {
        COSDictionary annot = new COSDictionary();
        annot.setItem(COSName.TYPE, COSName.ANNOT);
        annot.setItem(COSName.SUBTYPE, subtype);
        // Stored in x1 y1 x2 y2 order, exactly as given, so the degenerate fixture keeps equal
        // corners.
        COSArray rect = new COSArray();
        rect.add(new COSFloat(x1));
        rect.add(new COSFloat(y1));
        rect.add(new COSFloat(x2));
        rect.add(new COSFloat(y2));
        annot.setItem(COSName.RECT, rect);
        // The flags go in as an integer F; the checks read them back with getInt and test single
        // bits.
        annot.setItem(COSName.F, COSInteger.get(flags));
        return annot;
    }

    /**
     * Classpath resources of bundled TrueType fonts. The mono one is the fixture whose advance
     * records are fewer than its glyphs.
     */
    private static final String LIBERATION_SANS = "/fonts/LiberationSans-Regular.ttf";
    private static final String LIBERATION_MONO = "/fonts/LiberationMono-Regular.ttf";

    private static TrueTypeFont bundledProgram(String resource) throws IOException
    {
        InputStream in = BTPDFA3bStructureHandlerTest.class.getResourceAsStream(resource);
        try
        {
            // Parsing from the classpath gives an independent copy of the program. It is used as
            // the reference before the embedded copy is changed.
            return new TTFParser().parse(in);
        }
        finally
        {
            in.close();
        }
    }

    private static PDType0Font bundledFont(PDDocument document, String resource) throws IOException
    {
        InputStream in = BTPDFA3bStructureHandlerTest.class.getResourceAsStream(resource);
        try
        {
            // false turns off subset embedding, so the whole program is embedded. The font is also
            // registered as F1 on a new page so that the synchronizer can find it.
            PDType0Font font = PDType0Font.load(document, in, false);
            PDPage page = new PDPage();
            document.addPage(page);
            PDResources resources = new PDResources();
            resources.put(COSName.getPDFName("F1"), font);
            page.setResources(resources);
            return font;
        }
        finally
        {
            in.close();
        }
    }

    /** The simple counterpart of {@link #bundledFont}: full WinAnsi Widths, page resources. */
    private static PDTrueTypeFont simpleFont(PDDocument document, String resource) throws IOException
    {
        InputStream in = BTPDFA3bStructureHandlerTest.class.getResourceAsStream(resource);
        try
        {
            // WinAnsiEncoding fixes the code-to-glyph mapping and the range of the Widths array
            // that PDFBox writes.
            PDTrueTypeFont font = PDTrueTypeFont.load(document, in, WinAnsiEncoding.INSTANCE);
            PDPage page = new PDPage();
            document.addPage(page);
            PDResources resources = new PDResources();
            resources.put(COSName.getPDFName("F1"), font);
            page.setResources(resources);
            return font;
        }
        finally
        {
            in.close();
        }
    }

    private static COSDictionary descendantOf(PDType0Font font)
    {
        COSArray descendants = (COSArray) font.getCOSObject().getDictionaryObject(COSName.DESCENDANT_FONTS);
        // Type0 fonts have a single descendant, so the first element of DescendantFonts is taken.
        return (COSDictionary) descendants.getObject(0);
    }

    private static COSStream fontProgramStream(COSDictionary cidFont)
    {
        COSDictionary descriptor = (COSDictionary) cidFont.getDictionaryObject(COSName.FONT_DESC);
        // Reads FontFile2 only. It serves simple TrueType dictionaries as well, despite the
        // parameter name.
        return (COSStream) descriptor.getDictionaryObject(COSName.FONT_FILE2);
    }

    private static TrueTypeFont embeddedProgram(COSDictionary cidFont) throws IOException
    {
        InputStream in = fontProgramStream(cidFont).createInputStream();
        try
        {
            // Parses the stream as it is now, so calling it after synchronize sees the rewritten
            // program.
            return new TTFParser().parse(in);
        }
        finally
        {
            in.close();
        }
    }

    private static byte[] programBytes(COSDictionary cidFont) throws IOException
    {
        InputStream in = fontProgramStream(cidFont).createInputStream();
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Copies until read returns 0 or -1, collecting the decoded stream bytes.
            while ((read = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }

    private static float programWidth(TrueTypeFont program, int gid) throws IOException
    {
        // Scales font units to PDF glyph space. For example, an advance of 1139 at 2048 units per
        // em gives about 556.2.
        return program.getAdvanceWidth(gid) * 1000f / program.getUnitsPerEm();
    }

    /** The first glyph whose advance lies between 100 and 900 units per 1000, or -1. */
    private static int firstWideGlyph(TrueTypeFont program) throws IOException
    {
        // Starts at 1 so that .notdef is never chosen. The range 100 to 900 leaves room both for
        // adding 1.2 and for a clear gap to 1000.
        for (int gid = 1; gid < program.getNumberOfGlyphs(); gid++)
        {
            float width = programWidth(program, gid);
            if (width > 100f && width < 900f)
            {
                return gid;
            }
        }
        return -1;
    }

    /** Rewrites /W so that only {@code cid} has an entry, with {@code width}. */
    private static void setSingleWidth(COSDictionary cidFont, int cid, float width)
    {
        COSArray w = new COSArray();
        COSArray run = new COSArray();
        run.add(new COSFloat(width));
        w.add(COSInteger.get(cid));
        w.add(run);
        // The result is W = [cid [width]], for example [36 [556.2]]. Any earlier W is replaced as
        // a whole.
        cidFont.setItem(COSName.W, w);
    }

    /** Width the widths array gives to {@code cid}, or -1 when it has no entry. */
    private static float singleWidth(COSDictionary cidFont, int cid)
    {
        COSBase w = cidFont.getDictionaryObject(COSName.W);
        if (!(w instanceof COSArray))
        {
            return -1f;
        }
        COSArray array = (COSArray) w;
        // W is read two elements at a time, as a start code followed by an array of consecutive
        // widths.
        for (int i = 0; i + 1 < array.size(); i += 2)
        {
            COSBase first = array.getObject(i);
            COSBase second = array.getObject(i + 1);
            // The c_first c_last width form, or anything else unexpected, gives -1 instead of a
            // wrong width.
            if (!(first instanceof COSNumber) || !(second instanceof COSArray))
            {
                return -1f;
            }
            int start = ((COSNumber) first).intValue();
            COSArray run = (COSArray) second;
            // A run starting at 36 with three widths covers cids 36, 37 and 38.
            if (cid >= start && cid < start + run.size())
            {
                COSBase width = run.getObject(cid - start);
                return width instanceof COSNumber ? ((COSNumber) width).floatValue() : -1f;
            }
        }
        return -1f;
    }

    /**
     * Subtype of a FontFile3 stream that holds a CID-keyed CFF program; callers set it on each
     * program stream.
     */
    private static final COSName COS_NAME_CID_FONT_TYPE0C = COSName.getPDFName("CIDFontType0C");

    /** The fixture's ToUnicode CMap: it maps the single code 0x0041. */
    private static final String TO_UNICODE =
            "/CIDInit /ProcSet findresource begin\n"
            + "12 dict begin\n"
            + "begincmap\n"
            + "/CMapName /OCR def\n"
            + "/CMapType 2 def\n"
            + "1 begincodespacerange\n"
            + "<0000> <FFFF>\n"
            + "endcodespacerange\n"
            + "1 beginbfrange\n"
            + "<0041> <0041> <0041>\n"
            + "endbfrange\n"
            + "endcmap\n"
            + "CMapName currentdict /CMap defineresource pop\n"
            + "end\n"
            + "end\n";

    /**
     * A Type 0 composite over a CIDFontType0 descendant whose descriptor carries the given CFF
     * program as FontFile3, with DW 1000 and an optional ToUnicode stream.
     */
    private static COSDictionary compositeCffFont(String baseFont, COSStream program, COSStream toUnicode)
    {
        COSDictionary descriptor = new COSDictionary();
        descriptor.setItem(COSName.TYPE, COSName.FONT_DESC);
        descriptor.setName(COSName.FONT_NAME, baseFont);
        // Flags 4 marks the font as symbolic.
        descriptor.setInt(COSName.FLAGS, 4);
        // MissingWidth and DW are both 1000. The checks expect this as the advance of the empty
        // glyphs the fixer builds.
        descriptor.setInt(COSName.MISSING_WIDTH, 1000);
        // CFF programs go under FontFile3, the key the fixer inspects for CIDFontType0
        // descendants.
        descriptor.setItem(COSName.getPDFName("FontFile3"), program);

        // Registry and Ordering must carry over into the rebuilt program, as checked after repair.
        COSDictionary systemInfo = new COSDictionary();
        systemInfo.setItem(COSName.getPDFName("Registry"), new COSString("Adobe"));
        systemInfo.setItem(COSName.getPDFName("Ordering"), new COSString("Identity"));
        systemInfo.setInt(COSName.getPDFName("Supplement"), 0);

        COSDictionary descendant = new COSDictionary();
        descendant.setItem(COSName.TYPE, COSName.FONT);
        descendant.setItem(COSName.SUBTYPE, COSName.CID_FONT_TYPE0);
        descendant.setName(COSName.BASE_FONT, baseFont);
        descendant.setItem(COSName.CIDSYSTEMINFO, systemInfo);
        descendant.setItem(COSName.FONT_DESC, descriptor);
        descendant.setInt(COSName.DW, 1000);

        COSArray descendants = new COSArray();
        descendants.add(descendant);

        COSDictionary font = new COSDictionary();
        font.setItem(COSName.TYPE, COSName.FONT);
        font.setItem(COSName.SUBTYPE, COSName.TYPE0);
        font.setName(COSName.BASE_FONT, baseFont);
        // Identity-H reads two-byte codes that equal the CIDs, so <0190> in a content stream shows
        // cid 400.
        font.setItem(COSName.ENCODING, COSName.IDENTITY_H);
        font.setItem(COSName.DESCENDANT_FONTS, descendants);
        if (toUnicode != null)
        {
            font.setItem(COSName.TO_UNICODE, toUnicode);
        }
        return font;
    }

    private static byte[] loadResource(String resource) throws IOException
    {
        InputStream in = BTPDFA3bStructureHandlerTest.class.getResourceAsStream(resource);
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
            {
                // Same read loop as programBytes, applied to a classpath resource.
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }

    private static void writeBytes(COSStream stream, byte[] content) throws IOException
    {
        try (OutputStream out = stream.createOutputStream())
        {
            out.write(content);
        }
    }

    private static void check(int[] counters, String label, boolean ok, String detail)
    {
        if (ok)
        {
            // A passing check prints only its label. A failing one also prints the detail string
            // built from the observed values.
            counters[0]++;
            System.out.println("  OK   " + label);
        }
        else
        {
            counters[1]++;
            System.out.println("  FAIL " + label + " (" + detail + ")");
        }
    }
}
