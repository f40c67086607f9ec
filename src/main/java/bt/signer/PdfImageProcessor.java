/*
 * Finds QR codes in raster images taken from a PDF page and maps the found pixel rectangle into
 * the page's user space. processImage makes up to three decoding attempts in order. The first
 * decodes the image as it is, with a rotation hint taken from the image's matrix. The second
 * decodes a copy with a white border added. The third decodes copies stretched to candidate sizes
 * that correct a squeezed aspect ratio. After a retry, the rectangle is mapped back to the
 * original image's pixels, and buildImageDataFromQR then projects it through the image's matrix
 * into an ImageDataDump. scanPage and main run this page by page through PDFImageExtractorEngine.
 */
package bt.signer;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.Matrix;

/**
 * Zpracovani obrazku z PDF: hledani QR kodu v obrazku a prevod jeho polohy
 * do souradnic PDF stranky.
 */

public class PdfImageProcessor {

    /**
     * Decoder shared by every attempt; the constructor rejects null, so tryDetectQrCode can call
     * it without a check.
     */
    private final QRCodeProcessor qrCodeProcessor;
    /**
     * Keyed by the image hash; processImage stores a null value here when no attempt finds a code.
     */
    private final Map<String, ImageDataDump> qrCodeCache = new HashMap<>();

    /** Minimalni sirka klidove zony okolo obrazku, v px. */
    private static final int MIN_KLIDOVA_ZONA = 8;

    /** Maximalni sirka klidove zony okolo obrazku, v px. */
    private static final int MAX_KLIDOVA_ZONA = 64;

    /** Nad timto poctem pixelu se obrazek povazuje za velky. */
    private static final long VELKY_OBRAZEK_PX = 4_000_000L;

    /** Relativni odchylka pomeru stran, od ktere se obrazek povazuje za zmacknuty. */
    private static final double PRAH_NESOULADU = 0.05;

    /** Maximalni nasobek puvodniho poctu pixelu pro zvetseneho kandidata. */
    private static final double MAX_ZVETSENI = 4.0;

    /** Maximalni pocet pixelu zvetseneho kandidata. */
    private static final long MAX_PIXELU_KANDIDATA = 12_000_000L;

    /** Velikost jednoho modulu QR kodu v bodech. */
    private static final double PT_NA_MODUL = 4.761904761904762;

    /** Minimalni pocet pixelu na jeden modul QR kodu. */
    private static final double MIN_PX_NA_MODUL = 3.0;

    /** Minimalni kratsi strana obrazku razitka, v px. */
    private static final int MIN_STRANA_RAZITKA = 60;

    /** Povoleny rozsah pomeru stran obrazku razitka. */
    private static final double MIN_POMER_RAZITKA = 1.30;
    private static final double MAX_POMER_RAZITKA = 2.50;

    public PdfImageProcessor(QRCodeProcessor qrCodeProcessor) {
        if (qrCodeProcessor == null) {
            throw new IllegalArgumentException("QRCodeProcessor cannot be null");
        }
        this.qrCodeProcessor = qrCodeProcessor;
    }

    /**
     * Obrazek z PDF spolu s jeho umistenim a transformacni matici.
     */
    public static class ImageWrapper {

        public BufferedImage image;
        public String hash;

        /**
         * Not set by the constructor; processImage fills them from the bitmap's pixel size before
         * qrRectPixelToUser divides by them.
         */
        public float imageWidth;
        public float imageHeight;
        public Rectangle2D.Float bounds; // umisteni obrazku na strance
        public Matrix transformationMatrix;

        /**
         * When true, processImage passes an angle hint of 0 to the decoder instead of the matrix
         * rotation.
         */
        public boolean isRotationZeroed;
        public boolean isTransformed; 

        public ImageWrapper(BufferedImage image, String hash, Matrix transformationMatrix, float imageX, float imageY, float pdfWidth, float pdfHeight) {
            this.image = image;
            this.hash = hash;
            this.transformationMatrix = transformationMatrix;
            // Position and size in page units; determineIfFullImageQrCode compares the QR area
            // against this rectangle's area.
            this.bounds = new Rectangle2D.Float(imageX, imageY, pdfWidth, pdfHeight);
            this.isTransformed = false;
        }

        public void setBounds(Rectangle2D.Float bounds) {
            this.bounds = bounds;
        }

        public Rectangle2D.Float getBounds() {
            return bounds;
        }
    }

    /**
     * Vysledek nalezeneho QR kodu v obrazku.
     */
    public class ImageDataDump {
    
        private final ImageWrapper image;
        /**
         * When built by buildImageDataFromQR this is in PDF user space, not pixels; the setter
         * keeps it non-null.
         */
        private Rectangle2D qrCodeRectangle;
        private final int page;
        /**
         * Combined image and page rotation in degrees, rounded to a multiple of 90 by
         * buildImageDataFromQR.
         */
        private final float angle;
        private final boolean isFullImage;
        /**
         * buildImageDataFromQR passes the source PDF string here.
         */
        private String imageIdentifier;

        public ImageDataDump(ImageWrapper image, Rectangle2D qrCodeRectangle, int page, float angle, boolean isFullImage, String imageIdentifier) {
            if (image == null || qrCodeRectangle == null) {
                throw new IllegalArgumentException("Image and QR Code Rectangle cannot be null");
            }
            // Pages are counted from 1; main numbers pages starting at 1 to satisfy this.
            if (page <= 0) {
                throw new IllegalArgumentException("Page number must be greater than zero");
            }
            this.image = image;
            this.qrCodeRectangle = qrCodeRectangle;
            this.page = page;
            this.angle = angle;
            this.isFullImage = isFullImage;
            this.imageIdentifier = imageIdentifier;
        }

        public ImageWrapper getImage() {
            return image;
        }

        public Rectangle2D getQRCodeRectangle() {
            return qrCodeRectangle;
        }

        public int getPage() {
            return page;
        }

        public float getAngle() {
            return angle;
        }

        public boolean isFullImage() {
            return isFullImage;
        }

        public String getImageIdentifier() {
            return imageIdentifier;
        }

        public void setImageIdentifier(String imageIdentifier) {
            this.imageIdentifier = imageIdentifier;
        }

        public void setQRCodeRectangle(Rectangle2D qrCodeRectangle) {
            if (qrCodeRectangle == null) {
                throw new IllegalArgumentException("QR Code Rectangle cannot be null");
            }
            this.qrCodeRectangle = qrCodeRectangle;
        }
    
        @Override
        public String toString() {
            return "ImageDataDump{" +
                    "image=" + image +
                    ", qrCodeRectangle=" + qrCodeRectangle +
                    ", page=" + page +
                    ", angle=" + angle + 
                    ", isFullImage=" + isFullImage +
                    ", imageIdentifier='" + imageIdentifier + '\'' +
                    '}';
        }
    }

    /**
     * Slozky transformacni matice: meritka, zkoseni a otoceni ve stupnich.
     */
    public static class MatrixComponents {
        /**
         * decomposeMatrix fills the scales from the matrix column lengths and always sets shear to
         * 0.
         */
        public double scaleX;
        public double scaleY;
        public double shear;
        public double rotationAngleDegrees;
    
        public MatrixComponents(double scaleX, double scaleY, double shear, double rotationAngleDegrees) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.shear = shear;
            this.rotationAngleDegrees = rotationAngleDegrees;
        }
    }

    /**
     * Hleda QR kod v obrazku. Vraci nalezena data, nebo null, pokud QR kod nalezen nebyl.
     */
    public ImageDataDump processImage(
        ImageWrapper imageWrapper, 
        int pageRotation, 
        int currentPage, 
        int pageHeight, 
        String srcPdf) {
            
        // Any exception in the attempts is logged and ends in null, the same result as when no
        // code is found.
        try {
            // prilis uzke obrazky se nezpracovavaji
            if (imageWrapper.bounds.width < 10) return null;
            
            String imageHash = imageWrapper.hash;
            BufferedImage bitmap = imageWrapper.image;
            
            // Must be set before buildImageDataFromQR, because the pixel-to-user conversion
            // divides by these sizes.
            imageWrapper.imageWidth = bitmap.getWidth();
            imageWrapper.imageHeight = bitmap.getHeight();
            
            // With the identity matrix the image maps to the unit square at the origin, so
            // decomposition and conversion still work.
            if (imageWrapper.transformationMatrix == null) {
                Debug.println("Warning: transformationMatrix is null. Assigning identity matrix.");
                imageWrapper.transformationMatrix = new Matrix();
            }
            
            MatrixComponents matrixComponents = decomposeMatrix(imageWrapper.transformationMatrix);
            
            Debug.printf("ScaleX: %.2f, ScaleY: %.2f, Rotation: %.2f%n", 
                matrixComponents.scaleX,
                matrixComponents.scaleY,
                matrixComponents.rotationAngleDegrees);
            
            // Clockwise rotation in degrees within 0 to 360, from decomposeMatrix.
            float angleHint = (float) matrixComponents.rotationAngleDegrees;
            if (imageWrapper.isRotationZeroed) angleHint = 0;

            QRCodeResult qrDetectionResult = tryDetectQrCode(bitmap, (int) imageWrapper.imageWidth, (int) imageWrapper.imageHeight, angleHint);

            // Druhy pokus: obrazek s bilou klidovou zonou okolo.
            if (!qrDetectionResult.isQrCodeFound) {
                // Example: a 1000x600 image gives 600/50 = 12, which is within limits and is
                // rounded up to 16 px on each side.
                int ram = sirkaKlidoveZony(bitmap.getWidth(), bitmap.getHeight());
                BufferedImage sKlidovouZonou = pridejKlidovouZonu(bitmap, ram);
                // pridejKlidovouZonu returns the same object when it cannot add a border, so this
                // reference check skips a repeat of the identical decode.
                if (sKlidovouZonou != bitmap) {
                    qrDetectionResult = tryDetectQrCode(sKlidovouZonou, sKlidovouZonou.getWidth(), sKlidovouZonou.getHeight(), angleHint);
                    // souradnice vratit do puvodniho obrazku bez ramu
                    if (qrDetectionResult.isQrCodeFound && qrDetectionResult.qrCodeRect != null) {
                        // Shifts the rectangle back by the border width into original pixels; for
                        // example x = 40 in the bordered image with a 16 px border becomes 24.
                        qrDetectionResult.qrCodeRect.translate(-ram, -ram);
                    }
                }
            }

            // Treti pokus: roztazeni zmacknuteho obrazku na jiny pomer stran.
            boolean roztazeno = false;
            if (!qrDetectionResult.isQrCodeFound) {
                // Runs only after both earlier attempts fail; pruchodZmacknuti already returns its
                // rectangle in original pixel coordinates.
                QRCodeResult zeZmacknuti = pruchodZmacknuti(bitmap, matrixComponents);
                if (zeZmacknuti != null) {
                    qrDetectionResult = zeZmacknuti;
                    roztazeno = true;
                }
            }

            if (qrDetectionResult.isQrCodeFound) {
                return buildImageDataFromQR(qrDetectionResult, imageWrapper, roztazeno, currentPage, pageRotation, pageHeight, srcPdf);
            } else {
                // Misses are recorded under the image hash.
                qrCodeCache.put(imageHash, null);
            }
        } catch (Exception e) {
            Debug.error("Error processing image: " + e.getMessage());
        }
        return null;
    }

    /** Sirka klidove zony v px - zhruba 1/50 kratsi strany obrazku, v mezich
     *  a zaokrouhlena nahoru na nasobek 8. */
    static int sirkaKlidoveZony(int sirka, int vyska) {
        // Example: a 200x200 image gives 4, raised to 8; a 5000x4000 image gives 80, capped at 64.
        // Because both limits are multiples of 8, the result is always a multiple of 8 from 8 to
        // 64.
        int mensiStrana = Math.min(sirka, vyska);
        int r = mensiStrana / 50;
        if (r < MIN_KLIDOVA_ZONA) r = MIN_KLIDOVA_ZONA;
        if (r > MAX_KLIDOVA_ZONA) r = MAX_KLIDOVA_ZONA;
        r = (r + 7) / 8 * 8;
        return r;
    }

    /** Prida kolem obrazku bilou klidovou zonu. Pri chybe nebo nepodporovanem
     *  typu obrazku vraci puvodni obrazek. */
    static BufferedImage pridejKlidovouZonu(BufferedImage original, int ram) {
        // BufferedImage cannot be constructed with TYPE_CUSTOM, so such images are returned
        // unchanged, and callers detect this by reference equality.
        if (ram <= 0 || original.getType() == BufferedImage.TYPE_CUSTOM) return original;
        try {
            int sirka = original.getWidth() + 2 * ram;
            int vyska = original.getHeight() + 2 * ram;
            BufferedImage sRamem = new BufferedImage(sirka, vyska, original.getType());
            java.awt.Graphics2D g = sRamem.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, sirka, vyska);
            // Drawn at offset ram, so original pixel (x, y) lands at (x + ram, y + ram).
            g.drawImage(original, ram, ram, null); // bez skalovani
            g.dispose();
            return sRamem;
        } catch (Exception e) {
            Debug.println("Klidovou zonu nelze pridat: " + e.getMessage());
            return original;
        }
    }

    /** Zkusi dekodovat obrazek roztazeny na kandidatni rozmery. Nalezeny
     *  obdelnik QR kodu prepocita zpet do pixelu puvodniho obrazku. */
    QRCodeResult pruchodZmacknuti(BufferedImage original, MatrixComponents comp) {
        int sirka = original.getWidth();
        int vyska = original.getHeight();
        if (sirka <= 0 || vyska <= 0) return null;

        // Because the image fills the unit square, the matrix scales are its displayed width and
        // height in page units.
        double sirkaPt = comp == null ? 0 : comp.scaleX;
        double vyskaPt = comp == null ? 0 : comp.scaleY;
        // A ratio of 0 means the display size is unknown, and kandidatiZmacknuti then skips its
        // aspect-ratio candidate.
        double pomerZobrazeni = vyskaPt > 0 ? sirkaPt / vyskaPt : 0;

        for (int[] k : kandidatiZmacknuti(sirka, vyska, pomerZobrazeni, sirkaPt, vyskaPt)) {
            BufferedImage upraveny = roztahni(original, k[0], k[1]);
            // roztahni returns the original when it cannot produce the size; decoding that again
            // would repeat the first attempt.
            if (upraveny == original) continue;

            QRCodeResult r = tryDetectQrCode(upraveny, k[0], k[1], 0f);
            if (r.isQrCodeFound && r.qrCodeRect != null) {
                // Example: 400x200 stretched to 400x400 gives sx = 1 and sy = 2, so a rectangle
                // with y = 100 and h = 160 maps back to y = 50 and h = 80.
                double sx = (double) k[0] / sirka;
                double sy = (double) k[1] / vyska;
                Rectangle q = r.qrCodeRect;
                r.qrCodeRect = new Rectangle(
                        (int) Math.floor(q.x / sx), (int) Math.floor(q.y / sy),
                        (int) Math.round(q.width / sx), (int) Math.round(q.height / sy));
                // The first candidate that decodes wins, so the order from kandidatiZmacknuti
                // decides which rectangle is reported.
                return r;
            }
        }
        return null;
    }

    /** Kandidatni rozmery pro roztazeni: podle pomeru stran zobrazeni na strance
     *  a u mensich obrazku ve tvaru razitka take ctverec podle delsi strany. */
    static List<int[]> kandidatiZmacknuti(int sirka, int vyska, double pomerZobrazeni,
                                          double sirkaPt, double vyskaPt) {
        List<int[]> out = new ArrayList<>();
        long pixelu = (long) sirka * vyska;
        // For example, 2500x2000 = 5,000,000 pixels counts as large.
        boolean velky = pixelu > VELKY_OBRAZEK_PX;

        double pomerPixelu = (double) sirka / vyska;
        // Example: 400x200 pixels (ratio 2.0) shown as 100x100 pt (ratio 1.0) gives |2.0/1.0 - 1|
        // = 1.0, above 0.05, so the image is treated as squeezed.
        if (pomerZobrazeni > 0 && Math.abs(pomerPixelu / pomerZobrazeni - 1.0) > PRAH_NESOULADU) {
            // Keeps the side that is already long enough and lengthens the other to the display
            // ratio; in the example this gives 400x400, which never has fewer pixels than the
            // original.
            int[] zvetseny = pomerPixelu > pomerZobrazeni
                    ? new int[]{sirka, (int) Math.round(sirka / pomerZobrazeni)}
                    : new int[]{(int) Math.round(vyska * pomerZobrazeni), vyska};
            if (velky) {
                // Shortens the other side instead, so in the example it gives 200x200; this branch
                // is used only for large images.
                int[] zmenseny = pomerPixelu > pomerZobrazeni
                        ? new int[]{(int) Math.round(vyska * pomerZobrazeni), vyska}
                        : new int[]{sirka, (int) Math.round(sirka / pomerZobrazeni)};
                // u velkeho obrazku se dava prednost zmenseni, pokud zustane dost pixelu na modul
                if (dostPixeluNaModul(zmenseny, sirkaPt, vyskaPt)) {
                    pridejKandidata(out, zmenseny, sirka, vyska, pixelu);
                } else {
                    pridejKandidata(out, zvetseny, sirka, vyska, pixelu);
                }
            } else {
                pridejKandidata(out, zvetseny, sirka, vyska, pixelu);
            }
        }
        // Large images get no square candidate.
        if (velky) return out;

        int kratsi = Math.min(sirka, vyska);
        int delsi = Math.max(sirka, vyska);
        double pomerStran = (double) delsi / kratsi;
        // Example: 300x150 has a shorter side of 150 and a ratio of 2.0, so a 300x300 square is
        // added after any aspect-ratio candidate; a duplicate of it is dropped.
        if (kratsi >= MIN_STRANA_RAZITKA && pomerStran >= MIN_POMER_RAZITKA && pomerStran <= MAX_POMER_RAZITKA) {
            pridejKandidata(out, new int[]{delsi, delsi}, sirka, vyska, pixelu);
        }
        return out;
    }

    /** Prida kandidata, pokud ma platne rozmery, lisi se od puvodnich, neni
     *  prilis velky a jeste v seznamu neni. */
    private static void pridejKandidata(List<int[]> out, int[] rozmer, int sirka, int vyska, long pixeluOrig) {
        // Rounding can give 0 for an extreme ratio; sizes of 0 or less are dropped.
        if (rozmer[0] < 1 || rozmer[1] < 1) return;
        if (rozmer[0] == sirka && rozmer[1] == vyska) return;
        long pixelu = (long) rozmer[0] * rozmer[1];
        // Shrinking is always allowed, while growth is capped at 12,000,000 px and at four times
        // the original. Example: from 1000x1000, 2000x2000 (4,000,000) passes, but 2100x2000
        // (4,200,000) is rejected.
        if (pixelu > pixeluOrig
                && (pixelu > MAX_PIXELU_KANDIDATA
                || pixelu > pixeluOrig * MAX_ZVETSENI)) {
            return;
        }
        // A linear check is enough, because kandidatiZmacknuti adds at most two entries.
        for (int[] uz : out) {
            if (uz[0] == rozmer[0] && uz[1] == rozmer[1]) return;
        }
        out.add(rozmer);
    }

    /** Zda ma obrazek v danych rozmerech dost pixelu na jeden modul QR kodu.
     *  Bez znamych rozmeru v bodech vraci true. */
    private static boolean dostPixeluNaModul(int[] rozmer, double sirkaPt, double vyskaPt) {
        if (sirkaPt <= 0 || vyskaPt <= 0) return true;
        // The lower of the pixel densities per point on the two axes decides. Example: 300 px over
        // 100 pt gives 3 px/pt, times 4.76 is about 14.3, which is at least 3, so the result is
        // true.
        double hustota = Math.min(rozmer[0] / sirkaPt, rozmer[1] / vyskaPt);
        return hustota * PT_NA_MODUL >= MIN_PX_NA_MODUL;
    }

    /** Roztahne obrazek na nove rozmery. Pri chybe, stejnych rozmerech nebo
     *  nepodporovanem typu vraci puvodni obrazek. */
    static BufferedImage roztahni(BufferedImage original, int novaSirka, int novaVyska) {
        if (novaSirka < 1 || novaVyska < 1 || original.getType() == BufferedImage.TYPE_CUSTOM) return original;
        if (novaSirka == original.getWidth() && novaVyska == original.getHeight()) return original;
        int typ = original.getType();
        // The new image gets a plain gray raster instead of the binary or indexed palette, so the
        // blended values from bilinear scaling are kept.
        if (typ == BufferedImage.TYPE_BYTE_BINARY || typ == BufferedImage.TYPE_BYTE_INDEXED) {
            typ = BufferedImage.TYPE_BYTE_GRAY; // binarni a indexovane obrazky se skaluji do odstinu sedi
        }
        try {
            BufferedImage out = new BufferedImage(novaSirka, novaVyska, typ);
            java.awt.Graphics2D g = out.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            // The white fill comes first so that transparent source pixels end up white after
            // drawing.
            g.fillRect(0, 0, novaSirka, novaVyska);
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                    java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(original, 0, 0, novaSirka, novaVyska, null);
            g.dispose();
            return out;
        } catch (Exception e) {
            Debug.println("Roztazeni na " + novaSirka + "x" + novaVyska + " nelze: " + e.getMessage());
            return original;
        }
    }

    private boolean isNonUniform(ImageWrapper imageWrapper) {
        return imageWrapper.imageWidth != imageWrapper.imageHeight;
    }

    /**
     * Dekoduje QR kod v obrazku a nastavi priznak nalezeni.
     */
    private QRCodeResult tryDetectQrCode(BufferedImage image, int width, int height, float angleHint) {
        QRCodeResult result = qrCodeProcessor.decodeImage(image, false, angleHint);
        // Overrides whatever flag the decoder set: a code counts as found only with both text and
        // a rectangle.
        result.isQrCodeFound = result.qrText != null && result.qrCodeRect != null;
        return result;
    }

    private ImageDataDump buildImageDataFromQR(QRCodeResult qrDetectionResult, ImageWrapper imageWrapper,
            boolean convertedToUniform, int currentPage, int pageRotation, int pageHeight, String srcPdf) {

        // celkove otoceni (obrazek + stranka) zaokrouhlene na nasobek 90 stupnu
        MatrixComponents comp = this.decomposeMatrix(imageWrapper.transformationMatrix);
        // Example: an image rotation of 270 plus a page rotation of 180 gives 450 % 360 = 90.
        // Rounding turns 85 into 90, while 350 rounds to 360, not 0.
        float combinedRotCW = ((float) comp.rotationAngleDegrees + pageRotation) % 360.0F;
        combinedRotCW = Math.round(combinedRotCW / 90.0F) * 90.0F;
        // The rectangle is in original pixels, because retries map it back, so it matches
        // imageWidth and imageHeight.
        Rectangle2D qrRectPdfSpace = qrRectPixelToUser(qrDetectionResult.qrCodeRect,
            imageWrapper.imageWidth, imageWrapper.imageHeight, imageWrapper.transformationMatrix);
        // Both areas are in page units, so a size difference between the raster and its placement
        // does not change the ratio.
        boolean isFullImage = determineIfFullImageQrCode(qrRectPdfSpace, imageWrapper.bounds);

        return new ImageDataDump(imageWrapper, qrRectPdfSpace, currentPage, combinedRotCW, isFullImage, srcPdf);
    }

    /**
     * Prevede pixelovy obdelnik QR kodu (pocatek vlevo nahore v rastru) do
     * PDF user space. Rohy se prevedou pres CTM na jednotkovem ctverci obrazku
     * (pocatek vlevo dole) a vysledkem je jejich obalovy obdelnik.
     */
    public static Rectangle2D qrRectPixelToUser(Rectangle qrPx, float imageWidth,
            float imageHeight, Matrix ctm) {
        // Normalises to the unit square and flips y, because raster rows grow downward while image
        // space y grows upward. Example: in a 100x100 image, a rectangle with x = 10, y = 20, w =
        // 30, h = 40 gives x0 = 0.1, y0 = 0.8, x1 = 0.4, y1 = 0.4.
        double x0 = qrPx.getMinX() / imageWidth;
        double y0 = 1.0 - qrPx.getMinY() / imageHeight;
        double x1 = qrPx.getMaxX() / imageWidth;
        double y1 = 1.0 - qrPx.getMaxY() / imageHeight;
        // AffineTransform takes m00, m10, m01, m11, m02, m12, which is the PDF a, b, c, d, e, f
        // order.
        java.awt.geom.AffineTransform t = new java.awt.geom.AffineTransform(
                ctm.getScaleX(), ctm.getShearY(), ctm.getShearX(), ctm.getScaleY(),
                ctm.getTranslateX(), ctm.getTranslateY());
        java.awt.geom.Point2D p00 = t.transform(new java.awt.geom.Point2D.Double(x0, y0), null);
        java.awt.geom.Point2D p10 = t.transform(new java.awt.geom.Point2D.Double(x1, y0), null);
        java.awt.geom.Point2D p11 = t.transform(new java.awt.geom.Point2D.Double(x1, y1), null);
        java.awt.geom.Point2D p01 = t.transform(new java.awt.geom.Point2D.Double(x0, y1), null);

        // Bounding the four corners gives an axis-aligned box even under rotation. Example: with
        // scale 200 and translation (50, 50), the corners above give x from 70 to 130 and y from
        // 130 to 210.
        double minX = Stream.of(p00, p10, p11, p01)
                .mapToDouble(java.awt.geom.Point2D::getX).min().getAsDouble();
        double maxX = Stream.of(p00, p10, p11, p01)
                .mapToDouble(java.awt.geom.Point2D::getX).max().getAsDouble();
        double minY = Stream.of(p00, p10, p11, p01)
                .mapToDouble(java.awt.geom.Point2D::getY).min().getAsDouble();
        double maxY = Stream.of(p00, p10, p11, p01)
                .mapToDouble(java.awt.geom.Point2D::getY).max().getAsDouble();
        return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }

    // Rozklad matice na meritka a otoceni po smeru hodinovych rucicek ve stupnich (0-360).
    private MatrixComponents decomposeMatrix(Matrix matrix) {
        float matrixA = matrix.getScaleX();
        float matrixB = matrix.getShearY();
        float matrixC = matrix.getShearX();
        float matrixD = matrix.getScaleY();
    
        // Lengths of the matrix columns. Example: a = 0, b = -100, c = 100, d = 0 gives both
        // scales 100.
        float scaleX = (float) Math.hypot(matrixA, matrixB);
        float scaleY = (float) Math.hypot(matrixC, matrixD);
    
        // Negating b makes the angle clockwise; the example matrix gives atan2(100, 0) = 90
        // degrees.
        double rotRadCW = Math.atan2(-matrixB, matrixA);
        double rotDegCW = Math.toDegrees(rotRadCW);

        // Shifts negative results up by 360, so -90 becomes 270 and the angle stays within 0 to
        // 360.
        if (rotDegCW < 0) {
            rotDegCW += 360;
        }
        return new MatrixComponents(scaleX, scaleY, 0.0f, rotDegCW);
    }

    private boolean determineIfFullImageQrCode(Rectangle2D qrCodeRect, Rectangle2D bounds) {
        double qrArea = qrCodeRect.getWidth() * qrCodeRect.getHeight();
        double imageArea = bounds.getWidth() * bounds.getHeight();
        // Example: bounds of 100x100 and a QR box of 98x98 give 0.9604, so it counts as filling
        // the image.
        return qrArea / imageArea >= 0.95;
    }

    private String getImageHash(byte[] imageBytes) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hashBytes = digest.digest(imageBytes);
        StringBuilder hashString = new StringBuilder();
        for (byte b : hashBytes) {
            // Formatter treats a negative byte as unsigned, so each byte becomes two lowercase hex
            // digits, 64 characters in all.
            hashString.append(String.format("%02x", b));
        }
        return hashString.toString();
    }

    /**
     * Projde obrazky jedne stranky a vrati nalezy razitka (nejvyse jeden).
     */
    static List<ImageDataDump> scanPage(PdfImageProcessor processor, PDPage page, int pageNumber) throws IOException {
        // Passes the crop box height, truncated to int, and the page rotation; try-with-resources
        // closes the engine before the list is returned.
        try (PDFImageExtractorEngine engine = new PDFImageExtractorEngine(page, processor, null, pageNumber,
                (int) page.getCropBox().getHeight(), page.getRotation())) {
            engine.processPage(page);
            return engine.getImageDataDumps();
        }
    }

    /**
     * Metoda main pro testovani tridy PdfImageProcessor.
     */
    public static void main(String[] args) throws Exception {
        // Exceptions, including a missing args[0], are logged through Debug rather than thrown.
        try {
            QRCodeProcessor qrCodeProcessor = new QRCodeProcessor();
            PdfImageProcessor processor = new PdfImageProcessor(qrCodeProcessor);

            // args[0] je PDF; razitko se hleda na kazde strance zvlast.
            try (PDDocument document = PDDocument.load(new File(args[0]))) {
                // Starts at 0 and is incremented before use, so pages are numbered from 1, as
                // ImageDataDump requires.
                int pageNumber = 0;
                for (PDPage page : document.getPages()) {
                    pageNumber++;
                    List<ImageDataDump> nalezy = scanPage(processor, page, pageNumber);
                    if (nalezy.isEmpty()) {
                        System.out.println("Page " + pageNumber + ": no " + QRCodeProcessor.KBIMTechStamp + " QR code");
                    }
                    for (ImageDataDump nalez : nalezy) {
                        System.out.println("Page " + nalez.getPage() + ": QR code at " + nalez.getQRCodeRectangle()
                                + ", angle " + nalez.getAngle());
                    }
                }
            }
        } catch (Exception e) {
            Debug.println("An error occurred during testing: " + e.getMessage());
        }
    }
}
