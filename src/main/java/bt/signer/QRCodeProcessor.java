package bt.signer;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class QRCodeProcessor {
    /** Skutečný řetězec, který musí QR kód na razítku zakódovat. */
    public static final String KBIMTechStamp = "BIMTech Stamp";

    public QRCodeProcessor() {

    }

    public class BitmapLuminanceSource extends LuminanceSource {
        /**
         * Field initialisers run after super(width, height), so getWidth() and getHeight() already
         * hold the final size here.
         */
        private final int[] luminances = new int[getWidth() * getHeight()];

        protected BitmapLuminanceSource(int width, int height) {
            super(width, height);
        }

        public BitmapLuminanceSource(BufferedImage bitmap) {
            super(bitmap.getWidth(), bitmap.getHeight());

            // Calculate luminance values from the image
            calculateLuminanceValues(bitmap);
        }

        protected void calculateLuminanceValues(BufferedImage bitmap) {
            // Process based on image type
            switch (bitmap.getType()) {
                case BufferedImage.TYPE_3BYTE_BGR:
                case BufferedImage.TYPE_INT_BGR:
                case BufferedImage.TYPE_INT_RGB:
                    calculateLuminanceValues24Bit(bitmap, luminances);
                    break;
                    
                case BufferedImage.TYPE_4BYTE_ABGR:
                case BufferedImage.TYPE_INT_ARGB:
                    calculateLuminanceValues32BitWithAlpha(bitmap, luminances);
                    break;
                    
                case BufferedImage.TYPE_BYTE_BINARY:
                    // Handle binary images - they might be minimal binarized images
                    calculateLuminanceValuesForBinary(bitmap, luminances);
                    break;
                    
                case BufferedImage.TYPE_BYTE_INDEXED:
                    // Handle indexed color images using color model
                    calculateLuminanceValuesForIndexed(bitmap, luminances);
                    break;
                    
                default:
                    // Fallback to slow method
                    calculateLuminanceValuesSlow(bitmap, luminances);
                    break;
            }
        }
        
        private void calculateLuminanceValuesForBinary(BufferedImage bitmap, int[] luminances) {
            int width = getWidth();
            int height = getHeight();
            Raster raster = bitmap.getRaster();
            
            // Binary images contain pure black or white pixels
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = raster.getSample(x, y, 0);
                    // The sample is an index into the palette (0 black, 1 white), so its colour
                    // gives the luminance
                    int rgb = bitmap.getColorModel().getRGB(pixel);
                    luminances[y * width + x] = ((19562 * ((rgb >> 16) & 0xFF) +
                            38550 * ((rgb >> 8) & 0xFF) +
                            7424 * (rgb & 0xFF)) >> 16);
                }
            }
        }
        
        private void calculateLuminanceValuesForIndexed(BufferedImage bitmap, int[] luminances) {
            int width = getWidth();
            int height = getHeight();
            ColorModel cm = bitmap.getColorModel();
            Raster raster = bitmap.getRaster();
            
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Get the indexed pixel value
                    Object data = raster.getDataElements(x, y, null);
                    // Get the color from the color model
                    int rgb = cm.getRGB(data);
                    // Calculate luminance using fixed-point arithmetic
                    luminances[y * width + x] = ((19562 * ((rgb >> 16) & 0xFF) +
                            38550 * ((rgb >> 8) & 0xFF) +
                            7424 * (rgb & 0xFF)) >> 16);
                }
            }
        }

        private void calculateLuminanceValues24Bit(BufferedImage bitmap, int[] luminances) {
            int width = getWidth();
            int height = getHeight();
            int[] pixels = new int[width]; // Buffer for one row

            for (int y = 0; y < height; y++) {
                // Get one row at a time using getRGB(int[])
                bitmap.getRGB(0, y, width, 1, pixels, 0, width);

                for (int x = 0; x < width; x++) {
                    int pixel = pixels[x];
                    // Extract RGB components
                    luminances[y * width + x] = ((19562 * ((pixel >> 16) & 0xFF) +
                            38550 * ((pixel >> 8) & 0xFF) +
                            7424 * (pixel & 0xFF)) >> 16);
                }
            }
        }

        private void calculateLuminanceValues32BitWithAlpha(BufferedImage bitmap, int[] luminances) {
            int width = getWidth();
            int height = getHeight();
            int[] pixels = new int[width]; // Buffer for one row

            for (int y = 0; y < height; y++) {
                // Get one row at a time using getRGB(int[])
                bitmap.getRGB(0, y, width, 1, pixels, 0, width);

                for (int x = 0; x < width; x++) {
                    int pixel = pixels[x];
                    // Extract ARGB components
                    int alpha = (pixel >> 24) & 0xFF;
                    int r = (pixel >> 16) & 0xFF;
                    int g = (pixel >> 8) & 0xFF;
                    int b = pixel & 0xFF;

                    // Calculate luminance using weighted average
                    int luminance = (19562 * r + 38550 * g + 7424 * b) >> 16;

                    // Apply alpha compositing (assume white background)
                    luminances[y * width + x] = (255 * (255 - alpha) + luminance * alpha) >> 8;
                }
            }
        }

        private void calculateLuminanceValuesSlow(BufferedImage bitmap, int[] luminances) {
            // Fallback method using high-level getRGB(x,y) - slower but reliable
            int width = getWidth();
            int height = getHeight();

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgb = bitmap.getRGB(x, y);
                    int r = (rgb >> 16) & 0xFF;
                    int g = (rgb >> 8) & 0xFF;
                    int b = rgb & 0xFF;

                    // Calculate luminance using fixed-point weights
                    luminances[y * width + x] = (19562 * r + 38550 * g + 7424 * b) >> 16;
                }
            }
        }


        @Override
        public byte[] getMatrix() {
            byte[] matrix = new byte[luminances.length];
            for (int i = 0; i < luminances.length; i++) {
                // Values 0..255 narrow to signed bytes, and ZXing masks each one with 0xFF when it
                // reads them.
                matrix[i] = (byte) luminances[i];
            }
            return matrix;
        }

        @Override
        public byte[] getRow(int y, byte[] row) {
            if (y < 0 || y >= getHeight()) {
                throw new IllegalArgumentException("Requested row is outside the image: " + y);
            }
            int width = getWidth();
            if (row == null || row.length < width) {
                row = new byte[width];
            }
            // int values must be narrowed one by one; arraycopy cannot copy int[] into byte[]
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                row[x] = (byte) luminances[offset + x];
            }
            return row;
        }

        @Override
        public LuminanceSource crop(int left, int top, int width, int height) {
            return new BitmapLuminanceSource(width, height);
        }

        @Override
        public LuminanceSource rotateCounterClockwise() {
            return new BitmapLuminanceSource(getHeight(), getWidth());
        }
    }

    /**
     * Failures are only logged; nothing is thrown to the caller.
     */
    private static void saveBitmapToFile(BufferedImage image, String filePath) {
        try {
            // Create a File object for the output file
            File outputFile = new File(filePath);

            // Write the BufferedImage to the file in PNG format
            ImageIO.write(image, "png", outputFile);  // Writes BufferedImage to PNG format

            Debug.println("Bitmap saved to: " + outputFile.getAbsolutePath());
        } catch (IOException e) {
            Debug.error("Error saving bitmap to file: " + e.getMessage());
        }
    }

    // Method to save the BinaryBitmap as an image file
    private static void saveBinaryBitmap(BinaryBitmap binaryBitmap, String filePath) {
        try {
            // Convert BinaryBitmap to BitMatrix
            BitMatrix bitMatrix = binaryBitmap.getBlackMatrix();

            // Create a new BufferedImage of the same size as the BitMatrix
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);

            // Set pixels on the image based on the BitMatrix values
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Set black if matrix value is true, white otherwise
                    int color = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                    image.setRGB(x, y, color);
                }
            }

            // Save image to a file
            File outputFile = new File(filePath);
            ImageIO.write(image, "png", outputFile);

            Debug.println("BinaryBitmap saved as: " + outputFile.getAbsolutePath());
        } catch (IOException | NotFoundException e) {
            Debug.error("Error saving BinaryBitmap: " + e.getMessage());
        }
    }


    public BufferedImage removeAlphaChannel(BufferedImage imageWithAlpha) {
        return odstranAlfu(imageWithAlpha);
    }

    static BufferedImage odstranAlfu(BufferedImage imageWithAlpha) {
        // Create a new BufferedImage without an alpha channel (TYPE_INT_RGB)
        BufferedImage newImage = new BufferedImage(imageWithAlpha.getWidth(), imageWithAlpha.getHeight(), BufferedImage.TYPE_INT_RGB);

        // Draw the image on the new image without the alpha channel
        Graphics2D g = newImage.createGraphics();
        g.setColor(Color.WHITE);  // You can change the background color if needed
        // The white fill comes first so that transparent pixels end up white, not black, once the
        // image is drawn over it.
        g.fillRect(0, 0, newImage.getWidth(), newImage.getHeight());
        g.drawImage(imageWithAlpha, 0, 0, null);
        g.dispose();

        return newImage;  // Return the BufferedImage without alpha
    }

    public QRCodeResult decodeImageAllRotations(BufferedImage originalBitmap, boolean consoleOutput) {
        float[] rotationAngles = {0, 90, 180, 270}; // All rotation angles to test
        
        for (float angle : rotationAngles) {
            if (consoleOutput) {
                Debug.println("Trying rotation angle: " + angle + "°");
            }
            
            // decodeImage treats angle 0 as all four rotations, so the first iteration already
            // covers every rotation.
            QRCodeResult result = decodeImage(originalBitmap, consoleOutput, angle);
            if (jeNalez(result)) {
                if (consoleOutput) {
                    Debug.println("Successfully decoded QR code at " + angle + "° rotation");
                    Debug.println("QR Code Text: " + result.qrText);
                }
                return result;
            }
        }
        
        if (consoleOutput) {
            Debug.println("Failed to decode QR code at any rotation angle");
        }
        // The result is empty, never null, when nothing matched.
        return new QRCodeResult(); // Return empty result
    }

    public QRCodeResult decodeImage(BufferedImage originalBitmap, boolean consoleOutput, float angleDegree) {
        // Je-li úhel konkrétní, dekóduje se jen ten jediný.
        JasCache jasCache = new JasCache(originalBitmap);
        // A nonzero angle decodes only that angle. 0 means all four, so this method cannot decode
        // angle 0 alone.
        if (angleDegree != 0) {
            return decodeImageAtAngle(originalBitmap, consoleOutput, angleDegree, jasCache);
        }

        // Úhel 0 znamená: zkoušej všechny čtyři polohy.
        // Rotace jsou nezávislé a každá čte jen zdrojový obrázek, takže je lze spustit souběžně;
        // z úspěchů je vybrán nejnižší úhel, takže výsledek zůstává deterministicky reprodukovatelný.
        float[] rotationAngles = {0, 90, 180, 270}; // Všechny čtyři polohy
        DekoderUhlu dekoder = new DekoderUhlu() {
            @Override
            public QRCodeResult dekoduj(float uhel) {
                return decodeImageAtAngle(originalBitmap, false, uhel, jasCache);
            }
        };
        // With one processor ROTACE_VLAKEN is 1, so the sequential path runs and the pool is never
        // created. Eight processors still give only 4 threads.
        QRCodeResult nalez = ROTACE_VLAKEN > 1
                ? rotaceSoubezne(dekoder, rotationAngles)
                : rotacePosobe(dekoder, rotationAngles);
        if (nalez != null) {
            if (consoleOutput) {
                Debug.println("✓ SUCCESS: QR code decoded at " + nalez.angle + "° rotation");
                Debug.println("QR Code Text: " + nalez.qrText);
            }
            return nalez;
        }

        if (consoleOutput) {
            Debug.println("QR code decoding failed at all rotation angles");
        }
        return new QRCodeResult(); // Return empty result
    }

    /** Dekóduje snímek v daném úhlu. */
    interface DekoderUhlu {
        QRCodeResult dekoduj(float angleDegree);
    }

    /** Výsledek patří mezi pokusy jen tehdy, pokud přečetl naše razítko. */
    static boolean jeNalez(QRCodeResult r) {
        // The comparison is case-insensitive, like the check in decodeImageAtAngle. A null result
        // or null text never counts as a find.
        return r != null && KBIMTechStamp.equalsIgnoreCase(r.qrText);
    }

    /** Postupný průchod: úhly jeden po druhém v pevném pořadí. */
    static QRCodeResult rotacePosobe(DekoderUhlu dekoder, float[] uhly) {
        for (float uhel : uhly) {
            QRCodeResult r = dekoder.dekoduj(uhel);
            if (jeNalez(r)) {
                // The angle is recorded here because a decoder need not set it.
                r.angle = uhel;
                return r;
            }
        }
        return null;
    }

    /**
     * Souběžné prohledání všech úhlů. Vrací úspěšný výsledek s NEJNIŽŠÍM úhlem
     * — tentýž výsledek jako {@link #rotacePosobe}, byť detektory běží naráz.
     * Úloha, před jejímž spuštěním už uspěl úhel s nižším pořadím, dekódování přeskočí.
     */
    static QRCodeResult rotaceSoubezne(DekoderUhlu dekoder, float[] uhly) {
        return rotaceSoubezne(dekoder, uhly, rotacniPool());
    }

    /** Varianta s explicitně předaným fondem vláken. */
    static QRCodeResult rotaceSoubezne(DekoderUhlu dekoder, float[] uhly, ExecutorService pool) {
        // Index nejlevnější rotace, která už zvítězila. Rotace, které ji už nemohou překonat, končí včas.
        final AtomicInteger nejnizsiUspech = new AtomicInteger(Integer.MAX_VALUE);
        List<Future<QRCodeResult>> ulohy = new ArrayList<>(uhly.length);
        for (int i = 0; i < uhly.length; i++) {
            final float uhel = uhly[i];
            final int poradi = i;
            ulohy.add(pool.submit(new Callable<QRCodeResult>() {
                @Override
                public QRCodeResult call() {
                    // A task skips only when a lower index has already succeeded. Higher indices
                    // can never win the final scan, so skipping them keeps the result equal to
                    // rotacePosobe.
                    if (nejnizsiUspech.get() < poradi) {
                        return null;
                    }
                    QRCodeResult r = dekoder.dekoduj(uhel);
                    if (jeNalez(r)) {
                        int stary;
                        // The shared minimum is only ever lowered. A failed CAS against a higher
                        // index retries, and one against a lower index stops.
                        while (poradi < (stary = nejnizsiUspech.get())
                                && !nejnizsiUspech.compareAndSet(stary, poradi)) {
                            // Závod mezi nálezy různých úhlů rozhodne nejnižší úhel.
                        }
                    }
                    return r;
                }
            }));
        }

        // Počká se na výsledky všech úloh.
        QRCodeResult[] vysledky = new QRCodeResult[uhly.length];
        Throwable[] chyby = new Throwable[uhly.length];
        boolean preruseno = false;
        for (int i = 0; i < ulohy.size(); i++) {
            // After an interrupt the loop waits on the same future again, so every task is
            // collected before the results are scanned.
            for (;;) {
                try {
                    vysledky[i] = ulohy.get(i).get();
                    break;
                } catch (InterruptedException ie) {
                    // Přerušení čekání nezmaří dekódování; na výsledek se čeká znovu.
                    // Obnova příznaku přerušení se odloží na konec.
                    preruseno = true;
                } catch (ExecutionException ee) {
                    // The task's own exception is unwrapped, so the caller sees the decoder's
                    // failure and not the executor wrapper.
                    chyby[i] = (ee.getCause() != null) ? ee.getCause() : ee;
                    Debug.println("Rotace " + uhly[i] + " skoncila chybou: " + chyby[i]);
                    break;
                }
            }
        }
        // Restoring the flag lets the caller still see the interrupt that was absorbed while
        // waiting.
        if (preruseno) {
            Thread.currentThread().interrupt();
        }

        // Výsledky se procházejí v pořadí úhlů; chyba u dřívějšího úhlu se propaguje.
        for (int k = 0; k < uhly.length; k++) {
            if (chyby[k] != null) {
                Throwable t = chyby[k];
                if (t instanceof Error) {
                    throw (Error) t;
                }
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }
                throw new RuntimeException(t);
            }
            if (jeNalez(vysledky[k])) {
                vysledky[k].angle = uhly[k]; // Stejně jako v postupné cestě.
                return vysledky[k];
            }
        }
        return null;
    }

    /** Kolik rotací proběhne naráz: podle počtu procesorů, nejvýše 4. */
    private static final int ROTACE_VLAKEN = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors()));

    /** Sdílený fond vláken pro rotace; vlákna jsou démoni, takže nebrání ukončení JVM. */
    private static volatile ExecutorService rotacniPool;

    private static ExecutorService rotacniPool() {
        // This is double-checked creation. The volatile field is read once into p, and the lock is
        // taken only while no pool exists yet.
        ExecutorService p = rotacniPool;
        if (p == null) {
            synchronized (QRCodeProcessor.class) {
                p = rotacniPool;
                if (p == null) {
                    final AtomicInteger poradi = new AtomicInteger();
                    p = Executors.newFixedThreadPool(ROTACE_VLAKEN, new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "qr-rotace-" + poradi.incrementAndGet());
                            t.setDaemon(true);
                            return t;
                        }
                    });
                    rotacniPool = p;
                }
            }
        }
        return p;
    }

    private QRCodeResult decodeImageAtAngle(BufferedImage originalBitmap, boolean consoleOutput, float angleDegree, JasCache jasCache) {
        QRCodeResult result = new QRCodeResult();

        try {

            int[] rozmer = new int[2];
            byte[] jas = jasCache.jasProUhel(angleDegree, rozmer);
            if (jas == null) {
                // Rychlá cesta není k dispozici, jas se spočítá z vykresleného obrázku.
                jas = jasPomalouCestou(originalBitmap, angleDegree, jasCache, rozmer);
            }
            // rozmer is filled by whichever path produced jas. The width must match jas's row
            // length, or JasZdroj reads the wrong rows.
            final int sirkaKZpracovani = rozmer[0];
            final int vyskaKZpracovani = rozmer[1];

            // Luminanční zdroj přímo nad polem jasu.
            LuminanceSource source = new JasZdroj(sirkaKZpracovani, vyskaKZpracovani, jas);

            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

            // Nezávislá instance dekodéru, aby rotace mohly běžet souběžně.
            QRCodeReader reader = new QRCodeReader();
            Result qrCodeResult = reader.decode(binaryBitmap);

            if (qrCodeResult != null) {
                result.qrText = qrCodeResult.getText();
                result.angle = angleDegree;

                if (consoleOutput) {
                    Debug.println("QR Code Text: " + result.qrText);
                }

                if (result.qrText.equalsIgnoreCase(KBIMTechStamp)) {
                    
                    // Calculate QR code rectangle from detected result points
                    ResultPoint[] resultPoints = qrCodeResult.getResultPoints();
                    // Fewer than two points give no span, and qrCodeRect is then left as
                    // QRCodeResult initialises it.
                    if (resultPoints.length >= 2) {
                        // Find bounding box of QR code
                        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
                        float maxX = Float.MIN_VALUE, maxY = Float.MIN_VALUE;
                        
                        for (ResultPoint point : resultPoints) {
                            float x = point.getX();
                            float y = point.getY();
                            if (x < minX) minX = x;
                            if (y < minY) minY = y;
                            if (x > maxX) maxX = x;
                            if (y > maxY) maxY = y;
                        }
                        
                        // Velikost rohového čtverce odhadnutá z rozpětí nalezených bodů.
                        float patternCornerSquareWidth = (maxX - minX) * 3f / 2f / 3f;
                        float patternCornerSquareHeight = (maxY - minY) * 3f / 2f / 3f;
                        float patternCornerSquareSizeHalfWidth = patternCornerSquareWidth / 2;
                        float patternCornerSquareSizeHalfHeight = patternCornerSquareHeight / 2;
                        
                        float normalizedSquareSize = 106.75f;
                        float offsetX = (patternCornerSquareWidth / normalizedSquareSize) * 15f;
                        float offsetY = (patternCornerSquareHeight / normalizedSquareSize) * 15f;
                        
                        // Calculate inflated rectangle around QR code.
                        float rx = minX - patternCornerSquareSizeHalfWidth - offsetX;
                        float ry = minY - patternCornerSquareSizeHalfHeight - offsetY;
                        float rw = (maxX - minX) + patternCornerSquareWidth + (offsetX * 2f);
                        float rh = (maxY - minY) + patternCornerSquareHeight + (offsetY * 2f);
                        
                // The points are in the rotated image's coordinates. The rectangle is mapped back
                // so callers always receive it relative to the original.
                result.qrCodeRect = doSoustavyOriginalu(rx, ry, rw, rh, angleDegree, originalBitmap.getWidth(), originalBitmap.getHeight());
                    }
                }
            }

        } catch (ReaderException ex) {
            // Na tomto úhlu QR kód není — běžný stav, ne chyba.
            Debug.println("QR na tomto uhlu neni: " + ex.getClass().getSimpleName());
        } catch (Exception ex) {
            // Neočekávaná výjimka se hlásí jako chyba.
            Debug.error("Chyba v decodeImageAtAngle (" + ex.getClass().getName() + "): " + ex.getMessage());
        }

        return result;
    }

    /**
     * Převede obdélník ze soustavy souřadnic otočeného obrázku (viz {@link #rotateImage})
     * zpět do souřadnic originálu.
     */
    static Rectangle doSoustavyOriginalu(float x, float y, float w, float h, float uhel, int sirkaOrig, int vyskaOrig) {
        // Pravý úhel (0/90/180/270) se zpracuje přesně, jinak u = -1.
        int u = -1;
        if (uhel == Math.rint(uhel)) {
            int cely = ((int) uhel % 360 + 360) % 360;
            if (cely == 0 || cely == 90 || cely == 180 || cely == 270) {
                u = cely;
            }
        }
        if (u == 0) {
            return new Rectangle((int) x, (int) y, (int) w, (int) h);
        }
        // For right angles the swapped sizes are exact. rotateImage reaches the same sizes through
        // the floor of its trig sum, because cos(90°) in double is only about 6e-17.
        int novaSirka = (u == 90 || u == 270) ? vyskaOrig : sirkaOrig;
        int novaVyska = (u == 90 || u == 270) ? sirkaOrig : vyskaOrig;
        if (u < 0) {   // jiný než pravý úhel — rozměry jako v rotateImage
            double radiany = Math.toRadians(uhel);
            double sin = Math.abs(Math.sin(radiany)), cos = Math.abs(Math.cos(radiany));
            novaSirka = (int) Math.floor(sirkaOrig * cos + vyskaOrig * sin);
            novaVyska = (int) Math.floor(vyskaOrig * cos + sirkaOrig * sin);
        }
        // These are integer halves on purpose. rotateImage rotates about w / 2 and h / 2 in int
        // arithmetic, so an odd width of 401 uses centre 200 in both places and the rectangles
        // stay aligned.
        int cx = sirkaOrig / 2;
        int cy = vyskaOrig / 2;
        int x0 = (novaSirka - sirkaOrig) / 2;
        int y0 = (novaVyska - vyskaOrig) / 2;
        if (u == 90) {
            int a = cx + cy + x0;
            int b = cy - cx + y0;
            // At 90° rotateImage maps an original point (px, py) to (a - py, px + b), and
            // inverting that swaps width and height. Example: a 400×300 original gives cx 200, cy
            // 150, x0 -50, y0 50, a 300 and b 0, so the rotated rectangle (10, 20, 30, 40) maps
            // back to (20, 260, 40, 30).
            return new Rectangle((int) (y - b), (int) (a - x - w), (int) h, (int) w);
        }
        if (u == 180) {
            return new Rectangle((int) (2 * cx - x - w), (int) (2 * cy - y - h), (int) w, (int) h);
        }
        if (u == 270) {
            int c = cx - cy + x0;
            int d = cx + cy + y0;
            // At 270° the forward map is (c + py, d - px), so the original column comes from the
            // rotated y and the original row from the rotated x.
            return new Rectangle((int) (d - y - h), (int) (x - c), (int) h, (int) w);
        }
        // Libovolný úhel: inverze kreslicí transformace, kterou rotateImage otáčí originál.
        AffineTransform t = new AffineTransform();
        t.translate(x0, y0);
        t.rotate(Math.toRadians(uhel), cx, cy);
        AffineTransform inv;
        try {
            inv = t.createInverse();
        } catch (NoninvertibleTransformException e) {
            return new Rectangle((int) x, (int) y, (int) w, (int) h);
        }
        double[] body = {x, y, x + w, y, x + w, y + h, x, y + h};
        // The four corners are transformed in place and their bounding box is kept, so a tilted
        // rectangle grows to the axis-aligned box that contains it.
        inv.transform(body, 0, body, 0, 4);
        double minPx = body[0], maxPx = body[0], minPy = body[1], maxPy = body[1];
        for (int i = 2; i < body.length; i += 2) {
            if (body[i] < minPx) minPx = body[i];
            if (body[i] > maxPx) maxPx = body[i];
            if (body[i + 1] < minPy) minPy = body[i + 1];
            if (body[i + 1] > maxPy) maxPy = body[i + 1];
        }
        // The casts truncate toward zero, so fractional edges are dropped rather than rounded.
        return new Rectangle((int) minPx, (int) minPy, (int) (maxPx - minPx), (int) (maxPy - minPy));
    }

    /**
     * Pomalá cesta: otočí obrázek (nebo mu odstraní alfu) a spočítá jas z výsledného
     * BufferedImage. Použije se, když {@link JasCache} jas pro daný úhel dodat neumí.
     */
    byte[] jasPomalouCestou(BufferedImage originalBitmap, float angleDegree, Object zamek, int[] rozmer) {
        // Every slow-path render for one snapshot runs under the cache's lock, so rotations that
        // fall back to it run one at a time.
        synchronized (zamek) {
            BufferedImage bitmapToProcess;
            if (angleDegree != 0) {
                bitmapToProcess = rotateImage(originalBitmap, angleDegree);
            } else {
                bitmapToProcess = removeAlphaChannel(originalBitmap);
            }
            rozmer[0] = bitmapToProcess.getWidth();
            rozmer[1] = bitmapToProcess.getHeight();
            return spocitejJas(bitmapToProcess);
        }
    }

    /**
     * {@code LuminanceSource} nad hotovým polem jasu. Ořez (crop) je levný pohled
     * do téhož pole bez kopírování.
     */
    static final class JasZdroj extends LuminanceSource {
        private final byte[] jas;
        private final int sirkaDat;
        private final int vyskaDat;
        private final int vlevo;
        private final int nahore;

        JasZdroj(int sirka, int vyska, byte[] jas) {
            this(jas, sirka, vyska, 0, 0, sirka, vyska);
        }

        private JasZdroj(byte[] jas, int sirkaDat, int vyskaDat, int vlevo, int nahore, int sirka, int vyska) {
            super(sirka, vyska);
            // Only the far edges are checked against the data size.
            if (vlevo + sirka > sirkaDat || nahore + vyska > vyskaDat) {
                throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
            }
            this.jas = jas;
            this.sirkaDat = sirkaDat;
            this.vyskaDat = vyskaDat;
            this.vlevo = vlevo;
            this.nahore = nahore;
        }

        @Override
        public byte[] getRow(int y, byte[] row) {
            if (y < 0 || y >= getHeight()) {
                throw new IllegalArgumentException("Requested row is outside the image: " + y);
            }
            int sirka = getWidth();
            if (row == null || row.length < sirka) {
                row = new byte[sirka];
            }
            // Row y of a crop starts nahore rows down and vlevo columns in, within the full-width
            // data.
            int offset = (y + nahore) * sirkaDat + vlevo;
            System.arraycopy(jas, offset, row, 0, sirka);
            return row;
        }

        @Override
        public byte[] getMatrix() {
            int sirka = getWidth();
            int vyska = getHeight();
            // Uncropped, the backing array itself is returned, so the caller must not alter it.
            if (sirka == sirkaDat && vyska == vyskaDat) {
                return jas;
            }
            int plocha = sirka * vyska;
            byte[] vysek = new byte[plocha];
            int vstup = nahore * sirkaDat + vlevo;
            // When the crop spans full rows, the wanted rows are contiguous and one copy is
            // enough.
            if (sirka == sirkaDat) {
                System.arraycopy(jas, vstup, vysek, 0, plocha);
                return vysek;
            }
            for (int y = 0; y < vyska; y++) {
                System.arraycopy(jas, vstup, vysek, y * sirka, sirka);
                vstup += sirkaDat;
            }
            return vysek;
        }

        @Override
        public boolean isCropSupported() {
            return true;
        }

        @Override
        public LuminanceSource crop(int left, int top, int width, int height) {
            // Offsets accumulate, so a crop of a crop still addresses the original array.
            return new JasZdroj(jas, sirkaDat, vyskaDat, vlevo + left, nahore + top, width, height);
        }
    }

    /**
     * Nositel rozčtených pixelů pro všechny rotace jednoho snímku: předpočítá
     * je jen jednou a každý úhel pak zprostředkuje přepočtem indexů místo
     * vlastního průchodu snímkem.
     */
    static final class JasCache {
        private final BufferedImage zdroj;
        private final int sirka;
        private final int vyska;
        private final int typ;
        private byte[] data;
        private byte[] prevod;     // převod uložených hodnot na jas pro otočené pohledy
        private byte[] prevodNula; // převod pro úhel 0 (obrázek po odstranění alfy)
        private boolean pripraveno;

        JasCache(BufferedImage zdroj) {
            this.zdroj = zdroj;
            // A null source gives zero size and type, and jasProUhel then always returns null.
            this.sirka = zdroj == null ? 0 : zdroj.getWidth();
            this.vyska = zdroj == null ? 0 : zdroj.getHeight();
            this.typ = zdroj == null ? 0 : zdroj.getType();
        }

        /**
         * Sestaví jas pro úhly 0, 90, 180 a 270 z předpočítaných dat.
         * Když to nejde, vrátí {@code null} a volající použije pomalou cestu.
         */
        byte[] jasProUhel(float uhel, int[] rozmer) {
            if (zdroj == null || !jeCeleCislo(uhel)) {
                return null;
            }
            int u = (int) uhel;
            if (u != 0 && u != 90 && u != 180 && u != 270) {
                return null;
            }
            // The angle-0 slow path draws into an RGB image through removeAlphaChannel, and only
            // the gray table prevodNula reproduces that. Rotated slow paths keep the source type,
            // which otoceniKopiruje lists.
            if (u == 0 ? typ != BufferedImage.TYPE_BYTE_GRAY
                    : !otoceniKopiruje(typ)) {
                return null;
            }
            if (!priprav()) {
                return null;
            }
            byte[] tabulka = (u == 0) ? prevodNula : prevod;
            if (tabulka == null) {
                return null;
            }
            if (u == 0) {
                rozmer[0] = sirka;
                rozmer[1] = vyska;
                byte[] out = new byte[sirka * vyska];
                for (int i = 0; i < out.length; i++) {
                    out[i] = tabulka[data[i] & 0xFF];
                }
                return out;
            }
            return otocenyJas(data, tabulka, u, rozmer);
        }

        private static boolean jeCeleCislo(float uhel) {
            return uhel == Math.rint(uhel);
        }

        /** Data se připraví jen jednou; další volání vrátí uložený výsledek. */
        private synchronized boolean priprav() {
            // This is synchronized because all rotations of one snapshot share the cache: the
            // first caller computes and the others wait for the same data.
            if (pripraveno) {
                return data != null;
            }
            // The flag is set before the work, so a source that cannot be prepared is tried only
            // once. Later calls return false and the slow path is used.
            pripraveno = true;
            byte[] surova = sedaSurovaData(zdroj);
            if (surova != null) {
                data = surova;
                prevod = tabulkaSede(false);
                prevodNula = tabulkaSede(true);
            } else if (otoceniKopiruje(typ)) {
                // Typy s alfou se nejdřív překreslí do kopie téhož typu.
                BufferedImage zaklad = potrebujeMisenAlfy(typ) ? kopieVykreslenim(zdroj, typ) : zdroj;
                data = spocitejJas(zaklad);
                prevod = IDENTITA;
                prevodNula = null; // úhel 0 se pro tato data počítá pomalou cestou
            }
            return data != null;
        }

        /**
         * Otočí jas o 90, 180 nebo 270 stupňů stejně jako {@link QRCodeProcessor#rotateImage};
         * pixely mimo obrázek dostanou jas výplně.
         */
        private byte[] otocenyJas(byte[] j, byte[] tabulka, int uhel, int[] rozmer) {
            int w = sirka, h = vyska;
            int novaSirka = (uhel == 180) ? w : h;
            int novaVyska = (uhel == 180) ? h : w;
            int cx = w / 2, cy = h / 2, x0 = (novaSirka - w) / 2, y0 = (novaVyska - h) / 2;
            byte[] dst = new byte[novaSirka * novaVyska];
            // Pre-filling covers destination pixels that no source pixel reaches. They must equal
            // what rotateImage leaves there, which is the blank pixel of a fresh image of the same
            // type.
            Arrays.fill(dst, vyplnovyJas());
            if (uhel == 90) {
                int a = cx + cy + x0, b = cy - cx + y0;
                int jOd = Math.max(0, b), jDo = Math.min(novaVyska, b + w);
                for (int i = 0; i < novaSirka; i++) {
                    int radek = a - i - 1;
                    if (radek < 0 || radek >= h) continue;
                    int zdrojOff = radek * w - b;
                    for (int yDst = jOd; yDst < jDo; yDst++) {
                        // Destination column i reads source row a - i - 1, and destination row
                        // yDst reads source column yDst - b. jOd..jDo keep that column inside
                        // 0..w-1. In the 400×300 example, i = 0 reads the last row 299 and i = 299
                        // reads row 0.
                        dst[yDst * novaSirka + i] = tabulka[j[zdrojOff + yDst] & 0xFF];
                    }
                }
            } else if (uhel == 180) {
                // With an odd size the last column has no source. Width 401 gives 2·cx = 400, so i
                // stops at 399 and column 400 keeps the fill value, as rotateImage leaves it.
                int iOd = Math.max(0, 2 * cx - w), iDo = Math.min(novaSirka, 2 * cx);
                for (int yDst = 0; yDst < novaVyska; yDst++) {
                    int radek = 2 * cy - yDst - 1;
                    if (radek < 0 || radek >= h) continue;
                    int zdrojOff = radek * w + 2 * cx - 1;
                    int cilOff = yDst * novaSirka;
                    for (int i = iOd; i < iDo; i++) {
                        dst[cilOff + i] = tabulka[j[zdrojOff - i] & 0xFF];
                    }
                }
            } else {
                int c = cx - cy + x0, d = cx + cy + y0;
                // This mirrors the 90° case: destination column i reads source row i - c, and
                // destination row yDst reads source column d - 1 - yDst.
                int jOd = Math.max(0, d - w), jDo = Math.min(novaVyska, d);
                for (int i = 0; i < novaSirka; i++) {
                    int radek = i - c;
                    if (radek < 0 || radek >= h) continue;
                    int zdrojOff = radek * w + d - 1;
                    for (int yDst = jOd; yDst < jDo; yDst++) {
                        dst[yDst * novaSirka + i] = tabulka[j[zdrojOff - yDst] & 0xFF];
                    }
                }
            }
            rozmer[0] = novaSirka;
            rozmer[1] = novaVyska;
            return dst;
        }

        /** Jas prázdných pixelů otočeného obrázku. */
        private byte vyplnovyJas() {
            // This is a reference comparison. IDENTITA marks data that already holds luminance,
            // where the blank pixel of the image type is measured instead. For gray data the blank
            // sample 0 goes through the same table as the real pixels.
            if (prevod != null && prevod != IDENTITA) {
                return prevod[0]; // prázdný pixel šedého obrázku má hodnotu 0
            }
            return jasVyplne(typ);
        }
    }

    // Identický převod hodnoty na jas.
    static final byte[] IDENTITA = new byte[256];
    static {
        for (int i = 0; i < 256; i++) {
            IDENTITA[i] = (byte) i;
        }
    }

    /** Uložené převodní tabulky hodnota šedi → jas. */
    private static volatile byte[] sedaPrevodOtoceni;
    private static volatile byte[] sedaPrevodNula;

    /**
     * Změří převodní tabulku hodnota šedi → jas na sondě s 256 úrovněmi šedi;
     * pro úhel 0 po odstranění alfy stejně jako pomalá cesta.
     */
    static byte[] tabulkaSede(boolean proUhelNula) {
        // Two threads may both build the table. Both results are identical, so the race only costs
        // time.
        byte[] hotova = proUhelNula ? sedaPrevodNula : sedaPrevodOtoceni;
        if (hotova != null) {
            return hotova;
        }
        // The table is measured rather than assumed, because getRGB converts gray samples through
        // the image's color space and the result need not equal the sample. The probe records what
        // the slow path would see.
        BufferedImage sonda = new BufferedImage(256, 1, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster raster = sonda.getRaster();
        for (int i = 0; i < 256; i++) {
            raster.setSample(i, 0, 0, i);
        }
        BufferedImage zdroj = proUhelNula ? odstranAlfu(sonda) : sonda;
        byte[] tabulka = new byte[256];
        for (int i = 0; i < 256; i++) {
            tabulka[i] = jasZRgb(zdroj.getRGB(i, 0));
        }
        if (proUhelNula) {
            sedaPrevodNula = tabulka;
        } else {
            sedaPrevodOtoceni = tabulka;
        }
        return tabulka;
    }

    /**
     * Vrátí přímo pole bajtů obrázku typu TYPE_BYTE_GRAY, bez kopírování.
     * Jen tam, kde raster přesně odpovídá obrázku; jakákoli odchylka vrátí {@code null}.
     */
    static byte[] sedaSurovaData(BufferedImage img) {
        if (img == null || img.getType() != BufferedImage.TYPE_BYTE_GRAY) {
            return null;
        }
        Raster raster = img.getRaster();
        int w = img.getWidth();
        int h = img.getHeight();
        if (raster.getMinX() != 0 || raster.getMinY() != 0
                || raster.getWidth() != w || raster.getHeight() != h
                || raster.getSampleModelTranslateX() != 0
                || raster.getSampleModelTranslateY() != 0) {
            return null;
        }
        SampleModel sm = raster.getSampleModel();
        if (!(sm instanceof ComponentSampleModel)) {
            return null;
        }
        ComponentSampleModel csm = (ComponentSampleModel) sm;
        // A stride equal to the width and one band at offset 0 mean pixel (x, y) sits at index y *
        // w + x. otocenyJas and the angle-0 copy rely on that layout.
        if (csm.getNumBands() != 1 || csm.getPixelStride() != 1 || csm.getScanlineStride() != w
                || csm.getBandOffsets()[0] != 0 || csm.getBankIndices()[0] != 0) {
            return null;
        }
        DataBuffer db = raster.getDataBuffer();
        if (!(db instanceof DataBufferByte) || db.getNumBanks() != 1
                || db.getOffset() != 0) {
            return null;
        }
        // This is the image's own buffer, not a copy, and callers must only read it. That is why
        // angle 0 builds a new array through the table instead of returning it.
        byte[] data = ((DataBufferByte) db).getData();
        return data.length == w * h ? data : null;
    }

    /** Jas prázdného pixelu obrázku daného typu. */
    static byte jasVyplne(int typ) {
        return jasZRgb(new BufferedImage(1, 1, typ).getRGB(0, 0));
    }

    static byte jasZRgb(int pixel) {
        int r = (pixel >> 16) & 0xFF;
        // Shifting by 7 puts green in bits 1..8, and the mask drops the stray low bit, so g2 is
        // exactly twice green. White gives (255 + 510 + 255) / 4 = 255. Values above 127 come out
        // negative as bytes, so readers must mask with 0xFF.
        int g2 = (pixel >> 7) & 0x1FE;   // zelená × 2
        int b = pixel & 0xFF;
        return (byte) ((r + g2 + b) / 4); // (1·r + 2·g + 1·b) / 4
    }

    static byte[] spocitejJas(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        byte[] jas = new byte[w * h];
        int[] radek = new int[w];
        for (int y = 0; y < h; y++) {
            img.getRGB(0, y, w, 1, radek, 0, w);
            int off = y * w;
            for (int x = 0; x < w; x++) {
                jas[off + x] = jasZRgb(radek[x]);
            }
        }
        return jas;
    }

    /** Typy obrázků, pro které {@link JasCache} umí otočený jas spočítat sama. */
    static boolean otoceniKopiruje(int typ) {
        switch (typ) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
            case BufferedImage.TYPE_INT_BGR:
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
            case BufferedImage.TYPE_BYTE_GRAY:
                return true;
            default:
                return false;
        }
    }

    /** Typy s alfou, které se před výpočtem jasu překreslí do kopie. */
    static boolean potrebujeMisenAlfy(int typ) {
        return typ == BufferedImage.TYPE_INT_ARGB || typ == BufferedImage.TYPE_4BYTE_ABGR;
    }

    static BufferedImage kopieVykreslenim(BufferedImage img, int typ) {
        BufferedImage kopie = new BufferedImage(img.getWidth(), img.getHeight(), typ);
        Graphics2D g = kopie.createGraphics();
        g.drawRenderedImage(img, null);
        g.dispose();
        return kopie;
    }

    private byte[] convertToRGBBytes(BufferedImage bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int[] pixels = new int[width * height];
        bitmap.getRGB(0, 0, width, height, pixels, 0, width);

        byte[] rgbData = new byte[width * height * 3];

        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            rgbData[i * 3] = (byte) ((pixel >> 16) & 0xFF);     // R
            rgbData[i * 3 + 1] = (byte) ((pixel >> 8) & 0xFF);  // G
            rgbData[i * 3 + 2] = (byte) (pixel & 0xFF);         // B
        }

        return rgbData;
    }


    int[] convertToRGB(BufferedImage bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int[] pixels = new int[width * height];

        bitmap.getRGB(0, 0, width, height, pixels, 0, width);

        return pixels;
    }
    BufferedImage rotateImage(BufferedImage img, float angle) {
        double radians = Math.toRadians(angle);
        double sin = Math.abs(Math.sin(radians)), cos = Math.abs(Math.cos(radians));
        int w = img.getWidth(), h = img.getHeight();
        // This is the bounding box of the rotated image. A 400×300 image at 30° gives
        // floor(400·0.866 + 300·0.5) = 496 by floor(300·0.866 + 400·0.5) = 459.
        int newWidth = (int) Math.floor(w * cos + h * sin);
        int newHeight = (int) Math.floor(h * cos + w * sin);

        // The rotated image keeps the source type. JasCache depends on this when it rebuilds
        // rotated luminance from the unrotated data.
        BufferedImage rotatedImage = new BufferedImage(newWidth, newHeight, img.getType());
        Graphics2D g2d = rotatedImage.createGraphics();

        int x = (newWidth - w) / 2;
        int y = (newHeight - h) / 2;

        g2d.translate(x, y);
        // w / 2 and h / 2 are int divisions, and doSoustavyOriginalu and otocenyJas reproduce
        // them.
        g2d.rotate(radians, w / 2, h / 2);
        g2d.drawRenderedImage(img, null);
        g2d.dispose();

        return rotatedImage;
    }

    public static void main(String[] args) {
        try {
            // Load the test PNG image containing a QR code
            File qrCodeImageFile = new File("testqrimagefullpage2.png");  // Ensure this file exists
            BufferedImage qrCodeImage = ImageIO.read(qrCodeImageFile);

            // Convert the BufferedImage to a byte array (PNG format)
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(qrCodeImage, "png", baos);
            byte[] qrCodeImageBytes = baos.toByteArray();

            // Instantiate the QRCodeProcessor
            QRCodeProcessor processor = new QRCodeProcessor();

            // Create a temporary directory for debug output
            Path tempDir = Files.createTempDirectory("test");
            Debug.println("Temporary directory created at: " + tempDir.toAbsolutePath());

            QRCodeResult result = processor.decodeImage(qrCodeImage, false, 0f);
            if (jeNalez(result)) {
                System.out.println("QR Code Text: " + result.qrText);
                System.out.println("Angle: " + result.angle + "°");
                System.out.println("Rectangle: " + result.qrCodeRect);
            } else {
                System.out.println("No " + KBIMTechStamp + " QR code found in " + qrCodeImageFile);
            }

        } catch (Exception e) {
            Debug.println("Test failed: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
