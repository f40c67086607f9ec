/*
 * Runs as a standalone program. `main` first passes many image sizes, image types and angles
 * through `porovnej`. It then runs the rectangle-mapping gate, the rotation-order check and the
 * randomized sequential-versus-concurrent check, in that order. Each check reports a failure as a
 * line starting with CHYBA and raises the shared counter `chyb`. `branaMapovani` keeps its own
 * pass and fail counts and adds its failures to `chyb` on every exit. All random inputs come from
 * fixed seeds, so a failing run repeats exactly, and the exit status is 0 only when `chyb` stayed
 * zero.
 */
package bt.signer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Brána ekvivalence: ověřuje, že nová cesta výpočtu jasu (JasCache) dává pro
 * pravoúhlé rotace stejné bajty jako stará cesta (otočení nebo odstranění alfy,
 * převod na RGB a jas přes RGBLuminanceSource). Navíc hlídá mapování obdélníků
 * zpět do soustavy originálu a pořadí, v jakém se zkoušejí rotace.
 */
public class QRRotaceEkvivalenceTest {

    /**
     * Total of failed checks across every part of the run; `main` turns it into the exit status,
     * so a new check must increment it for a failure to count.
     */
    private static int chyb = 0;
    /**
     * Count of luminance comparisons in `porovnej` whose bytes matched; only `porovnej` raises it,
     * so mapping and ordering checks are not included.
     */
    private static int proslo = 0;
    /**
     * How many comparisons the new path answered through `jasPomalouCestou` instead of `JasCache`,
     * counted only when the new path did not throw; it is printed in the summary.
     */
    private static int pomalouCestou = 0;

    // co má zkušební dekodér pro daný úhel udělat
    private static final int SC_RAZITKO = 0;
    /**
     * These codes are the values drawn by `nextInt(5)` in `fuzzPoradi`, so they must stay the
     * consecutive values 0 to 4; `dekoduj` treats any code not matched earlier as `SC_ERROR`.
     */
    private static final int SC_CIZI = 1;
    private static final int SC_PRAZDNO = 2;
    private static final int SC_VYJIMKA = 3;
    private static final int SC_ERROR = 4;

    /**
     * Stará cesta: otočení (nebo jen odstranění alfy při úhlu 0), převod na RGB
     * a jas přes RGBLuminanceSource.
     */
    static byte[] jasStaraCesta(QRCodeProcessor p, BufferedImage img, float uhel, int[] rozmery) {
        // At angle 0 only alpha is removed and nothing is rotated; any other angle goes through
        // `rotateImage`, whose output size is what gets reported back.
        BufferedImage bmp = uhel == 0f ? p.removeAlphaChannel(img) : p.rotateImage(img, uhel);
        int[] rgb = p.convertToRGB(bmp);
        // The caller's two-element array receives the width and height of the image actually
        // measured, which after a 90 or 270 turn are the original height and width.
        rozmery[0] = bmp.getWidth();
        rozmery[1] = bmp.getHeight();
        return new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), rgb).getMatrix();
    }

    /**
     * Nová cesta: rychlý jas z <code>JasCache</code>, jinak pomalá cesta, nad tím
     * <code>JasZdroj</code>. Do <code>rychla[0]</code> zapíše, zda šla rychlou cestou.
     */
    static byte[] jasNovaCesta(QRCodeProcessor p, BufferedImage img, float uhel, int[] rozmery,
            boolean[] rychla) {
        // A fresh cache per call, so one comparison never reuses state built for another image or
        // angle.
        QRCodeProcessor.JasCache cache = new QRCodeProcessor.JasCache(img);
        // Null means the cache gives no fast answer for this angle, and `main` relies on that for
        // angles that are not right angles. `rozmery` must hold width and height afterwards,
        // because `JasZdroj` is built from it whichever path produced the bytes.
        byte[] jas = cache.jasProUhel(uhel, rozmery);
        rychla[0] = jas != null;
        if (jas == null) {
            // The slow path receives the same cache instance, and its bytes are what get compared
            // when the fast path declines.
            jas = p.jasPomalouCestou(img, uhel, cache, rozmery);
        }
        // Both paths end in `getMatrix`, so the bytes compared are exactly what each luminance
        // source hands out.
        return new QRCodeProcessor.JasZdroj(rozmery[0], rozmery[1], jas).getMatrix();
    }

    /** Obrázek se vzorem a náhodným šumem v dané velikosti, barevném modelu a alfě. */
    static BufferedImage obrazek(int w, int h, int typ, long seed) {
        // `typ` is one of `BufferedImage`'s type constants; for gray, indexed or packed types
        // `setRGB` converts the colour, so the stored pattern differs per type.
        BufferedImage img = new BufferedImage(w, h, typ);
        Random r = new Random(seed);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // pětina pixelů je zcela průhledná, ostatní mají proměnnou alfu
                int a = ((x + y) % 5 == 0) ? 0 : (x * 37 + y * 11) % 256;
                // Colour channels come from the seeded generator in row-major order, so the same
                // seed always yields the same image.
                int rgb = (a << 24) | (r.nextInt(256) << 16) | (r.nextInt(256) << 8) | r.nextInt(256);
                img.setRGB(x, y, rgb);
            }
        }
        return img;
    }

    /** Porovná starou a novou cestu pixel po pixelu. */
    static void porovnej(QRCodeProcessor p, int w, int h, int typ, float uhel) {
        // The seed mixes size and type so each combination gets its own repeatable image; for
        // 33x17 with `TYPE_INT_RGB` (1) it is 33*7919 + 17*104729 + 1 = 2041721.
        BufferedImage img = obrazek(w, h, typ, w * 7919L + h * 104729L + typ);

        int[] rozmeryStare = new int[2];
        byte[] stare = null;
        boolean staraVyjimka = false;
        // Any `Throwable` from the old path is caught, `Error`s included, so the new path is
        // judged against it instead of the run aborting.
        try {
            stare = jasStaraCesta(p, img, uhel, rozmeryStare);
        } catch (Throwable t) {
            staraVyjimka = true;
        }

        int[] rozmeryNove = new int[2];
        boolean[] rychla = new boolean[1];
        byte[] nove;
        try {
            nove = jasNovaCesta(p, img, uhel, rozmeryNove, rychla);
        } catch (Throwable t) {
            // nová cesta hodila výjimku
            if (staraVyjimka) {
                // When both paths throw, neither a pass nor a failure is counted, so such cases
                // are absent from the summary counts.
                return; // obě cesty padly shodně
            }
            chyb++;
            System.out.println("CHYBA typ=" + typ + " " + w + "x" + h + " uhel=" + uhel
                    + " nova cesta hodila " + t + ", stara ne");
            return;
        }
        // Counted before the old-path check, so slow-path runs that end as failures are still
        // included.
        if (!rychla[0]) {
            pomalouCestou++;
        }

        if (staraVyjimka) {
            // stará cesta hodila výjimku a nová ne: i to je odchylka
            chyb++;
            System.out.println("CHYBA typ=" + typ + " " + w + "x" + h + " uhel=" + uhel
                    + " stara cesta hodila vyjimku, nova ne");
            return;
        }

        // Sizes are compared first; only when both dimensions match is it valid to index both
        // arrays over the same width*height range below.
        if (rozmeryNove[0] != rozmeryStare[0] || rozmeryNove[1] != rozmeryStare[1]) {
            chyb++;
            System.out.println("CHYBA typ=" + typ + " " + w + "x" + h + " uhel=" + uhel
                    + " rozmery " + rozmeryNove[0] + "x" + rozmeryNove[1]
                    + " != " + rozmeryStare[0] + "x" + rozmeryStare[1]);
            return;
        }

        // Porovnání bajt po bajtu; hlásí počet rozdílů a první rozdílný pixel.
        int rozdilu = 0;
        int prvni = -1;
        // The loop bound uses the new dimensions, which equal the old ones at this point.
        for (int i = 0; i < rozmeryNove[0] * rozmeryNove[1]; i++) {
            if (nove[i] != stare[i]) {
                if (rozdilu == 0) {
                    // Only the first differing index is kept; with width 33 and index 70 the
                    // report shows column 70%33 = 4 and row 70/33 = 2.
                    prvni = i;
                }
                rozdilu++;
            }
        }
        if (rozdilu > 0) {
            chyb++;
            System.out.println("CHYBA typ=" + typ + " " + w + "x" + h + " uhel=" + uhel
                    + " rozdilnych pixelu=" + rozdilu + " z " + (rozmeryNove[0] * rozmeryNove[1])
                    + " prvni index=" + prvni + " (sloupec=" + (prvni % rozmeryNove[0])
                    + ", radek=" + (prvni / rozmeryNove[0]) + ")");
        } else {
            proslo++;
        }
    }

    /**
     * Ověří, že u QR čitelného při úhlu 0 vyhrává při opakovaném dekódování
     * vždy úhel 0, ne některá z vyšších rotací.
     */
    static void poradiRotaci(QRCodeProcessor p) {
        final BitMatrix m;
        final BufferedImage qr;
        try {
            // The code is copied module by module into an opaque RGB image, black on white, so the
            // decoder sees an upright code with no alpha.
            m = new QRCodeWriter().encode("BIMTech Stamp", BarcodeFormat.QR_CODE, 240, 240);
            qr = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    qr.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
        } catch (Throwable t) {
            // Failing to build the code counts as one error and skips the ordering check rather
            // than continuing without an image.
            chyb++;
            System.out.println("CHYBA poradi rotaci: zkusebni QR se nepodarilo vyrobit (" + t + ")");
            return;
        }

        // Pod kolika úhly je QR čitelné (úhel 0 se počítá předem); jen pro výpis.
        int citelnych = 1;
        // The count starts at 1 because angle 0 is taken as readable; only 90, 180 and 270 are
        // tried here, and the count does not affect pass or fail.
        for (float u : new float[] { 90f, 180f, 270f }) {
            QRCodeResult r = p.decodeImage(qr, false, u);
            if (r != null && "BIMTech Stamp".equals(r.qrText)) {
                citelnych++;
            }
        }

        // The same upright image is decoded 200 times from start angle 0. A single miss, or a
        // single result whose angle is not 0, fails the whole check, which catches ordering faults
        // that appear only sometimes.
        int opakovani = 200;
        int spatnyUhel = 0;
        int nenalezeno = 0;
        for (int i = 0; i < opakovani; i++) {
            QRCodeResult r = p.decodeImage(qr, false, 0f);
            if (r == null || !"BIMTech Stamp".equals(r.qrText)) {
                nenalezeno++;
            } else if (r.angle != 0f) {
                spatnyUhel++;
            }
        }

        if (nenalezeno > 0 || spatnyUhel > 0) {
            chyb++;
            System.out.println("CHYBA poradi rotaci: z " + opakovani + " pokusu " + nenalezeno
                    + "x nenalezeno, " + spatnyUhel + "x vyhral vyssi uhel nez 0");
        } else {
            System.out.println("poradi rotaci OK: " + opakovani + "x po sobe vyhral uhel 0"
                    + " (citelnych uhlu: " + citelnych + " ze 4)");
        }
    }

    /** Výjimka, kterou hází zkušební dekodér. */
    static final class FuzzVyjimka extends RuntimeException {
        private static final long serialVersionUID = 1L;

        FuzzVyjimka(String s) {
            super(s);
        }
    }

    /** Error, který hází zkušební dekodér. */
    static final class FuzzError extends Error {
        private static final long serialVersionUID = 1L;

        FuzzError(String s) {
            super(s);
        }
    }

    /**
     * Zkušební dekodér: pro každý úhel má předepsaný výsledek (razítko, cizí kód,
     * nic, výjimku nebo error) a zdržení v milisekundách. Výjimky se vyrábějí
     * předem, aby šlo porovnat, která z nich doputovala k volajícímu.
     */
    static final class ScenarDekoder implements QRCodeProcessor.DekoderUhlu {
        /**
         * `co`, `zdrzeni` and `hozeno` run parallel to `uhly`: entry i describes what happens when
         * the decoder is asked for `uhly[i]`.
         */
        private final int[] co;
        private final int[] zdrzeni;
        private final float[] uhly;
        /**
         * Holds one prebuilt throwable for each angle whose scenario throws, and null elsewhere.
         * Throwing the same instance lets the caller's `identityHashCode` be matched against
         * `ocekavani`.
         */
        private final Throwable[] hozeno;

        ScenarDekoder(float[] uhly, int[] co, int[] zdrzeni) {
            this.uhly = uhly;
            this.co = co;
            this.zdrzeni = zdrzeni;
            hozeno = new Throwable[uhly.length];
            for (int i = 0; i < uhly.length; i++) {
                if (co[i] == SC_VYJIMKA) {
                    hozeno[i] = new FuzzVyjimka("uhel " + uhly[i]);
                } else if (co[i] == SC_ERROR) {
                    hozeno[i] = new FuzzError("uhel " + uhly[i]);
                }
            }
        }

        /**
         * Linear lookup with exact float equality. An angle not in the table throws
         * `IllegalStateException`, whose fresh identity never matches the expectation, so it
         * surfaces as a deviation.
         */
        private int index(float uhel) {
            for (int i = 0; i < uhly.length; i++) {
                if (uhly[i] == uhel) {
                    return i;
                }
            }
            throw new IllegalStateException("neznamy uhel " + uhel);
        }

        @Override
        public QRCodeResult dekoduj(float uhel) {
            int i = index(uhel);
            // Delays make concurrent decoders finish in varying orders. If the sleep is
            // interrupted, the interrupt flag is restored and the scenario result is still
            // returned.
            if (zdrzeni[i] > 0) {
                try {
                    Thread.sleep(zdrzeni[i]);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
            QRCodeResult r = new QRCodeResult();
            switch (co[i]) {
                case SC_RAZITKO:
                    r.qrText = "BIMTech Stamp";
                    return r;
                case SC_CIZI:
                    // A readable code with a different text; the index keeps each such text
                    // distinct, and `ocekavani` skips it like an empty result.
                    r.qrText = "cizi-kod-" + i;
                    return r;
                case SC_PRAZDNO:
                    // Result with no text set; `ocekavani` treats it as nothing found at this
                    // angle.
                    return r;
                case SC_VYJIMKA:
                    throw (FuzzVyjimka) hozeno[i];
                // Reached for `SC_ERROR`; the cast matches what the constructor stored for that
                // code.
                default:
                    throw (FuzzError) hozeno[i];
            }
        }

        /** Očekávaný výsledek: rozhoduje první úhel v pořadí, který razítko najde nebo hodí. */
        String ocekavani() {
            // Walks the angles in table order, and a foreign code or an empty result does not stop
            // the walk. Example: codes {2, 1, 3, 0} expect the exception from 180 degrees even
            // though 270 would find the stamp, and codes {1, 2, 1, 2} expect "nic".
            for (int i = 0; i < uhly.length; i++) {
                if (co[i] == SC_VYJIMKA || co[i] == SC_ERROR) {
                    return "hozeno:" + System.identityHashCode(hozeno[i]);
                }
                if (co[i] == SC_RAZITKO) {
                    return "nalez:BIMTech Stamp@" + uhly[i];
                }
            }
            return "nic";
        }
    }

    /** Výsledek rotací jako řetězec; bez poolu postupně, s poolem souběžně. */
    static String zmer(QRCodeProcessor.DekoderUhlu dekoder, float[] uhly, ExecutorService pool) {
        try {
            // The same decoder instance is used both ways. Its arrays are not changed after
            // construction, so sequential and concurrent runs see identical scenarios.
            QRCodeResult r = pool == null ? QRCodeProcessor.rotacePosobe(dekoder, uhly)
                    : QRCodeProcessor.rotaceSoubezne(dekoder, uhly, pool);
            if (r == null) {
                return "nic";
            }
            // Success is encoded as text plus angle, matching the "nalez:" form of `ocekavani`
            // when the text is the stamp; a foreign code produces its own text and so never equals
            // an expectation.
            return "nalez:" + r.qrText + "@" + r.angle;
        } catch (Throwable t) {
            // `Error`s are caught too. The identity hash shows whether the very instance from the
            // deciding angle reached the caller, rather than one thrown at a later angle.
            return "hozeno:" + System.identityHashCode(t);
        }
    }

    /**
     * Náhodné scénáře pro 1 až 4 vlákna: postupná i souběžná rotace musí dát
     * stejný výsledek jako očekávání scénáře.
     */
    static void fuzzPoradi(int scenaru) {
        float[] uhly = { 0f, 90f, 180f, 270f };
        // One seeded generator serves all pool sizes, so each pool size gets different but
        // repeatable scenarios.
        Random r = new Random(20260902L);
        int odchylek = 0;
        int hotovo = 0;
        // Pool sizes 1 to 4 run the concurrent path with fewer threads than angles as well as with
        // one thread per angle.
        for (int vlaken = 1; vlaken <= 4; vlaken++) {
            ExecutorService pool = Executors.newFixedThreadPool(vlaken);
            try {
                for (int k = 0; k < scenaru; k++) {
                    int[] co = new int[uhly.length];
                    int[] zdrzeni = new int[uhly.length];
                    for (int i = 0; i < uhly.length; i++) {
                        co[i] = r.nextInt(5);
                        // většinou skoro bez zdržení, občas až 50 ms
                        zdrzeni[i] = r.nextInt(10) < 8 ? r.nextInt(2) : r.nextInt(51);
                    }
                    ScenarDekoder d = new ScenarDekoder(uhly, co, zdrzeni);
                    String ceka = d.ocekavani();
                    // A null pool selects the sequential path; both this result and the pooled one
                    // must equal the expectation.
                    String sekv = zmer(d, uhly, null);
                    String soub = zmer(d, uhly, pool);
                    hotovo++;
                    if (!ceka.equals(sekv) || !ceka.equals(soub)) {
                        odchylek++;
                        // vypisuje se jen prvních deset odchylek
                        if (odchylek <= 10) {
                            System.out.println("CHYBA fuzz vlaken=" + vlaken + " scenar="
                                    + Arrays.toString(co) + " ceka=" + ceka + " posobe=" + sekv
                                    + " soubezne=" + soub);
                        }
                    }
                }
            } finally {
                // `shutdownNow` in `finally` stops the pool's worker threads even if the loop
                // throws, so they do not linger for the rest of the run.
                pool.shutdownNow();
            }
        }
        if (odchylek > 0) {
            // All deviations together add only one to `chyb`, unlike `porovnej`, which adds one
            // per failing case.
            chyb++;
        }
        System.out.println("fuzz poradi rotaci: scenaru=" + hotovo + " (4 velikosti poolu x " + scenaru
                + ") odchylek=" + odchylek);
    }

    /**
     * Pass and fail counts of the mapping gate only; `branaMapovani` adds `mapovaniChyb` to `chyb`
     * on every exit, including its early returns.
     */
    static int mapovaniChyb = 0;
    static int mapovaniProslo = 0;

    /** Ohraničující obdélník červených pixelů {x, y, šířka, výška}, nebo null, když žádné nejsou. */
    static int[] znackovyObdelnik(BufferedImage img) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y);
                // A pixel counts as marker red when R is above 128 and G and B are below 128, so
                // the white background and grey edge pixels are ignored.
                if ((rgb >> 16 & 0xff) > 128 && (rgb >> 8 & 0xff) < 128 && (rgb & 0xff) < 128) {
                    if (x < minX) {
                        minX = x;
                    }
                    if (y < minY) {
                        minY = y;
                    }
                    if (x > maxX) {
                        maxX = x;
                    }
                    if (y > maxY) {
                        maxY = y;
                    }
                }
            }
        }
        // `maxX` stays -1 only when no red pixel was found.
        if (maxX < 0) {
            return null;
        }
        // The bounds are inclusive, so one is added to each size: red from x=10 to x=49 gives
        // width 40.
        return new int[] { minX, minY, maxX - minX + 1, maxY - minY + 1 };
    }

    /**
     * Otočí bílý obrázek s červeným blokem, najde blok v otočeném obrázku
     * a ověří, že se zpětně namapuje na původní místo.
     */
    static void mapovaniGeometrie(QRCodeProcessor p, int w, int h, int rx, int ry, int rw, int rh,
            float uhel) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(java.awt.Color.RED);
        g.fillRect(rx, ry, rw, rh);
        g.dispose();

        // The marker is measured in the rotated image and then mapped back using the original
        // width and height, so both the rotation and the inverse mapping are exercised.
        BufferedImage otoceny = p.rotateImage(img, uhel);
        int[] v = znackovyObdelnik(otoceny);
        if (v == null) {
            mapovaniChyb++;
            System.out.println("CHYBA mapovani: blok " + rw + "x" + rh + " zmizel po otoceni o " + uhel);
            return;
        }
        Rectangle zpet = QRCodeProcessor.doSoustavyOriginalu(v[0], v[1], v[2], v[3], uhel, w, h);

        // tolerance jednoho pixelu na zaokrouhlení
        int dx = Math.abs(zpet.x - rx);
        int dy = Math.abs(zpet.y - ry);
        int dw = Math.abs(zpet.width - rw);
        int dh = Math.abs(zpet.height - rh);
        // Position and size may each be off by one pixel to absorb rounding.
        if (dx <= 1 && dy <= 1 && dw <= 1 && dh <= 1) {
            mapovaniProslo++;
        } else {
            mapovaniChyb++;
            System.out.println("CHYBA mapovani obraz=" + w + "x" + h + " uhel=" + uhel + " blok="
                    + rx + "," + ry + " " + rw + "x" + rh + " zpet=" + zpet.x + "," + zpet.y + " "
                    + zpet.width + "x" + zpet.height);
        }
    }

    /** Bílé plátno se zkušebním QR o straně <code>strana</code> na pozici (px, py); null při chybě. */
    static BufferedImage platnoSQr(int w, int h, int px, int py, int strana) {
        try {
            // Any `Throwable` is caught, including `setRGB` outside the canvas when the code does
            // not fit, and null is returned for the caller to report.
            BitMatrix m =
                    new QRCodeWriter().encode("BIMTech Stamp", BarcodeFormat.QR_CODE, strana, strana);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.dispose();
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    // Modules are copied over the matrix's own width and height, with (px, py) as
                    // its top-left corner.
                    img.setRGB(px + x, py + y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            return img;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Porovná dva obdélníky s tolerancí <code>tol</code> pixelů; chybějící obdélník je chyba. */
    static void porovnejObdelnik(String co, Rectangle a, Rectangle b, int tol) {
        // A missing rectangle, such as a decode that found nothing, counts as a mapping failure
        // rather than being skipped.
        if (a == null || b == null) {
            mapovaniChyb++;
            System.out.println("CHYBA mapovani " + co + ": obdelnik chybi (a=" + a + ", b=" + b + ")");
            return;
        }
        // The tolerance applies to x, y, width and height separately.
        if (Math.abs(a.x - b.x) <= tol && Math.abs(a.y - b.y) <= tol
                && Math.abs(a.width - b.width) <= tol && Math.abs(a.height - b.height) <= tol) {
            mapovaniProslo++;
        } else {
            mapovaniChyb++;
            System.out.println("CHYBA mapovani " + co + ": " + a.x + "," + a.y + " " + a.width + "x"
                    + a.height + " != " + b.x + "," + b.y + " " + b.width + "x" + b.height
                    + " (tolerance " + tol + " px)");
        }
    }

    /** Největší nárůst obalu bloku při úhlu 0,2 stupně. */
    static int narustMalyUhel = 0;

    /**
     * Otočí rohy bloku o libovolný úhel kolem středu ve zvětšeném plátně a ověří,
     * že zpětně namapovaný obal původní blok obsahuje; při 0,2 stupně nesmí obal
     * narůst o víc než 4 px.
     */
    static void mapovaniLibovolnyUhel(int w, int h, int bx, int by, int bw, int bh, float uhel) {
        double rad = Math.toRadians(uhel);
        // Size of the canvas that holds the rotated image; for example, 400x175 at 45 degrees
        // gives floor(575*0.7071) = 406 for both sides.
        int novaSirka = (int) Math.floor(w * Math.abs(Math.cos(rad)) + h * Math.abs(Math.sin(rad)));
        int novaVyska = (int) Math.floor(h * Math.abs(Math.cos(rad)) + w * Math.abs(Math.sin(rad)));
        AffineTransform t = new AffineTransform();
        // Integer division centres the original in that canvas: in the example the shift is
        // (406-400)/2 = 3 and (406-175)/2 = 115, and the rotation is about the original centre
        // (200, 87).
        t.translate((novaSirka - w) / 2, (novaVyska - h) / 2);
        t.rotate(rad, w / 2, h / 2);

        // The four block corners as x, y pairs, with the far edges at bx+bw and by+bh, so their
        // rotated hull is the area the rotated block covers.
        double[] rohy = { bx, by, bx + bw, by, bx + bw, by + bh, bx, by + bh };
        t.transform(rohy, 0, rohy, 0, 4);
        double minX = rohy[0];
        double maxX = rohy[0];
        double minY = rohy[1];
        double maxY = rohy[1];
        for (int i = 2; i < rohy.length; i += 2) {
            minX = Math.min(minX, rohy[i]);
            maxX = Math.max(maxX, rohy[i]);
            minY = Math.min(minY, rohy[i + 1]);
            maxY = Math.max(maxY, rohy[i + 1]);
        }

        // The hull of the rotated corners is passed to `doSoustavyOriginalu` as if it had been
        // detected in the rotated canvas.
        Rectangle zpet = QRCodeProcessor.doSoustavyOriginalu((float) minX, (float) minY,
                (float) (maxX - minX), (float) (maxY - minY), uhel, w, h);
        String co = "uhel " + uhel + " obrazek " + w + "x" + h + " blok " + bx + "," + by + " " + bw + "x" + bh;

        // Containment with one pixel of slack on every side: the returned box may start at most
        // one pixel right of or below the block, and end at most one pixel short of it.
        if (zpet.x > bx + 1 || zpet.y > by + 1
                || zpet.x + zpet.width + 1 < bx + bw || zpet.y + zpet.height + 1 < by + bh) {
            mapovaniChyb++;
            System.out.println("CHYBA mapovani " + co + ": vraceny " + zpet.x + "," + zpet.y + " "
                    + zpet.width + "x" + zpet.height + " neobsahuje puvodni blok");
        } else {
            mapovaniProslo++;
        }

        // Exact float comparison works because the angle comes from the same `0.2f` literal in
        // `branaMapovani`.
        if (uhel == 0.2f) {
            // The largest growth over all blocks is kept for the summary line; the check itself
            // allows 4 px of growth in width and in height.
            int narust = Math.max(zpet.width - bw, zpet.height - bh);
            if (narust > narustMalyUhel) {
                narustMalyUhel = narust;
            }
            if (zpet.width <= bw + 4 && zpet.height <= bh + 4) {
                mapovaniProslo++;
            } else {
                mapovaniChyb++;
                System.out.println("CHYBA mapovani " + co + ": obal narostl o " + narust
                        + " px, vic nez 2 px na stranu");
            }
        }
    }

    /**
     * Brána mapování obdélníků: pravoúhlé i nepravoúhlé rotace, poloha nalezeného
     * QR, klidová zóna, zmáčknuté obrázky a síto kandidátů zmáčknutí.
     */
    static void branaMapovani(QRCodeProcessor p) {
        // Sizes cover both orientations, sizes one pixel larger than others, a square, a tiny
        // 33x17 image and a wide 1654x300 one.
        int[][] obrazky = { { 400, 175 }, { 175, 400 }, { 401, 176 }, { 200, 200 }, { 33, 17 },
                { 1654, 300 } };
        int[][] bloky = { { 10, 5, 40, 20 }, { 3, 60, 17, 9 }, { 0, 0, 12, 12 } };
        float[] uhly = { 0f, 90f, 180f, 270f };
        for (int[] o : obrazky) {
            for (int[] b : bloky) {
                // Example: block {10, 5, 40, 20} ends at x=50, beyond the 33 px width, so the
                // 33x17 image is tested only with the 12x12 block at the origin.
                if (b[0] + b[2] > o[0] || b[1] + b[3] > o[1]) {
                    continue; // blok do obrázku nesedí, tuhle kombinaci přeskočíme
                }
                for (float u : uhly) {
                    mapovaniGeometrie(p, o[0], o[1], b[0], b[1], b[2], b[3], u);
                }
            }
        }

        float[] divneUhly = { 0.2f, 5f, 45f };
        for (int[] o : obrazky) {
            for (int[] b : bloky) {
                if (b[0] + b[2] > o[0] || b[1] + b[3] > o[1]) { continue; }
                for (float u : divneUhly) { mapovaniLibovolnyUhel(o[0], o[1], b[0], b[1], b[2], b[3], u); }
            }
        }
        System.out.println("mapovani nepravouhle uhly: nejvetsi narust obalu pri 0,2 stupne = "
                + narustMalyUhel + " px");

        int strana = 240;
        // A 700x380 canvas with a 240 px code at (55, 30) leaves a margin on every side for the
        // later framing and squeezing checks.
        BufferedImage platno = platnoSQr(700, 380, 55, 30, strana);
        if (platno == null) {
            mapovaniChyb++;
            System.out.println("CHYBA mapovani: zkusebni QR se nepodarilo vyrobit");
            // Early exits still move the mapping failures into `chyb` so that `main` sees them.
            chyb += mapovaniChyb;
            return;
        }
        QRCodeResult r0 = p.decodeImage(platno, false, 0f);
        if (r0 == null || r0.qrCodeRect == null) {
            mapovaniChyb++;
            System.out.println("CHYBA mapovani: QR se nenaslo ani pri uhlu 0");
            chyb += mapovaniChyb;
            return;
        }
        // při úhlu 0 musí střed obdélníku sedět na střed vloženého QR a obdélník musí být čtvercový
        int ocekStredX = 55 + strana / 2;
        int ocekStredY = 30 + strana / 2;
        // The expected centre is 55+120 = 175 and 30+120 = 150; the found rectangle must hit it
        // within one pixel, and its sides may differ by at most one pixel.
        int stredX = r0.qrCodeRect.x + r0.qrCodeRect.width / 2;
        int stredY = r0.qrCodeRect.y + r0.qrCodeRect.height / 2;
        if (Math.abs(stredX - ocekStredX) > 1 || Math.abs(stredY - ocekStredY) > 1
                || Math.abs(r0.qrCodeRect.width - r0.qrCodeRect.height) > 1) {
            mapovaniChyb++;
            System.out.println("CHYBA mapovani uhel 0: stred " + stredX + "," + stredY + " != "
                    + ocekStredX + "," + ocekStredY + " nebo obdelnik neni ctvercovy ("
                    + r0.qrCodeRect.width + "x" + r0.qrCodeRect.height + ")");
        } else {
            mapovaniProslo++;
        }

        // ostatní pravoúhlé rotace musí vrátit stejný obdélník jako úhel 0
        for (float u : new float[] { 90f, 180f, 270f }) {
            // Decoding the same upright canvas from 90, 180 and 270 must report the rectangle in
            // the original coordinates, matching angle 0 within a pixel.
            QRCodeResult r = p.decodeImage(platno, false, u);
            porovnejObdelnik("uhel " + u, r == null ? null : r.qrCodeRect, r0.qrCodeRect, 1);
        }

        // s přidanou klidovou zónou musí obdélník po odečtení rámu sedět na původní
        int ram = PdfImageProcessor.sirkaKlidoveZony(platno.getWidth(), platno.getHeight());
        BufferedImage sRamem = PdfImageProcessor.pridejKlidovouZonu(platno, ram);
        for (float u : uhly) {
            QRCodeResult r = p.decodeImage(sRamem, false, u);
            Rectangle q = r == null ? null : r.qrCodeRect;
            if (q != null) {
                q = new Rectangle(q.x - ram, q.y - ram, q.width, q.height);
            }
            porovnejObdelnik("ram uhel " + u, q, r0.qrCodeRect, 1);
        }

        // svisle zmáčknuté i roztažené plátno: obdélník se očekává přepočtený na zmáčknutou výšku
        PdfImageProcessor pip = new PdfImageProcessor(p);
        double[] zmacknuti = { 1.5, 2.2, 1.0 / 1.5 };
        for (double z : zmacknuti) {
            // Example: z=1.5 gives height round(380/1.5) = 253 and sy = 253/380, about 0.666;
            // z=1/1.5 stretches the height to 570.
            int novaVyska = (int) Math.round(platno.getHeight() / z);
            BufferedImage zmackly = PdfImageProcessor.roztahni(platno, platno.getWidth(), novaVyska);
            // The components carry the unsqueezed size and zero for the other two values; the test
            // judges `pruchodZmacknuti` only by the rectangle it returns.
            PdfImageProcessor.MatrixComponents comp =
                    new PdfImageProcessor.MatrixComponents(platno.getWidth(), platno.getHeight(),
                            0.0, 0.0);
            QRCodeResult r = pip.pruchodZmacknuti(zmackly, comp);
            double sy = (double) novaVyska / platno.getHeight();
            // Only y and height are scaled by sy; x and width stay as found at angle 0, since only
            // the height was changed.
            Rectangle ocek = new Rectangle(r0.qrCodeRect.x,
                    (int) Math.round(r0.qrCodeRect.y * sy),
                    r0.qrCodeRect.width,
                    (int) Math.round(r0.qrCodeRect.height * sy));
            // Three pixels of tolerance absorb the rounding in resampling and in y*sy.
            porovnejObdelnik("zmacknuti /" + z, r == null ? null : r.qrCodeRect, ocek, 3);
        }

        // síto: očekávaný počet kandidátů zmáčknutí pro rozměry {šířka, výška, počet}
        int[][] sito = { { 1374, 620, 1 },
                { 620, 1374, 1 },
                { 300, 200, 1 },
                { 1000, 100, 0 },
                { 40, 24, 0 },
                { 300, 299, 0 } };
        // Each row gives width, height and the expected candidate count, with the last three
        // arguments at zero; a mismatch prints the actual count.
        for (int[] s : sito) {
            int kolik =
                    PdfImageProcessor.kandidatiZmacknuti(s[0], s[1], 0.0, 0.0, 0.0).size();
            if (kolik != s[2]) {
                mapovaniChyb++;
                System.out.println("CHYBA sito ctverce " + s[0] + "x" + s[1] + ": kandidatu "
                        + kolik + " != " + s[2]);
            } else {
                mapovaniProslo++;
            }
        }
        // velký obrázek: právě jeden kandidát s menším počtem pixelů než originál
        int vw = 9921;
        int vh = 7016;
        // With 0.707 as the first extra argument, 9921x7016 must yield exactly one candidate whose
        // pixel count is below the original 69605736.
        List<int[]> velke =
                PdfImageProcessor.kandidatiZmacknuti(vw, vh, 0.707, 0.0, 0.0);
        long pxOrig = (long) vw * vh;
        // Both pixel counts are compared as long values.
        if (velke.size() != 1 || (long) velke.get(0)[0] * velke.get(0)[1] >= pxOrig) {
            mapovaniChyb++;
            System.out.println("CHYBA velky obrazek " + vw + "x" + vh + ": kandidatu "
                    + velke.size()
                    + (velke.isEmpty() ? "" : " prvni " + velke.get(0)[0] + "x" + velke.get(0)[1]));
        } else {
            mapovaniProslo++;
        }
        System.out.println("mapovani obdelniku: proslo=" + mapovaniProslo + " chyb="
                + mapovaniChyb);
        chyb += mapovaniChyb;
    }

    public static void main(String[] args) {
        QRCodeProcessor p = new QRCodeProcessor();

        int[] typy = {
                BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_INT_ARGB,
                BufferedImage.TYPE_INT_ARGB_PRE, BufferedImage.TYPE_INT_BGR,
                BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_4BYTE_ABGR,
                BufferedImage.TYPE_4BYTE_ABGR_PRE,
                BufferedImage.TYPE_BYTE_GRAY, BufferedImage.TYPE_USHORT_GRAY,
                BufferedImage.TYPE_USHORT_565_RGB, BufferedImage.TYPE_USHORT_555_RGB,
                BufferedImage.TYPE_BYTE_BINARY, BufferedImage.TYPE_BYTE_INDEXED
        };

        // malé a okrajové rozměry včetně lichých a téměř čtvercových
        int[][] rozmery = {
                { 1, 1 }, { 1, 5 }, { 5, 1 }, { 2, 2 }, { 3, 3 }, { 4, 4 }, { 2, 3 },
                { 3, 2 }, { 7, 4 }, { 4, 7 }, { 8, 5 }, { 5, 8 }, { 9, 9 }, { 16, 9 },
                { 9, 16 }, { 33, 17 }, { 17, 33 }, { 64, 64 }, { 100, 37 }, { 37, 100 },
                { 128, 129 }, { 129, 128 }
        };
        float[] uhly = { 0f, 90f, 180f, 270f };

        for (int typ : typy) {
            for (int[] wh : rozmery) {
                for (float uhel : uhly) {
                    // The full grid is 13 types x 22 sizes x 4 angles = 1144 comparisons.
                    porovnej(p, wh[0], wh[1], typ, uhel);
                }
            }
        }

        // náhodné rozměry, typy a úhly
        Random r = new Random(12345);
        for (int k = 0; k < 400; k++) {
            // Sizes run from 1 to 220 inclusive, so zero-size images are never requested.
            int w = 1 + r.nextInt(220);
            int h = 1 + r.nextInt(220);
            int typ = typy[r.nextInt(typy.length)];
            float uhel = uhly[r.nextInt(uhly.length)];
            porovnej(p, w, h, typ, uhel);
        }

        // velké obrázky
        int[][] velke = { { 1000, 999 }, { 999, 1000 }, { 1024, 768 }, { 768, 1024 },
                { 1001, 1001 } };
        // Large sizes are paired with only four of the types.
        for (int[] wh : velke) {
            for (int typ : new int[] { BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_BYTE_GRAY,
                    BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_3BYTE_BGR }) {
                for (float uhel : uhly) {
                    porovnej(p, wh[0], wh[1], typ, uhel);
                }
            }
        }

        // nepravoúhlé a záporné úhly nesmějí jít rychlou cestou
        BufferedImage img = obrazek(20, 30, BufferedImage.TYPE_INT_RGB, 1L);
        // Angles just off a quarter turn, a negative quarter turn and 359 must all decline the
        // fast path, so -90 is expected not to be treated as 270.
        float[] divne = { 45f, 90.5f, 359f, -90f, 1f };
        for (float u : divne) {
            byte[] jas = new QRCodeProcessor.JasCache(img).jasProUhel(u, new int[2]);
            if (jas != null) {
                chyb++;
                System.out.println("CHYBA uhel " + u + " nesmi jit rychlou cestou");
            }
        }

        // `branaMapovani` and `fuzzPoradi` add to `chyb`, which is read only after every part has
        // run.
        branaMapovani(p);

        poradiRotaci(p);

        int scenaru = 500;
        fuzzPoradi(scenaru);

        System.out.println("shodnych=" + proslo + " chyb=" + chyb + " (z toho pomalou cestou="
                + pomalouCestou + ")");
        System.out.println(chyb == 0 ? "VYSLEDEK: OK" : "VYSLEDEK: SELHALO");
        // Exit code 1 marks any counted failure; `System.exit` also ends any threads still
        // running.
        System.exit(chyb == 0 ? 0 : 1);
    }
}
