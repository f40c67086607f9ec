package bt.signer;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.pdfbox.contentstream.PDContentStream;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

/**
 * ICC-related helpers for the PDF/A-3b pipeline.
 *
 * <p>Three concerns live here:</p>
 * <ol>
 *   <li><b>Color-space determination</b> &mdash; {@link #determinePrimaryColorSpaceAsRGB(PDDocument)}
 *       and {@link #usesDeviceCMYK(PDDocument)} tell the pipeline whether the document is CMYK.</li>
 *   <li><b>Image color-space handling</b> &mdash; {@link #embedICCProfileForImage(PDDocument, PDImageXObject, boolean)}
 *       assigns an ICC color space to a single image.</li>
 *   <li><b>Document-wide ICC policy</b> &mdash; {@link #addDefaultColorSpaceForDeviceUsage}
 *       adds {@code /DefaultRGB}/{@code /DefaultCMYK} wherever a resource dictionary uses the ambiguous
 *       Device-color spaces, {@link #setOutputIntent} writes an OutputIntent, and
 *       {@code setDefaultRGBInResources}/{@code setDefaultCMYKColorSpace} replace remaining Device*
 *       color spaces with the default ICC-based color space.</li>
 * </ol>
 */
public class BTPDFA3bIntentHandler {

    private static final String ICC_RGB_PROFILE_RESOURCE = "/sRGB2014.icc";
    private static final String ICC_CMYK_PROFILE_RESOURCE = "/USWebCoatedSWOP.icc";

    /** Upper bound for nested form-XObject / pattern recursion. */
    private static final int MAX_DEVICE_SCAN_DEPTH = 64;

    /**
     * Determines the primary color space of the document, preferring an existing OutputIntent profile
     * and otherwise guessing from the page resources.
     *
     * @param document The PDF document.
     * @return {@code "RGB"}, {@code "CMYK"}, {@code "Gray"}, {@code "Unknown"} or a description of
     *         another component count.
     * @throws IOException if reading the profile/resources fails.
     */
    public static String determinePrimaryColorSpaceAsRGB(PDDocument document) throws IOException {
        PDDocumentCatalog catalog = document.getDocumentCatalog();
        List<PDOutputIntent> outputIntents = catalog.getOutputIntents();

        if (!outputIntents.isEmpty()) {
            // Intents without a destination profile are skipped. The first intent that has one
            // decides the result, and later intents are ignored.
            for (PDOutputIntent intent : outputIntents) {
                COSStream destOutputProfile = intent.getDestOutputIntent();
                if (destOutputProfile != null) {
                    // `ICC_Profile.getInstance` throws `IllegalArgumentException` when the stream
                    // holds no valid ICC data. This is not an `IOException`.
                    ICC_Profile iccProfile;
                    try (InputStream profileStream = destOutputProfile.createInputStream()) {
                        iccProfile = ICC_Profile.getInstance(profileStream);
                    }
                    int numComponents = iccProfile.getNumComponents();
                    if (numComponents == 3) {
                        return "RGB";
                    } else if (numComponents == 4) {
                        return "CMYK";
                    } else {
                        // For example, a 1-component gray profile yields "Other Color Space: 1
                        // components".
                        return "Other Color Space: " + numComponents + " components";
                    }
                }
            }
        }

        // No output intent carries a profile, so the result is estimated from page-level
        // resources.
        return guessPrimaryColorSpace(document);
    }

    private static String guessPrimaryColorSpace(PDDocument document) throws IOException {
        int cmykCount = 0;
        int rgbCount = 0;
        int grayCount = 0;

        // Only top-level page resources are counted, not nested forms or patterns. A dictionary
        // shared by several pages is counted once per page. ICC-based spaces are not counted at
        // all.
        for (PDPage page : document.getPages()) {
            PDResources resources = page.getResources();
            if (resources == null) {
                continue;
            }

            for (COSName colorSpaceName : resources.getColorSpaceNames()) {
                PDColorSpace colorSpace = resources.getColorSpace(colorSpaceName);
                if (colorSpace instanceof PDDeviceCMYK) {
                    cmykCount++;
                } else if (colorSpace instanceof PDDeviceRGB) {
                    rgbCount++;
                } else if (colorSpace instanceof PDDeviceGray) {
                    grayCount++;
                }
            }

            for (COSName xObjectName : resources.getXObjectNames()) {
                PDXObject xObject = resources.getXObject(xObjectName);
                if (xObject instanceof PDImageXObject) {
                    PDImageXObject image = (PDImageXObject) xObject;
                    PDColorSpace colorSpace = image.getColorSpace();
                    if (colorSpace instanceof PDDeviceCMYK) {
                        cmykCount++;
                    } else if (colorSpace instanceof PDDeviceRGB) {
                        rgbCount++;
                    } else if (colorSpace instanceof PDDeviceGray) {
                        grayCount++;
                    }
                }
            }
        }

        // A strict majority is required. For example, 2 CMYK, 2 RGB and 0 gray gives "Unknown", as
        // do all-zero counts.
        if (cmykCount > rgbCount && cmykCount > grayCount) {
            return "CMYK";
        } else if (rgbCount > cmykCount && rgbCount > grayCount) {
            return "RGB";
        } else if (grayCount > cmykCount && grayCount > rgbCount) {
            return "Gray";
        } else {
            return "Unknown";
        }
    }

    /**
     * Creates a generic ICC-based color space for the given document.
     *
     * @param doc   The PDF document.
     * @param isCMYK Whether the color space should be CMYK.
     * @return The ICC-based color space.
     * @throws IOException if the ICC profile cannot be read.
     */
    public static PDICCBased createICCBasedColorSpace(PDDocument doc, boolean isCMYK) throws IOException {
        String iccProfilePath = isCMYK ? ICC_CMYK_PROFILE_RESOURCE : ICC_RGB_PROFILE_RESOURCE;
        try (InputStream iccProfile = BTPDFA3bIntentHandler.class.getResourceAsStream(iccProfilePath)) {
            if (iccProfile == null) {
                // A missing bundled profile surfaces as `IllegalArgumentException`, not
                // `IOException`.
                throw new IllegalArgumentException("ICC profile not found in resources: " + iccProfilePath);
            }
            PDStream iccStream = new PDStream(doc, iccProfile);
            COSStream cosStream = iccStream.getCOSObject();
            // `/N` must match the embedded profile, 4 for CMYK and 3 for RGB. Each call embeds a
            // new profile stream in the document.
            cosStream.setInt(COSName.N, isCMYK ? 4 : 3);
            COSArray iccArray = new COSArray();
            iccArray.add(COSName.ICCBASED);
            iccArray.add(cosStream);
            return PDICCBased.create(iccArray, new PDResources());
        }
    }

    /**
     * Converts an InputStream to a byte array.
     *
     * @param input The InputStream.
     * @return The byte array.
     * @throws IOException if reading fails.
     */
    private static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int bytesRead;
        // Reads in 1024-byte chunks until end of stream. The stream is not closed here.
        while ((bytesRead = input.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, bytesRead);
        }
        return buffer.toByteArray();
    }

    /**
     * Sets the default RGB color space for the document.
     *
     * @param doc The PDF document.
     * @throws IOException           if loading or processing the ICC profile fails.
     * @throws IllegalArgumentException if the ICC profile does not match the RGB color space.
     */
    public void setDefaultRGBColorSpace(PDDocument doc) throws IOException {
        try (InputStream colorProfile = getClass().getResourceAsStream(ICC_RGB_PROFILE_RESOURCE)) {
            if (colorProfile == null) {
                throw new IllegalArgumentException("RGB ICC profile not found in resources: " + ICC_RGB_PROFILE_RESOURCE);
            }
            COSArray iccArray = createICCArray(doc, colorProfile, false); // false = RGB
            PDICCBased iccBased = PDICCBased.create(iccArray, new PDResources());
            // The component check runs before any resource is written. A profile with the wrong
            // component count throws and leaves the document unchanged.
            checkICCProfileComponents(iccBased, true); // true = RGB CHECK
            // Writes a `/ColorSpace` entry named `/DeviceRGB` pointing at the ICC space. Pages
            // without resources get a new dictionary.
            updatePageResources(doc, COSName.DEVICERGB, iccBased);
            setRGBColorSpaceForAnnotations(doc, iccBased);
            setRGBColorSpaceForFormFields(doc, iccBased);
        }
    }

    /**
     * Sets the default CMYK color space for the document.
     *
     * @param doc The PDF document.
     * @throws IOException          if loading or processing the ICC profile fails.
     * @throws IllegalArgumentException if the ICC profile does not match the CMYK color space.
     */
    public void setDefaultCMYKColorSpace(PDDocument doc) throws IOException {
        try (InputStream colorProfile = getClass().getResourceAsStream(ICC_CMYK_PROFILE_RESOURCE)) {
            if (colorProfile == null) {
                throw new IllegalArgumentException("CMYK ICC profile not found in resources: "
                    + ICC_CMYK_PROFILE_RESOURCE);
            }
            COSArray iccArray = createICCArray(doc, colorProfile, true); // true = CMYK
            PDICCBased iccBased = PDICCBased.create(iccArray, new PDResources());
            checkICCProfileComponents(iccBased, false); // false = CMYK CHECK
            // For CMYK only page resources are updated. Annotations and form-field resources are
            // not touched.
            updatePageResources(doc, COSName.DEVICECMYK, iccBased);
        }
    }

    /**
     * Checks if the ICC profile matches the expected number of components.
     *
     * @param iccBased The ICC-based color space.
     * @param isRGB    Whether the profile should be RGB.
     * @throws IllegalArgumentException if the ICC profile does not match the expected components.
     */
    public void checkICCProfileComponents(PDICCBased iccBased, boolean isRGB) {
        int expectedComponents = isRGB ? 3 : 4;
        if (iccBased.getNumberOfComponents() != expectedComponents) {
            throw new IllegalArgumentException(
                "ICC Profile does not match expected component count: " + expectedComponents);
        }
    }

    /**
     * Sets the RGB color space for annotations.
     *
     * @param doc The PDF document.
     * @param iccBased The ICC-based color space.
     * @throws IOException if updating resources fails.
     */
    public void setRGBColorSpaceForAnnotations(PDDocument doc, PDICCBased iccBased) throws IOException {
        for (PDPage page : doc.getPages()) {
            for (PDAnnotation annot : page.getAnnotations()) {
                PDAppearanceDictionary appearanceDictionary = annot.getAppearance();
                if (appearanceDictionary != null) {
                    // Only a normal appearance that is a single stream is handled. State-dependent
                    // appearance subdictionaries yield null and are skipped.
                    PDAppearanceStream appearanceStream = getAppearanceStream(appearanceDictionary);
                    if (appearanceStream != null) {
                        PDResources resources = ensureResourcesExist(appearanceStream);
                        resources.put(COSName.DEVICERGB, iccBased);
                    }
                }
            }
        }
    }

    /**
     * Sets the RGB color space for form fields.
     *
     * @param doc The PDF document.
     * @param iccBased The ICC-based color space.
     * @throws IOException if updating resources fails.
     */
    public void setRGBColorSpaceForFormFields(PDDocument doc, PDICCBased iccBased) throws IOException {
        PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();
        if (acroForm != null) {
            PDResources resources = acroForm.getDefaultResources();
            if (resources != null) {
                // An AcroForm without default resources is left as is; no dictionary is created.
                resources.put(COSName.DEVICERGB, iccBased);
            }
        }
    }

    /**
     * Sets the OutputIntent of the document.
     *
     * @param doc           The PDF document.
     * @param isCmyk        Whether the document is CMYK.
     * @throws IOException if loading or processing the ICC profile fails.
     * @throws IllegalArgumentException if the ICC profile is invalid.
     */
    public void setOutputIntent(PDDocument doc, boolean isCmyk) throws IOException {
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        // Existing output intents are discarded, so the catalog ends up with exactly the one added
        // below.
        catalog.setOutputIntents(new ArrayList<>());

        String iccProfileResource = isCmyk ? ICC_CMYK_PROFILE_RESOURCE : ICC_RGB_PROFILE_RESOURCE;

        try (InputStream colorProfile = getClass().getResourceAsStream(iccProfileResource)) {
            if (colorProfile == null) {
                throw new IllegalArgumentException("ICC profile not found: " + iccProfileResource);
            }
            // Consumes the first stream; the OutputIntent needs a freshly opened stream below.
            COSArray iccArray = createICCArray(doc, colorProfile, isCmyk);
            PDICCBased iccBased = PDICCBased.create(iccArray, new PDResources());
            int expected = isCmyk ? 4 : 3;
            // A mismatch throws before the catalog receives a new intent, but after the old
            // intents were already cleared.
            if (iccBased.getNumberOfComponents() != expected) {
                throw new IllegalArgumentException("ICC /N mismatch. Expected " + expected
                    + " got " + iccBased.getNumberOfComponents());
            }
        }

        try (InputStream colorProfile = getClass().getResourceAsStream(iccProfileResource)) {
            if (colorProfile == null) {
                throw new IllegalArgumentException("ICC profile not found for OutputIntent: " + iccProfileResource);
            }
            PDOutputIntent oi = new PDOutputIntent(doc, colorProfile);

            if (isCmyk && ICC_CMYK_PROFILE_RESOURCE.toLowerCase(Locale.ROOT).contains("swop")) {
                oi.setInfo("US Web Coated (SWOP) v2");
                oi.setOutputConditionIdentifier("US Web Coated (SWOP) v2");
                oi.setOutputCondition("US Web Coated (SWOP) v2");
                oi.setRegistryName("http://www.color.org");
            } else if (!isCmyk) {
                oi.setInfo("sRGB IEC61966-2.1");
                oi.setOutputConditionIdentifier("sRGB IEC61966-2.1");
                oi.setOutputCondition("sRGB IEC61966-2.1");
                oi.setRegistryName("http://www.color.org");
            } else {
                oi.setInfo("CMYK ICC Profile");
                oi.setOutputConditionIdentifier("CMYK ICC Profile");
                oi.setOutputCondition("CMYK ICC Profile");
                oi.setRegistryName("http://www.color.org");
            }
            catalog.addOutputIntent(oi);
        }
    }

    /**
     * Creates a COSArray for an ICC-based color space.
     *
     * @param doc           The PDF document.
     * @param colorProfile  The InputStream of the ICC profile.
     * @param isCmyk        Whether the document is CMYK.
     * @return The COSArray representing the ICC-based color space.
     * @throws IOException if reading the profile fails.
     */
    public COSArray createICCArray(PDDocument doc, InputStream colorProfile, boolean isCmyk) throws IOException {
        PDStream iccStream = new PDStream(doc, colorProfile);
        COSStream cosStream = iccStream.getCOSObject();
        // `/N` is set from the flag, not read from the profile. The component check by callers
        // relies on this value.
        cosStream.setInt(COSName.N, isCmyk ? 4 : 3);
        COSArray iccArray = new COSArray();
        iccArray.add(COSName.ICCBASED);
        iccArray.add(cosStream);
        return iccArray;
    }

    /**
     * Sets the default RGB in the provided resources.
     *
     * @param resources The PDF resources.
     * @param iccBased  The ICC-based color space.
     * @throws IOException if updating resources fails.
     */
    public void setDefaultRGBInResources(PDResources resources, PDICCBased iccBased) throws IOException {
        // Null resources make this a no-op, which lets nested forms without resources pass
        // through. Resources that already hold this DefaultRGB were handled, so a form sharing its
        // parent's resources, or forms referring to each other, end the recursion.
        if (resources == null || holds(resources, COSName.DEFAULT_RGB, iccBased)) return;
        resources.put(COSName.DEFAULT_RGB, iccBased);
        processXObjects(resources, iccBased);
        processPatterns(resources, iccBased);
        processShading(resources, iccBased);
    }

    // ==================================================================
    // Document-wide color-space inspection
    // ==================================================================

    /**
     * Returns {@code true} if the resources of any page (including nested tiling patterns,
     * shading patterns, images and form XObjects) refer to a CMYK color space.
     *
     * @param document the document to inspect.
     * @throws IOException if a resource object cannot be resolved.
     */
    public boolean usesDeviceCMYK(PDDocument document) throws IOException {
        for (PDPage page : document.getPages()) {
            // Each page starts a fresh traversal with new visited sets. ICC profiles with 4
            // components and ICC spaces with a CMYK alternate also count, not just DeviceCMYK.
            if (resourcesUseDeviceCMYK(page.getResources())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recursively checks whether the given resources reference a CMYK color space,
     * either as a declared color space, an image color space, a shading pattern color space or
     * inside a tiling pattern or form XObject. Identity-set guards prevent re-scanning
     * resource dictionaries and XObjects.
     *
     * @throws IOException if resource objects cannot be resolved.
     */
    public boolean resourcesUseDeviceCMYK(PDResources resources) throws IOException {
        if (resources == null) {
            return false;
        }
        // Identity sets compare COS objects by reference, so cyclic or shared references terminate
        // and each dictionary is visited once.
        Set<COSBase> seenResources = Collections.newSetFromMap(new IdentityHashMap<COSBase, Boolean>());
        Set<COSBase> seenXObjects = Collections.newSetFromMap(new IdentityHashMap<COSBase, Boolean>());
        return resourcesUseDeviceCMYK(resources, seenResources, seenXObjects, 0, MAX_DEVICE_SCAN_DEPTH);
    }

    /**
     * Traverses a PDResources tree and its nested Form XObjects and Pattern resources
     * to determine if a CMYK color space is being used.
     *
     * @param resources        the current resources being evaluated
     * @param seenResources    set to track visited resource dictionaries (prevents infinite recursion)
     * @param seenXObjects     set to track visited XObject instances
     * @param depth            tracks the current depth of recursion
     * @param maxDepth         the maximum depth allowed to prevent excessive traversal
     * @return true if a CMYK color space is used in any part of the resource tree
     * @throws IOException if an error occurs while processing the resources
     */
    private boolean resourcesUseDeviceCMYK(PDResources resources,
                                           Set<COSBase> seenResources, Set<COSBase> seenXObjects,
                                           int depth, int maxDepth) throws IOException {
        if (resources == null) {
            return false;
        }
        // Beyond the depth limit the branch counts as not CMYK instead of failing.
        if (depth > maxDepth) {
            return false;
        }

        COSBase resKey = resources.getCOSObject();
        // A dictionary reached a second time contributes false. Its contents were already examined
        // on the first visit.
        if (!seenResources.add(resKey)) {
            // Already processed this resource dictionary
            return false;
        }

        // Check all color spaces directly associated with Resources
        if (checkColorSpacesForDeviceCMYK(resources)) {
            return true;
        }

        // Check all pattern resources (for tiling or shading patterns)
        if (checkPatternsForDeviceCMYK(resources, seenResources, seenXObjects, depth + 1, maxDepth)) {
            return true;
        }

        // Check XObjects (Image or Form XObjects)
        if (checkXObjectsForDeviceCMYK(resources, seenResources, seenXObjects, depth + 1, maxDepth)) {
            return true;
        }

        return false;
    }

    private boolean checkXObjectsForDeviceCMYK(PDResources resources, Set<COSBase> seenResources,
                                               Set<COSBase> seenXObjects, int depth, int maxDepth) throws IOException {
        if (resources == null) {
            return false;
        }

        for (COSName name : resources.getXObjectNames()) {
            PDXObject xo;
            try {
                xo = resources.getXObject(name);
            } catch (IOException e) {
                // An XObject that cannot be resolved is skipped rather than aborting the whole
                // scan.
                continue;
            }
            if (xo == null) {
                continue;
            }

            COSBase xKey = xo.getCOSObject();
            // XObjects are tracked separately from resource dictionaries, so an image reused under
            // several names is examined once.
            if (!seenXObjects.add(xKey)) {
                continue;
            }

            if (xo instanceof PDImageXObject) {
                PDImageXObject img = (PDImageXObject) xo;
                PDColorSpace cs = null;
                try {
                    cs = img.getColorSpace();
                } catch (IOException e) {
                    // unreadable image color space is treated as not CMYK
                }
                if (isDeviceCMYK(cs)) {
                    return true;
                }
            } else if (xo instanceof PDFormXObject) {
                PDFormXObject form = (PDFormXObject) xo;
                PDResources child = form.getResources(); // Form XObject resources
                // A form whose resources are the same dictionary as the parent's is not
                // re-entered.
                if (child != null && child.getCOSObject() != resources.getCOSObject()) {
                    if (resourcesUseDeviceCMYK(child, seenResources, seenXObjects, depth, maxDepth)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean checkPatternsForDeviceCMYK(PDResources resources, Set<COSBase> seenResources,
                                               Set<COSBase> seenXObjects, int depth, int maxDepth) throws IOException {
        if (resources == null) {
            return false;
        }

        for (COSName patternName : resources.getPatternNames()) {
            PDAbstractPattern pattern = resources.getPattern(patternName);
            if (pattern instanceof PDTilingPattern) {
                PDResources pr = ((PDTilingPattern) pattern).getResources(); // May be null
                if (pr != null) {
                    if (resourcesUseDeviceCMYK(pr, seenResources, seenXObjects, depth, maxDepth)) {
                        return true;
                    }
                }
            } else if (pattern instanceof PDShadingPattern) {
                PDShading shading = ((PDShadingPattern) pattern).getShading();
                if (shading != null && isDeviceCMYK(shading.getColorSpace())) {
                    return true;
                }
            }
        }

        return false;
    }


    private boolean checkColorSpacesForDeviceCMYK(PDResources resources) throws IOException {
        if (resources == null) {
            return false;
        }

        for (COSName colorSpaceName : resources.getColorSpaceNames()) {
            PDColorSpace cs = resources.getColorSpace(colorSpaceName);
            if (isDeviceCMYK(cs)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A PDColorSpace is considered CMYK if:
     * <ul>
     *   <li>It is literally {@link PDDeviceCMYK}</li>
     *   <li>It is an N=4 ICC profile</li>
     *   <li>Its alternate color space is PDDeviceCMYK (or an N=4 ICC profile)</li>
     *   <li>Its name is "DeviceCMYK"</li>
     * </ul>
     *
     * @throws IOException if the ICC profile or color information cannot be read.
     */
    private boolean isDeviceCMYK(PDColorSpace cs) throws IOException {
        if (cs == null) {
            return false;
        }
        if (cs instanceof PDDeviceCMYK) {
            return true;
        }
        if (cs instanceof PDICCBased) {
            PDICCBased icc = (PDICCBased) cs;
            // Any 4-component ICC space counts as CMYK, regardless of its alternate.
            if (icc.getNumberOfComponents() == 4) {
                // e.g. US Web Coated (SWOP)
                return true;
            }
            // Check the alternate color space (Alternate) for a PDDeviceCMYK
            PDColorSpace alt = icc.getAlternateColorSpace();
            if (alt instanceof PDDeviceCMYK) {
                return true;
            }
            // In the rare case of nested ICC-based with 4 components
            if (alt instanceof PDICCBased && ((PDICCBased) alt).getNumberOfComponents() == 4) {
                return true;
            }
        }
        try {
            // Last resort for other color space types reporting the DeviceCMYK name. Any failure
            // while reading the name counts as not CMYK.
            return "DeviceCMYK".equals(cs.getName());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Updates the color space in all pages to the specified color space name and ICC-based color space.
     *
     * @param doc            The PDF document.
     * @param colorSpaceName The name of the color space to update.
     * @param iccBased       The ICC-based color space.
     * @throws IOException if updating resources fails.
     */
    private void updatePageResources(PDDocument doc, COSName colorSpaceName, PDICCBased iccBased) throws IOException {
        for (PDPage page : doc.getPages()) {
            PDResources resources = ensureResourcesExist(page);
            resources.put(colorSpaceName, iccBased);
        }
    }

    /**
     * Ensures resources exist for the given page.
     *
     * @param page The PDF page.
     * @return The PDF resources.
     */
    private PDResources ensureResourcesExist(PDPage page) {
        PDResources resources = page.getResources();
        if (resources == null) {
            resources = new PDResources();
            page.setResources(resources);
        }
        return resources;
    }

    /**
     * Ensures resources exist for the given appearance stream.
     *
     * @param appearanceStream The appearance stream.
     * @return The PDF resources.
     */
    private PDResources ensureResourcesExist(PDAppearanceStream appearanceStream) {
        PDResources resources = appearanceStream.getResources();
        if (resources == null) {
            resources = new PDResources();
            appearanceStream.setResources(resources);
        }
        return resources;
    }

    /**
     * Processes form XObjects in the given resources and sets the default RGB color space in their resources.
     *
     * @param resources The PDF resources.
     * @param iccBased  The ICC-based color space.
     * @throws IOException if updating resources fails.
     */
    private void processXObjects(PDResources resources, PDICCBased iccBased) throws IOException {
        for (COSName xObjectName : resources.getXObjectNames()) {
            PDXObject xObject = resources.getXObject(xObjectName);
            if (xObject instanceof PDFormXObject) {
                PDFormXObject formXObject = (PDFormXObject) xObject;
                PDResources xObjectResources = formXObject.getResources();
                if (xObjectResources != null) {
                    setDefaultRGBInResources(xObjectResources, iccBased);
                }
            }
        }
    }

    /**
     * Checks if the given color space is a device color space based on the specified RGB flag.
     *
     * @param colorSpace The PDF color space.
     * @param isRGB      Whether the color space should be RGB.
     * @return True if it is a device color space, otherwise false.
     * @throws IOException if the profile cannot be read.
     */
    private boolean isDeviceColorSpace(PDColorSpace colorSpace, boolean isRGB) throws IOException {
        // Gray and all non-Device spaces always return false.
        if (colorSpace instanceof PDDeviceRGB && isRGB) {
            return true;
        }
        if (colorSpace instanceof PDDeviceCMYK && !isRGB) {
            return true;
        }
        return false;
    }

    /**
     * Processes tiling patterns in the given resources and replaces device color spaces in their resources.
     *
     * @param resources The PDF resources.
     * @param iccBased  The ICC-based color space.
     * @throws IOException if updating resources fails.
     */
    private void processPatterns(PDResources resources, PDICCBased iccBased) throws IOException {
        for (COSName patternName : resources.getPatternNames()) {
            PDAbstractPattern pattern = resources.getPattern(patternName);
            if (pattern instanceof PDTilingPattern) {
                PDResources patternResources = ((PDTilingPattern) pattern).getResources();
                if (patternResources != null) {
                    // The model follows the ICC space: 3 components replaces DeviceRGB, anything
                    // else replaces DeviceCMYK.
                    replaceColorSpacesInResources(patternResources, iccBased, iccBased.getNumberOfComponents() == 3);
                }
            }
        }
    }

    /**
     * Replaces color spaces in the resources with the given ICC-based color space if they are device color spaces.
     *
     * @param resources The PDF resources.
     * @param iccBased  The ICC-based color space.
     * @param isRGB     Whether the color space should be RGB.
     * @throws IOException if updating resources fails.
     */
    private void replaceColorSpacesInResources(PDResources resources, PDICCBased iccBased, boolean isRGB) throws IOException {
        COSName deviceColorSpace = isRGB ? COSName.DEVICERGB : COSName.DEVICECMYK;
        // Resources that already map the Device name to this space were handled, so a pattern or
        // form whose resources lead back here ends the recursion.
        if (resources == null || holds(resources, deviceColorSpace, iccBased)) return;
        // Stores the ICC space under the Device name in `/ColorSpace`, so a lookup of that name
        // resolves to the profile.
        resources.put(deviceColorSpace, iccBased);

        for (COSName xObjectName : resources.getXObjectNames()) {
            PDXObject xObject = resources.getXObject(xObjectName);
            if (xObject instanceof PDFormXObject) {
                PDFormXObject formXObject = (PDFormXObject) xObject;
                replaceColorSpacesInResources(formXObject.getResources(), iccBased, isRGB);
            } else if (xObject instanceof PDImageXObject) {
                PDImageXObject imageXObject = (PDImageXObject) xObject;
                PDColorSpace imageColorSpace = imageXObject.getColorSpace();
                if (isDeviceColorSpace(imageColorSpace, isRGB)) {
                    // Only images in the plain Device space of the matching model are reassigned.
                    // ICC, gray and other spaces are left as they are.
                    imageXObject.setColorSpace(iccBased);
                }
            }
        }

        processPatterns(resources, iccBased);
        processShading(resources, iccBased);
    }

    /** Whether the resources' color space {@code name} is already {@code iccBased} itself. */
    private static boolean holds(PDResources resources, COSName name, PDICCBased iccBased) {
        COSBase colorSpaces = resources.getCOSObject().getDictionaryObject(COSName.COLORSPACE);
        return colorSpaces instanceof COSDictionary
                && ((COSDictionary) colorSpaces).getDictionaryObject(name) == iccBased.getCOSObject();
    }

    /**
     * Processes shading objects in the given resources and replaces device color spaces with the ICC-based one.
     *
     * @param resources The PDF resources.
     * @param iccBased  The ICC-based color space.
     * @throws IOException if updating resources fails.
     */
    private void processShading(PDResources resources, PDICCBased iccBased) throws IOException {
        for (COSName shadingName : resources.getShadingNames()) {
            PDShading shading = resources.getShading(shadingName);
            if (shading != null) {
                PDColorSpace shadingColorSpace = shading.getColorSpace();
                // For example, a 4-component ICC space replaces DeviceCMYK shadings and leaves
                // DeviceRGB ones untouched.
                if (isDeviceColorSpace(shadingColorSpace, iccBased.getNumberOfComponents() == 3)) {
                    shading.setColorSpace(iccBased);
                }
            }
        }
    }

    /**
     * Checks tiling patterns within the given resources for CMYK color spaces.
     *
     * @param resources The PDF resources.
     * @return True if a CMYK color space is found in patterns, otherwise false.
     * @throws IOException if reading resources fails.
     */
    private boolean checkPatternsForDeviceCMYK(PDResources resources) throws IOException {
        for (COSName patternName : resources.getPatternNames()) {
            PDAbstractPattern pattern = resources.getPattern(patternName);
            // Each tiling pattern goes through the public entry point, so it starts with fresh
            // visited sets and a fresh depth count.
            if (pattern instanceof PDTilingPattern && resourcesUseDeviceCMYK(((PDTilingPattern) pattern).getResources())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves the appearance stream from the appearance dictionary.
     *
     * @param appearanceDictionary The appearance dictionary.
     * @return The appearance stream, or null if not available.
     */
    private PDAppearanceStream getAppearanceStream(PDAppearanceDictionary appearanceDictionary) {
        // `getNormalAppearance` covers only `/N`. Rollover and down appearances are not inspected.
        PDAppearanceEntry appearanceEntry = appearanceDictionary.getNormalAppearance();
        if (appearanceEntry != null && appearanceEntry.isStream()) {
            return appearanceEntry.getAppearanceStream();
        }
        return null;
    }

    /**
     * Assigns an ICC-based color space to a PDImageXObject unless it is already ICC-based and matches
     * the document's color model.
     *
     * @param doc            The PDF document.
     * @param image          The PDImageXObject to embed the ICC profile in.
     * @param isDocumentCMYK Whether the document uses a CMYK ICC profile.
     * @throws IOException if loading or embedding the ICC profile fails.
     */
    public static void embedICCProfileForImage(PDDocument doc, PDImageXObject image, boolean isDocumentCMYK) throws IOException {
        PDColorSpace colorSpace = image.getColorSpace();

        // Determine the color space of the image
        boolean isImageCMYK = colorSpace instanceof PDDeviceCMYK ||
                (colorSpace instanceof PDICCBased && ((PDICCBased) colorSpace).getNumberOfComponents() == 4);
        boolean isImageRGB = colorSpace instanceof PDDeviceRGB ||
                (colorSpace instanceof PDICCBased && ((PDICCBased) colorSpace).getNumberOfComponents() == 3);
        // Only RGB and CMYK profiles are at hand; a gray, indexed or other image keeps its space,
        // which no 3- or 4-component profile would match.
        if (!isImageCMYK && !isImageRGB) {
            return;
        }

        // Check if the image's color space is ICC-based and matches the document's profile
        if (colorSpace instanceof PDICCBased && isImageCMYK == isDocumentCMYK) {
            Debug.println("Image ICC profile matches the document's ICC profile. Skipping embedding.");
            return;
        }

        // Load the appropriate ICC profile
        String iccProfileResource = isImageCMYK ? ICC_CMYK_PROFILE_RESOURCE : ICC_RGB_PROFILE_RESOURCE;

        try (InputStream iccProfileStream = BTPDFA3bIntentHandler.class.getResourceAsStream(iccProfileResource)) {
            if (iccProfileStream == null) {
                throw new IOException((isImageCMYK ? "CMYK" : "RGB") + " ICC profile not found in resources!");
            }

            // Create a new ICC-based color space
            PDStream iccStream = new PDStream(doc, iccProfileStream);
            COSStream cosStream = iccStream.getCOSObject();
            // `/N` is written explicitly to match the chosen profile: 4 for CMYK, 3 for RGB.
            cosStream.setInt(COSName.N, isImageCMYK ? 4 : 3); // Set the number of components (N)

            COSArray iccArray = new COSArray();
            iccArray.add(COSName.ICCBASED);
            iccArray.add(cosStream);

            PDICCBased iccBased = PDICCBased.create(iccArray,new PDResources());

            // Assign the ICC-based color space to the image
            image.setColorSpace(iccBased);
            Debug.println("Assigned ICC-based color space: "+iccBased);
            Debug.println("Number of components: "+iccBased.getNumberOfComponents());
            Debug.println("Alternate color space: "+iccBased.getAlternateColorSpace());

            PDColorSpace setColorSpace = image.getColorSpace();
            if (setColorSpace instanceof PDICCBased) {
                PDICCBased iccColorSpace = (PDICCBased) setColorSpace;

                Debug.println("Newly assigned ICC-based color space:");
                Debug.println("  - Number of components: " + iccColorSpace.getNumberOfComponents());
                Debug.println("  - Is this color space CMYK? " + (iccColorSpace.getNumberOfComponents() == 4));
                Debug.println("  - Is this color space RGB? " + (iccColorSpace.getNumberOfComponents() == 3));
            } else if (setColorSpace instanceof PDDeviceRGB) {
                Debug.println("Assigned DeviceRGB color space.");
            } else if (setColorSpace instanceof PDDeviceCMYK) {
                Debug.println("Assigned DeviceCMYK color space.");
            } else {
                Debug.println("Assigned color space: " + setColorSpace.getClass().getSimpleName());
            }
        } catch (IOException e) {
            // Every `IOException` here, including the missing-profile one, is rethrown wrapped
            // with the original as cause.
            throw new IOException("Error embedding ICC profile: " + e.getMessage(), e);
        }
    }

    // ==================================================================
    // Document-wide /DefaultRGB + /DefaultCMYK policy
    // ==================================================================
    //
    // Adds the default color space entry exactly where the plain /DeviceRGB (or /DeviceCMYK)
    // color space is used: in every page, form XObject and tiling pattern resource dictionary
    // using it, and in every annotation appearance stream resource dictionary, which the
    // page-level scan does not reach. For CMYK, overprint mode OPM=1 in the graphics states
    // of those resource dictionaries is set to 0.

    /** /CMYK abbreviation, accepted in addition to /DeviceCMYK for inline image color spaces. */
    private static final COSName COS_NAME_CMYK_ABBREVIATION = COSName.getPDFName("CMYK");

    /** /RGB abbreviation, accepted in addition to /DeviceRGB for inline image color spaces. */
    private static final COSName COS_NAME_RGB_ABBREVIATION = COSName.getPDFName("RGB");

    /**
     * Ensures that every resource dictionary in the document that uses the plain
     * {@code /DeviceRGB} (for {@code cmyk == false}) or {@code /DeviceCMYK} (for
     * {@code cmyk == true}) color space declares the corresponding default color space
     * entry ({@code /DefaultRGB} resp. {@code /DefaultCMYK}).
     *
     * <p>For {@code cmyk == true} the overprint mode {@code OPM} of {@code 1} in the graphics
     * state parameter dictionaries of the relevant resource dictionaries is set to {@code 0}.</p>
     *
     * <p>Resource dictionaries that already declare the default entry are left untouched.
     * Only one shared ICC-based default color space object is created, and the number of
     * newly instrumented resource dictionaries is returned.</p>
     *
     * @param doc  the PDF/A-bound document.
     * @param cmyk if {@code true} the DefaultCMYK entry is handled, otherwise DefaultRGB.
     * @return the number of resource dictionaries to which the default entry was added.
     * @throws IOException if a color space profile cannot be loaded.
     */
    public int addDefaultColorSpaceForDeviceUsage(PDDocument doc, boolean cmyk) throws IOException {
        List<PDResources> hits = new ArrayList<>();
        Set<COSBase> collected = newIdentitySet();

        for (PDPage page : doc.getPages()) {
            // Each page gets fresh visited sets, but `collected` is shared across pages. A
            // dictionary shared by several pages is rescanned for each page and still lands in
            // `hits` only once. The extra null check matters because `collectDeviceUsage` only
            // records existing dictionaries: a page whose operators use the Device space but which
            // has no resources needs one created here to receive the default entry.
            if (collectDeviceUsage(page, cmyk, hits, collected, newIdentitySet(), newIdentitySet(), 0)
                    && page.getResources() == null) {
                addHit(ensureResourcesExist(page), hits, collected);
            }
            for (PDAnnotation annotation : page.getAnnotations()) {
                PDAppearanceDictionary appearanceDictionary = annotation.getAppearance();
                if (appearanceDictionary == null) {
                    continue;
                }
                PDAppearanceStream appearanceStream = getAppearanceStream(appearanceDictionary);
                if (appearanceStream == null) {
                    continue;
                }
                if (!collectDeviceUsage(appearanceStream, cmyk, hits, collected,
                        newIdentitySet(), newIdentitySet(), 0)) {
                    continue;
                }
                // A non-null dictionary was already added as a hit inside `collectDeviceUsage`.
                // Only an appearance stream without resources needs one created here.
                if (appearanceStream.getResources() != null) {
                    continue;
                }
                addHit(ensureResourcesExist(appearanceStream), hits, collected);
            }
        }

        // The overprint reset runs before the early return below. So OPM is changed even when
        // every hit already has the default entry, and the return value of 0 does not reflect
        // those changes.
        if (cmyk) {
            int reset = resetOverprintMode(hits);
            if (reset > 0) {
                Debug.println("OPM set to 0 in " + reset + " graphics state(s) next to DeviceCMYK usage.");
            }
        }

        COSName defaultName = cmyk ? COSName.DEFAULT_CMYK : COSName.DEFAULT_RGB;
        List<PDResources> missing = new ArrayList<>();
        for (PDResources resources : hits) {
            if (!resources.hasColorSpace(defaultName)) {
                missing.add(resources);
            }
        }
        if (missing.isEmpty()) {
            Debug.println(defaultName.getName() + " not needed: " + hits.size()
                    + " resource dictionary(ies) using Device" + (cmyk ? "CMYK" : "RGB")
                    + ", all of them already have it.");
            // Returns 0 when nothing was missing, even if hits exist, so the count reflects only
            // dictionaries newly given the entry.
            return 0;
        }
        // One ICC stream is embedded and shared by every dictionary that lacks the entry. It is
        // only created when at least one dictionary needs it, so a document needing nothing gets
        // no extra profile stream.
        PDICCBased iccBased = createICCBasedColorSpace(doc, cmyk);
        // The helper's flag means "expect RGB", hence the negation. An RGB profile must have 3
        // components and a CMYK profile 4. A mismatch throws before any dictionary is modified.
        checkICCProfileComponents(iccBased, !cmyk);
        for (PDResources resources : missing) {
            resources.put(defaultName, iccBased);
        }
        Debug.println(defaultName.getName() + " added to " + missing.size()
                + " of " + hits.size() + " resource dictionary(ies) using Device"
                + (cmyk ? "CMYK" : "RGB") + ".");
        return missing.size();
    }

    /**
     * Walks all {@code ExtGState} dictionaries of the given resource
     * dictionaries and sets every overprint mode {@code OPM} of {@code 1} to {@code 0}.
     * Other values are left untouched.
     *
     * @param hits the resource dictionaries that use DeviceCMYK.
     * @return the number of graphics state dictionaries changed.
     */
    private int resetOverprintMode(List<PDResources> hits) {
        int reset = 0;
        Set<COSBase> seenStates = newIdentitySet();
        for (PDResources resources : hits) {
            // `getDictionaryObject` resolves an indirect reference, so an `ExtGState` stored as a
            // reference is still found.
            COSBase base = resources.getCOSObject().getDictionaryObject(COSName.EXT_G_STATE);
            if (!(base instanceof COSDictionary)) {
                continue;
            }
            COSDictionary states = (COSDictionary) base;
            for (COSName name : states.keySet()) {
                COSBase entry = states.getDictionaryObject(name);
                if (!(entry instanceof COSDictionary)) {
                    continue;
                }
                COSDictionary state = (COSDictionary) entry;
                // A graphics state dictionary shared by several resource dictionaries is changed
                // and counted only once.
                if (!seenStates.add(state)) {
                    continue;
                }
                // A missing OPM reads as 0 and is skipped. Only the exact value 1 is rewritten;
                // values such as 0 or 2 are left alone.
                if (state.getInt(COSName.OPM, 0) != 1) {
                    continue;
                }
                state.setInt(COSName.OPM, 0);
                reset++;
            }
        }
        return reset;
    }

    /**
     * Checks whether the given content (a page, appearance stream, form XObject or tiling pattern)
     * uses the plain Device-color space, and collects its resource dictionary as a hit if so.
     * The following usages are taken into account:
     * <ul>
     *   <li>content stream color operators ({@code rg}/{@code RG} or {@code k}/{@code K}),</li>
     *   <li>{@code cs}/{@code CS} selecting the Device-color space,</li>
     *   <li>inline images whose color space is (the abbreviation of) the Device-color space,</li>
     *   <li>color space resource entries resolving to the Device-color space,</li>
     *   <li>images, shadings and shading patterns in the Device-color space,</li>
     *   <li>nested form XObjects and tiling patterns, which are collected as hits themselves.</li>
     * </ul>
     *
     * @param content       the content stream to inspect.
     * @param cmyk          if {@code true} {@code DeviceCMYK} is relevant, otherwise {@code DeviceRGB}.
     * @param hits          collects all resource dictionaries needing the default color space.
     * @param collected     identity guard of {@code hits} (prevents duplicates when several
     *                      content streams share one resource dictionary).
     * @param seenResources visited resource dictionary objects (prevents duplicate scans).
     * @param seenXObjects  visited XObjects (prevents duplicate scans).
     * @param depth         current nesting depth.
     * @return {@code true} if relevant Device-color space usage was found.
     * @throws IOException if resources cannot be resolved.
     */
    private boolean collectDeviceUsage(PDContentStream content, boolean cmyk, List<PDResources> hits,
                                       Set<COSBase> collected, Set<COSBase> seenResources,
                                       Set<COSBase> seenXObjects, int depth) throws IOException {
        // Content nested deeper than the limit is treated as not using the Device space rather
        // than raising an error. The page or appearance stream is depth 0, and each nested form or
        // tiling pattern adds 1.
        if (content == null || depth > MAX_DEVICE_SCAN_DEPTH) {
            return false;
        }
        PDResources resources = content.getResources();
        boolean used = contentStreamUsesDeviceColor(content, cmyk);
        // A resource dictionary is scanned only on its first visit. When a later content stream
        // shares it, only that stream's own operators count toward its result, because the
        // declared entries and nested objects were already counted.
        if (resources != null && seenResources.add(resources.getCOSObject())) {
            used |= resourcesDeclareDeviceColor(resources, cmyk);
            used |= walkXObjectsForDeviceUsage(resources, cmyk, hits, collected,
                    seenResources, seenXObjects, depth);
            used |= walkPaintingResourcesForDeviceUsage(resources, cmyk, hits, collected,
                    seenResources, seenXObjects, depth);
        }
        // A stream whose operators use the Device space but which has no resources cannot be
        // recorded here. The top-level caller creates the dictionary in that case.
        if (used && resources != null) {
            addHit(resources, hits, collected);
        }
        return used;
    }

    /**
     * Walks the images and form XObjects declared in {@code resources} for relevant
     * Device-color space usage (and collects hits there as well).
     *
     * @return {@code true} if any XObject uses a relevant Device-color space.
     * @throws IOException if XObjects cannot be resolved.
     */
    private boolean walkXObjectsForDeviceUsage(PDResources resources, boolean cmyk,
                                               List<PDResources> hits, Set<COSBase> collected,
                                               Set<COSBase> seenResources, Set<COSBase> seenXObjects,
                                               int depth) throws IOException {
        boolean used = false;
        for (COSName name : resources.getXObjectNames()) {
            PDXObject xObject;
            try {
                xObject = resources.getXObject(name);
            } catch (IOException e) {
                continue;
            }
            if (xObject == null) {
                continue;
            }
            // An XObject reached again under another name or from another dictionary is skipped
            // and contributes false. Any hits from its first visit stay collected.
            if (!seenXObjects.add(xObject.getCOSObject())) {
                continue;
            }
            if (xObject instanceof PDImageXObject) {
                PDColorSpace colorSpace = null;
                try {
                    colorSpace = ((PDImageXObject) xObject).getColorSpace();
                } catch (IOException e) {
                    // no usable image color space
                }
                if (isPlainDeviceColorSpace(colorSpace, cmyk)) {
                    used = true;
                }
            } else if (xObject instanceof PDFormXObject) {
                // The form's own resources are recorded as a hit inside the call. Its result also
                // propagates, so the enclosing dictionary becomes a hit as well.
                used |= collectDeviceUsage((PDFormXObject) xObject, cmyk, hits, collected,
                        seenResources, seenXObjects, depth + 1);
            }
        }
        return used;
    }

    /**
     * Walks tiling patterns, shading patterns and shadings declared in
     * {@code resources} for relevant Device-color space usage.
     *
     * @return {@code true} if any of them uses a relevant Device-color space.
     * @throws IOException if patterns cannot be resolved.
     */
    private boolean walkPaintingResourcesForDeviceUsage(PDResources resources, boolean cmyk,
                                                        List<PDResources> hits, Set<COSBase> collected,
                                                        Set<COSBase> seenResources, Set<COSBase> seenXObjects,
                                                        int depth) throws IOException {
        boolean used = false;
        for (COSName name : resources.getPatternNames()) {
            PDAbstractPattern pattern;
            try {
                pattern = resources.getPattern(name);
            } catch (IOException e) {
                continue;
            }
            if (pattern instanceof PDTilingPattern) {
                // Tiling patterns have their own content and resources and are scanned like forms.
                // Shading patterns only carry a color space.
                used |= collectDeviceUsage((PDTilingPattern) pattern, cmyk, hits, collected,
                        seenResources, seenXObjects, depth + 1);
            } else if (pattern instanceof PDShadingPattern) {
                PDShading shading = ((PDShadingPattern) pattern).getShading();
                if (shading != null && isPlainDeviceColorSpace(shading.getColorSpace(), cmyk)) {
                    used = true;
                }
            }
        }
        // Shadings in `/Shading` are those painted directly with the `sh` operator, separate from
        // shading patterns.
        for (COSName name : resources.getShadingNames()) {
            PDShading shading;
            try {
                shading = resources.getShading(name);
            } catch (IOException e) {
                continue;
            }
            if (shading != null && isPlainDeviceColorSpace(shading.getColorSpace(), cmyk)) {
                used = true;
            }
        }
        return used;
    }

    /**
     * Scans the operators of a content stream for device color operators, {@code cs}/{@code CS}
     * selecting the device color space, and inline images in the device color space.
     * Streams that cannot be parsed count as not using it.
     */
    private boolean contentStreamUsesDeviceColor(PDContentStream content, boolean cmyk) {
        try {
            // `PDFStreamParser` is closed in `finally`. Any failure, including runtime exceptions
            // from malformed content, makes this stream count as unused.
            PDFStreamParser parser = new PDFStreamParser(content);
            try {
                parser.parse();
                return tokensUseDeviceColor(parser.getTokens(), cmyk);
            } finally {
                parser.close();
            }
        } catch (Exception e) {
            // never abort the whole instrumentation because of one broken stream
            Debug.println("Content stream could not be scanned for device colours: " + e.getMessage());
            return false;
        }
    }

    private boolean tokensUseDeviceColor(List<Object> tokens, boolean cmyk) {
        String fillOperator = cmyk ? "k" : "rg";
        String strokeOperator = cmyk ? "K" : "RG";
        COSName deviceName = cmyk ? COSName.DEVICECMYK : COSName.DEVICERGB;
        COSName abbreviation = cmyk ? COS_NAME_CMYK_ABBREVIATION : COS_NAME_RGB_ABBREVIATION;
        COSBase lastOperand = null;
        for (Object token : tokens) {
            if (token instanceof Operator) {
                Operator operator = (Operator) token;
                String name = operator.getName();
                // Any fill or stroke operator of the model counts, whatever its operands. `rg` and
                // `RG` always set DeviceRGB, and `k` and `K` always set DeviceCMYK.
                if (fillOperator.equals(name) || strokeOperator.equals(name)) {
                    return true;
                }
                // Only a literal name directly before the operator counts, as in `/DeviceRGB cs`.
                // A named resource such as `/CS0 cs` is not matched here; its entry is caught
                // through `resourcesDeclareDeviceColor` instead.
                if (("cs".equals(name) || "CS".equals(name)) && deviceName.equals(lastOperand)) {
                    return true;
                }
                // Operators carrying image parameters are inline images. Their color space sits in
                // that dictionary rather than in the operand list.
                COSDictionary inlineImage = operator.getImageParameters();
                if (inlineImage != null && inlineImageUsesDeviceColor(inlineImage, deviceName, abbreviation)) {
                    return true;
                }
                // Operands are cleared after every operator, so a name never carries over to a
                // later `cs`/`CS`.
                lastOperand = null;
            } else if (token instanceof COSBase) {
                lastOperand = (COSBase) token;
            }
        }
        return false;
    }

    private boolean inlineImageUsesDeviceColor(COSDictionary parameters, COSName deviceName, COSName abbreviation) {
        // Inline images normally use the abbreviated key `/CS`. The full `/ColorSpace` key is the
        // fallback.
        COSBase value = parameters.getDictionaryObject(COSName.CS);
        if (value == null) {
            value = parameters.getDictionaryObject(COSName.COLORSPACE);
        }
        // Only a bare name matches. An array such as an Indexed space, or a named resource
        // reference, is not counted as Device usage.
        return deviceName.equals(value) || abbreviation.equals(value);
    }

    /**
     * Checks whether a color space entry of the resource dictionary, other than the
     * default color space entries, resolves to the plain Device-color space.
     */
    private boolean resourcesDeclareDeviceColor(PDResources resources, boolean cmyk) {
        for (COSName name : resources.getColorSpaceNames()) {
            // The default entries are the remedy, not a use of the Device space, so they must not
            // mark a dictionary as a hit.
            if (COSName.DEFAULT_CMYK.equals(name) || COSName.DEFAULT_RGB.equals(name)
                    || COSName.DEFAULT_GRAY.equals(name)) {
                continue;
            }
            PDColorSpace colorSpace;
            try {
                colorSpace = resources.getColorSpace(name);
            } catch (IOException e) {
                continue;
            }
            if (isPlainDeviceColorSpace(colorSpace, cmyk)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the plain Device-color space demands a {@code /DefaultXXX} entry.
     */
    private boolean isPlainDeviceColorSpace(PDColorSpace colorSpace, boolean cmyk) {
        if (colorSpace == null) {
            return false;
        }
        // Unlike `isDeviceCMYK`, an ICC-based space with 4 components or a DeviceCMYK alternate
        // does not count. Only the bare Device space needs a default entry.
        return cmyk ? colorSpace instanceof PDDeviceCMYK : colorSpace instanceof PDDeviceRGB;
    }

    private void addHit(PDResources resources, List<PDResources> hits, Set<COSBase> collected) {
        // Identity is the underlying COS dictionary, so two `PDResources` wrappers over the same
        // dictionary yield a single hit.
        if (resources != null && collected.add(resources.getCOSObject())) {
            hits.add(resources);
        }
    }

    private static Set<COSBase> newIdentitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<COSBase, Boolean>());
    }


}
