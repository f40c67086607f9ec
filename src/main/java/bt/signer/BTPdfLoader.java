/*
 * Thin static wrapper that opens a PDF file with PDFBox; parse failures surface as IOException.
 */
package bt.signer;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Nacteni PDF dokumentu ze souboru.
 */
public final class BTPdfLoader {

    private BTPdfLoader() {}

    /** Nacte dokument; volajici ho zavira. */
    public static PDDocument loadPDF(File pdf) throws IOException {
        return PDDocument.load(pdf);
    }
}
