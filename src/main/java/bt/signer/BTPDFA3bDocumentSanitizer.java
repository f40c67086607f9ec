package bt.signer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Removes or repairs, before signing, document objects that a PDF/A-3 validator rejects.
 *
 * <p>Rules implemented:
 * <ul>
 *   <li>catalog: {@code /NeedsRendering}, {@code /Requirements}, {@code /AA},
 *       {@code /OpenAction} using a forbidden action, {@code /XFA} entry of the AcroForm,
 *       {@code /Names /AlternatePresentations}, {@code /Names /JavaScript} and
 *       {@code /Perms} keys other than {@code /UR3} and {@code /DocMDP},
 *   <li>page objects: {@code /AA} and {@code /PresSteps},
 *   <li>annotations: forbidden subtypes, unknown subtypes that draw nothing, {@code /AA},
 *       every widget {@code /A} and other {@code /A} entries with a forbidden action,
 *   <li>actions: forbidden {@code /S} values, recursively incl. {@code /Next}, and
 *       {@code Named} actions other than {@code NextPage}/{@code PrevPage}
 *       /{@code FirstPage}/{@code LastPage},
 *   <li>appearance dictionaries {@code /AP}: only the {@code /N} entry may remain,
 *   <li>optional content configurations: {@code /AS} removed, unique non-empty
 *       {@code /Name}, complete {@code /Order},
 *   <li>form fields: {@code /A} and {@code /AA},
 *   <li>file specifications: {@code /UF} where only {@code /F} exists and vice versa,
 *       and {@code /AFRelationship} outside its allowed values,
 *   <li>embedded-file streams: invalid media type replaced by
 *       {@code application/octet-stream},
 *   <li>{@code /Catalog /AF} is completed with every embedded file specification found
 *       in the tree.
 * </ul>
 */
public class BTPDFA3bDocumentSanitizer
{
	private static final Set<String> FORBIDDEN_ACTIONS = new HashSet<>(Arrays.asList(
			"Launch", "Sound", "Movie", "ResetForm", "ImportData", "Hide",
			"SetOCGState", "Rendition", "Trans", "GoTo3DView",
			"JavaScript", "SetState", "NoOp"));

	// PDF/A-3 allows Named actions only with these page navigation names
	private static final Set<String> ALLOWED_NAMED_ACTIONS = new HashSet<>(Arrays.asList(
			"NextPage", "PrevPage", "FirstPage", "LastPage"));

	/**
	 * Subtypes that are in neither this set nor FORBIDDEN_ANNOTATIONS count as unknown (see
	 * removeIfForbidden).
	 */
	private static final Set<String> ALLOWED_ANNOTATIONS = new HashSet<>(Arrays.asList(
			"Text", "Link", "FreeText", "Line", "Square", "Circle", "Polygon", "PolyLine",
			"Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret", "Ink",
			"Popup", "FileAttachment", "Widget", "PrinterMark", "TrapNet", "Watermark",
			"Redact"));

	private static final Set<String> FORBIDDEN_ANNOTATIONS = new HashSet<>(Arrays.asList(
			"3D", "Sound", "Screen", "Movie", "RichMedia", "Projection"));

	// PDF/A-3 allows associated files only with the defined relationships
	private static final Set<String> ALLOWED_RELATIONSHIPS = new HashSet<>(Arrays.asList(
			"Source", "Data", "Alternative", "Supplement", "EncryptedPayload", "FormData",
			"Schema", "Unspecified"));

	// catalog /Perms keys that may stay
	private static final Set<String> ALLOWED_PERMISSIONS = new HashSet<>(Arrays.asList(
			"UR3", "DocMDP"));

	private static final COSName COS_NAME_A = COSName.getPDFName("A");
	private static final COSName COS_NAME_AA = COSName.getPDFName("AA");
	private static final COSName COS_NAME_AF = COSName.getPDFName("AF");
	private static final COSName COS_NAME_AF_RELATIONSHIP = COSName.getPDFName("AFRelationship");
	private static final COSName COS_NAME_ALTERNATE_PRESENTATIONS = COSName.getPDFName("AlternatePresentations");
	private static final COSName COS_NAME_AS = COSName.getPDFName("AS");
	private static final COSName COS_NAME_CONFIGS = COSName.getPDFName("Configs");
	private static final COSName COS_NAME_NEEDS_RENDERING = COSName.getPDFName("NeedsRendering");
	private static final COSName COS_NAME_NEXT = COSName.getPDFName("Next");
	private static final COSName COS_NAME_OCGS = COSName.getPDFName("OCGs");
	private static final COSName COS_NAME_ORDER = COSName.getPDFName("Order");
	private static final COSName COS_NAME_PERMS = COSName.getPDFName("Perms");
	private static final COSName COS_NAME_PRES_STEPS = COSName.getPDFName("PresSteps");
	private static final COSName COS_NAME_REQUIREMENTS = COSName.getPDFName("Requirements");
	private static final COSName COS_NAME_UNSPECIFIED = COSName.getPDFName("Unspecified");

	private static final COSName COS_NAME_BTN = COSName.getPDFName("Btn");
	private static final COSName COS_NAME_WIDGET = COSName.getPDFName("Widget");
	private static final COSName COS_NAME_OFF = COSName.getPDFName("Off");

	private static final COSName COS_NAME_EMBEDDED_FILE = COSName.getPDFName("EmbeddedFile");
	private static final COSName COS_NAME_OCTET_STREAM =
	COSName.getPDFName("application/octet-stream");

	/**
	 * Counters and the two collections are never reset; a new instance per document keeps the
	 * report and the /AF completion limited to that document.
	 */
	private int removedActions = 0;
	private int removedAdditionalActions = 0;
	private int removedAnnotations = 0;
	private int removedVisibleAnnotations = 0;
	private int keptUnknownAnnotations = 0;
	private int repairedAppearances = 0;
	private int repairedAttachments = 0;
	private int repairedConfigurations = 0;
	private int removedCatalogKeys = 0;
	private int removedPermissionKeys = 0;
	private final List<COSDictionary> attachments = new ArrayList<>();
	/**
	 * Identity set, filled during the walk and then by associateAttachments, so that the same file
	 * specification is never added to /AF twice.
	 */
	private final Set<COSBase> associatedFiles =
	Collections.newSetFromMap(new IdentityHashMap<COSBase,Boolean>());

	/**
	 * Returns the same summary that is written to the debug log.
	 */
	public String sanitize(final PDDocument document)
	{
		final PDDocumentCatalog catalog = document.getDocumentCatalog();
		final COSDictionary root = catalog.getCOSObject();

		// Catalog and pages are handled before the tree walk, so forbidden entries removed here
		// are not descended into.
		sanitizeCatalog(root);
		sanitizePages(document);
		sanitizeOptionalContent(root);
		// Runs last, so entries already removed from the catalog and pages are no longer walked.
		// It also reaches form fields and file specifications that no page annotation points to.
		walkObjectTree(document);

		String logMessage = "Document sanitizer: " + this.removedActions
		+ " forbidden action(s) removed, " + this.removedAdditionalActions
		+ " additional-action dictionary(ies) removed, " + this.removedAnnotations
		+ " forbidden annotation(s) removed ("
		+ this.removedVisibleAnnotations + " of them were drawing something, "
		+ this.keptUnknownAnnotations + " unknown-subtype annotation(s) kept because "
		+ "they draw), " + this.repairedAppearances + " appearance dictionary(ies) repaired, "
		+ this.repairedAttachments + " attachment specification(s) completed, "
		+ this.repairedConfigurations + " optional content configuration(s) repaired, "
		+ this.removedCatalogKeys + " forbidden catalog key(s) removed, "
		+ this.removedPermissionKeys + " permission key(s) removed.\n";
		Debug.println(logMessage);
		return logMessage;
	}

	private void sanitizeCatalog(final COSDictionary root)
	{
		removeCatalogKey(root, COS_NAME_NEEDS_RENDERING);
		removeCatalogKey(root, COS_NAME_REQUIREMENTS);

		// catalog AA
		if(root.getItem(COS_NAME_AA) != null)
		{
			root.removeItem(COS_NAME_AA);
			this.removedAdditionalActions++;
		}

		// catalog OpenAction
		sanitizeActionEntry(root, COSName.OPEN_ACTION);

		// only the XFA entry of the AcroForm goes, the fields stay
		final COSBase acroForm = root.getDictionaryObject(COSName.ACRO_FORM);
		if(acroForm instanceof COSDictionary)
		{
			if(((COSDictionary) acroForm).getItem(COSName.XFA) != null)
			{
				((COSDictionary) acroForm).removeItem(COSName.XFA);
				this.removedCatalogKeys++;
			}
		}

		// name tree: alternate presentations and document JavaScript
		final COSBase names = root.getDictionaryObject(COSName.NAMES);
		if(names instanceof COSDictionary)
		{
			final COSDictionary nameTree = (COSDictionary) names;
			if(nameTree.getItem(COS_NAME_ALTERNATE_PRESENTATIONS) != null)
			{
				nameTree.removeItem(COS_NAME_ALTERNATE_PRESENTATIONS);
				this.removedCatalogKeys++;
			}
			if(nameTree.getItem(COSName.JAVA_SCRIPT) != null)
			{
				nameTree.removeItem(COSName.JAVA_SCRIPT);
				// The whole document-level JavaScript name tree counts as one removed action.
				this.removedActions++;
			}
		}

		sanitizePermissions(root);
	}

	private void removeCatalogKey(final COSDictionary root, final COSName key)
	{
		if(root.getItem(key) == null)
		{
			return;
		}
		root.removeItem(key);
		this.removedCatalogKeys++;
	}

	// /Perms keeps only the allowed keys; an empty /Perms is removed
	private void sanitizePermissions(final COSDictionary root)
	{
		final COSBase base = root.getDictionaryObject(COS_NAME_PERMS);
		if(!(base instanceof COSDictionary))
		{
			return;
		}
		final COSDictionary permissions = (COSDictionary) base;
		// Keys are gathered first and removed afterwards, because removing items while iterating
		// the dictionary's keySet would disturb the iteration.
		final List<COSName> doomed = new ArrayList<>();
		for(final COSName key : permissions.keySet())
		{
			if(ALLOWED_PERMISSIONS.contains(key.getName()) == false)
			{
				doomed.add(key);
			}
		}
		for(final COSName key : doomed)
		{
			permissions.removeItem(key);
			this.removedPermissionKeys++;
		}
		// Only /Perms itself is dropped here; its removed keys were already counted above.
		if(permissions.size() == 0)
		{
			root.removeItem(COS_NAME_PERMS);
		}
	}

	private void sanitizePages(final PDDocument document)
	{
		for(final PDPage page : document.getPages())
		{
			final COSDictionary pageDictionary = page.getCOSObject();

			// page AA
			if(pageDictionary.getItem(COS_NAME_AA) != null)
			{
				pageDictionary.removeItem(COS_NAME_AA);
				this.removedAdditionalActions++;
			}

			// page PresSteps
			if(pageDictionary.getItem(COS_NAME_PRES_STEPS) != null)
			{
				pageDictionary.removeItem(COS_NAME_PRES_STEPS);
				// /PresSteps is counted with the catalog keys in the report.
				this.removedCatalogKeys++;
			}

			final COSBase base = pageDictionary.getDictionaryObject(COSName.ANNOTS);
			if((base instanceof COSArray) == false)
			{
				continue;
			}
			sanitizeAnnotations((COSArray) base);
		}
	}

	private void sanitizeAnnotations(final COSArray annotations)
	{
		// Walks backwards so that removing entry i does not shift the entries still to be visited;
		// a forward loop would skip the annotation after each removal.
		for(int i = annotations.size() - 1; i >= 0; i--)
		{
			// getObject resolves indirect references. Entries that are not dictionaries are left
			// in place.
			final COSBase entry = annotations.getObject(i);
			if((entry instanceof COSDictionary) == false)
			{
				continue;
			}
			final COSDictionary annotation = (COSDictionary) entry;
			final COSName subtype = annotation.getCOSName(COSName.SUBTYPE);

			if(removeIfForbidden(annotations, i, annotation, subtype))
			{
				continue;
			}
			sanitizeAnnotationActions(annotation, subtype);
			sanitizeAppearanceDictionary(annotation, subtype);
		}
	}

	/**
	 * Removes the annotation at {@code index} if its subtype is forbidden, or if its
	 * subtype is unknown and it draws nothing. Unknown annotations that draw are kept.
	 *
	 * @return true if the annotation was removed
	 */
	private boolean removeIfForbidden(final COSArray annotations, final int index,
			final COSDictionary annotation, final COSName subtype)
	{
		// A missing /Subtype is neither known nor forbidden, so it is handled as unknown.
		final String name = subtype == null ? null : subtype.getName();
		final boolean forbiddenByName = name != null && FORBIDDEN_ANNOTATIONS.contains(name);
		final boolean known = name != null && ALLOWED_ANNOTATIONS.contains(name);

		if(forbiddenByName == false && known)
		{
			return false;
		}

		// An unknown annotation that draws something stays: violating the rule is
		// preferred over erasing page content.
		final boolean draws = drawsSomething(annotation);
		// Forbidden subtypes are removed even when they draw; they are then counted in
		// removedVisibleAnnotations.
		if(forbiddenByName == false && draws)
		{
			this.keptUnknownAnnotations++;
			Debug.println("Annotation of unknown subtype /" + name + " draws something "
				+ "and is kept; PDF/A rule 6.3.1 will stay violated rather than erase "
				+ "content.");
			return false;
		}
		annotations.remove(index);
		this.removedAnnotations++;
		if(draws)
		{
			this.removedVisibleAnnotations++;
		}
		return true;
	}

	// true unless the normal appearance is present and holds only whitespace
	private boolean drawsSomething(final COSDictionary annotation)
	{
		final COSBase appearances = annotation.getDictionaryObject(COSName.AP);
		if((appearances instanceof COSDictionary) == false)
		{
			return true;
		}
		final COSBase normal = ((COSDictionary) appearances).getDictionaryObject(COSName.N);
		if(normal == null)
		{
			return true;
		}
		if(normal instanceof COSStream)
		{
			return hasContent((COSStream) normal);
		}
		if(normal instanceof COSDictionary)
		{
			final COSDictionary states = (COSDictionary) normal;
			for(final COSName key : states.keySet())
			{
				final COSBase state = states.getDictionaryObject(key);
				if(state instanceof COSStream && hasContent((COSStream) state))
				{
					return true;
				}
			}
			return false;
		}
		return true;
	}

	private boolean hasContent(final COSStream stream)
	{
		InputStream data = null;
		try
		{
			data = stream.createInputStream();
			// Reading stops at the first byte that is not whitespace, so a large stream with
			// content is not read in full.
			final byte[] buffer = new byte[64];
			int read;
			while((read = data.read(buffer)) > 0)
			{
				for(int i = 0; i < read; i++)
				{
					final byte value = buffer[i];
					// These six bytes are the PDF whitespace characters; a stream holding only
					// these paints nothing.
					if(value != ' ' && value != '\t' && value != '\r' && value != '\n'
							&& value != 0 && value != '\f')
					{
						return true;
					}
				}
			}
			return false;
		}
		catch(final IOException ex)
		{
			// From a document whose content cannot be read nothing can be removed safely
			return true;
		}
		finally
		{
			if(data != null)
			{
				// A close failure is ignored because the result is already decided.
				try { data.close(); } catch(final IOException ex) { }
			}
		}
	}

	private void sanitizeAnnotationActions(final COSDictionary annotation, final COSName subtype)
	{
		final boolean isWidget = COS_NAME_WIDGET.equals(subtype);

		// annotation AA
		if(annotation.getItem(COS_NAME_AA) != null)
		{
			annotation.removeItem(COS_NAME_AA);
			this.removedAdditionalActions++;
		}

		// Widgets lose /A whatever the action type; other annotations lose it only when the action
		// is forbidden.
		if(isWidget)
		{
			if(annotation.getItem(COS_NAME_A) != null)
			{
				annotation.removeItem(COS_NAME_A);
				this.removedActions++;
			}
			return;
		}
		sanitizeActionEntry(annotation, COS_NAME_A);
	}

	/**
	 * Keeps only the {@code /N} entry of the appearance dictionary. Button widgets get
	 * {@code /N} as a state subdictionary, other annotations a single stream chosen from
	 * the states where that is possible.
	 */
	private void sanitizeAppearanceDictionary(final COSDictionary annotation,
			final COSName subtype)
	{
		final COSBase base = annotation.getDictionaryObject(COSName.AP);
		if((base instanceof COSDictionary) == false)
		{
			return;
		}
		final COSDictionary appearances = (COSDictionary) base;

		// Gathered first and removed afterwards, as in sanitizePermissions. Each removed key
		// counts as one repair, so an /AP with /N, /R and /D adds 2.
		final List<COSName> doomed = new ArrayList<>();
		for(final COSName key : appearances.keySet())
		{
			if(COSName.N.equals(key) == false)
			{
				doomed.add(key);
			}
		}
		for(final COSName key : doomed)
		{
			appearances.removeItem(key);
			this.repairedAppearances++;
		}

		final COSBase normal = appearances.getDictionaryObject(COSName.N);
		if(normal == null)
		{
			return;
		}

		final boolean wantsSubdictionary =
		COS_NAME_WIDGET.equals(subtype) && COS_NAME_BTN.equals(fieldType(annotation));

		// A button with a single stream gets it wrapped as a one-state subdictionary. /AS defaults
		// to /Off so that the appearance state names an existing entry.
		if(wantsSubdictionary && normal instanceof COSStream)
		{
			COSName state = annotation.getCOSName(COS_NAME_AS);
			if(state == null)
			{
				state = COS_NAME_OFF;
				annotation.setItem(COS_NAME_AS, state);
			}
			final COSDictionary states = new COSDictionary();
			states.setItem(state, normal);
			appearances.setItem(COSName.N, states);
			this.repairedAppearances++;
			return;
		}

		// Reached for non-button annotations whose /N is a state subdictionary. Buttons that
		// already have a subdictionary, and plain streams, stay as they are.
		if(wantsSubdictionary == false && (normal instanceof COSStream) == false && normal instanceof COSDictionary)
		{
			// not a button: replace the state subdictionary by one stream, if one can
			// be chosen
			final COSStream selected = selectAppearanceState(annotation, (COSDictionary) normal);
			if(selected != null)
			{
				appearances.setItem(COSName.N, selected);
				this.repairedAppearances++;
			}
		}
	}

	/**
	 * @return the appearance stream of the state that is set with {@code /AS}, else the
	 *         {@code /Off} state, else the only existing one, or null — in that case the
	 *         annotation stays untouched.
	 */
	private COSStream selectAppearanceState(final COSDictionary annotation,
			final COSDictionary states)
	{
		final COSName selected = annotation.getCOSName(COS_NAME_AS);
		if(selected != null)
		{
			// An /AS naming a missing or non-stream state yields null, with no fallback to /Off,
			// and the subdictionary stays.
			final COSBase base = states.getDictionaryObject(selected);
			return base instanceof COSStream ? (COSStream) base : null;
		}
		final COSBase off = states.getDictionaryObject(COS_NAME_OFF);
		if(off instanceof COSStream)
		{
			return (COSStream) off;
		}
		COSStream single = null;
		for(final COSName key : states.keySet())
		{
			final COSBase base = states.getDictionaryObject(key);
			if((base instanceof COSStream) == false)
			{
				continue;
			}
			// More than one stream state is ambiguous, so nothing is chosen.
			if(single != null)
			{
				return null;
			}
			single = (COSStream) base;
		}
		return single;
	}

	private COSName fieldType(final COSDictionary annotation)
	{
		COSDictionary current = annotation;
		int depth = 0;
		// The depth limit ends the walk on a cyclic or very deep /Parent chain; no /FT within 32
		// levels yields null.
		while(current != null && depth < 32)
		{
			final COSName type = current.getCOSName(COSName.FT);
			if(type != null)
			{
				return type;
			}
			final COSBase parent = current.getDictionaryObject(COSName.PARENT);
			current = parent instanceof COSDictionary ? (COSDictionary) parent : null;
			depth++;
		}
		return null;
	}

	/**
	 * Removes {@code /AS} from every optional content configuration, gives each one a
	 * unique non-empty {@code /Name} and completes its {@code /Order} with all groups.
	 * The default configuration comes first.
	 */
	private void sanitizeOptionalContent(final COSDictionary root)
	{
		final COSBase base = root.getDictionaryObject(COSName.OCPROPERTIES);
		if((base instanceof COSDictionary) == false)
		{
			return;
		}
		final COSDictionary optionalContent = (COSDictionary) base;

		final List<COSDictionary> configurations = new ArrayList<>();
		final COSBase defaultConfiguration = optionalContent.getDictionaryObject(COSName.D);
		// The default configuration comes first, so it keeps its own name when a /Configs entry
		// uses the same one.
		if(defaultConfiguration instanceof COSDictionary)
		{
			configurations.add((COSDictionary) defaultConfiguration);
		}
		final COSBase configs = optionalContent.getDictionaryObject(COS_NAME_CONFIGS);
		if(configs instanceof COSArray)
		{
			final COSArray array = (COSArray) configs;
			for(int i = 0; i < array.size(); i++)
			{
				final COSBase entry = array.getObject(i);
				if(entry instanceof COSDictionary)
				{
					configurations.add((COSDictionary) entry);
				}
			}
		}

		final Set<String> usedNames = new HashSet<>();
		for(int i = 0; i < configurations.size(); i++)
		{
			final COSDictionary configuration = configurations.get(i);
			// unique, non-empty Name
			ensureUniqueName(configuration, usedNames, i);
			// no AS entry
			if(configuration.getItem(COS_NAME_AS) != null)
			{
				configuration.removeItem(COS_NAME_AS);
				this.repairedConfigurations++;
			}
			completeOrder(configuration, optionalContent);
		}
	}

	private void ensureUniqueName(final COSDictionary configuration, final Set<String> usedNames,
			final int index)
	{
		final COSBase base = configuration.getDictionaryObject(COSName.NAME);
		final String name = base instanceof COSString ? ((COSString) base).getString() : null;
		// usedNames.add both tests and records the name, so the first configuration with a name
		// keeps it and later duplicates are renamed.
		if(name != null && name.isEmpty() == false && usedNames.add(name))
		{
			return;
		}
		// Example: index 0 becomes "Default", then "Default 2" if that is taken. Index 2 becomes
		// "Configuration 3", then "Configuration 3 2", "Configuration 3 3", and so on.
		String candidate = index == 0 ? "Default" : "Configuration " + (index + 1);
		int suffix = 2;
		while(usedNames.add(candidate) == false)
		{
			candidate = (index == 0 ? "Default " : "Configuration " + (index + 1) + " ") + suffix;
			suffix++;
		}
		configuration.setItem(COSName.NAME, new COSString(candidate));
		this.repairedConfigurations++;
	}

	/**
	 * Appends every group of {@code /OCGs} that the configuration's {@code /Order} does
	 * not list yet.
	 */
	private void completeOrder(final COSDictionary configuration,
			final COSDictionary optionalContent)
	{
		final COSBase orderBase = configuration.getDictionaryObject(COS_NAME_ORDER);
		if((orderBase instanceof COSArray) == false)
		{
			return;
		}
		final COSBase groupsBase = optionalContent.getDictionaryObject(COS_NAME_OCGS);
		if((groupsBase instanceof COSArray) == false)
		{
			return;
		}
		final COSArray order = (COSArray) orderBase;
		final COSArray groups = (COSArray) groupsBase;

		final Set<COSBase> listed = Collections.newSetFromMap(new IdentityHashMap<COSBase,Boolean>());
		collectOrderedGroups(order, listed, 0);

		boolean appended = false;
		for(int i = 0; i < groups.size(); i++)
		{
			final COSBase group = groups.getObject(i);
			if(group != null && listed.contains(group) == false)
			{
				// Appends the raw entry, so an indirect reference is kept as a reference. Adding
				// the group to listed as well stops a group listed twice in /OCGs from being
				// appended twice.
				order.add(groups.get(i));
				listed.add(group);
				appended = true;
			}
		}
		if(appended)
		{
			this.repairedConfigurations++;
		}
	}

	private void collectOrderedGroups(final COSArray order, final Set<COSBase> listed,
			final int depth)
	{
		// Caps recursion for nested or cyclic /Order arrays. Groups nested deeper than 32 are not
		// seen and are appended again at the top level.
		if(depth > 32)
		{
			return;
		}
		for(int i = 0; i < order.size(); i++)
		{
			final COSBase entry = order.getObject(i);
			if(entry instanceof COSArray)
			{
				collectOrderedGroups((COSArray) entry, listed, depth + 1);
			}
			else if(entry != null)
			{
				listed.add(entry);
			}
		}
	}

	/**
	 * Visits every object reachable from the trailer once and repairs form fields,
	 * file specifications and embedded-file streams wherever they occur. Object
	 * identity is tracked, so shared and cyclic references are visited only once.
	 */
	private void walkObjectTree(final PDDocument document)
	{
		final Set<COSBase> visited = Collections.newSetFromMap(new IdentityHashMap<COSBase,Boolean>());
		final Deque<COSBase> pending = new ArrayDeque<COSBase>();
		// Starting at the trailer covers everything reachable, including objects outside the
		// catalog, such as the document information dictionary.
		pending.push(document.getDocument().getTrailer());

		while(pending.isEmpty() == false)
		{
			// References are resolved before the visited check, so an object reached through
			// several indirect references is handled only once.
			COSBase base = pending.pop();
			if(base instanceof COSObject)
			{
				base = ((COSObject) base).getObject();
			}
			// Identity, not equality: two distinct dictionaries with equal content are both
			// visited, and a cycle ends here.
			if(base == null || visited.add(base) == false)
			{
				continue;
			}
			if(base instanceof COSArray)
			{
				final COSArray array = (COSArray) base;
				for(int i = 0; i < array.size(); i++)
				{
					pending.push(array.get(i));
				}
				continue;
			}
			if((base instanceof COSDictionary) == false)
			{
				continue;
			}
			final COSDictionary dictionary = (COSDictionary) base;

			sanitizeFormField(dictionary);
			sanitizeFileSpecification(dictionary);
			sanitizeEmbeddedFile(dictionary);
			// Runs for every dictionary during the walk, so all /AF references are known before
			// associateAttachments is called after the loop.
			collectAssociatedFiles(dictionary);

			for(final COSName key : dictionary.keySet())
			{
				pending.push(dictionary.getItem(key));
			}
		}

		// every embedded file specification is listed in the catalog /AF
		associateAttachments(document.getDocumentCatalog().getCOSObject());
	}

	/**
	 * Collects every file specification that some {@code /AF} already references.
	 * Matching is by object identity.
	 */
	private void collectAssociatedFiles(final COSDictionary dictionary)
	{
		final COSBase base = dictionary.getDictionaryObject(COS_NAME_AF);
		if((base instanceof COSArray) == false)
		{
			return;
		}
		final COSArray files = (COSArray) base;
		for(int i = 0; i < files.size(); i++)
		{
			final COSBase entry = files.getObject(i);
			if(entry != null)
			{
				this.associatedFiles.add(entry);
			}
		}
	}

	/**
	 * Adds every attachment found in the tree that no {@code /AF} references yet to the
	 * catalog's {@code /AF}, creating that array if needed.
	 */
	private void associateAttachments(final COSDictionary root)
	{
		// With no attachments, the catalog gets no empty /AF array.
		if(this.attachments.isEmpty())
		{
			return;
		}
		final COSBase base = root.getDictionaryObject(COS_NAME_AF);
		final COSArray files = base instanceof COSArray ? (COSArray) base : new COSArray();
		boolean associated = false;
		for(final COSDictionary attachment : this.attachments)
		{
			// Skips attachments referenced by any /AF in the tree, not only the catalog's, so none
			// is listed twice.
			if(this.associatedFiles.contains(attachment))
			{
				continue;
			}
			files.add(attachment);
			this.associatedFiles.add(attachment);
			associated = true;
			this.repairedAttachments++;
		}
		if(associated)
		{
			// Needed only when the array was newly created; an existing array has already been
			// changed in place.
			root.setItem(COS_NAME_AF, files);
		}
	}

	/**
	 * Removes {@code /A} and {@code /AA} from form field dictionaries: those with
	 * {@code /FT}, or with both {@code /Kids} and {@code /T}.
	 */
	private void sanitizeFormField(final COSDictionary dictionary)
	{
		// Together with the next check, this continues only for dictionaries with /FT, or with
		// both /Kids and /T. A page tree node, which has /Kids but no /T, is skipped.
		if(dictionary.getItem(COSName.FT) == null && dictionary.getItem(COSName.KIDS) == null)
		{
			return;
		}
		if(dictionary.getItem(COSName.FT) == null && dictionary.getItem(COSName.T) == null)
		{
			return;
		}
		if(dictionary.getItem(COS_NAME_A) != null)
		{
			dictionary.removeItem(COS_NAME_A);
			this.removedActions++;
		}
		if(dictionary.getItem(COS_NAME_AA) != null)
		{
			dictionary.removeItem(COS_NAME_AA);
			this.removedAdditionalActions++;
		}
	}

	private void sanitizeFileSpecification(final COSDictionary dictionary)
	{
		final boolean typed = COSName.FILESPEC.equals(dictionary.getCOSName(COSName.TYPE));
		// Only dictionaries with /EF are handled; a /Type /Filespec without /EF returns below as
		// well.
		final boolean hasEmbedded = dictionary.getDictionaryObject(COSName.EF) != null;
		if(typed == false && hasEmbedded == false)
		{
			return;
		}
		// A dictionary with /F filenames but without an embedded file is not an
		// attachment specification, leave it alone
		if(hasEmbedded == false)
		{
			return;
		}
		// remembered for the catalog /AF, see associateAttachments
		this.attachments.add(dictionary);

		boolean repaired = false;

		// fill in whichever of /F and /UF is missing
		final COSBase name = dictionary.getDictionaryObject(COSName.F);
		final COSBase unicodeName = dictionary.getDictionaryObject(COSName.UF);
		if(name instanceof COSString && (unicodeName instanceof COSString) == false)
		{
			dictionary.setItem(COSName.UF, new COSString(((COSString) name).getString()));
			repaired = true;
		}
		else if(unicodeName instanceof COSString && (name instanceof COSString) == false)
		{
			dictionary.setItem(COSName.F, new COSString(((COSString) unicodeName).getString()));
			repaired = true;
		}

		// the relationship must be one of the allowed values
		final COSBase relationship = dictionary.getDictionaryObject(COS_NAME_AF_RELATIONSHIP);
		final boolean valid = relationship instanceof COSName
		&& ALLOWED_RELATIONSHIPS.contains(((COSName) relationship).getName());
		if(valid == false)
		{
			// present but invalid, or absent
			dictionary.setItem(COS_NAME_AF_RELATIONSHIP, COS_NAME_UNSPECIFIED);
			repaired = true;
		}

		if(repaired)
		{
			this.repairedAttachments++;
		}
	}

	private void sanitizeEmbeddedFile(final COSDictionary dictionary)
	{
		// Embedded-file streams reach the walk as dictionaries, because COSStream extends
		// COSDictionary.
		if((dictionary instanceof COSStream) == false)
		{
			return;
		}
		if(COS_NAME_EMBEDDED_FILE.equals(dictionary.getCOSName(COSName.TYPE)) == false)
		{
			return;
		}
		final COSName subtype = dictionary.getCOSName(COSName.SUBTYPE);
		if(isMediaType(subtype))
		{
			return;
		}
		// the Subtype is not a MIME media type
		dictionary.setItem(COSName.SUBTYPE, COS_NAME_OCTET_STREAM);
		this.repairedAttachments++;
	}

	private boolean isMediaType(final COSName subtype)
	{
		if(subtype == null)
		{
			return false;
		}
		final String name = subtype.getName();
		final int slash = name.indexOf('/');
		// Requires text on both sides of the first slash and no '#'. For example "text/plain"
		// passes (slash at 4, length 10), while "text/", "/plain" and "pdf" are replaced.
		return slash > 0 && slash < name.length() - 1 && name.indexOf('#') < 0;
	}

	/**
	 * Removes {@code key} from {@code owner} if the action it points to is forbidden for
	 * PDF/A-3, otherwise follows its {@code /Next} chain.
	 */
	private void sanitizeActionEntry(final COSDictionary owner, final COSName key)
	{
		final COSBase base = owner.getDictionaryObject(key);
		if((base instanceof COSDictionary) == false)
		{
			return;
		}
		final COSDictionary action = (COSDictionary) base;

		if(isForbiddenAction(action))
		{
			// Removing the entry also drops the whole /Next chain behind the forbidden action.
			owner.removeItem(key);
			this.removedActions++;
			return;
		}
		sanitizeNextChain(action, 0);
	}

	private void sanitizeNextChain(final COSDictionary action, final int depth)
	{
		// Limits recursion on cyclic or very long /Next chains; actions beyond depth 32 are not
		// checked.
		if(depth > 32)
		{
			// protects against cyclic action chains
			return;
		}
		final COSBase base = action.getDictionaryObject(COS_NAME_NEXT);
		if(base instanceof COSDictionary)
		{
			final COSDictionary next = (COSDictionary) base;
			// Removing a forbidden /Next also drops every action chained after it.
			if(isForbiddenAction(next))
			{
				action.removeItem(COS_NAME_NEXT);
				this.removedActions++;
				return;
			}
			sanitizeNextChain(next, depth + 1);
			return;
		}
		if((base instanceof COSArray) == false)
		{
			return;
		}
		final COSArray chain = (COSArray) base;
		// Backwards for the same reason as the annotation loop: chain.remove(i) only shifts
		// entries that were already handled.
		for(int i = chain.size() - 1; i >= 0; i--)
		{
			final COSBase entry = chain.getObject(i);
			if((entry instanceof COSDictionary) == false)
			{
				continue;
			}
			final COSDictionary next = (COSDictionary) entry;
			if(isForbiddenAction(next))
			{
				chain.remove(i);
				this.removedActions++;
				continue;
			}
			sanitizeNextChain(next, depth + 1);
		}
		// An array emptied by the removals above is dropped, rather than leaving an empty /Next.
		if(chain.size() == 0)
		{
			action.removeItem(COS_NAME_NEXT);
		}
	}

	private boolean isForbiddenAction(final COSDictionary action)
	{
		final COSName subtype = action.getCOSName(COSName.S);
		// An action without /S is not treated as forbidden.
		if(subtype == null)
		{
			return false;
		}
		if(FORBIDDEN_ACTIONS.contains(subtype.getName()))
		{
			return true;
		}
		if("Named".equals(subtype.getName()) == false)
		{
			return false;
		}
		// a Named action without a readable /N cannot belong to one of the allowed names
		final COSName named = action.getCOSName(COSName.N);
		return named == null || ALLOWED_NAMED_ACTIONS.contains(named.getName()) == false;
	}
}
