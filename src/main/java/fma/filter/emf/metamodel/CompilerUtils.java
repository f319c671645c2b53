package fma.filter.emf.metamodel;

import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/** 
 * Provides useful support methods and functions for transforming Ecore metamodels into 
 * Maude-based metamodel representations.
 * 
 * @see Metamodel2ModelTypeCompiler
 * 
 */

public class CompilerUtils {
	
	/** Translates Ecore dataType d to Maude types */
	public static String ProcessEDataType(EDataType d)  {
	
		// Primitive and boxed names map to the same sort, e.g. "int" and "java.lang.Integer" both
		// give "DSL#Int". Any name not listed, such as "double", gives "", which the verification
		// switch treats as unsupported, and so does a missing name, as an enum read from a file has.
		String result="";
		
		if (d.getInstanceClassName() == null)
		{
			return result;
		}
		if (d.getInstanceClassName().equals("java.lang.Integer"))
		{
			result = "DSL#Int";
		}
		else if (d.getInstanceClassName().equals("int"))
		{
			result = "DSL#Int";
		}
		else if (d.getInstanceClassName().equals("java.lang.String"))
		{
			result = "DSL#String";
		}
		else if(d.getInstanceClassName().equals("string"))
		{
			result = "DSL#String";
		}
		else if (d.getInstanceClassName().equals("char"))
		{
			result = "DSL#String";
		}
		else if (d.getInstanceClassName().equals("java.lang.Character"))
		{
			result = "DSL#String";
		}
		else if (d.getInstanceClassName().equals("java.lang.Boolean"))
		{
			result = "DSL#Bool";
		}
		else if (d.getInstanceClassName().equals("boolean"))
		{
			result = "DSL#Bool";
		}
		
		return result;
	}
	
	/** Provides default representation of Ecore dataType d*/
	public static String getDefaultValue(EDataType d)  {
		
		String result="";
		
		// Enums return before the instance-class checks, as the enum's default literal wrapped in
		// literal("..."), e.g. a literal LOW gives literal("LOW").
		if (d instanceof EEnum) {
			EEnum e = (EEnum) d;
			return ("literal(\""+e.getDefaultValue().toString()+"\")");
		}
		// int and Integer give "0", the other numeric types "0.0", booleans "false". Names not
		// listed give an empty result.
		if (d.getInstanceClassName().equals("java.lang.Boolean"))
		{
			result = "false";
		}
		else if(d.getInstanceClassName().equals("java.lang.String"))
		{
			result = "\"\"";
		}
		else if (d.getInstanceClassName().equals("string"))
		{
			result = "\"\"";
		}
		else if (d.getInstanceClassName().equals("int"))
		{
			result = "0";
		}
		else if (d.getInstanceClassName().equals("java.lang.Integer"))
		{
			result = "0";
		}
		else if (d.getInstanceClassName().equals("boolean"))
		{
			result = "false";
		}
		else if(d.getInstanceClassName().equals("java.lang.Double"))
		{
			result = "0.0";
		}
		else if(d.getInstanceClassName().equals("double"))
		{
			result = "0.0";
		}
		else if(d.getInstanceClassName().equals("java.lang.Long"))
		{
			result = "0.0";
		}
		else if(d.getInstanceClassName().equals("long"))
		{
			result = "0.0";
		}
		else if(d.getInstanceClassName().equals("java.lang.Short"))
		{
			result = "0.0";
		}
		else if(d.getInstanceClassName().equals("short"))
		{
			result = "0.0";
		}
		else if(d.getInstanceClassName().equals("java.lang.Float"))
		{
			result = "0.0";
		}
		else if(d.getInstanceClassName().equals("float"))
		{
			result = "0.0";
		}
		else if(d.getInstanceClassName().equals("char"))
		{
			result = "\"\"";
		}
		else if(d.getInstanceClassName().equals("java.lang.Character"))
		{
			result = "\"\"";
		}
		else if(d.getInstanceClassName().equals("org.eclipse.emf.common.util.Enumerator"))
		{
			result = "\"\"";
		}
		else if(d.getInstanceClassName().equals("java.lang.Object"))
		{
			result = "\"\"";
		}
		else if(d.getInstanceClassName().equals("java.lang.Class"))
		{
			result = "\"\"";
		}
		
		return result;
	}
	
	/** Returns qualified representation of EClassifier c */
	public static String getQName(EClassifier c)  {
		// Example: class Node in package graph gives metamodel("graph") ! cid("Node").
		return "metamodel(\""+c.getEPackage().getName()+"\") ! "+"cid(\""+c.getName()+"\")";
	}
	
	/** Returns qualified representation of enum EClassifier c */
	public static String getQEnumName(EClassifier c)  {
		return "metamodel(\""+c.getEPackage().getName()+"\") ! "+"enum(\""+c.getName()+"\")";
	}
	
	/** Returns the property representation of EStructural feature f */
	public static String getPropName(EStructuralFeature f)  {
		// The feature name is inserted without quotes, e.g. feature size gives prop(size).
		return "prop("+f.getName()+")";
	}
	
	/** Returns the type constraints associated with EStructuralFeature f (multiplicity, collection modifier and opposite end) */
	public static String getTypeConstraints(EStructuralFeature f)  {
		
		// Ecore reports an unbounded upper bound as -1, so a many-valued feature prints as [0 ..
		// -1].
		String multiplicity="["+f.getLowerBound()+" .. "+f.getUpperBound()+"]";
		String modifier = "ordered";
		
		// unique+ordered gives ordered, unique+unordered gives set, non-unique+ordered gives seq,
		// non-unique+unordered gives bag.
		if (f.isUnique()) 
		{
			if (!f.isOrdered())
			{
				modifier="set";
			}
		}
		else if (f.isOrdered()) 
		{
			modifier="seq";
		}
		else modifier="bag";
		
		// Only references with an opposite become bi(...); attributes are always uni. Example
		// result: [1 .. 1]{ordered} bi(prop("owner")).
		String opposite = "uni";

		if (f instanceof EReference) {
			EReference r = (EReference)f;
			if (r.getEOpposite()!=null)
			{
				opposite = "bi(prop(\""+(r.getEOpposite()).getName()+"\"))";
			}
		}
		
		return multiplicity+"{"+modifier+"} "+opposite;
		
	}
	

	
}
