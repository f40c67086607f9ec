/*
 * Batch harness that converts every PDF file in an input directory to PDF/A-3b in an output
 * directory. After conversion it reopens each result and, unless BT_SKIP_NACR is "1", sends it to
 * the National Archive validator. Files that fail validation go into the static map, which is
 * written to output.log and printed once the batch ends. Conversion errors are printed per file
 * and do not stop the loop.
 */
package bt.signer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Bulk conversion harness: converts every PDF in a test directory to
 * PDF/A-3b and, unless BT_SKIP_NACR=1 is set, validates each result with
 * the National Archive validator. Non-compliant files are appended to
 * output.log.
 */
public class BTPDFToPDFA3ConversionTester {

    /**
     * Key is the input file and value is its name. Files that throw during conversion or loading
     * never enter this map.
     */
    static Map<File, String> fileComplianceMap = new HashMap<>();

    /**
     * Logs non-compliant files to a log file.
     */
    public static void logNonCompliantFiles(Map<File, String> fileComplianceMap, String logFilePath) {
        // Opens in append mode. main calls this once after the batch, so each run adds its list
        // once.
        try (FileWriter writer = new FileWriter(logFilePath, true)) {
            // Writes two sections: the bare file names, then each name with its stored status.
            writer.write("\nNon compliant Files:\n");
            for (File file : fileComplianceMap.keySet()) {
                writer.write("File: " + file.getName() + "\n");
            }
            writer.write("\nNon compliant Files Reasons:\n");
            for (Map.Entry<File, String> entry : fileComplianceMap.entrySet()) {
                writer.write("File: " + entry.getKey().getName() + " - Status: " + entry.getValue() + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the last non-compliant file's reason to the log.
     */
    public static void logLastNonCompliantFile(Map<File, String> fileComplianceMap, String logFilePath) {
        // Nothing is written for an empty map.
        if (fileComplianceMap.isEmpty()) {
            return;
        }
        Map.Entry<File, String> lastEntry = null;
        for (Map.Entry<File, String> entry : fileComplianceMap.entrySet()) {
            lastEntry = entry;
        }
        if (lastEntry != null) {
            try (FileWriter writer = new FileWriter(logFilePath, true)) {
                writer.write("\nLast Non-compliant File:\n");
                writer.write("File: " + lastEntry.getKey().getName() + "\n");
                writer.write("Reason: " + lastEntry.getValue() + "\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) {
        try {
            // The system temporary directory.
            Path tempDirectory = Paths.get(System.getProperty("java.io.tmpdir"));

            BTPDFToPDFA3bConverter converter = new BTPDFToPDFA3bConverter();

            // The first argument is the input directory and the second the output directory;
            // missing arguments fall back to relative defaults.
            File inputDirectory = new File(args.length > 0 ? args[0] : ".\\testni\\");
            File outputDirectory = new File(args.length > 1 ? args[1] : ".\\testy\\outputa3b\\");

            // BT_SKIP_NACR=1 skips the National Archive validation of the converted files.
            boolean skipNacr = "1".equals(System.getenv("BT_SKIP_NACR"));
            if (skipNacr) {
                System.out.println("BT_SKIP_NACR=1: National Archive validation skipped, nothing is uploaded.");
            }

            if (!inputDirectory.exists() || !inputDirectory.isDirectory()) {
                System.err.println("Input directory does not exist or is not a directory.");
                return;
            }

            if (!outputDirectory.exists()) {
                outputDirectory.mkdirs();
            }

            // The filter matches the .pdf suffix case-insensitively and does not descend into
            // subdirectories. listFiles returns null on an I/O error, which the next check treats
            // like an empty directory.
            File[] files = inputDirectory.listFiles((dir, name) -> name.toLowerCase().endsWith(".pdf"));
            if (files == null || files.length == 0) {
                System.out.println("No PDF files found in the directory.");
                return;
            }

            for (File file : files) {
                // Output files keep the input name with an "output_" prefix, so a rerun overwrites
                // the previous results.
                File outputFile = new File(outputDirectory, "output_" + file.getName());
                System.out.println("Processing file: " + file.getName());

                try {
                    converter.convertToPDFA3b(tempDirectory, file, outputFile);
                    System.out.println("Successfully converted: " + file.getName());

                    new BTPdfValidator();
                    // Reloading the written file confirms it parses. A load failure lands in the
                    // per-file catch and is reported as a failed conversion.
                    PDDocument doc = PDDocument.load(outputFile);
                    doc.close();

                    // Third-party service call -- never when skipNacr is set.
                    boolean nacrCompliant = true;
                    if (!skipNacr) {
                        nacrCompliant = BTPDFA3bNationalArchiveCZValidator.validatePDF(outputFile, "3b");
                    }

                    if (!nacrCompliant) {
                        fileComplianceMap.put(file, file.getName());
                    }

                } catch (Exception e) {
                    System.err.println("Failed to convert: " + file.getName());
                    e.printStackTrace();
                }
            }

            // output.log is appended to only when something failed validation; the console header
            // below is printed either way.
            if (!fileComplianceMap.isEmpty()) {
                logNonCompliantFiles(fileComplianceMap, "output.log");
            }
            System.out.println("\nNon-compliant Files:");
            for (Map.Entry<File, String> entry : fileComplianceMap.entrySet()) {
                System.out.println("File: " + entry.getKey().getName());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
