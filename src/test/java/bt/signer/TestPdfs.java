/*
 * Builds a one-page PDF with unembedded Helvetica text, a DeviceRGB fill, a DeviceCMYK fill and a
 * 2x2 image in a colour space the caller picks. sample saves it to the given file and returns that
 * same file.
 */
package bt.signer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/** PDF files that the tests make: text, DeviceRGB and DeviceCMYK colour and one small image. */
final class TestPdfs {

    private TestPdfs() {}

    /** A one-page PDF with unembedded Helvetica text, two filled boxes and a 2x2 image in {@code imageSpace}. */
    static File sample(File file, PDColorSpace imageSpace) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            int components = imageSpace.getNumberOfComponents();
            // Holds 2 x 2 pixels times the components per pixel, one byte each for 8 bits per
            // component: 12 bytes for RGB, 16 for CMYK. Each byte is i*40 modulo 256, so i=7 gives
            // 280, stored as 24.
            byte[] pixels = new byte[4 * components];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = (byte) (i * 40);
            }
            PDImageXObject image = new PDImageXObject(doc, new ByteArrayInputStream(pixels), null, 2, 2, 8, imageSpace);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                writeText(cs, PDType1Font.HELVETICA, "Hello PDF/A");
                // Three components select a DeviceRGB fill here and four a DeviceCMYK fill below,
                // so the page uses both colour spaces besides the image's.
                cs.setNonStrokingColor(1f, 0f, 0f);
                cs.addRect(50, 500, 100, 50);
                cs.fill();
                cs.setNonStrokingColor(0f, 1f, 0f, 0f);
                cs.addRect(200, 500, 100, 50);
                cs.fill();
                cs.drawImage(image, 50, 300, 100, 100);
            }
            doc.save(file);
        }
        return file;
    }

    /**
     * Writes one line at (50, 700) in 14 pt. The caller owns the open stream and chooses the font.
     */
    static void writeText(PDPageContentStream cs, PDFont font, String text) throws IOException {
        cs.beginText();
        cs.setFont(font, 14);
        cs.newLineAtOffset(50, 700);
        cs.showText(text);
        cs.endText();
    }
}
