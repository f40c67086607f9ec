/*
 * Walks one page's content stream with PDFBox and passes each image drawn by a "Do" operator to
 * the PdfImageProcessor, along with the image's page-space bounds, placement matrix and a quick
 * pixel fingerprint. The first image for which the processor returns a non-null dump is stored,
 * and the rest of the page is then skipped: processOperator and processImage both check the same
 * flag. Form XObjects are entered through the superclass, so images nested in forms are reached as
 * well. Errors from a single image or operator are logged or swallowed, so one bad object does not
 * end the page. Results are read through getImageDataDumps and getTileCache after the page has
 * been processed.
 */
package bt.signer;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

public class PDFImageExtractorEngine extends PDFGraphicsStreamEngine implements AutoCloseable {

    /**
     * Inner, non-static record of one image placement: the resource name it was drawn under, its
     * axis-aligned page-space box, the page number and its per-page counter value.
     */
    public class TileMetadata {
        public TileMetadata(COSName imageCOSName, Rectangle2D.Float bounds, int pageNumber, int imageCounter) {
            this.imageCOSName = imageCOSName;
            this.bounds = bounds;
            this.pageNumber = pageNumber;
            this.imageCounter = imageCounter;
        }
        public COSName imageCOSName;
        public Rectangle2D.Float bounds;
        public int pageNumber;
        public int imageCounter;
    }

    /**
     * Gets an entry for every image that reaches processImage, before decoding, so an image whose
     * decoding then throws is still listed here.
     */
    private final List<TileMetadata> tileCache = new ArrayList<>();

    /**
     * Returns a new list so callers cannot alter the engine's own list, though the TileMetadata
     * objects inside it are shared.
     */
    public List<TileMetadata> getTileCache() { return new ArrayList<>(tileCache); }

    private Point2D.Float currentPoint = null;
    private final PdfImageProcessor imageProcessor;
    private final int pageNumber;
    private final int pageRotation;
    private final int pageCropHeight;
    /**
     * Counts image "Do" operators on this page, including those inside forms; the first image gets
     * 1, and a failed image still uses up its number.
     */
    private int imageCounter;
    private final List<PdfImageProcessor.ImageDataDump> imageDataDumps = new ArrayList<>();
    /**
     * Set only when the processor returns a dump, and nothing but the constructor sets it back to
     * false, so one engine yields at most one dump.
     */
    private boolean qrCodeAlreadyFound = false;  // Track if QR code found on page
    private boolean isRotationZeroed;

    public PDFImageExtractorEngine(PDPage page, PdfImageProcessor imageProcessor, Path tempDir,
                                   int pageNumber, int pageCropHeight, int pageRotation) throws IOException {
        super(page);
        this.qrCodeAlreadyFound = false;  // Reset for each page
        this.imageProcessor = imageProcessor;
        this.pageNumber = pageNumber;
        this.pageRotation = pageRotation;
        this.pageCropHeight = pageCropHeight;
        this.imageCounter = 0;
    }

    @Override
    public void close() {
        // Nothing to clean up
    }

    private final List<File> tempFiles = new ArrayList<>();

    /**
     * Unlike getTileCache, this returns the live list, which holds zero or one entries.
     */
    public List<PdfImageProcessor.ImageDataDump> getImageDataDumps() {
        return imageDataDumps;
    }

    @Override
    public void processOperator(Operator operator, List<COSBase> arguments) throws IOException {
        // Stop processing if we already found a QR code on this page
        if (this.qrCodeAlreadyFound) {
            return;
        }

        String operation = operator.getName();

        // An image drawn with "Do" is handled here; any other "Do" goes to super, which enters a
        // form XObject, so images drawn inside forms are seen as well.
        if ("Do".equals(operation)) {
            // The operand of "Do" is the XObject's resource name, resolved against the resources
            // currently in effect, which are the form's own resources while inside a form.
            COSName objectName = (COSName) arguments.get(0);
            PDXObject xObject = getResources().getXObject(objectName);

            if (xObject instanceof PDImageXObject) {
                imageCounter++;
                try {
                    // Uses the counter value just incremented, so the first image on the page is
                    // processed with counter 1.
                    this.processImage((PDImageXObject) xObject, objectName, pageNumber, pageRotation, pageCropHeight, imageCounter);
                } catch (Exception ex) {
                    // Jeden zkazeny obrazek (jiny decoder nezna jeho kodovani)
                    // nesmi shodit skenovani celeho dokumentu -> jen ho preskocime.
                    Debug.error("QR: obrazek " + objectName + " na strane " + pageNumber + " preskocen, nelze dekodovat: " + ex);
                }
                // Stop processing remaining operators after QR found
                if (this.qrCodeAlreadyFound) {
                    return;
                }
            } else {
                // Non-image XObjects, such as forms, are executed by the superclass, and any image
                // "Do" inside them comes back through this method.
                try {
                    super.processOperator(operator, arguments);
                } catch (Exception ignored) {
                    // a broken form must not stop the scan of the page either
                }
            }
        } else {
            try {
                super.processOperator(operator, arguments);
            } catch (Exception ignored) {
                // swallow all errors
            }
        }
    }

    private String generateImageIdentifier(PDImageXObject image, int pageNumber, int imageCounter)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        int bitsPerComponent = image.getBitsPerComponent();

        Debug.println( "Generating image identifier... " +
                "Page Number: " + pageNumber  +
                ", Image Width: " + width +
                ", Image Height: " + height  +
                ", Image Counter: " + imageCounter +
                ", Bits Per Component: " + bitsPerComponent);

        // For example, page 2 with a 300x300 image, 8 bits per component and counter 3 gives
        // "Page2_Size(300x300)_BitsPerComponent(8)_ImageCounter(3)".
        return String.format("Page%d_Size(%dx%d)_BitsPerComponent(%d)_ImageCounter(%d)",
                pageNumber, width, height, image.getBitsPerComponent(), imageCounter);
    }

    /**
     * Generate a fast image identifier.
     * Uses width/height + checksum of the first (up to 1000) pixels.
     */
    public static String generateFastImageIdentifier(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();

        CRC32 crc = new CRC32();

        // Checksum only the first pixels (avoid processing every pixel for large images)
        int sampleSize = Math.min(1000, width * height);

        // Pixels are read row by row: for width 100, i = 250 maps to x = 50, y = 2. Only RGB bytes
        // are hashed and alpha is ignored, so two images of the same size whose first 1000 pixels
        // match get the same identifier.
        for (int i = 0; i < sampleSize; i++) {
            int x = i % width;
            int y = (i / width) % height;
            int rgb = image.getRGB(x, y);
            crc.update((rgb >> 16) & 0xFF);  // Red
            crc.update((rgb >> 8) & 0xFF);   // Green
            crc.update(rgb & 0xFF);          // Blue
        }

        return width + "x" + height + "_" + Long.toHexString(crc.getValue());
    }

    private void processImage(PDImageXObject image, COSName objectName, int pageNumber, int pageRotation, int pageCropHeight, int imageCounter) throws IOException {
        // Skip if QR code already found on this page
        if (this.qrCodeAlreadyFound) {
            return;
        }

        // At the moment of "Do", the CTM maps the image's unit square onto the page, so it fixes
        // both the bounds and the matrix given to the processor.
        Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();

        Rectangle2D.Float imagePdfBounds = getImageBBoxFromCTM(image, ctm);
        tileCache.add(new TileMetadata(objectName, imagePdfBounds, pageNumber, imageCounter));

        BufferedImage dekodovanyObrazek = image.getImage();
        // Use fast checksum for image identification
        String hash = generateFastImageIdentifier(dekodovanyObrazek);
        
        PdfImageProcessor.ImageWrapper imgWrapper = new PdfImageProcessor.ImageWrapper(dekodovanyObrazek, hash,
                ctm, imagePdfBounds.x, imagePdfBounds.y, imagePdfBounds.width, imagePdfBounds.height);
        // Carries the engine's rotation flag into the wrapper, so the processor sees it on every
        // image from this page.
        imgWrapper.isRotationZeroed = this.isRotationZeroed;

        String imageId = generateImageIdentifier(image, pageNumber, imageCounter);

        // A null result means nothing usable was found in this image and scanning goes on; a
        // non-null result ends the page.
        PdfImageProcessor.ImageDataDump imageData = imageProcessor.processImage(imgWrapper, pageRotation, pageNumber, pageCropHeight, null);
        
        if (imageData != null) {
            // The descriptive identifier is attached only to dumps that cover the full image.
            if (imageData.isFullImage()) {
                imageData.setImageIdentifier(imageId);
            }
            imageDataDumps.add(imageData);
            // Mark QR code as found, stop processing this page
            this.qrCodeAlreadyFound = true;
        }
    }

    /**
     * Maps the four corners of the unit square through the CTM and takes their min/max, so rotated
     * or skewed placements get a covering box. For example, scale 100 and 50 with translation 10
     * and 20 gives x = 10, y = 20, width 100, height 50.
     */
    private Rectangle2D.Float getImageBBoxFromCTM(PDImageXObject image, Matrix ctm) {
        float[] xs = new float[4];
        float[] ys = new float[4];
        float[][] unit = {
                {0f, 0f}, {1f, 0f}, {1f, 1f}, {0f, 1f}
        };

        for (int i = 0; i < 4; i++) {
            float ux = unit[i][0];
            float uy = unit[i][1];
            xs[i] = ctm.getScaleX() * ux + ctm.getShearX() * uy + ctm.getTranslateX();
            ys[i] = ctm.getShearY() * ux + ctm.getScaleY() * uy + ctm.getTranslateY();
        }

        float minX = xs[0], maxX = xs[0], minY = ys[0], maxY = ys[0];
        for (int i = 1; i < 4; i++) {
            if (xs[i] < minX) minX = xs[i];
            if (xs[i] > maxX) maxX = xs[i];
            if (ys[i] < minY) minY = ys[i];
            if (ys[i] > maxY) maxY = ys[i];
        }

        return new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY);
    }


    // --- Empty shape methods ---
    @Override public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) throws IOException {}
    /**
     * Image "Do" operators never reach the superclass, so this is called only for inline images,
     * and as a no-op it leaves them unscanned.
     */
    @Override public void drawImage(PDImage pdImage) throws IOException { }
    @Override public void clip(int windingRule) throws IOException {}

    // --- Path methods ---
    @Override public void moveTo(float x, float y) throws IOException {
        currentPoint = new Point2D.Float(x, y);
    }

    @Override public void lineTo(float x, float y) throws IOException {

    }

    @Override public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) throws IOException {
        // A curve with no earlier moveTo is treated as starting from the origin for tracking.
        if (currentPoint == null) moveTo(0, 0);
        currentPoint = new Point2D.Float(x3, y3);
    }

    @Override public Point2D getCurrentPoint() throws IOException {
        return null;
    }

    // --- Empty path painting methods ---
    @Override public void closePath() throws IOException { }
    @Override public void endPath() throws IOException { }
    @Override public void strokePath() throws IOException { }
    @Override public void fillPath(int windingRule) throws IOException { }
    @Override public void fillAndStrokePath(int windingRule) throws IOException { }
    @Override public void shadingFill(COSName shadingName) throws IOException { }
}
