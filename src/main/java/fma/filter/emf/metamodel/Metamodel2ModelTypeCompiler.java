package fma.filter.emf.metamodel;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;

/** 
 * Performs the transformation of Ecore metamodels into Maude-based metamodel representations.
 * 
 * Classes (with their attributes, containments, references, supertypes and default values) and
 * enums are translated; data types produce no output.
 * No type constraints (multiplicities and type modifiers) are emitted by this compiler.
 * 
 *@see CompilerUtils. 
 *@see Metamodel2ModelTypeRefConstraintsCompiler.
 */

public class Metamodel2ModelTypeCompiler {
	
	/**
	 * Both accumulators are filled while classes are processed and reset at the start of each
	 * ProcessEPackage. oeEntries holds opposite-end mappings and srEntries holds subtype facts.
	 */
	protected String oeEntries="";
	protected String srEntries="";
		
	/** Processes metamodel pk and throws an exception if the root class is missing or a classifier is not supported */
	public String ProcessEPackage(EPackage pk, String rootClassName) throws Exception {

		String result = "";
		EClassifier root = null;
		oeEntries="";
		srEntries="";

		// All classifiers are compiled before the root check, so an unsupported classifier throws
		// before a missing root is reported.
		for (EClassifier c: pk.getEClassifiers())
		{
			result+= ProcessEClassifier(c);
			 // If several classifiers share the root name, the last one wins.
			 if (c.getName().equals(rootClassName)) root = c;
		}
		
		if (root != null) {
			result+="eq r(metamodel(\""+root.getEPackage().getName()+"\")) = "+CompilerUtils.getQName(root)+" .\n";
			// The sr equation is written only when some class has supertypes. Each entry ends with
			// a space, so the line ends with " .".
			if (!srEntries.equals("")) result+="eq sr(metamodel(\""+root.getEPackage().getName()+"\")) = "+srEntries+".\n";
		}
		else throw(new Exception("Root class '"+rootClassName+"' not found in metamodel."));
				
		return result;
	}
	
	public String ProcessEClassifier(EClassifier o) throws Exception {
		
		String result = "";
		// An EEnum's metaclass is EEnum, so enums reach their own case and not EDATA_TYPE. Plain
		// data types produce nothing, and any other metaclass throws.
		switch (o.eClass().getClassifierID())
		{
		case EcorePackage.EENUM:
			result+=ProcessEEnum((EEnum) o);
			break;
		case EcorePackage.ECLASS:
			result+=ProcessEClass((EClass) o);
			break;
		case EcorePackage.EDATA_TYPE:
			break;
		default:
			throw(new Exception("Type "+CompilerUtils.getQName(o.eClass())+" not supported."));
		}
	
		return result;
		
	}
	
	
	/** Processes Ecore EClass o */
	public String ProcessEClass(EClass o) throws Exception {
		
		String cl = "";
		String df = "";
		
		// Runs for abstract classes too, so their subtype facts are recorded as well.
		ProcessEClassSupertypes(o);
		
		// -----------------------------------------------------------------------------------------
		// EClass equation
		// -----------------------------------------------------------------------------------------
		
		cl="eq cl("+CompilerUtils.getQName(o)+") = \n";
		// The "All" lists include inherited features, so each subclass repeats its supertypes'
		// fields.
		for (EAttribute att : o.getEAllAttributes())
		{
			cl+="\t("+ProcessEAttributeType(att)+")";
			cl+= "\n";
		}
		
		// getEAllReferences also returns containments, so containment names are remembered and
		// skipped in the reference loop. Matching is by name.
		Set<String> contNames = new HashSet<String>();
		for (EReference r : o.getEAllContainments()) 
		{
			cl+="\t("+ProcessEContainmentType(r)+")";
			contNames.add(r.getName());
			cl+= "\n";
		}
		
		for (EReference r : o.getEAllReferences()) 
		{
			if (!contNames.contains(r.getName())) {
				cl+="\t("+ProcessEReferenceType(r)+")";
				cl+= "\n";
			}
		}
		
		// A class with no features gets "noField" in place of field entries.
		if (o.getEAllStructuralFeatures().size()==0) cl+= "noField";
		cl+=" .\n";
		
		// Abstract classes get only the cl equation and no default equation.
		if (!o.isAbstract()) {
		// ---------------------------------------------------------------------------------------------
		// EClass default equation
		// ---------------------------------------------------------------------------------------------
		
		df+="eq default("+CompilerUtils.getQName(o)+") = ";
		for (EAttribute att : o.getEAllAttributes())
		{
			df+="("+ProcessEAttributeDefault(att)+"),";
		}
		
		contNames = new HashSet<String>();
		for (EReference r : o.getEAllContainments()) 
		{
			df+="("+ProcessEContainmentDefault(r)+"),";
			contNames.add(r.getName());
		}
		
		for (EReference r : o.getEAllReferences()) 
		{
			if (!contNames.contains(r.getName()))
			df+="("+ProcessEReferenceDefault(r)+"),";
		}
	
		// Every entry ends with a comma, so the last one is cut off, e.g. "(a),(b)," becomes
		// "(a),(b)". With at least one feature, at least one comma exists.
		if (o.getEAllStructuralFeatures().size()==0) df+= "noProp";
		else df=df.substring(0, df.length()-1);
		df+=" .\n";
		}
		
		// Only references declared by this class are used, so inherited ones are not recorded
		// again for subclasses.
		for (EReference r : o.getEReferences()) 
		{
			ProcessEReferenceOppositeEnd(r);
		}
		

		
		return cl+df;
	}
	
	public String ProcessEEnum(EEnum e) throws Exception {
		
		String enumEq = "";
		
		for (EEnumLiteral lit : e.getELiterals())
		{
			// Literals are joined with no separator, e.g. (prop("A") :t void)(prop("B") :t void).
			enumEq += "(prop(\""+lit.getName()+"\") :t void)";
		}
		enumEq = "eq enum("+CompilerUtils.getQEnumName(e)+") = "+enumEq+" .\n";
		
		return enumEq;
	
	}
	
	
	/** Processes the type of Ecore EAttribute att, and converts it to its Maude equivalent */
	protected String ProcessEAttributeType(EAttribute att) throws Exception {

		return "prop(\""+att.getName()+"\") :t "+CompilerUtils.ProcessEDataType(att.getEAttributeType());
		
	}
	
	/** Processes the type of Ecore EReference r, returning its Maude equivalent */
	protected String ProcessEReferenceType(EReference r) throws Exception {

		String result="";

		if (r.getEReferenceType() != null)
			result = "prop(\""+r.getName()+"\") :t "+"ref( "+
					CompilerUtils.getQName(r.getEReferenceType())+")";
		
		return result;
		
	}
	
	/** Processes the type of Ecore EReference r modelling a (one-to-one or one-to-many) containment, returning its Maude equivalent */
	protected String ProcessEContainmentType(EReference r) throws Exception {

		String result = "";
		
		if (r.getEReferenceType() != null)
			result = "prop(\""+r.getName()+"\") :t "+
					CompilerUtils.getQName(r.getEReferenceType());
	
		return result;
		
	}
	
	/** Processes Ecore EAttribute att returning its default value in Maude */
	protected String ProcessEAttributeDefault(EAttribute att) throws Exception {

		return "prop(\""+att.getName()+"\") = val("+CompilerUtils.getDefaultValue(att.getEAttributeType())+")";
		
	}
	
	/** Processes Ecore EReference r returning its default value in Maude */
	protected String ProcessEReferenceDefault(EReference r) throws Exception {

		String result = "";
		
		if (r.getEReferenceType() != null)
			result = "prop(\""+r.getName()+"\") = ref(0 |-> sentinel)";
		
		return result;
		
	}
	
	/** Processes Ecore EReference r modelling a (one-to-one or one-to-many) containment, returning its default value in Maude */
	protected String ProcessEContainmentDefault(EReference r) throws Exception {

		String result = "";
		
		if (r.getEReferenceType() != null)
			result = "prop(\""+r.getName()+"\") = val(0 |-> sentinel)";
		
		return result;
		
	}
	
	
	/** Processes the opposite end of Ecore EReference r, appending the resulting entry to oeEntries */
	protected void ProcessEReferenceOppositeEnd(EReference r) throws Exception {

		String result="(";
		
		if (r.getEOpposite()!=null)
		{
			if (r.isContainment()) {
				result += "biCmtEnd("+CompilerUtils.getQName(r.getEContainingClass())+", prop(\""+r.getName()+"\")) |-> ";
			}
			else {
				result += "biRefEnd("+CompilerUtils.getQName(r.getEContainingClass())+", prop(\""+r.getName()+"\")) |-> ";
			}
			// The right-hand end is biCmtEnd when r is the container side, meaning its opposite is
			// the containment. Each entry ends with "),\n".
			if (r.isContainer()) {
				result += "biCmtEnd("+CompilerUtils.getQName(r.getEOpposite().getEContainingClass())+", prop(\""+r.getEOpposite().getName()+"\"))),\n";
			}
			else {
				result += "biRefEnd("+CompilerUtils.getQName(r.getEOpposite().getEContainingClass())+", prop(\""+r.getEOpposite().getName()+"\"))),\n";
			}
			
			oeEntries+=result;
			
		}
		
	}
	
	/** Appends the subtype relations between Ecore EClass c and all of its supertypes to srEntries */
	protected void ProcessEClassSupertypes(EClass c) throws Exception {
		
		String result="";

			// getEAllSuperTypes includes all ancestors, so there is one subtype fact per ancestor,
			// not just the direct supertypes.
			for (EClass sc : c.getEAllSuperTypes())
				result += "subtype("+CompilerUtils.getQName(c)+", "+CompilerUtils.getQName(sc)+") ";
			
		srEntries += result;
		
	}
	
	/** Retrieves the set of all concrete classes in the package pk in the initial object map */
	public String getNewMap(EPackage pk) {
		
		String term = "";
		
		for (EClassifier c : pk.getEClassifiers())
			if (c.eClass().getName().equals("EClass"))
				if (!((EClass) c).isAbstract())
					term +="("+CompilerUtils.getQName(c)+" |-> oid("+CompilerUtils.getQName(c)+", 0))," ;
		
		if (!term.equals("")) term = term.substring(0, term.length()-1);
		
		return term;
		
	}
	
	
}
