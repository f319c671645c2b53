/*
 * Turns the text of a parsed BasicValue into the Java object an EMF attribute expects, so that it
 * can be passed to eSet. getAttributeValue hands the call to getData, which picks a conversion
 * from the feature's type. Enum types are matched by literal text, and other types by their
 * instance class name. Any case no branch handles yields null.
 */
package fma.filter.emf.model.parser;

import fma.model.fmaModel.BasicValue;
import fma.model.fmaModel.ValueExpr;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EStructuralFeature;

public class TransformData {
	
	// Main method to be called from outside
	public static Object getAttributeValue(EStructuralFeature feature, ValueExpr value) throws Exception{
		return getData(feature, value);
	}

	// Only attribute values can be handled.
	private static Object getData(EStructuralFeature feature, ValueExpr value) throws Exception {
		
		Object result = null;
		
		if(value instanceof BasicValue){
			BasicValue bv = (BasicValue) value;
			
			// Enum literals are compared by their literal string: text "red" picks the literal
			// whose literal is "red", and no match leaves null.
			if(feature.getEType() instanceof EEnum){
				EEnum en = (EEnum) feature.getEType();
				for(EEnumLiteral lit : en.getELiterals()){
					if(lit.getLiteral().equals(bv.getValue())){
						result = lit;
						break;
					}
				}
			} else {
				// Each numeric branch parses with the wrapper's valueOf, so text such as "abc"
				// throws NumberFormatException out of getAttributeValue.
				if(feature.getEType().getInstanceClassName().equals("java.lang.String")){
					result = bv.getValue();
				} else if(feature.getEType().getInstanceClassName().equals("boolean")){
					result = Boolean.valueOf(bv.getValue());
				} else if(feature.getEType().getInstanceClassName().equals("int")){
					result = Integer.valueOf(bv.getValue());
				} else if(feature.getEType().getInstanceClassName().equals("float")){
					result = Float.valueOf(bv.getValue());
				} else if(feature.getEType().getInstanceClassName().equals("java.lang.Boolean")){
					result = Boolean.valueOf(bv.getValue());
				} else if(feature.getEType().getInstanceClassName().equals("java.lang.Integer")){
					result = Integer.valueOf(bv.getValue());
				} else if(feature.getEType().getInstanceClassName().equals("java.lang.Float")){
					result = Float.valueOf(bv.getValue());
				} else if(feature.getEType().getInstanceClassName().equals("java.util.Date")){
					// Date.parse turns the text into milliseconds, which build the Date.
					result = new Date(Date.parse(bv.getValue()));
				} else if(feature.getEType().getInstanceClassName().equals("char")){
					// Empty text leaves null; otherwise only the first character is kept, e.g.
					// "abc" gives 'a'.
					if(bv.getValue().length() > 0)
						result = bv.getValue().toCharArray()[0];
				} else if(feature.getEType().getInstanceClassName().equals("java.lang.Character")){
					if(bv.getValue().length() > 0)
						result = bv.getValue().toCharArray()[0];
				} else if(feature.getEType().getInstanceClassName().equals("double")){
					result = Double.valueOf(bv.getValue());
				} else if(feature.getEType().getInstanceClassName().equals("java.lang.Double")){
					result = Double.valueOf(bv.getValue());
				} else if(feature.getEType().getInstanceClassName().equals("long")){
					result = Long.valueOf(bv.getValue());
				} else if(feature.getEType().getInstanceClassName().equals("java.lang.Long")){
					result = Long.valueOf(bv.getValue());
				} else if(feature.getEType().getInstanceClassName().equals("short")){
					result = Short.valueOf(bv.getValue());
				} else if(feature.getEType().getInstanceClassName().equals("java.lang.Short")){
					result = Short.valueOf(bv.getValue());
				} else if(feature.getEType().getInstanceClassName().equals("java.math.BigDecimal")){
					// Parsed through Long, so the text must be a whole number: "12" gives 12,
					// while "1.5" throws.
					result = BigDecimal.valueOf(Long.valueOf(bv.getValue()).longValue());
				} else if(feature.getEType().getInstanceClassName().equals("java.math.BigInteger")){
					result = BigInteger.valueOf(Long.valueOf(bv.getValue()));
				} 
			}
		}
		// Null when the value is not a BasicValue or its text is unmatched, empty for a char, or
		// of an unlisted type.
		return result;
	}

}
