/*
 * Checks that PdfImageProcessor finds the QR stamp whose text is QRCodeProcessor.KBIMTechStamp on
 * a PDF page and reports where it sits in page points. Each test renders a code with ZXing into a
 * bitmap and places it on a fresh page, upright, turned, inside a form XObject or squeezed. It
 * then calls scanPage, and assertFoundOnPlace requires exactly one hit on page 1 inside PLACE,
 * within a small margin. A code with other text must be ignored, and BitmapLuminanceSource must
 * read one-bit images.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.util.Matrix;
import org.junit.jupiter.api.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

class PdfImageProcessorTest {

    /** Where the tests draw the image on the page: 120 x 120 pt at (100, 200). */
    private static final Rectangle2D PLACE = new Rectangle2D.Double(100, 200, 120, 120);

    /**
     * Encodes the text at 240 x 240, copies the modules into an RGB square, then scales that
     * square to width x height with bilinear smoothing. A height below the width gives a
     * vertically squeezed code.
     */
    private static BufferedImage qr(String text, int width, int height) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage square = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                square.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(square, 0, 0, width, height, null);
        g.dispose();
        return out;
    }

    /** Draws {@code image} onto PLACE of a new page, turned by 90 degrees when asked, and scans the page. */
    private static List<PdfImageProcessor.ImageDataDump> scan(BufferedImage image, boolean turned) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                // Both matrices map the image's unit square to 120 x 120 pt. The turned one sends
                // image point (x, y) to (220 - 120y, 200 + 120x), so corner (0,1) lands on (100,
                // 200) and (1,0) on (220, 320): rotated by 90 degrees, the image still fills
                // exactly PLACE.
                Matrix placement = turned
                        ? new Matrix(0, 120, -120, 0, 220, 200)
                        : new Matrix(120, 0, 0, 120, 100, 200);
                cs.drawImage(LosslessFactory.createFromImage(doc, image), placement);
            }
            // The page number passed here, 1, is the one each result must report back.
            return PdfImageProcessor.scanPage(new PdfImageProcessor(new QRCodeProcessor()), page, 1);
        }
    }

    private static void assertFoundOnPlace(List<PdfImageProcessor.ImageDataDump> found) {
        assertEquals(1, found.size());
        Rectangle2D rect = found.get(0).getQRCodeRectangle();
        assertEquals(1, found.get(0).getPage());
        assertTrue(rect.getWidth() > 60 && rect.getHeight() > 60, "too small: " + rect);
        // Allows 3 pt on every side, x from 97 to 223 and y from 197 to 323. The size check above
        // rules out a tiny box that would also fit inside.
        Rectangle2D tolerance = new Rectangle2D.Double(PLACE.getX() - 3, PLACE.getY() - 3, 126, 126);
        assertTrue(tolerance.contains(rect), rect + " is not on " + PLACE);
    }

    @Test
    void stampIsFoundOnItsPlaceUprightAndTurned() throws Exception {
        assertFoundOnPlace(scan(qr(QRCodeProcessor.KBIMTechStamp, 240, 240), false));
        assertFoundOnPlace(scan(qr(QRCodeProcessor.KBIMTechStamp, 240, 240), true));
    }

    @Test
    void stampDrawnInsideAFormIsFound() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDFormXObject form = new PDFormXObject(doc);
            form.setBBox(new PDRectangle(120, 120));
            form.setResources(new PDResources());
            // The image is drawn at 0..120 in the form's own space, and the page draws the form
            // after translating by (100, 200). The scanner must therefore combine the page
            // transform with the form's content to report PLACE.
            try (PDPageContentStream cs = new PDPageContentStream(doc, form, form.getStream().createOutputStream())) {
                cs.drawImage(LosslessFactory.createFromImage(doc, qr(QRCodeProcessor.KBIMTechStamp, 240, 240)),
                        0, 0, 120, 120);
            }
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.transform(Matrix.getTranslateInstance(100, 200));
                cs.drawForm(form);
            }
            assertFoundOnPlace(PdfImageProcessor.scanPage(new PdfImageProcessor(new QRCodeProcessor()), page, 1));
        }
    }

    @Test
    void binaryImageIsReadAsBlackAndWhite() throws Exception {
        BufferedImage binary = new BufferedImage(240, 240, BufferedImage.TYPE_BYTE_BINARY);
        // Drawing the RGB code onto a TYPE_BYTE_BINARY image leaves one bit per pixel.
        // BitmapLuminanceSource is an inner class, so it is created through a QRCodeProcessor
        // instance.
        binary.getGraphics().drawImage(qr(QRCodeProcessor.KBIMTechStamp, 240, 240), 0, 0, null);
        LuminanceSource source = new QRCodeProcessor().new BitmapLuminanceSource(binary);
        // Decoding with ZXing directly tests the luminance source on its own, without
        // PdfImageProcessor.
        Result result = new QRCodeReader().decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
        assertEquals(QRCodeProcessor.KBIMTechStamp, result.getText());
    }

    @Test
    void codeWithAnotherTextIsNotTaken() throws Exception {
        // A readable code counts only when its text is the stamp; any other text gives an empty
        // result.
        assertTrue(scan(qr("Another code", 240, 240), false).isEmpty());
    }

    @Test
    void squeezedStampIsFoundByStretching() throws Exception {
        // The image's pixels are squeezed to 240 x 110, while the page draws them into the square
        // PLACE. The code must still be decoded and reported on PLACE.
        assertFoundOnPlace(scan(qr(QRCodeProcessor.KBIMTechStamp, 240, 110), false));
    }
}
