/*
 * Tests the compilers that turn an EMF model into term text. FmaCompilerEmfObjects names classes
 * plainly and identifies objects by URI fragment. FmaCompilerSentineledEmfObjects numbers oids per
 * class, closes every list with a sentinel, and records a location map and next free ids. The
 * untyped variant numbers all objects in one sequence. Extra cases cover value types and an empty
 * resource.
 */
package fma.filter.model.emf.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.Date;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.xml.namespace.SpaceType;
import org.eclipse.emf.ecore.xml.namespace.XMLNamespacePackage;
import org.junit.jupiter.api.Test;

import fma.Fixtures;

class ModelCompilersTest {

	static Resource model(String name, boolean withEnum) {
		Resource r = new ResourceImpl(URI.createURI("m.xmi"));
		Fixtures.model(Fixtures.library(name, withEnum), r);
		return r;
	}

	@Test
	void objectsCompilerListsRootsWithUriOids() throws Exception {
		String t = FmaCompilerEmfObjects.compileModel(model("oc", false));
		// The root's oid fragment is "#/" and contained objects use "@feature.index" paths. The
		// single-valued library reference still becomes a one-entry map.
		assertTrue(t.startsWith("(0 |-> { \"_id\" = oid(\"Library\", \"#/\"), \n\"name\" = \"City\",\n"
				+ "\"books\" = ((0 |-> { \"_id\" = oid(\"Book\", \"#//@books.0\"), \n\"name\" = \"Dune\",\n\"pages\" = 412,\n"
				+ "\"library\" = ref((0 |-> oid(\"Library\", \"#/\")) ),\n"
				+ "\"authors\" = ref(((0 |-> oid(\"Writer\", \"#//@writers.0\")) (1 |-> oid(\"Writer\", \"#//@writers.1\")) ))\n}\n"), t);
		// contained objects are not listed again after their root
		assertTrue(t.endsWith("\"chief\" = empty\n}\n)"), t);
	}

	@Test
	void sentineledCompilerNumbersOidsPerTypeAndRecordsLocations() {
		// getLocationMap and getFreshId are read after compileModel and describe that run.
		FmaCompilerSentineledEmfObjects c = new FmaCompilerSentineledEmfObjects();
		String t = c.compileModel(model("sc", true));
		String lib = "oid(metamodel(\"sc\") ! cid(\"Library\"), 0)", book1 = "oid(metamodel(\"sc\") ! cid(\"Book\"), 1)";
		String w0 = "oid(metamodel(\"sc\") ! cid(\"Writer\"), 0)", w1 = "oid(metamodel(\"sc\") ! cid(\"Writer\"), 1)";
		// Each class counts from 0: Library 0, Books 0 and 1, Writers 0 and 1. Every list,
		// single-valued references too, ends with a sentinel at the next index. Dune's unset genre
		// compiles as the default literal "novel".
		assertTrue(t.startsWith("(0 |-> { prop(\"_id\") = val(" + lib + ") \n,\n prop(\"name\") = val(\"City\"),\n"
				+ " prop(\"books\") = val(((0 |-> { prop(\"_id\") = val(oid(metamodel(\"sc\") ! cid(\"Book\"), 0)) \n,\n"
				+ " prop(\"name\") = val(\"Dune\"),\n prop(\"pages\") = val(412),\n"
				+ " prop(\"library\") = ref((0 |-> " + lib + ") (1 |-> sentinel)),\n"
				+ " prop(\"authors\") = ref(((0 |-> " + w0 + ") (1 |-> " + w1 + ") (2 |-> sentinel))),\n"
				+ " prop(\"genre\") = val(literal(\"novel\"))}\n) (1 |-> { prop(\"_id\") = val(" + book1 + ") \n"), t);
		assertTrue(t.contains(" prop(\"genre\") = val(literal(\"poetry\"))}\n) (2 |-> sentinel))),\n"), t);
		// The unset chief becomes a sentinel-only list, and the root list closes with (1 |->
		// sentinel).
		assertTrue(t.endsWith(" prop(\"chief\") = val((0 |-> sentinel))}\n)(1 |-> sentinel)"), t);
		// A location is the chain of loc(...) steps from the root: the root's oid, the containing
		// feature, then the object's own oid. A root's location is its oid alone.
		assertEquals("loc(" + lib + ") . loc(prop(\"books\")) . loc(" + book1 + ")", c.getLocationMap().get(book1));
		assertEquals("loc(" + lib + ")", c.getLocationMap().get(lib));
		// Five entries, one per object: the library, two books and two writers.
		assertEquals(5, c.getLocationMap().size());
		// getFreshId holds the next unused number per class, so it equals each class's object
		// count: 1, 2 and 2.
		assertEquals(Map.of("metamodel(\"sc\") ! cid(\"Library\")", 1, "metamodel(\"sc\") ! cid(\"Book\")", 2,
				"metamodel(\"sc\") ! cid(\"Writer\")", 2), c.getFreshId());

		// untyped oids are numbered in one sequence, so objects of different types keep apart
		FmaCompilerSentineledEmfObjectsUntyped uc = new FmaCompilerSentineledEmfObjectsUntyped();
		String u = uc.compileModel(model("uc", false));
		assertTrue(u.startsWith("(0 |-> { prop(\"_id\") = val(oid(metamodel(\"\") ! cid(\"\"), 0)) \n"), u);
		// With one shared counter the library is 0, the books 1 and 2 and the writers 3 and 4, so
		// Dune's authors point at 3 and 4.
		assertTrue(u.contains(" prop(\"authors\") = ref(((0 |-> oid(metamodel(\"\") ! cid(\"\"), 3)) (1 |-> oid(metamodel(\"\") ! cid(\"\"), 4)) (2 |-> sentinel)))}\n"), u);
		assertFalse(u.contains("cid(\"Book\")"), u);
		assertEquals(5, uc.getLocationMap().size());
	}

	@Test
	void bigIntegerDateAndEnumValuesCompile() throws Exception {
		EPackage pk = Fixtures.library("vt", true);
		EClass writer = (EClass) pk.getEClassifier("Writer");
		Fixtures.attribute(writer, "big", EcorePackage.Literals.EBIG_INTEGER);
		Fixtures.attribute(writer, "born", EcorePackage.Literals.EDATE);
		// SpaceType comes from a generated EMF package, unlike the dynamic Genre enum.
		Fixtures.attribute(writer, "space", XMLNamespacePackage.Literals.SPACE_TYPE);
		Resource r = new ResourceImpl(URI.createURI("m.xmi"));
		EObject frank = Fixtures.list(Fixtures.model(pk, r), "writers").get(0);
		Date born = new Date(0);
		Fixtures.set(frank, "big", BigInteger.valueOf(12345678901L));
		Fixtures.set(frank, "born", born);
		// a generated enum's value is its Java enum constant, not an EEnumLiteral
		Fixtures.set(frank, "space", SpaceType.PRESERVE_LITERAL);
		String t = FmaCompilerEmfObjects.compileModel(r);
		assertTrue(t.contains("\"genre\" = literal(\"poetry\")\n}"), t);
		// A BigInteger prints as a bare number and a Date as its toString in quotes. An enum
		// value, dynamic or generated, prints as literal(...) of its literal string.
		assertTrue(t.contains("\"big\" = 12345678901,\n\"born\" = \"" + born + "\",\n\"space\" = literal(\"preserve\")\n}"), t);
		String s = new FmaCompilerSentineledEmfObjects().compileModel(r);
		assertTrue(s.contains(" prop(\"big\") = val(12345678901),\n prop(\"born\") = val(\"" + born + "\"),\n"
				+ " prop(\"space\") = val(literal(\"preserve\"))}"), s);
	}

	@Test
	void emptyResourceCompiles() throws Exception {
		// An empty resource gives "empty" from the plain compiler and a sentinel-only list from
		// the sentineled one. No class counter is created.
		assertEquals("empty", FmaCompilerEmfObjects.compileModel(new ResourceImpl()));
		FmaCompilerSentineledEmfObjects c = new FmaCompilerSentineledEmfObjects();
		assertEquals("(0 |-> sentinel)", c.compileModel(new ResourceImpl()));
		assertTrue(c.getFreshId().isEmpty());
	}
}
