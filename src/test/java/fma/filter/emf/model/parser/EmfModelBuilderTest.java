/*
 * Tests EmfModelBuilder on a hand-written sentineled .fma term and TransformData's conversion of
 * single values. In the term, each list is numbered entries "(n |-> ...)" closed by a sentinel. An
 * object is a set of prop(...) entries whose values are val(...) for contained data or ref(...)
 * for references, with "_id" holding its oid.
 */
package fma.filter.emf.model.parser;

import static fma.Fixtures.get;
import static fma.Fixtures.list;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import moment2.registry.EmfMetamodelRegistry;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fma.Fixtures;
import fma.model.fmaModel.BasicValue;
import fma.model.fmaModel.FmaModelFactory;

class EmfModelBuilderTest {

	@TempDir
	Path dir;

	/**
	 * Builds a typed oid for the "mb" package, as in "oid(metamodel("mb") ! cid("Book"), 0)".
	 */
	static String oid(String className, int n) {
		return "oid(metamodel(\"mb\") ! cid(\"" + className + "\"), " + n + ")";
	}

	@Test
	void parsedTermIsRebuiltWithReferencesToObjectsWrittenLater() throws Exception {
		EPackage pk = Fixtures.library("mb", true);
		// Ann (a root) and the chief refer to books that come after them in the text; "shelf" is
		// no feature of the metamodel and is skipped
		Path file = dir.resolve("m.fma");
		// Two roots and a closing sentinel at index 2. Ann refers to Book 0 before that book
		// appears, inside the library's books, so references can only be resolved after every
		// object exists. Dune's library ref is empty and its authors are absent; both are to be
		// filled through opposites.
		Files.writeString(file, "(0 |-> { prop(\"_id\") = val(" + oid("Writer", 1) + "), prop(\"name\") = val(\"Ann\"),"
				+ " prop(\"shelf\") = ref((0 |-> sentinel)), prop(\"books\") = ref(((0 |-> " + oid("Book", 0) + ") (1 |-> sentinel))) })\n"
				+ "(1 |-> { prop(\"_id\") = val(" + oid("Library", 0) + "), prop(\"name\") = val(\"City\"),"
				+ " prop(\"chief\") = val((0 |-> { prop(\"_id\") = val(" + oid("Writer", 0) + "), prop(\"name\") = val(\"Bo\"),"
				+ " prop(\"books\") = ref((0 |-> " + oid("Book", 0) + ") (1 |-> sentinel)) }) (1 |-> sentinel)),"
				+ " prop(\"books\") = val(((0 |-> { prop(\"_id\") = val(" + oid("Book", 0) + "), prop(\"name\") = val(\"Dune\"),"
				+ " prop(\"pages\") = val(-3), prop(\"genre\") = val(literal(\"poetry\")), prop(\"library\") = ref((0 |-> sentinel)) })"
				+ " (1 |-> sentinel))) })\n(2 |-> sentinel)");
		// The term is parsed during construction, so its errors can be read right away.
		EmfModelBuilder b = new EmfModelBuilder(URI.createFileURI(file.toString()), new EmfMetamodelRegistry());
		assertEquals(List.of(), b.getFmaModel().eResource().getErrors());
		// save writes the rebuilt objects into a new XMI resource at that URI, and the file exists
		// afterwards.
		Resource r = b.save(URI.createFileURI(dir.resolve("m.xmi").toString()));
		// The trailing sentinel yields no object, leaving exactly the two roots.
		assertEquals(2, r.getContents().size());
		EObject ann = r.getContents().get(0), lib = r.getContents().get(1);
		EObject chief = (EObject) get(lib, "chief"), dune = list(lib, "books").get(0);
		assertEquals(List.of("Ann", "City", "Bo", "Dune"), List.of(get(ann, "name"), get(lib, "name"), get(chief, "name"), get(dune, "name")));
		assertEquals(-3, get(dune, "pages"));
		assertSame(lib, get(dune, "library"));
		// Dune's authors are filled from the writers' books references in the order they are
		// resolved: Ann first, then the chief Bo.
		assertEquals(List.of(ann, chief), list(dune, "authors"));
		assertSame(((EEnum) pk.getEClassifier("Genre")).getEEnumLiteral("POETRY"), get(dune, "genre"));
		assertTrue(Files.exists(dir.resolve("m.xmi")));
	}

	@Test
	void transformDataMatchesEnumByLiteralAndRejectsBadNumbers() throws Exception {
		EPackage pk = Fixtures.library("td", true);
		EClass book = (EClass) pk.getEClassifier("Book");
		BasicValue v = FmaModelFactory.eINSTANCE.createBasicValue();
		// Enum values match the literal string, so "poetry" finds POETRY while the name "POETRY"
		// gives null.
		v.setValue("poetry");
		Object poetry = ((EEnum) pk.getEClassifier("Genre")).getEEnumLiteral("POETRY");
		assertSame(poetry, TransformData.getAttributeValue(book.getEStructuralFeature("genre"), v));
		v.setValue("POETRY");
		assertNull(TransformData.getAttributeValue(book.getEStructuralFeature("genre"), v));
		// A non-numeric value for an int feature lets NumberFormatException escape.
		v.setValue("12x");
		assertThrows(NumberFormatException.class, () -> TransformData.getAttributeValue(book.getEStructuralFeature("pages"), v));
	}
}
