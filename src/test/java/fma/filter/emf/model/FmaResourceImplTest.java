/*
 * Round-trip tests of FmaResourceImpl. A model is built straight into one resource, saved as an
 * .fma term, and loaded into a new resource on the same file. Names, numbers, enum literals, both
 * ends of each opposite and unset features are then compared. Terms that name an unknown class or
 * do not parse must make load throw IOException.
 */
package fma.filter.emf.model;

import static fma.Fixtures.get;
import static fma.Fixtures.list;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import moment2.registry.EmfMetamodelRegistry;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fma.Fixtures;

class FmaResourceImplTest {

	@TempDir
	Path dir;

	/** Saves the model that edit makes into an .fma file and loads that file with a new resource */
	EObject roundTrip(EPackage pk, java.util.function.Consumer<EObject> edit) throws Exception {
		// TempDir gives each test its own directory, so the fixed file name m.fma cannot clash
		// across tests.
		URI uri = URI.createFileURI(dir.resolve("m.fma").toString());
		FmaResourceImpl out = new FmaResourceImpl(uri, new EmfMetamodelRegistry());
		// The fixture puts its root directly into out, so out has content to save; edit can then
		// change the built model first.
		edit.accept(Fixtures.model(pk, out));
		out.save(null);
		FmaResourceImpl in = new FmaResourceImpl(uri, new EmfMetamodelRegistry());
		in.load(Collections.emptyMap());
		// Parse problems land in the builder's model resource errors instead of being thrown, so
		// they are checked for emptiness explicitly.
		assertEquals(java.util.List.of(), in.getMBuilder().getFmaModel().eResource().getErrors());
		// The saved term is the failure message, so a wrong root count shows the file text.
		assertEquals(1, in.getContents().size(), Files.readString(dir.resolve("m.fma")));
		return in.getContents().get(0);
	}

	@Test
	void savedModelLoadsBackWithSameObjectsAndValues() throws Exception {
		EPackage pk = Fixtures.library("rt", true);
		EObject lib = roundTrip(pk, l -> {});
		assertEquals("City", get(lib, "name"));
		EObject dune = list(lib, "books").get(0), odes = list(lib, "books").get(1);
		EObject frank = list(lib, "writers").get(0), ann = list(lib, "writers").get(1);
		assertEquals("Dune", get(dune, "name"));
		assertEquals(412, get(dune, "pages"));
		assertEquals("Odes", get(odes, "name"));
		// assertSame shows the literal is the registered package's own object, not a copy.
		assertSame(((EEnum) pk.getEClassifier("Genre")).getEEnumLiteral("POETRY"), get(odes, "genre"));
		assertSame(lib, get(dune, "library"));
		assertEquals(java.util.List.of(frank, ann), list(dune, "authors"));
		assertEquals(java.util.List.of(dune, odes), list(ann, "books"));
		assertEquals("Frank", get(frank, "name"));
		// The unset single containment loads back as null.
		assertNull(get(lib, "chief"));
		// a term that names an unknown class, or does not parse, fails the load
		Path bad = dir.resolve("bad.fma");
		for (String term : new String[] { "(0 |-> { prop(\"_id\") = val(oid(metamodel(\"rt\") ! cid(\"Shelf\"), 0)) })", "(0 |-> sentinel" }) {
			Files.writeString(bad, term);
			FmaResourceImpl in = new FmaResourceImpl(URI.createFileURI(bad.toString()), new EmfMetamodelRegistry());
			assertThrows(IOException.class, () -> in.load(Collections.emptyMap()), term);
		}
	}

	@Test
	void unsetCharacterAttributeLoadsBack() throws Exception {
		EPackage pk = Fixtures.library("chars", false);
		Fixtures.attribute((EClass) pk.getEClassifier("Writer"), "initial", EcorePackage.Literals.ECHARACTER_OBJECT);
		// Only Ann, at index 1, gets an initial. This checks that Frank's unset character value
		// comes back null, even though CompilerUtils gives such attributes an empty-string
		// default.
		EObject lib = roundTrip(pk, l -> Fixtures.set(list(l, "writers").get(1), "initial", 'A'));
		assertNull(get(list(lib, "writers").get(0), "initial"));
		assertEquals('A', get(list(lib, "writers").get(1), "initial"));
	}
}
