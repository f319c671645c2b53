package fma.filter.emf.model.parser;

import com.google.inject.Injector;

import fma.model.FmaModelStandaloneSetup;
import fma.model.fmaModel.BasicValue;
import fma.model.fmaModel.CmtValue;
import fma.model.fmaModel.FmaModel;
import fma.model.fmaModel.FmaObjectElement;
import fma.model.fmaModel.FmaProperty;
import fma.model.fmaModel.Oid;
import fma.model.fmaModel.OidElement;
import fma.model.fmaModel.OidValue;
import fma.model.fmaModel.RefValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import moment2.registry.EmfMetamodelRegistry;
import moment2.registry.MetamodelQuery;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.resource.XtextResourceSet;

/**
 * Turns a parsed FMA model into EMF objects in two passes. All objects are created first, so
 * references resolved in the second pass find their targets whatever their order in the text.
 */
public class EmfModelBuilder {

	private FmaModel fmaModel;
	private EmfMetamodelRegistry emfRegistry;
	private MetamodelQuery mQuery;
	
	// Stores mapping of original FmaModel object to new EObject
	private Map<EObject, EObject> objectMap = new HashMap<EObject, EObject>();
	// Stores mapping of MetamodelName, Class name and OID of original object to new EObject
	private MultiKeyMap<MultiKey<String>, EObject> locationMap = new MultiKeyMap<MultiKey<String>, EObject>();
	
	/**
	 * Parses the model at construction; the first root content of the resource must be an
	 * FmaModel.
	 */
	public EmfModelBuilder(URI modelUri, EmfMetamodelRegistry emfRegistry){
		this.emfRegistry = emfRegistry;
		mQuery = new MetamodelQuery(emfRegistry);
		// Initialize Xtext stuff
		Injector injector = new FmaModelStandaloneSetup()
				.createInjectorAndDoEMFRegistration();
		XtextResourceSet resourceSet =
				injector.getInstance(XtextResourceSet.class);
		Resource resource = resourceSet.getResource(modelUri, true);
		fmaModel = (FmaModel) resource.getContents().get(0);
	}
	
	public Resource save(URI targetModelUri) throws Exception{
		
		// A term with syntax errors is not built, so that the caller learns it was not read whole.
		EList<Resource.Diagnostic> errors = fmaModel.eResource().getErrors();
		if (!errors.isEmpty())
			throw new Exception("Syntax error at line " + errors.get(0).getLine() + ": " + errors.get(0).getMessage());
		Resource r = emfRegistry.createModel(targetModelUri);
		EList<FmaObjectElement> rootObjects = fmaModel.getObjects();
		
		// Create EObjects
		EList<EObject> list = createObjects(rootObjects, new BasicEList<EObject>());
		
		// Fill attributes and references
		list = initializeObjects(rootObjects, new BasicEList<EObject>());
		
		// Add top level elements to the resource and save
		if(list != null){
			// Only the second pass's list, holding the top-level objects, goes into the resource.
			// Nested objects reach it through their containers.
			r.getContents().addAll(list);
		}
		r.save(Collections.EMPTY_MAP);
		
		return r;
	}
	
	// Get metamodel, class and create  EObject object
	private EList<EObject> createObjects(EList<FmaObjectElement> oeList, EList<EObject> objectList) throws Exception{
		
		// Sentinel elements are skipped here and in the second pass.
		for(final FmaObjectElement oe : oeList){
			if(!oe.isIsSentinel()) {
				
				EList<FmaProperty> pl = oe.getObject().getPs();
				for(final FmaProperty p : pl){
					// The _id property's oid is the object's key. Objects in a nested containment
					// are created recursively into the same flat list.
					if (p.getName().equals("_id")) {
						//p.getValue() is now an OidValue!!!
						Oid oid = ((OidValue) p.getValue()).getOid();
						EObject newObj = createObject(oid.getMetamodelName(), oid.getClassName(), oe.getObject());
						objectList.add(newObj);
						// The key is (metamodel, class, oid as text); a repeated key replaces the
						// earlier object.
						locationMap.put(new MultiKey(oid.getMetamodelName(), oid.getClassName(), String.valueOf(oid.getOid())), newObj);
					} else if (p.getValue() instanceof CmtValue) {
						CmtValue v = (CmtValue) p.getValue();
						objectList = createObjects(v.getValue(), objectList);
					}
				}
			}
		}
		
		return objectList;
	}
	
	// Add attribute values and references
	private EList<EObject> initializeObjects(EList<FmaObjectElement> oeList, EList<EObject> objectList) throws Exception{
		
		for(final FmaObjectElement oe : oeList){
			if(!oe.isIsSentinel()) {
				EList<FmaProperty> pl = oe.getObject().getPs();
				
				for(final FmaProperty p : pl){
					
					// The property's container is the FMA object that createObject recorded in the
					// creation pass.
					EObject container = objectMap.get(p.eContainer());
					
					if (p.getName().equals("_id")) {
						// Collects one entry per object at this level, which callers use as the
						// contents of a containment.
						objectList.add(container);
					
					} else if (p.getValue() instanceof BasicValue){
						
						EAttribute att = (EAttribute) mQuery.getEStructuralFeature(container.eClass().getEPackage().getNsPrefix(), container.eClass().getName(), p.getName());
						
						// Attributes the metamodel does not define are skipped.
						if(att != null){
							container.eSet(att, TransformData.getAttributeValue(att, p.getValue()));
						}							
					} else {
						EReference ref = (EReference) mQuery.getEStructuralFeature(container.eClass().getEPackage().getNsPrefix(), container.eClass().getName(), p.getName());
						
						// References the metamodel does not define are skipped, as attributes are.
						if (ref == null) continue;
						// RefValue targets are appended to the live list, while a CmtValue
						// replaces the list with its recursively initialised children.
						if (ref.isMany()) {	// value are to be added to array
							EObject newObj = null;
							EList<EObject> list = (EList<EObject>) container.eGet(ref);

							if (p.getValue() instanceof RefValue) {
								RefValue rv = (RefValue) p.getValue();
								for (OidElement oidElem : rv.getRefs()) {
									if (!oidElem.isIsSentinel()) {
										newObj = locationMap.get(oidElem.getOid().getMetamodelName(), oidElem.getOid().getClassName(), String.valueOf(oidElem.getOid().getOid()));
										// An oid that names no object is skipped, as in a single reference.
										if (newObj != null) list.add(newObj);
									}
								}
							} else if (p.getValue() instanceof CmtValue) {
								CmtValue cv = (CmtValue) p.getValue();
								list = initializeObjects(cv.getValue(), new BasicEList<EObject>());
								container.eSet(ref, list);
							}
							
						} else { // single value, will be over written if multiple instances, so last is used
							// Single-valued: the last non-sentinel reference wins.
							EObject newObj = null;

							if (p.getValue() instanceof RefValue) {
								RefValue rv = (RefValue) p.getValue();
								
								for (OidElement oidElem : rv.getRefs()) {
									if (!oidElem.isIsSentinel()) {
										newObj = locationMap.get(oidElem.getOid().getMetamodelName(), oidElem.getOid().getClassName(), String.valueOf(oidElem.getOid().getOid()));
									}
								}
									
							} else if (p.getValue() instanceof CmtValue) {
								CmtValue cv = (CmtValue) p.getValue();
								EList<EObject> list = initializeObjects(cv.getValue(), new BasicEList<EObject>());
								// A single containment takes the first child, or null when it
								// holds only the sentinel.
								if (!list.isEmpty()) newObj = list.get(0);
							}
							
							container.eSet(ref, newObj);
						}
					}
					
					objectMap.put(p.eContainer(), container);
					
				}	
			}
		}
		
		return objectList;
	}
	
	/**
	 * Uses the first package registered under the prefix, and records the FMA-to-EMF mapping that
	 * the second pass looks up.
	 */
	private EObject createObject(String metamodelName, String className, EObject oldObj) throws Exception{
		EList<EPackage> pkList = emfRegistry.getEPackageByNsPrefix(metamodelName);
		EPackage pk = pkList.get(0);
		EClass cl = mQuery.getEClass(pk.getNsPrefix(), className);
		// In case a class name is missing, we will end up with a null exception
		if (cl == null)
			throw new Exception("Class - " + className + " - not found in package - " + pk.getNsPrefix());
		EObject newObj = pk.getEFactoryInstance().create(cl);
		objectMap.put(oldObj, newObj);
		return newObj;
	}

	/**
	 * @return the fmaModel
	 */
	public FmaModel getFmaModel() {
		return fmaModel;
	}
	
}
