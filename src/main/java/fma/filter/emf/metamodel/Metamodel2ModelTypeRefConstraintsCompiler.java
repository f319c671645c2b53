package fma.filter.emf.metamodel;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/** 
 * Performs the transformation of Ecore metamodels into Maude-based metamodel representations.
 * This counterpart of the basic Metamodel2ModelTypeCompiler adds type constraints (multiplicities,
 * collection modifiers and opposite ends) to attributes, references and containments, and
 * types enum attributes by their enum name.
 * 
 *@see CompilerUtils. 
 *@see Metamodel2ModelTypeCompiler.
 */

public class Metamodel2ModelTypeRefConstraintsCompiler extends Metamodel2ModelTypeCompiler {
	
		
	/** Processes metamodel pk and throws an exception if the root class is missing or a classifier is not supported */
	public String ProcessEPackage(EPackage pk, String rootClassName) throws Exception {

		// Same steps as the base method; the per-feature output differs only through the
		// overridden Process*Type methods below. Default equations are inherited unchanged.
		String result = "";
		EClassifier root = null;
		oeEntries="";
		srEntries="";

		for (EClassifier c: pk.getEClassifiers())
		{
			result+= ProcessEClassifier(c);
			if (c.getName().equals(rootClassName)) root = c;
		}
		
		if (root != null) {
			result+="eq r(metamodel(\""+root.getEPackage().getName()+"\")) = "+CompilerUtils.getQName(root)+" .\n";
			if (!srEntries.equals("")) result+="eq sr(metamodel(\""+root.getEPackage().getName()+"\")) = "+srEntries+".\n";
		}
		else throw(new Exception("Root class '"+rootClassName+"' not found in metamodel."));
				
		return result;
	}
	
	/** Processes the type of Ecore EAttribute att, and converts it to its Maude equivalent */
	protected String ProcessEAttributeType(EAttribute att) throws Exception {
		
		String typeName = "";
				
		// Enum attributes are typed by their qualified enum name; other types use the Maude sort.
		// Example: prop("color") :t (metamodel("m") ! enum("Color")) [0 .. 1]{ordered} uni.
		if (att.getEAttributeType() instanceof EEnum)
		{
			EEnum e = (EEnum) att.getEAttributeType();
			typeName = CompilerUtils.getQEnumName(e);
		}
		else {	typeName = CompilerUtils.ProcessEDataType(att.getEAttributeType());}

		return "prop(\""+att.getName()+"\") :t ("+typeName+") "+CompilerUtils.getTypeConstraints(att);
	}
	
	/** Processes the type of Ecore EReference r, returning its Maude equivalent */
	protected String ProcessEReferenceType(EReference r) throws Exception {

		String result="";

		// The ref(...) type is wrapped in parentheses before the constraints; any opposite end
		// comes from getTypeConstraints.
		if (r.getEReferenceType() != null)
		result = "prop(\""+r.getName()+"\") :t ("+"ref("+
					CompilerUtils.getQName(r.getEReferenceType())+")) "+CompilerUtils.getTypeConstraints(r);
			
		return result;
		
	}
	
	/** Processes the type of Ecore EReference r modelling a (one-to-one or one-to-many) containment, returning its Maude equivalent */
	protected String ProcessEContainmentType(EReference r) throws Exception {

		String result = "";
		
		// Containments carry the bare class name without ref(...), which tells them apart from
		// plain references.
		if (r.getEReferenceType() != null)
			result = "prop(\""+r.getName()+"\") :t ("+
					CompilerUtils.getQName(r.getEReferenceType())+") "+CompilerUtils.getTypeConstraints(r);
	
		return result;
		
	}
		
}
