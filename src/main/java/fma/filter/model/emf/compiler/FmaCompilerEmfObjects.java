/*
 * Turns the contents of an EMF resource into a text term where each root object becomes an indexed
 * entry "(i |-> {...})" whose body lists every structural feature of its class as "name" = value.
 * compileModel resolves proxies and calls compileObject for each root. compileObject writes the
 * oid and hands the object to compileFeatures, which formats attributes through
 * compileAttributeValue and references through compileFeatureReferenceValue. Contained objects
 * recurse through compileObject and so appear inline, while non-containment references print only
 * the target's oid inside ref(...). buildStructuredName stands apart and builds a slash-joined
 * package path for a class or enum name.
 */
package fma.filter.model.emf.compiler;

import fma.filter.emf.metamodel.CompilerUtils;

import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class FmaCompilerEmfObjects {

	public static String compileModel(Resource r) throws Exception {
		String term = "";

		// Proxies are resolved up front so that cross-referenced objects are loaded when their
		// oids are built from their URIs.
		EcoreUtil.resolveAll(r);

		/* COMPILES TERM */
		Iterator<EObject> iter = r.getContents().iterator();
		// Only roots are listed here; contained objects are inlined through compileFeatures.
		int index = 0;
		while (iter.hasNext()) {

			EObject obj = iter.next();
			// Entries are concatenated with no separator, so two roots give "(0 |-> {...})(1 |->
			// {...})".
			term += "(" + index + " |-> " + compileObject(obj) + ")";
			index++;

		}
		// An empty resource yields "empty" instead of an empty string.
		if (r.getContents().size() == 0) {
			term = "empty";
		}
		return term;

	}

	public static String compileObject(EObject obj) throws Exception {
		String term = "";

		term += "{ \"_id\" = " + buildOid(obj) + ", \n";

		term += compileFeatures(obj);
		term += "}\n";

		return term;
	}

	public static String compileFeatures(EObject obj) throws Exception {
		String term = "";
		try {
			Iterator<EStructuralFeature> list_f = obj.eClass().getEAllStructuralFeatures().iterator();
			while (list_f.hasNext()) {
				EStructuralFeature f = list_f.next();
				try {
					// EEnum is an EDataType, so enum attributes also take this branch, and every
					// other feature is treated as an EReference.
					if (f.getEType() instanceof EDataType) {
						// Features typed EFactory or EFeatureMapEntry, and features named
						// instanceClass, instance or defaultValue, are left out of the term.
						if (f.getEType().getName().equals("EFactory") || f.getName().equals("instanceClass")
								|| f.getName().equals("instance") || f.getName().equals("defaultValue")
								|| f.getEType().getName().equals("EFeatureMapEntry"))
							continue;

						// Unset attributes still appear, carrying the default that CompilerUtils
						// gives for their data type.
						if (obj.eIsSet(f)) {
							Object value = obj.eGet(f);
							term += "\"" + f.getName() + "\" = " + compileAttributeValue(f, value);
						} else
							term += "\"" + f.getName() + "\" = "
									+ CompilerUtils.getDefaultValue((EDataType) f.getEType());
					} else {
						EReference ref = (EReference) f;
						if (ref.isContainment())
							term += "\"" + f.getName() + "\" = " + compileFeatureReferenceValue(obj, f);
						else
							term += "\"" + f.getName() + "\" = ref(" + compileFeatureReferenceValue(obj, f) + ")";
					}
					// The separator depends only on whether more features follow, whatever happens
					// to them later.
					if (list_f.hasNext())
						term += ",\n";
					else
						term += "\n";
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A skipped or failed last feature leaves the comma of the one before it.
			if (term.endsWith(",\n"))
				term = term.substring(0, term.length() - 2) + "\n";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return term;
	}

	/* PRIVATE */
	private static String compileFeatureReferenceValue(EObject obj, EStructuralFeature feature) throws Exception {
		String term = "";
		// refs
		if (feature.isMany()) {
			// An empty list prints "empty"; otherwise entries are indexed from 0, so two contained
			// children give "((0 |-> {...}) (1 |-> {...}) )".
			if (((List) obj.eGet(feature)).size() == 0) {
				term = "empty";
			} else {
				String magma = "";

				int index = 0;
				Iterator iter = ((List) obj.eGet(feature)).iterator();
				while (iter.hasNext()) {
					Object v = iter.next();
					EReference ref = (EReference) feature;
					if (ref.isContainment()) {
						magma += "(" + index + " |-> " + compileObject((EObject) v) + ") ";
					} else {
						magma += "(" + index + " |-> " + buildOid((EObject) v) + ") ";
					}
					index++;

				}
				term = "(" + magma + ")";
			}
		} else {

			// A null single-valued reference prints "empty"; otherwise it becomes a one-entry map
			// at index 0.
			if (obj.eGet(feature) == null) {
				term = "empty";
			} else {

				EReference ref = (EReference) feature;

				if (ref.isContainment()) {
					term += "(" + 0 + " |-> " + compileObject((EObject) obj.eGet(feature)) + ") ";
				} else {
					term += "(" + 0 + " |-> " + buildOid((EObject) obj.eGet(feature)) + ") ";
				}
			}

		}
		return term;
	}

	private static String buildOid(EObject obj) {
		String term = EcoreUtil.getURI(obj).toString();
		// The '#' is kept, so the oid holds the fragment, e.g. "#//@items.0". A URI without '#'
		// makes lastIndexOf return -1, and substring then throws.
		term = term.substring(term.lastIndexOf("#"));
		return "oid(\"" + obj.eClass().getName() + "\", \"" + term + "\")";
	}

	public static String buildStructuredName(EObject obj) {
		String name = "";
		if (obj instanceof EClass) {
			name += buildStructuredPackageName(((EClass) obj).getEPackage(), ((EClass) obj).getName());
		} else if (obj instanceof EEnum) {
			name += buildStructuredPackageName(((EEnum) obj).getEPackage(), ((EEnum) obj).getName());
		}
		return name;
	}

	private static String buildStructuredPackageName(EPackage pk, String name) {
		// Prefixes are prepended while walking up super packages, so class C in package b nested
		// in package a gives "a/b/C".
		name = pk.getNsPrefix() + "/" + name;
		if (pk.getESuperPackage() != null)
			name = buildStructuredPackageName(pk.getESuperPackage(), name);

		return name;

	}

	/* ATTRIBUTES */
	private static String compileAttributeValue(EStructuralFeature feature, Object value) {
		String term = "";
		// Enum values print as literal("..."). Otherwise the value format is chosen by instance
		// class name: listed numeric and boolean types print with String.valueOf, dates are quoted
		// like strings, and any other type prints as "".
		String datatype = feature.getEType().getInstanceClassName();
		if (feature.getEType() instanceof EEnum)
			term = "literal(\"" + ((Enumerator) value).getLiteral() + "\")";
		else if (datatype.equals("java.lang.String") || datatype.equals("java.lang.Character")
				|| datatype.equals("char") || datatype.equals("java.util.Date")) {
			if (value != null) {
				term = String.valueOf(value);
				// A value that already starts with a quote is not wrapped a second time.
				if (!term.startsWith("\""))
					term = "\"" + term + "\"";
				// Replace \n \r carriage tokens with their escaped sequences
				if (term.contains("\r\n"))
					term = term.replaceAll("\r\n", "\\\\r\\\\n ");
				// This runs after the \r\n rewrite, which leaves no raw \n behind, so only lone
				// newlines change here. Both rewrites add a trailing space.
				if (term.contains("\n"))
					term = term.replaceAll("\n", "\\\\n ");
				if (term.contains("\t"))
					term = term.replaceAll("\t", "\\\\t");
			} else
				term = "\"\"";
		} else if (datatype.equals("java.math.BigDecimal") || datatype.equals("java.math.BigInteger")
				|| datatype.equals("java.lang.Boolean") || datatype.equals("boolean")
				|| datatype.equals("double") || datatype.equals("java.lang.Double")
				|| datatype.equals("float") || datatype.equals("java.lang.Float") || datatype.equals("int")
				|| datatype.equals("java.lang.Integer") || datatype.equals("java.lang.Long")
				|| datatype.equals("long") || datatype.equals("java.lang.Short") || datatype.equals("short")) {
			// Numbers and booleans go through String.valueOf, so a null value prints as null.
			term = String.valueOf(value);

		} else
			term = "\"\"";

		return term;
	}

}
