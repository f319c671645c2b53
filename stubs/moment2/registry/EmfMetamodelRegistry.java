/*
 * Stand-in for the outside moment2.registry package, which cannot be had here: only the members
 * that this library calls. Metamodels are looked up in EMF's global package registry
 * (EPackage.Registry.INSTANCE), where a caller registers them the standard EMF way.
 */
package moment2.registry;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

public class EmfMetamodelRegistry {

	/** Returns a new, empty XMI resource at uri */
	public Resource createModel(URI uri) {
		return new XMIResourceImpl(uri);
	}

	/** Returns the registered packages whose nsPrefix is nsPrefix */
	public EList<EPackage> getEPackageByNsPrefix(String nsPrefix) {
		EList<EPackage> result = new BasicEList<EPackage>();
		for (String nsURI : EPackage.Registry.INSTANCE.keySet().toArray(new String[0])) {
			EPackage pk = EPackage.Registry.INSTANCE.getEPackage(nsURI);
			if (pk != null && nsPrefix.equals(pk.getNsPrefix()))
				result.add(pk);
		}
		return result;
	}
}
