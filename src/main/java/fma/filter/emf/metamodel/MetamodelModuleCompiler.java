package fma.filter.emf.metamodel;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * Class to compile a given metamodel into a Maude module.
 */
public class MetamodelModuleCompiler {
	
	/**
	 * The opposite end entries.
	 * The resulting OE will be inserted into the module.
	 */
	private String oeEntries = "";
	/**
	 * The Subtype relations to be added
	 * The resulting subtype relation will be inserted into the module.
	 */
	private String srEntries = "";
	
	/**
	 * Method to process a given EPackage. Child classifiers and then any root classes
	 * will be recognised and processed accordingly.
	 * 
	 * @param pk The EPackage to be parsed into a Maude module
	 * @param rootClassName The name of the root class in this metamodel
	 * @return	The Maude module as a String
	 * @throws Exception
	 */
	public String ProcessEPackage(final EPackage pk, final String rootClassName) throws Exception{
		String result = "mod " + pk.getName() + " is\n inc  FMA-SEMANTICS .\n";
		oeEntries = "";
		srEntries = "";
		boolean foundRoot = false;
		// Every classifier is compiled before the root check, so an unsupported classifier throws
		// even when the root class is missing.
		for(final EClassifier c : pk.getEClassifiers()){
			result += ProcessEClassifier(c);
			if(c.getName().equals(rootClassName)){
				foundRoot = true;
			}
		}
		if(foundRoot){
			result+="eq r = \"" + rootClassName + "\" .\n";
			// Each oe entry ends in ",\n", so dropping the last two characters removes only the
			// final separator, e.g. "(a |-> b),\n(c |-> d),\n" becomes "(a |-> b),\n(c |-> d)".
			if(!oeEntries.equals(""))
				result+="eq oe = " + oeEntries.substring(0, oeEntries.length() - 2) + " .\n";
			// sr entries are space-separated with a trailing space, which here falls just before
			// the closing period.
			if(!srEntries.equals(""))
				result+="eq sr = " + srEntries + ".\n";
			result+="endm";
		} else {
			throw new Exception("Root class '"+rootClassName+"' not found in metamodel.");
		}
		return result;
	}
	
	/**
	 * Method to process a child EClassifier into a Maude module
	 * 
	 * @param o The EClassifier to be parsed into a Maude module
	 * @return	The Maude module as a String
	 * @throws Exception
	 */
	public String ProcessEClassifier(EClassifier o) throws Exception{
		String result = "";
		// Dispatch on the Ecore metaclass; any classifier other than an EClass, including enums
		// and plain data types, aborts the whole module.
		switch(o.eClass().getClassifierID()){
		case EcorePackage.ECLASS:
			result += ProcessEClass((EClass)o);
			break;
		case EcorePackage.EENUM:
			throw new Exception("Enumeration types not supported");
		default:
			throw new Exception("Type "+o.eClass().getName()+" not supported.");
		}
		return result;
	}

	/**
	 * Method to process a given EClass into a Maude module. The
	 * EClass's supertypes and reference opposite ends will also be
	 * recorded for the module.
	 * 
	 * @param o The EClass to be parsed into a Maude module
	 * @return The Maude module as a String
	 * @throws Exception
	 */
	public String ProcessEClass(EClass o) throws Exception{
		String cl = "";
		String df = "";
		// getEAllSuperTypes is transitive, so sr gets an entry for every ancestor of the class,
		// not just its direct parents.
		ProcessEClassSupertypes(o);
		cl = "eq cl(\"" + o.getName() + "\") = ";
		// Inherited features are included, so each subclass repeats its supertypes' features in
		// its own cl equation. Pieces follow one another with no separator, and a class with no
		// features gives "=  .".
		for(final EAttribute att : o.getEAllAttributes()){
			cl += "(" + ProcessEAttributeType(att) + ")";
		}
		// getEAllReferences also returns containments; the names collected here keep each
		// containment from being listed a second time as a plain reference.
		Set<String> contNames = new HashSet<String>();
		for(EReference r : o.getEAllContainments()){
			cl += "(" + ProcessEContainmentType(r) + ")";
			contNames.add(r.getName());
		}
		for(EReference r : o.getEAllReferences()){
			//Skip references already handled as containments
			if(!contNames.contains(r.getName())) {
				cl += "(" + ProcessEReferenceType(r) + ")";
			}
		}
		cl += " .\n";
		
		// Abstract classes get only the cl equation and no default equation.
		if(!o.isAbstract()){
		df += "eq default(\"" + o.getName() + "\") = ";
			for(final EAttribute att : o.getEAllAttributes()){
				df += "(" + ProcessEAttributeDefault(att) + "),";
			}
			contNames = new HashSet<String>();
			for(EReference r : o.getEAllContainments()){
				df += "(" + ProcessEContainmentDefault(r) + "),";
				contNames.add(r.getName());
			}
			for(EReference r : o.getEAllReferences()){
				//Ignore duplicate containments
				if(!contNames.contains(r.getName())) {
					df += "(" + ProcessEReferenceDefault(r) + "),";
				}
			}
			// Drops the trailing comma; with no features it drops the space after "=" instead,
			// giving "= .".
			df = df.substring(0, df.length() - 1);
			df += " .\n";
		}
		
		//Process reference opposite ends into Maude module
		for(EReference r : o.getEReferences()){
			ProcessEReferenceOppositeEnd(r);
		}
		
		return (cl+df);
	}
	
	/**
	 * Method to generate the EAttribute type Maude notation
	 * @param att The EAttribute to be parsed to Maude expression
	 * @return The EAttribute in Maude notation
	 * @throws Exception
	 */
	private String ProcessEAttributeType(EAttribute att) throws Exception{
		return "\""+att.getName()+"\" :t "+CompilerUtils.ProcessEDataType(att.getEAttributeType());
	}
	
	/**
	 * Method to generate the EReference type Maude notation
	 * @param r The EReference to be parsed to Maude expression
	 * @return The EReference in Maude notation
	 * @throws Exception
	 */
	private String ProcessEReferenceType(EReference r) throws Exception{
		String result = "";
		// A reference with no type yields an empty string, which still leaves "()" in the
		// equation.
		if(r.getEReferenceType() != null){
			result = "\"" + r.getName() + "\" :t " + "ref(\"" + r.getEReferenceType().getName()+"\")";
		}
		return result;
	}
	
	/**
	 * Method to generate the EReference containment type Maude notation
	 * @param r The EReference to be parsed to Maude expression
	 * @return The EReference containment in Maude notation
	 * @throws Exception
	 */
	private String ProcessEContainmentType(EReference r) throws Exception{
		String result = "";
		if(r.getEReferenceType() != null){
			// Containments are typed by the bare class name, plain references by ref(...).
			result = "\"" + r.getName() + "\" :t \"" + r.getEReferenceType().getName()+"\"";
		}
		return result;
	}
	
	/**
	 * Method to generate the EAttribute type default Maude notation
	 * @param att The new EAttribute to be added to the EClass
	 * @return The EAttribute as Maude notation
	 * @throws Exception
	 */
	private String ProcessEAttributeDefault(EAttribute att) throws Exception{
		return "\""+att.getName()+"\" = val("+CompilerUtils.getDefaultValue(att.getEAttributeType())+")";
	}
	
	/**
	 * Method to generate the EReference type default Maude notation
	 * @param r The EReference to be parsed to Maude expression
	 * @return The EReference default in Maude notation
	 * @throws Exception
	 */
	private String ProcessEReferenceDefault(EReference r) throws Exception{
		String result = "";
		if(r.getEReferenceType() != null){
			result = "\"" + r.getName() + "\" = ref(empty)";
		}
		return result;
	}
	
	/**
	 * Method to generate the EReference containment type default Maude notation
	 * @param r The EReference to be parsed to Maude expression
	 * @return The EReference containment default in Maude notation
	 * @throws Exception
	 */
	private String ProcessEContainmentDefault(EReference r) throws Exception{
		String result = "";
		if(r.getEReferenceType() != null){
			result = "\"" + r.getName() + "\" = empty";
		}
		return result;
	}
	
	/**
	 * Method to generate the EReference type Maude notation - The Maude module is 
	 * updated if the EReference has an opposite end.
	 * @param r The EReference to be parsed to Maude expression
	 * @throws Exception
	 */
	private void ProcessEReferenceOppositeEnd(EReference r) throws Exception{
		String result = "(";
		if(r.getEOpposite() != null){
			
			// The left end's kind follows this reference. The right end's kind follows
			// isContainer, which is true when the opposite reference is the containment.
			if(r.isContainment()){
				result += "biCmtEnd("+"\""+r.getEContainingClass().getName()+"\", \"" + r.getName() + "\")" + " |-> ";
			} else {
				result += "biRefEnd("+"\""+r.getEContainingClass().getName()+"\", \"" + r.getName() + "\")" + " |-> ";
			}
			
			if(r.isContainer()){
				result += "biCmtEnd("+"\""+r.getEOpposite().getEContainingClass().getName()+"\", \""+r.getEOpposite().getName()+"\")),\n";
			} else {
				result += "biRefEnd("+"\""+r.getEOpposite().getEContainingClass().getName()+"\", \""+r.getEOpposite().getName()+"\")),\n";
			}
			oeEntries += result;
		}
	}
	
	/**
	 * Method to generate the EClass subtype Maude notation
	 * @param c The EClass to be parsed into a Maude expression
	 * @throws Exception
	 */
	private void ProcessEClassSupertypes(EClass c) throws Exception{
		String result = "";
		for(EClass sc : c.getEAllSuperTypes()){
			result += "subtype(\""+c.getName()+"\", \""+sc.getName()+"\") ";
		}
		srEntries += result;
	}
	
	
}
