/*
 * Renders an EMF object tree as indented text: prettyPrint writes a header for an object, then a
 * braced block for each non-empty containment feature, whose body printAny builds by calling
 * prettyPrint again on the contained objects. Only containments are followed, so other references
 * and all attributes except the name are not printed.
 */
package fma.emf.utils;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

public class EmfPrettyPrinter {
	
	private final static String INDENT = "    ";
	
	public static String prettyPrint(EObject e) {
		// the element is headed by the value of its "name" attribute (if any) and its class name
		Functions.Function1<EAttribute, Boolean> isNameAttribute = new Functions.Function1<EAttribute, Boolean>() {
			@Override
			public Boolean apply(EAttribute it) {
				return it.getName().equals("name");
			}
		};
		EList<EAttribute> attributes = e.eClass().getEAllAttributes();
		// Without an attribute called "name" the header starts with the empty string, e.g. " :
		// Node".
		Object name = "";
		if (IterableExtensions.exists(attributes, isNameAttribute))
			name = e.eGet(IterableExtensions.findFirst(attributes, isNameAttribute));
		StringConcatenation header = new StringConcatenation();
		header.append(name, "");
		header.append(" : ");
		header.append(e.eClass().getName(), "");
		header.newLineIfNotEmpty();
		String result = header.toString();
		for(EReference cmt : e.eClass().getEAllContainments()) {
			// An unset single-valued containment yields null and an empty many-valued one yields
			// an empty Iterable, and both fail notEmpty, so no block is written for them.
			if (notEmpty(e.eGet(cmt))) {
				StringConcatenation open = new StringConcatenation();
				open.append("\t");
				open.append(cmt.getName(), "\t");
				open.append(" : {");
				open.newLineIfNotEmpty();
				result += open;
				StringConcatenation content = new StringConcatenation();
				content.append("\t\t");
				// The second argument makes StringConcatenation repeat the two tabs at the start
				// of each line of the nested text, so each level of recursion is indented further.
				content.append(printAny(e.eGet(cmt)), "\t\t");
				content.newLineIfNotEmpty();
				result += content;
				StringConcatenation close = new StringConcatenation();
				close.append("\t");
				close.append("}");
				close.newLine();
				result += close;
			}
		}
		return result;
	}
	
	private static boolean notEmpty(Object o) {
		if (o instanceof EObject) {
			return !(o==null);
		} else if (o instanceof Iterable) {
			return !IterableExtensions.isEmpty((Iterable<?>) o);
		} else return false;
	}
	
	private static String printAny(Object o) {
		String result = "";
		if (o instanceof EObject) {
			EObject e = (EObject) o;
			result+=prettyPrint(e);
		} else if (o instanceof Iterable) {
			result+="[";
			// A many-valued containment is printed as its children concatenated inside square
			// brackets, separated only by each child's own trailing newline.
			Iterable<EObject> l = (Iterable<EObject>) o;
			for(EObject e : l)
				result+=prettyPrint(e);
			result+="]";
		} else {
			result = null;
		}
		return result;
	}

}
