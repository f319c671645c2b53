/*
 * Collects error messages for Ecore metamodel elements that the Maude compilers cannot translate;
 * a caller runs doSwitch on each element, for instance over a package's contents, and then reads
 * getErrorList. Each rejecting case adds a message and returns null, and in a generated EMF switch
 * a null result lets dispatch go on to the more general cases, so one element can be checked by
 * several of them. The other overrides only pass through to the base class, which returns null as
 * well. Nothing here clears the list, so one instance accumulates messages across every element it
 * visits.
 */
package fma.filter.emf.metamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EGenericType;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EParameter;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.ETypeParameter;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.util.EcoreSwitch;

public class EcorePreconditionsVerificationSwitch<T> extends EcoreSwitch<T> {

	// This switch checks that an Ecore metamodel only uses the constructs supported by the compilers:
	// unsupported data types, enums, operations, generic types, factories, map entries and
	// elements with empty names, nsPrefix or nsURI are reported.
	
	// Error messages are stored in the following list
	
	public List<String> errorList = new ArrayList<String>(); 

	@Override
	public T caseEAttribute(EAttribute object) {
		// ProcessEDataType returns the empty string for any instance class name it does not map,
		// such as double, and for a missing one, so such attributes are reported with their owning
		// class and name.
		if (CompilerUtils.ProcessEDataType(object.getEAttributeType()).equals("")) {
			errorList.add("The data type '"+object.getEAttributeType().getName()+"' is not supported yet: "+
					"found in attribute '"+object.getEContainingClass().getName()+"."+object.getName()+"'.");
			return null;
		} else {
			return super.caseEAttribute(object);
		}
	}

	@Override
	public T caseEClass(EClass object) {
		return super.caseEClass(object);
	}

	@Override
	public T caseEClassifier(EClassifier object) {
		return super.caseEClassifier(object);
	}

	@Override
	public T caseEDataType(EDataType object) {
		// An EEnum also falls through to this case after caseEEnum returns null, so one enum can
		// be reported more than once.
		if (CompilerUtils.ProcessEDataType(object).equals("")) {
			errorList.add("The data type '"+object.getName()+"' is not supported yet.");
			return null;
		} else if (object.getInstanceTypeName().equals("")) {
			errorList.add("The data type '"+object.getName()+"' must have a valid instance type name.");
			return null;
		} else {
			return super.caseEDataType(object);
		}
	}

	@Override
	public T caseEEnum(EEnum object) {
		errorList.add("EEnum is not supported yet: found EEnum "+object.getName()+".");
		return null;
	}

	@Override
	public T caseEEnumLiteral(EEnumLiteral object) {
		errorList.add("EEnumLiteral is not supported yet: found EEnum "+object.getName()+".");
		return null;
	}

	@Override
	public T caseEFactory(EFactory object) {
		errorList.add("EFactory is not supported.");
		return null;
	}

	@Override
	public T caseEGenericType(EGenericType object) {
		errorList.add("Generic types are not supported: found EGenericType based on raw type "+object.getERawType().getName()+".");
		return null;
	}

	@Override
	public T caseEModelElement(EModelElement object) {
		return super.caseEModelElement(object);
	}

	@Override
	public T caseENamedElement(ENamedElement object) {
		// Because every case in this class returns null, each named element reaches this check
		// whatever the more specific cases found, e.g. an EAttribute passes through
		// caseEAttribute, caseEStructuralFeature and caseETypedElement first.
		if (object.getName().equals("")) {
			errorList.add("The named element '"+object.getName()+"' must have a non-empty name.");
			return null;
		} else {
			return super.caseENamedElement(object);
		}
	}

	@Override
	public T caseEOperation(EOperation object) {
		errorList.add("EOperation is not supported: found EOperation '"+object.getEContainingClass().getName()+"."+object.getName()+ "'.");
		return null;
	}

	@Override
	public T caseEPackage(EPackage object) {
		// The nsPrefix is checked first, so a package with both values empty reports only the
		// missing nsPrefix.
		if (object.getNsPrefix().equals("")) {
			errorList.add("The package '"+object.getName()+"' must have a non-empty nsPrefix.");
			return null;
		} else if (object.getNsURI().equals("")) {
			errorList.add("The package '"+object.getName()+"' must have a non-empty nsURI.");
			return null;
		} else {
			return super.caseEPackage(object);
		}
	}

	@Override
	public T caseEParameter(EParameter object) {
		// The message names the parameter through its operation and that operation's class, e.g.
		// Shape.area.unit for parameter unit of operation area in class Shape.
		errorList.add("EOperation is not supported: found EParameter '"+object.getEOperation().getEContainingClass().getName()+"."+object.getEOperation().getName()+ "."+object.getName()+".");
		return null;
	}

	@Override
	public T caseEReference(EReference object) {
		return super.caseEReference(object);
	}

	@Override
	public T caseEStringToStringMapEntry(Map.Entry object) {
		errorList.add("EStringToStringMapEntry is not supported.");
		return null;
	}

	@Override
	public T caseEStructuralFeature(EStructuralFeature object) {
		return super.caseEStructuralFeature(object);
	}

	@Override
	public T caseETypeParameter(ETypeParameter object) {
		// Type parameters are reported with the same operation message text used for EOperation
		// and EParameter.
		errorList.add("EOperation is not supported: found ETypeParameter "+object.getName()+".");
		return null;
	}

	@Override
	public T caseETypedElement(ETypedElement object) {
		return super.caseETypedElement(object);
	}

	@Override
	public T defaultCase(EObject object) {
		return super.defaultCase(object);
	}

	/**
	 * @return the list of error messages collected for the visited Ecore elements
	 */
	public List<String> getErrorList() {
		// Returns the field itself rather than a copy, so callers see later additions and can
		// change its contents.
		return errorList;
	}

}
