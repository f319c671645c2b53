/*
 * Stand-in for the outside moment2.registry package, which cannot be had here: only the members
 * that this library calls, answered from the packages an EmfMetamodelRegistry finds.
 */
package moment2.registry;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;

public class MetamodelQuery {

	private EmfMetamodelRegistry registry;

	public MetamodelQuery(EmfMetamodelRegistry registry) {
		this.registry = registry;
	}

	/** Returns the class className of the metamodel with prefix nsPrefix, or null */
	public EClass getEClass(String nsPrefix, String className) {
		for (EPackage pk : registry.getEPackageByNsPrefix(nsPrefix)) {
			EClassifier c = pk.getEClassifier(className);
			if (c instanceof EClass)
				return (EClass) c;
		}
		return null;
	}

	/** Returns the feature featureName of that class, inherited ones included, or null */
	public EStructuralFeature getEStructuralFeature(String nsPrefix, String className, String featureName) {
		EClass c = getEClass(nsPrefix, className);
		return c == null ? null : c.getEStructuralFeature(featureName);
	}
}
