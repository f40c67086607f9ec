package bt.signer;

import java.awt.geom.GeneralPath;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

/**
 * <p>
 * Rebuilds the embedded CID-keyed CFF program (<code>FontFile3</code>, <code>CIDFontType0C</code>)
 * of every Type0 font whose program holds nothing but an empty <code>.notdef</code> glyph.
 * </p>
 * <p>
 * The new program carries one empty glyph for every cid up to the highest cid shown in the
 * document, and never fewer than 256 glyphs, keeps the font name, the bounding box and the
 * <code>CIDSystemInfo</code> declared in the font dictionary, and uses the font's <code>DW</code>
 * as default width. The font dictionaries themselves are left untouched.
 * </p>
 */
public class BTPDFA3bNotdefGlyphFixer
{
  /** The highest cid a CID-keyed font can address. */
  private static final int MAX_CID = 0xFFFF;

  /** At least this many glyphs end up in a rebuilt program. */
  private static final int MINIMUM_GLYPHS = 256;

  /** A Type 2 CharString drawing nothing, <code>endchar</code>. */
  private static final byte[] EMPTY_CHARSTRING = { 14 };

  private static final COSName COS_NAME_FONT_FILE3 = COSName.getPDFName( "FontFile3" );
  private static final COSName COS_NAME_CID_FONT_TYPE0C = COSName.getPDFName( "CIDFontType0C" );
  private static final COSName COS_NAME_REGISTRY = COSName.getPDFName( "Registry" );
  private static final COSName COS_NAME_ORDERING = COSName.getPDFName( "Ordering" );
  private static final COSName COS_NAME_SUPPLEMENT = COSName.getPDFName( "Supplement" );

  private int rebuiltPrograms = 0;
  private int addedGlyphs = 0;
  private int reportedFonts = 0;

  public int getRebuiltPrograms()
  {
    return rebuiltPrograms;
  }

  public int getAddedGlyphs()
  {
    return addedGlyphs;
  }

  public int getReportedFonts()
  {
    return reportedFonts;
  }

  /**
   * Repairs the embedded font programs of the document.
   *
   * @param document document to process
   * @return a summary of what was done
   */
  public String repair( PDDocument document ) throws IOException
  {
    List<Candidate> candidates = collectCandidates( document );
    if ( !candidates.isEmpty() )
    {
      measureUsedCids( document, candidates );
      int index = 0;
      while ( index < candidates.size() )
      {
        Candidate candidate = candidates.get( index );
        // A candidate that fails is counted as reported and left as it was, and the next one is
        // still processed.
        try
        {
          rebuild( candidate );
        }
        catch ( Exception exception )
        {
          reportedFonts++;
          Debug.error( "[NotdefFix] " + candidate.name + " could not be rebuilt: " + exception.getMessage() );
        }
        index++;
      }
    }
    String summary = "Notdef glyph fixer: " + rebuiltPrograms + " font program(s) rebuilt with " + addedGlyphs
        + " empty glyph(s), " + reportedFonts + " font(s) reported and left alone.\n";
    Debug.println( summary );
    return summary;
  }

  /**
   * @return a candidate object for every Type0 font whose embedded program holds nothing but an
   *         empty <code>.notdef</code>, one per program.
   */
  private List<Candidate> collectCandidates( PDDocument document )
  {
    List<Candidate> candidates = new ArrayList<Candidate>();
    Set<COSBase> handled = Collections.newSetFromMap( new IdentityHashMap<COSBase, Boolean>() );
    List<COSDictionary> composites = collectCompositeFonts( document );
    int index = 0;
    while ( index < composites.size() )
    {
      COSDictionary composite = composites.get( index );
      String name = baseFontOf( composite );
      try
      {
        Candidate candidate = candidateOf( composite );
        // Several Type0 dictionaries can share one program stream. The identity set keeps one
        // candidate per stream, so no stream is rebuilt twice.
        if ( candidate != null && handled.add( candidate.program ) )
        {
          candidates.add( candidate );
        }
      }
      catch ( Exception exception )
      {
        // A font that cannot be parsed is counted as reported and never becomes a candidate.
        reportedFonts++;
        Debug.error( "[NotdefFix] " + name + " could not be checked: " + exception.getMessage() );
      }
      index++;
    }
    return candidates;
  }

  /**
   * @return {@code null} when the descendant font is not a CIDFontType0, does not hold a bare CFF
   *         program, is not CID-keyed, carries any glyph other than <code>.notdef</code> or its
   *         <code>.notdef</code> draws something.
   */
  private Candidate candidateOf( COSDictionary composite ) throws IOException
  {
    COSDictionary cidFont = descendantFont( composite );
    if ( cidFont == null || !COSName.CID_FONT_TYPE0.equals( cidFont.getCOSName( COSName.SUBTYPE ) ) )
    {
      return null;
    }
    COSStream program = bareCffProgram( cidFont );
    if ( program == null )
    {
      return null;
    }
    byte[] bytes = BTPDFA3bWidthSynchronizer.readProgram( program );
    List<CFFFont> parsed = new CFFParser().parse( bytes );
    // Only the first font in the CFF data is examined, and it has to be CID-keyed.
    if ( parsed == null || parsed.isEmpty() || !( parsed.get( 0 ) instanceof CFFCIDFont ) )
    {
      return null;
    }
    CFFCIDFont cff = (CFFCIDFont) parsed.get( 0 );
    // Exactly one CharString means the program holds nothing but .notdef.
    if ( cff.getCharStringBytes().size() != 1 )
    {
      return null;
    }
    //
    // a .notdef that draws something need not be rewritten
    GeneralPath notdef = cff.getType2CharString( 0 ).getPath();
    // An empty path means the .notdef draws nothing.
    if ( !notdef.getPathIterator( null ).isDone() )
    {
      return null;
    }
    Candidate candidate = new Candidate();
    candidate.name = baseFontOf( composite );
    candidate.program = program;
    candidate.fontName = cff.getName();
    candidate.fontBBox = fontBBoxOf( cff );
    // The default width is 1000 when DW is absent.
    candidate.defaultWidth =
        cidFont.getItem( COSName.DW ) != null ? cidFont.getInt( COSName.DW, 1000 ) : 1000;
    COSBase info = cidFont.getDictionaryObject( COSName.CIDSYSTEMINFO );
    if ( info instanceof COSDictionary )
    {
      COSDictionary systemInfo = (COSDictionary) info;
      candidate.registry = stringOf( systemInfo, COS_NAME_REGISTRY, "Adobe" );
      candidate.ordering = stringOf( systemInfo, COS_NAME_ORDERING, "Identity" );
      candidate.supplement = systemInfo.getInt( COS_NAME_SUPPLEMENT, 0 );
    }
    return candidate;
  }

  /**
   * @return every Type0 font dictionary reachable from the trailer of the document.
   */
  private List<COSDictionary> collectCompositeFonts( PDDocument document )
  {
    List<COSDictionary> fonts = new ArrayList<COSDictionary>();
    Set<COSBase> visited = Collections.newSetFromMap( new IdentityHashMap<COSBase, Boolean>() );
    Deque<COSBase> pending = new ArrayDeque<COSBase>();
    // Walking from the trailer also finds fonts that no page uses. Those keep highestCid 0 and get
    // the minimum glyph count.
    pending.push( document.getDocument().getTrailer() );
    while ( !pending.isEmpty() )
    {
      COSBase base = pending.pop();
      if ( base instanceof COSObject )
      {
        // Indirect references are resolved before the visited check, so an object reached through
        // several references is handled once, and cycles end.
        base = ( (COSObject) base ).getObject();
      }
      if ( base == null || !visited.add( base ) )
      {
        continue;
      }
      if ( base instanceof COSArray )
      {
        COSArray array = (COSArray) base;
        int index = 0;
        while ( index < array.size() )
        {
          pending.push( array.get( index ) );
          index++;
        }
      }
      else if ( base instanceof COSDictionary )
      {
        COSDictionary dictionary = (COSDictionary) base;
        COSName type = dictionary.getCOSName( COSName.TYPE );
        //
        // a Type0 font dictionary, one without a Type entry included
        if ( COSName.TYPE0.equals( dictionary.getCOSName( COSName.SUBTYPE ) )
            && ( type == null || COSName.FONT.equals( type ) ) )
        {
          fonts.add( dictionary );
        }
        for ( COSName key : dictionary.keySet() )
        {
          pending.push( dictionary.getItem( key ) );
        }
      }
    }
    return fonts;
  }

  /**
   * Records on every candidate the highest cid shown with it on any page or in any annotation appearance.
   */
  private void measureUsedCids( PDDocument document, List<Candidate> candidates )
  {
    // Keyed by stream identity, matching the lookup through bareCffProgramOf in showGlyph.
    Map<COSStream, Candidate> byProgram = new IdentityHashMap<COSStream, Candidate>();
    int index = 0;
    while ( index < candidates.size() )
    {
      byProgram.put( candidates.get( index ).program, candidates.get( index ) );
      index++;
    }
    CidScanner scanner = new CidScanner( byProgram );
    for ( PDPage page : document.getPages() )
    {
      try
      {
        // A page that fails is logged and skipped. The cids recorded before the failure are kept,
        // and the rebuild still happens with at least 256 glyphs.
        scanner.processPage( page );
        // Annotation and form-field appearance streams show glyphs too.
        for ( PDAnnotation annotation : page.getAnnotations() )
        {
          scanner.showAnnotation( annotation );
        }
      }
      catch ( Exception exception )
      {
        Debug.error( "[NotdefFix] a page could not be scanned for used codes: " + exception.getMessage() );
      }
    }
  }

  private static final class CidScanner extends PDFStreamEngine
  {
    private final Map<COSStream, Candidate> byProgram;

    CidScanner( Map<COSStream, Candidate> byProgram )
    {
      this.byProgram = byProgram;
      //
      // the text objects, the font selection and the operators that show glyphs
      addOperator( new org.apache.pdfbox.contentstream.operator.text.BeginText() );
      addOperator( new org.apache.pdfbox.contentstream.operator.text.EndText() );
      addOperator( new org.apache.pdfbox.contentstream.operator.text.SetFontAndSize() );
      addOperator( new org.apache.pdfbox.contentstream.operator.text.ShowText() );
      addOperator( new org.apache.pdfbox.contentstream.operator.text.ShowTextAdjusted() );
      addOperator( new org.apache.pdfbox.contentstream.operator.text.ShowTextLine() );
      addOperator( new org.apache.pdfbox.contentstream.operator.text.ShowTextLineAndSpace() );
      //
      // text positioning and text state
      addOperator( new org.apache.pdfbox.contentstream.operator.text.MoveText() );
      addOperator( new org.apache.pdfbox.contentstream.operator.text.MoveTextSetLeading() );
      addOperator( new org.apache.pdfbox.contentstream.operator.text.NextLine() );
      addOperator( new org.apache.pdfbox.contentstream.operator.state.SetMatrix() );
      addOperator( new org.apache.pdfbox.contentstream.operator.text.SetTextLeading() );
      addOperator( new org.apache.pdfbox.contentstream.operator.text.SetCharSpacing() );
      addOperator( new org.apache.pdfbox.contentstream.operator.text.SetWordSpacing() );
      addOperator( new org.apache.pdfbox.contentstream.operator.text.SetTextHorizontalScaling() );
      addOperator( new org.apache.pdfbox.contentstream.operator.text.SetTextRise() );
      addOperator( new org.apache.pdfbox.contentstream.operator.text.SetTextRenderingMode() );
      //
      // graphics state and form XObjects, so text drawn inside forms is scanned as well
      addOperator( new org.apache.pdfbox.contentstream.operator.state.Save() );
      addOperator( new org.apache.pdfbox.contentstream.operator.state.Restore() );
      addOperator( new org.apache.pdfbox.contentstream.operator.state.Concatenate() );
      addOperator( new org.apache.pdfbox.contentstream.operator.state.SetGraphicsStateParameters() );
      addOperator( new org.apache.pdfbox.contentstream.operator.DrawObject() );
    }

    @Override
    protected void showGlyph( Matrix textRenderingMatrix, PDFont font, int code, Vector displacement )
        throws IOException
    {
      if ( font != null )
      {
        COSStream program = bareCffProgramOf( font.getCOSObject() );
        Candidate candidate = program != null ? byProgram.get( program ) : null;
        if ( candidate != null )
        {
          // The code is mapped through the font's CMap, so highestCid is a cid, which is the glyph
          // index in the rebuilt program.
          int cid = font instanceof PDType0Font ? ( (PDType0Font) font ).codeToCID( code ) : code;
          // Cids beyond what a CID-keyed font can address are ignored.
          if ( cid > candidate.highestCid && cid <= MAX_CID )
          {
            candidate.highestCid = cid;
          }
        }
      }
      // The superclass call keeps the text position advancing as usual.
      super.showGlyph( textRenderingMatrix, font, code, displacement );
    }
  }

  private void rebuild( Candidate candidate ) throws IOException
  {
    // highestCid 0 gives 256 glyphs and highestCid 300 gives 301. The count never exceeds 65535,
    // the most that the 16-bit counts of the CFF program can hold.
    int glyphs = candidate.highestCid + 1;
    if ( glyphs < MINIMUM_GLYPHS )
    {
      glyphs = MINIMUM_GLYPHS;
    }
    if ( glyphs > MAX_CID )
    {
      glyphs = MAX_CID;
    }
    byte[] program = buildEmptyCidFont( candidate, glyphs );
    writeProgram( candidate.program, program );
    rebuiltPrograms++;
    // The program already held .notdef, so only the others count as added.
    addedGlyphs += glyphs - 1;
    Debug.println( "[NotdefFix] " + candidate.name + ": the embedded program held nothing but .notdef, "
        + "rebuilt with " + glyphs + " empty glyph(s) of advance " + candidate.defaultWidth + "/1000 em, "
        + "highest code shown was " + candidate.highestCid + "." );
  }

  /**
   * Replaces the content of the font program stream with the given program, Flate compressed.
   */
  private void writeProgram( COSStream stream, byte[] program ) throws IOException
  {
    //
    // the decode params and lengths described the program that was replaced
    stream.removeItem( COSName.DECODE_PARMS );
    stream.removeItem( COSName.LENGTH1 );
    stream.removeItem( COSName.LENGTH2 );
    stream.removeItem( COSName.getPDFName( "Length3" ) );
    stream.setItem( COSName.SUBTYPE, COS_NAME_CID_FONT_TYPE0C );
    // This sets Filter to FlateDecode, and the data is compressed as it is written.
    OutputStream out = stream.createOutputStream( COSName.FLATE_DECODE );
    try
    {
      out.write( program );
    }
    finally
    {
      // The content and its length are only complete once the stream is closed.
      out.close();
    }
  }

  private static COSDictionary descendantFont( COSDictionary composite )
  {
    COSBase descendants = composite.getDictionaryObject( COSName.DESCENDANT_FONTS );
    if ( descendants instanceof COSArray && ( (COSArray) descendants ).size() != 0 )
    {
      // Only the first descendant font is looked at.
      COSBase first = ( (COSArray) descendants ).getObject( 0 );
      return first instanceof COSDictionary ? (COSDictionary) first : null;
    }
    return null;
  }

  private static COSStream bareCffProgram( COSDictionary cidFont )
  {
    COSBase descriptor = cidFont.getDictionaryObject( COSName.FONT_DESC );
    if ( !( descriptor instanceof COSDictionary ) )
    {
      return null;
    }
    COSBase program = ( (COSDictionary) descriptor ).getDictionaryObject( COS_NAME_FONT_FILE3 );
    if ( !( program instanceof COSStream ) )
    {
      return null;
    }
    COSName subtype = ( (COSStream) program ).getCOSName( COSName.SUBTYPE );
    // Only a FontFile3 with Subtype CIDFontType0C counts as a bare CFF program.
    return COS_NAME_CID_FONT_TYPE0C.equals( subtype ) ? (COSStream) program : null;
  }

  /**
   * @return the embedded CID-keyed CFF program behind a Type0 font dictionary, {@code null} when
   *         there is none.
   */
  static COSStream bareCffProgramOf( COSDictionary composite )
  {
    if ( composite == null || !COSName.TYPE0.equals( composite.getCOSName( COSName.SUBTYPE ) ) )
    {
      return null;
    }
    COSDictionary cidFont = descendantFont( composite );
    return cidFont != null ? bareCffProgram( cidFont ) : null;
  }

  private static String baseFontOf( COSDictionary fontDictionary )
  {
    String baseFont = fontDictionary.getNameAsString( COSName.BASE_FONT );
    return baseFont != null ? baseFont : "font without a name";
  }

  private static String stringOf( COSDictionary dictionary, COSName key, String fallback )
  {
    COSBase value = dictionary.getDictionaryObject( key );
    if ( value instanceof COSString )
    {
      // An empty string falls back like a missing one.
      String text = ( (COSString) value ).getString();
      if ( text.length() > 0 )
      {
        return text;
      }
    }
    return fallback;
  }

  private static int[] fontBBoxOf( CFFFont cff )
  {
    Object value = cff.getTopDict().get( "FontBBox" );
    int[] box = { 0, 0, 0, 0 };
    if ( value instanceof List )
    {
      List<?> numbers = (List<?>) value;
      int index = 0;
      while ( index < 4 && index < numbers.size() )
      {
        if ( numbers.get( index ) instanceof Number )
        {
          // The values are rounded to integers for the fixed-width operands, and missing or
          // non-numeric entries stay 0.
          box[ index ] = Math.round( ( (Number) numbers.get( index ) ).floatValue() );
        }
        index++;
      }
    }
    return box;
  }

  /**
   * One Type0 font found in the document and judged to carry nothing but an empty
   * <code>.notdef</code>.
   */
  private static final class Candidate
  {
    String name = "font without a name";
    COSStream program;
    String fontName = "Untitled";
    String registry = "Adobe";
    String ordering = "Identity";
    int supplement = 0;
    int defaultWidth = 1000;
    int[] fontBBox = { 0, 0, 0, 0 };
    int highestCid = 0;
  }

  //
  // The builder writes a small CID-keyed CFF font: header, Name INDEX, Top DICT INDEX, String
  // INDEX, an empty global Subr INDEX, a charset, a format 3 FDSelect mapping every glyph to the
  // single font dict, the CharStrings INDEX, the FDArray and one Private DICT carrying the default
  // width and no local Subr INDEX.
  //

  /**
   * The complete CFF font program with the given CharString for each of the glyphs
   * <code>0&nbsp;&hellip;&nbsp;glyphs - 1</code>.
   */
  static byte[] buildCidFont( String fontName, String registry, String ordering, int supplement,
      int defaultWidth, int[] fontBBox, int glyphs, byte[] charString ) throws IOException
  {
    // A program always holds at least .notdef.
    if ( glyphs < 1 )
    {
      glyphs = 1;
    }
    //
    // Name, String and global Subr INDEX
    byte[] name = index( Collections.singletonList( latin1( fontName ) ) );
    // The order is fixed: registry must become SID 391 and ordering SID 392, as topDict expects.
    byte[] strings = index( Arrays.asList( latin1( registry ), latin1( ordering ) ) );
    byte[] globalSubrs = index( Collections.<byte[]>emptyList() );
    //
    // charset
    byte[] charset = charset( glyphs );
    //
    // FDSelect format 3, one range putting every glyph on font dict 0
    byte[] fdSelect = fdSelect( glyphs );
    //
    // charstrings
    List<byte[]> charStrings = new ArrayList<byte[]>( glyphs );
    int glyph = 0;
    while ( glyph < glyphs )
    {
      charStrings.add( charString );
      glyph++;
    }
    byte[] charStringsIndex = index( charStrings );
    //
    // the one Private DICT, and a first Top DICT and FDArray to measure their sizes
    byte[] privateDict = privateDict( defaultWidth );
    byte[] topDict = topDict( supplement, fontBBox, glyphs, 0, 0, 0, 0 );
    byte[] topDictIndex = index( Collections.singletonList( topDict ) );
    // The Private offset of 0 here serves only to measure the size.
    byte[] fontDictIndex = index( Collections.singletonList( fontDict( privateDict.length, 0 ) ) );
    //
    // the header, the Name, Top DICT, String and global Subr INDEX, then the charset, FDSelect,
    // charstrings, FDArray and the one Private DICT
    int header = 4;
    // The charset follows directly after the four INDEXes, in the same order they are written
    // below. The ordering here and the writes at the end must stay in step.
    int charsetOffset = header + name.length + topDictIndex.length + strings.length + globalSubrs.length;
    int fdSelectOffset = charsetOffset + charset.length;
    int charStringsOffset = fdSelectOffset + fdSelect.length;
    int fdArrayOffset = charStringsOffset + charStringsIndex.length;
    int privateOffset = fdArrayOffset + fontDictIndex.length;
    //
    // all operands are written as five bytes, so the dicts keep their size when the real offsets
    // are filled in
    topDict = topDict( supplement, fontBBox, glyphs, charsetOffset, fdSelectOffset, charStringsOffset, fdArrayOffset );
    topDictIndex = index( Collections.singletonList( topDict ) );
    fontDictIndex = index( Collections.singletonList( fontDict( privateDict.length, privateOffset ) ) );
    //
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // CFF header: major version 1, minor version 0, header size 4, and 4-byte absolute offsets.
    out.write( new byte[] { 1, 0, 4, 4 } );
    out.write( name );
    out.write( topDictIndex );
    out.write( strings );
    out.write( globalSubrs );
    out.write( charset );
    out.write( fdSelect );
    out.write( charStringsIndex );
    out.write( fontDictIndex );
    out.write( privateDict );
    return out.toByteArray();
  }

  /**
   * A CFF font program whose glyphs are all a bare <code>endchar</code>, drawing nothing.
   */
  static byte[] buildEmptyCidFont( String fontName, String registry, String ordering, int supplement,
      int defaultWidth, int[] fontBBox, int glyphs ) throws IOException
  {
    return buildCidFont( fontName, registry, ordering, supplement, defaultWidth, fontBBox, glyphs, EMPTY_CHARSTRING );
  }

  /**
   * The empty program for a candidate, with its name, ROS, default width and bounding box.
   */
  static byte[] buildEmptyCidFont( Candidate candidate, int glyphs ) throws IOException
  {
    return buildEmptyCidFont( candidate.fontName, candidate.registry, candidate.ordering,
        candidate.supplement, candidate.defaultWidth, candidate.fontBBox, glyphs );
  }

  private static byte[] topDict( int supplement, int[] fontBBox, int glyphs, int charsetOffset, int fdSelectOffset,
      int charStringsOffset, int fdArrayOffset ) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // SIDs 391 and 392 are the first two entries of the String INDEX after the 391 standard
    // strings, so they point to registry and ordering. ROS has to come first in a CID-keyed Top
    // DICT.
    out.write( operand( 391 ) );
    out.write( operand( 392 ) );
    out.write( operand( supplement ) );
    // 12 30 is ROS. Then come FontBBox (5), CIDCount (12 34), charset (15), CharStrings (17),
    // FDArray (12 36) and FDSelect (12 37).
    out.write( new byte[] { 12, 30 } );
    int box = 0;
    while ( box < 4 )
    {
      out.write( operand( fontBBox[ box ] ) );
      box++;
    }
    out.write( 5 );
    out.write( operand( glyphs ) );
    out.write( new byte[] { 12, 34 } );
    out.write( operand( charsetOffset ) );
    out.write( 15 );
    out.write( operand( charStringsOffset ) );
    out.write( 17 );
    out.write( operand( fdArrayOffset ) );
    out.write( new byte[] { 12, 36 } );
    out.write( operand( fdSelectOffset ) );
    out.write( new byte[] { 12, 37 } );
    return out.toByteArray();
  }

  private static byte[] fontDict( int privateSize, int privateOffset ) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write( operand( privateSize ) );
    out.write( operand( privateOffset ) );
    // 18 is Private, which takes the size first and then the absolute offset.
    out.write( 18 );
    return out.toByteArray();
  }

  private static byte[] privateDict( int defaultWidth ) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write( operand( defaultWidth ) );
    // 20 is defaultWidthX and 21 is nominalWidthX. Since no CharString carries a width, every
    // glyph gets the default width.
    out.write( 20 );
    //
    // nominalWidthX 0
    out.write( operand( 0 ) );
    out.write( 21 );
    return out.toByteArray();
  }

  private static byte[] charset( int glyphs )
  {
    // With only .notdef there is nothing to map, so just the format 0 byte is written.
    if ( glyphs < 2 )
    {
      return new byte[] { 0 };
    }
    //
    // format 2 with one range, cids 1 to glyphs - 1 for glyphs 1 to glyphs - 1
    byte[] charset = new byte[ 5 ];
    charset[ 0 ] = 2;
    writeU16( charset, 1, 1 );
    // The first cid is 1 and nLeft counts the glyphs after the first in the range. For 256 glyphs
    // this gives cids 1 to 255 with nLeft 254, and glyph 0 stays the implicit .notdef.
    writeU16( charset, 3, glyphs - 2 );
    return charset;
  }

  private static byte[] fdSelect( int glyphs )
  {
    // Format 3 with one range starting at glyph 0 on font dict 0, closed by a sentinel equal to
    // the glyph count. For 256 glyphs the bytes are 03 0001 0000 00 0100.
    byte[] fdSelect = new byte[ 8 ];
    fdSelect[ 0 ] = 3;
    writeU16( fdSelect, 1, 1 );
    writeU16( fdSelect, 3, 0 );
    fdSelect[ 5 ] = 0;
    writeU16( fdSelect, 6, glyphs );
    return fdSelect;
  }

  private static byte[] index( List<byte[]> entries ) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeU16( out, entries.size() );
    // An empty INDEX is just its count of 0, two bytes with no offSize or offsets.
    if ( entries.isEmpty() )
    {
      return out.toByteArray();
    }
    int total = 0;
    int index = 0;
    while ( index < entries.size() )
    {
      total += entries.get( index ).length;
      index++;
    }
    // Offsets start at 1, so the last one is total + 1. For example, 256 one-byte CharStrings end
    // at offset 257 and need an offSize of 2.
    int offSize = offSizeFor( total + 1 );
    out.write( offSize );
    int offset = 1;
    writeOffset( out, offset, offSize );
    index = 0;
    while ( index < entries.size() )
    {
      offset += entries.get( index ).length;
      writeOffset( out, offset, offSize );
      index++;
    }
    index = 0;
    while ( index < entries.size() )
    {
      out.write( entries.get( index ) );
      index++;
    }
    return out.toByteArray();
  }

  private static int offSizeFor( int largest )
  {
    if ( largest <= 0xFF )
    {
      return 1;
    }
    if ( largest <= 0xFFFF )
    {
      return 2;
    }
    if ( largest <= 0xFFFFFF )
    {
      return 3;
    }
    return 4;
  }

  private static void writeOffset( ByteArrayOutputStream out, int value, int offSize )
  {
    int index = offSize - 1;
    while ( index >= 0 )
    {
      // Big-endian, with the most significant of the offSize bytes first.
      out.write( ( value >> ( index * 8 ) ) & 0xFF );
      index--;
    }
  }

  /**
   * An operand written as a 32-bit integer, always five bytes long whatever its value.
   */
  private static byte[] operand( int value )
  {
    // Every operand is written as a 29 prefix plus a 32-bit big-endian integer, five bytes
    // whatever the value. The Top DICT and font dict therefore have the same length with zero
    // offsets as with real ones, and the offsets worked out from the first pass stay correct.
    return new byte[] { 29, (byte) ( value >> 24 ), (byte) ( value >> 16 ), (byte) ( value >> 8 ),
        (byte) value };
  }

  private static void writeU16( ByteArrayOutputStream out, int value )
  {
    out.write( ( value >> 8 ) & 0xFF );
    out.write( value & 0xFF );
  }

  private static void writeU16( byte[] data, int offset, int value )
  {
    data[ offset ] = (byte) ( ( value >> 8 ) & 0xFF );
    data[ offset + 1 ] = (byte) ( value & 0xFF );
  }

  private static byte[] latin1( String text )
  {
    // A null name is written as Untitled.
    return ( text == null ? "Untitled" : text ).getBytes( Charset.forName( "ISO-8859-1" ) );
  }
}
