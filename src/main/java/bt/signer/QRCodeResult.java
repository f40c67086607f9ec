package bt.signer;

import java.awt.Rectangle;

/**
 * Vysledek dekodovani QR kodu v obrazku.
 */
public class QRCodeResult {
    /** Nastavuje PdfImageProcessor: text i obdelnik jsou k dispozici. */
    public boolean isQrCodeFound;
    /** Dekodovany text, null dokud se nic neprecetlo. */
    public String qrText;
    /** Obdelnik QR kodu v pixelech puvodniho obrazku, null dokud se kod nenajde. */
    public Rectangle qrCodeRect;
    /** Uhel otoceni ve stupnich, pri kterem se kod precetl. */
    public float angle;
}
