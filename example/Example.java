/*
 * Runs the whole chain on one Ecore metamodel and one model. It loads the package and registers it
 * in EMF's global registry, then runs the precondition switch over it. It prints what three
 * metamodel compilers produce for the root class named in the second argument. It then saves the
 * model's roots as an .fma term and loads that file into a fresh resource. Registration has to
 * come first, because the EmfMetamodelRegistry given to both FmaResourceImpl instances finds
 * packages only through EPackage.Registry.INSTANCE, by nsPrefix.
 */
import fma.emf.utils.EmfPrettyPrinter;
import fma.filter.emf.metamodel.EcorePreconditionsVerificationSwitch;
import fma.filter.emf.metamodel.Metamodel2ModelTypeCompiler;
import fma.filter.emf.metamodel.Metamodel2ModelTypeRefConstraintsCompiler;
import fma.filter.emf.metamodel.MetamodelModuleCompiler;
import fma.filter.emf.model.FmaResourceImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import moment2.registry.EmfMetamodelRegistry;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

/**
 * Usage: Example METAMODEL.ecore ROOT_CLASS MODEL.xmi OUT.fma
 * Verifies and compiles the metamodel, saves the model as an .fma term and loads that term back.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		ResourceSet rs = new ResourceSetImpl();
		// The specific "ecore" key wins over the "*" wildcard, so the metamodel gets an Ecore
		// resource and every other extension, the .xmi model included, gets XMI.
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("ecore", new EcoreResourceFactoryImpl());
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());

		// 1. the metamodel, registered where the registry stand-in finds it
		EPackage pk = (EPackage) rs.getResource(URI.createFileURI(args[0]), true).getContents().get(0);
		// Keyed by nsURI; the later lookups match on nsPrefix, so the package needs both set.
		EPackage.Registry.INSTANCE.put(pk.getNsURI(), pk);

		// 2. preconditions
		EcorePreconditionsVerificationSwitch<Object> check = new EcorePreconditionsVerificationSwitch<Object>();
		// eAllContents leaves out the root it is called on, so the package itself is dispatched
		// first. Contents that are not named elements, such as annotations or generic types, are
		// skipped.
		check.doSwitch(pk);
		pk.eAllContents().forEachRemaining(e -> {
			if (e instanceof ENamedElement) check.doSwitch(e);
		});
		// One switch instance collects errors across all doSwitch calls, so this list covers the
		// whole package in traversal order.
		System.out.println("== Verification: " + check.getErrorList());

		// 3. the metamodel compilers
		System.out.println("== MetamodelModuleCompiler");
		// Each compiler has its own try, so one that throws (for instance on an enum or an unknown
		// root class) prints its message and the next one still runs.
		try {
			System.out.println(new MetamodelModuleCompiler().ProcessEPackage(pk, args[1]));
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		System.out.println("== Metamodel2ModelTypeCompiler");
		try {
			System.out.println(new Metamodel2ModelTypeCompiler().ProcessEPackage(pk, args[1]));
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		System.out.println("== Metamodel2ModelTypeRefConstraintsCompiler");
		try {
			System.out.println(new Metamodel2ModelTypeRefConstraintsCompiler().ProcessEPackage(pk, args[1]));
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		// 4. the model saved as an .fma term
		Resource model = rs.getResource(URI.createFileURI(args[2]), true);
		// This one URI serves both the save here and the load in step 5, so both resources address
		// the same file.
		URI fmaUri = URI.createFileURI(Path.of(args[3]).toAbsolutePath().toString());
		FmaResourceImpl out = new FmaResourceImpl(fmaUri, new EmfMetamodelRegistry());
		// An EObject lives in at most one resource's contents, so adding the roots here takes them
		// out of model.
		out.getContents().addAll(model.getContents());
		out.save(Collections.emptyMap());
		System.out.println("== Term in " + args[3]);
		System.out.println(Files.readString(Path.of(args[3])));

		// 5. the term loaded back
		FmaResourceImpl in = new FmaResourceImpl(fmaUri, new EmfMetamodelRegistry());
		// The new resource starts from the term on disk and the registered package alone.
		in.load(Collections.emptyMap());
		System.out.println("== Read back");
		// get(0) assumes the load produced at least one root.
		System.out.println(EmfPrettyPrinter.prettyPrint(in.getContents().get(0)));
	}
}
