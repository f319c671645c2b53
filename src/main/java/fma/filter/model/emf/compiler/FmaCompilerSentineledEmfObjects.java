/*
 * Compiles an EMF resource into a term like the plain compiler's, but every entry map ends with a
 * sentinel entry, values are wrapped in prop(...) and val(...), and the instance fills side tables
 * as it goes. For each compiled object, locationMap gets a loc(...) path from its root through the
 * containing properties, oidMap gets a per-type sequential number, and freshId keeps the next free
 * number per type. compileModel first builds the term with encoded oids. It then rewrites each
 * encoded oid to its number in both the term and locationMap, and finally seeds freshId for the
 * concrete classes of the first root's package. The maps are never cleared, so a second
 * compileModel call on the same instance keeps earlier entries and continues the counters.
 */
package fma.filter.model.emf.compiler;

import fma.filter.emf.metamodel.CompilerUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;

@ToString
public class FmaCompilerSentineledEmfObjects {

	/**
	 * Keyed by an object's oid term, with its loc path as the value. A root R holding child C in
	 * property "items" maps C to "loc(R) . loc(prop("items")) . loc(C)", with R and C as the two
	 * oid terms.
	 */
	@Getter
	protected Map<String, String> locationMap = new LinkedHashMap<String, String>();

	/**
	 * Maps the raw oid from processEmfObjectOid to the sequential number that updateOid assigns.
	 */
	@Getter
	protected Map<String, Integer> oidMap = new LinkedHashMap<String, Integer>();

	/**
	 * Next unused number per type key, in the form that buildOid writes for the type part.
	 */
	@Getter
	protected Map<String, Integer> freshId = new LinkedHashMap<String, Integer>();

	public String compileModel(Resource r) {
		String term = "";
		EcoreUtil.resolveAll(r);
		/* COMPILES TERM */
		int index = 0;
		for (EObject obj : r.getContents()) {
			// The root's location must exist before compiling it, because its contained children
			// build their paths from their container's entry.
			locationMap.put(buildOid(obj), "loc(" + buildOid(obj) + ")");
			term += "(" + index + " |-> " + compileObject(obj) + ")";
			index++;
		}

		// The sentinel takes the index after the last root, so two roots give "(0 |-> {...})(1 |->
		// {...})(2 |-> sentinel)".
		term += "(" + index + " |-> sentinel)";

		/*
		 * Replace the encoded oids in the term and in every location by the
		 * sequential, per-type fresh oids collected in oidMap during term
		 * compilation.
		 */
		for (String oid : oidMap.keySet()) {
			String newOid = String.valueOf(oidMap.get(oid));
			// Matching the oid with a leading space and a closing parenthesis limits the swap to
			// the oid slot of oid(type, oid) terms, so a raw oid that is only a prefix of a longer
			// one is not touched.
			term = term.replace(" " + oid + ")", " " + newOid + ")");
			// Keys hold oids too, so the map is rebuilt for each oid. The rebuilt map is a
			// HashMap, so the insertion order of the original LinkedHashMap is lost after the
			// first pass.
			Map<String, String> newLocationMap = new HashMap<String, String>();
			for (String key : locationMap.keySet()) {
				String value = locationMap.get(key);
				String newKey = key.replace(" " + oid + ")", " " + newOid + ")");
				String newValue = value.replace(" " + oid + ")", " " + newOid + ")");
				newLocationMap.put(newKey, newValue);
			}
			locationMap = newLocationMap;
		}

		if (r.getContents().size() == 0) {
			// An empty resource becomes a map holding only the sentinel.
			term = "(0 |-> sentinel)";
		}
		// Initializing freshId map, useful for creation requests
		if (r.getContents().size() > 0) {
			// Only the package of the first root's class is scanned. Keys come from
			// CompilerUtils.getQName, and counters already set during compilation are kept rather
			// than reset to 0.
			EPackage pk = r.getContents().get(0).eClass().getEPackage();
			for (EClassifier classifier : pk.getEClassifiers()) {
				if (EcorePackage.eINSTANCE.getEClass().isInstance(classifier)) {
					EClass c = (EClass) classifier;
					if (!c.isAbstract()) {
						String modelTypeName = CompilerUtils.getQName(c);
						if (!freshId.keySet().contains(modelTypeName)) {
							freshId.put(modelTypeName, 0);
						}
					}
				}
			}
		}

		return term;
	}

	private String compileObject(EObject obj) {
		String term = "";

		// The _id still carries the encoded oid here; compileModel later swaps it for the number
		// that updateOid assigns on the next line.
		term += "{ prop(\"_id\") = val(" + buildOid(obj) + ") \n";
		// Numbers are assigned in preorder, so a container gets its number before any of its
		// children.
		updateOid(obj);

		term += compileFeatures(obj);
		term += "}\n";

		return term;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String compileFeatures(EObject obj) {
		String term = "";
		try {

			Iterator<EStructuralFeature> list_f = obj.eClass().getEAllStructuralFeatures().iterator();
			while (list_f.hasNext()) {
				EStructuralFeature f = list_f.next();
				try {
					if (f.getEType() instanceof EDataType) {
						if (f.getEType().getName().equals("EFactory") || f.getName().equals("instanceClass")
								|| f.getName().equals("instance") || f.getName().equals("defaultValue")
								|| f.getEType().getName().equals("EFeatureMapEntry"))
							continue;

						if (obj.eIsSet(f)) {
							Object value = obj.eGet(f);
							// Each feature begins with its own ",\n", so the list after the _id
							// ends without a trailing comma, and a skipped or failing feature
							// leaves no stray separator.
							term += ",\n prop(\"" + f.getName() + "\") = val(" + compileAttributeValue(f, value) + ")";
						} else
							term += ",\n prop(\"" + f.getName() + "\") = val("
									+ CompilerUtils.getDefaultValue((EDataType) f.getEType()) + ")";
					} else {
						EReference ref = (EReference) f;
						if (ref.isContainment())
							term += ",\n prop(\"" + f.getName() + "\") = val(" + compileFeatureReferenceValue(obj, f)
									+ ")";
						else
							term += ",\n prop(\"" + f.getName() + "\") = ref(" + compileFeatureReferenceValue(obj, f)
									+ ")";
					}

				} catch (Exception e) {
					// A feature that throws is printed and left out of the object's body.
					e.printStackTrace();
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		return term;
	}

	/* PRIVATE */
	private String compileFeatureReferenceValue(EObject obj, EStructuralFeature feature) throws Exception {
		String term = "";
		// refs
		if (feature.isMany()) {
			if (((List) obj.eGet(feature)).size() == 0) {
				// An empty list becomes a map holding only the sentinel at index 0.
				term = "(0 |-> sentinel)";
			} else {
				String magma = "";

				int index = 0;
				Iterator iter = ((List) obj.eGet(feature)).iterator();
				while (iter.hasNext()) {
					Object v = iter.next();
					EReference ref = (EReference) feature;
					if (ref.isContainment()) {
						// The container's location is already present: roots get theirs in
						// compileModel, and children get theirs here before their own
						// compileObject call, so deeper descendants can extend it.
						String locContainer = locationMap.get(buildOid(obj));
						locationMap.put(buildOid((EObject) v), locContainer + " . loc(prop(\"" + ref.getName() + "\")) . loc("
								+ buildOid((EObject) v) + ")");
						magma += "(" + index + " |-> " + compileObject((EObject) v) + ") ";
					} else {
						// Non-containment targets get no location or number here. Their encoded
						// oid is replaced later only if the target is itself compiled somewhere in
						// the resource.
						magma += "(" + index + " |-> " + buildOid((EObject) v) + ") ";
					}
					index++;
				}
				// The sentinel takes the next index, so two targets give "((0 |-> a) (1 |-> b) (2
				// |-> sentinel))".
				magma += "(" + index + " |-> sentinel)";
				term = "(" + magma + ")";
			}
		} else {

			if (obj.eGet(feature) == null) {
				term = "(0 |-> sentinel)";
			} else {

				EReference ref = (EReference) feature;

				if (ref.isContainment()) {
					String locContainer = locationMap.get(buildOid(obj));
					locationMap.put(buildOid((EObject) obj.eGet(feature)),
							locContainer + " . loc(prop(\"" + ref.getName() + "\")) . loc("
									+ buildOid((EObject) obj.eGet(feature)) + ")");
					// A single contained object sits at index 0, with the sentinel at index 1.
					term += "(" + 0 + " |-> " + compileObject((EObject) obj.eGet(feature)) + ") (1 |-> sentinel)";
				} else {
					term += "(" + 0 + " |-> " + buildOid((EObject) obj.eGet(feature)) + ") (1 |-> sentinel)";
				}
			}

		}
		return term;
	}

	public String buildStructuredName(EObject obj) {
		String name = "";
		if (obj instanceof EClass) {
			name += buildStructuredPackageName(((EClass) obj).getEPackage(), ((EClass) obj).getName());

		} else if (obj instanceof EEnum) {
			name += buildStructuredPackageName(((EEnum) obj).getEPackage(), ((EEnum) obj).getName());
		}
		return name;
	}

	private String buildStructuredPackageName(EPackage pk, String name) {
		name = pk.getNsPrefix() + "/" + name;
		if (pk.getESuperPackage() != null)
			name = buildStructuredPackageName(pk.getESuperPackage(), name);

		return name;

	}

	/* ATTRIBUTES */
	private String compileAttributeValue(EStructuralFeature feature, Object value) {
		String term = "";
		// Enum attribute values, an EEnumLiteral or a generated enum, print as literal("...").
		if (feature.getEType() instanceof EEnum) {
			// if attribute is of type EEnum
			Enumerator enumLiteral = (Enumerator) value;
			term = "literal(\"" + enumLiteral.getLiteral() + "\")";

		} else {
			// if attribute is of type defined by Java
			String datatype = feature.getEType().getInstanceClassName();
			if (datatype.equals("java.lang.String") || datatype.equals("java.lang.Character")
					|| datatype.equals("char") || datatype.equals("java.util.Date")) {
				if (value != null) {
					term = String.valueOf(value);
					if (!term.startsWith("\""))
						term = "\"" + term + "\"";
					// Replace \n \r carriage tokens with their escaped sequences
					if (term.contains("\r\n"))
						term = term.replaceAll("\r\n", "\\\\r\\\\n ");
					if (term.contains("\n"))
						term = term.replaceAll("\n", "\\\\n ");
					if (term.contains("\t"))
						term = term.replaceAll("\t", "\\\\t");
				} else
					term = "\"\"";
			} else if (datatype.equals("java.math.BigDecimal") || datatype.equals("java.math.BigInteger")
					|| datatype.equals("java.lang.Boolean") || datatype.equals("boolean")
					|| datatype.equals("double")
					|| datatype.equals("java.lang.Double") || datatype.equals("float")
					|| datatype.equals("java.lang.Float") || datatype.equals("int")
					|| datatype.equals("java.lang.Integer") || datatype.equals("java.lang.Long")
					|| datatype.equals("long") || datatype.equals("java.lang.Short") || datatype.equals("short")) {
				term = String.valueOf(value);

			} else
				term = "\"\"";
		}
		return term;
	}

	@SuppressWarnings("unused")
	private boolean isRootObject(EObject o, String rootClassName) {
		// True only for an object with no container whose class, or one of its direct supertypes,
		// has the given simple name.
		if (o.eContainer() == null) {
			if (o.eClass().getName().equals(rootClassName))
				return true;
			for (EClass supertype : o.eClass().getESuperTypes()) {
				if (supertype.getName().equals(rootClassName))
					return true;
			}
		}
		return false;
	}

	protected String buildOid(EObject obj) {
		String oid = processEmfObjectOid(obj);
		// The type part is the class's qualified name from CompilerUtils. Subclasses that override
		// this method also change the counter key used in updateOid.
		return "oid(" + CompilerUtils.getQName(obj.eClass()) + ", " + oid + ")";
	}

	protected String processEmfObjectOid(EObject obj) {
		String oid = EcoreUtil.getURI(obj).toString();
		oid = oid.replaceAll("/", "").replaceAll("#", "");
		if (oid.equals(""))
			oid = "0";
		return oid;
	}

	/**
	 * Assigns a fresh oid to obj: the current counter of obj's type in freshId
	 * (0 for a type not seen yet) becomes its new oid and the counter is
	 * incremented. The mapping from the encoded oid to the new one is stored in
	 * oidMap.
	 * 
	 * @param obj
	 * @return int oid
	 */
	private int updateOid(EObject obj) {
		int newOid = 0;
		// Counted per type part of the oid that buildOid writes, so that the untyped variant,
		// whose type part is the same for all, numbers every object in one sequence.
		String typedOid = buildOid(obj);
		String qualifiedName = typedOid.substring("oid(".length(), typedOid.indexOf(", "));
		String oid = processEmfObjectOid(obj);
		// The first two objects of one type get 0 and 1, leaving the counter for that type at 2.
		if (freshId.containsKey(qualifiedName)) {
			newOid = freshId.get(qualifiedName);
			freshId.put(qualifiedName, newOid + 1);
		} else
			freshId.put(qualifiedName, 1);
		oidMap.put(oid, newOid);
		return newOid;
	}
}
