/*
 * Tests the precondition switch and the three compilers that turn an EPackage and a root class
 * name into text, plus the CompilerUtils helpers. Expected text is compared exactly or by
 * substring, so any change in spacing, feature order or quoting in a compiler fails here.
 */
package fma.filter.emf.metamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.junit.jupiter.api.Test;

import fma.Fixtures;

class MetamodelCompilersTest {

	/**
	 * The same walk as the command-line driver: the package first, then every named element in
	 * containment order, which fixes the order of messages.
	 */
	static List<String> verify(EPackage pk) {
		EcorePreconditionsVerificationSwitch<Object> s = new EcorePreconditionsVerificationSwitch<Object>();
		s.doSwitch(pk);
		pk.eAllContents().forEachRemaining(e -> {
			if (e instanceof ENamedElement) s.doSwitch(e);
		});
		return s.getErrorList();
	}

	@Test
	void verificationReportsEnumsUnsupportedTypesAndOperations() {
		// A package with only String and Int attributes and no enum or operation yields no errors.
		assertEquals(List.of(), verify(Fixtures.library("ok", false)));
		EPackage pk = Fixtures.library("bad", true);
		EClass book = (EClass) pk.getEClassifier("Book");
		Fixtures.attribute(book, "weight", EcorePackage.Literals.EDOUBLE);
		EOperation read = EcoreFactory.eINSTANCE.createEOperation();
		read.setName("read");
		book.getEOperations().add(read);
		// Messages follow traversal order. Book's operation comes before its attributes because
		// EClass holds eOperations ahead of eStructuralFeatures. Genre and its literals come last
		// because the enum was added to the package after the classes. The one enum gives both an
		// EEnum message and a data-type message.
		assertEquals(List.of("EOperation is not supported: found EOperation 'Book.read'.",
				"The data type 'Genre' is not supported yet: found in attribute 'Book.genre'.",
				"The data type 'EDouble' is not supported yet: found in attribute 'Book.weight'.",
				"EEnum is not supported yet: found EEnum Genre.",
				"The data type 'Genre' is not supported yet.",
				"EEnumLiteral is not supported yet: found EEnum NOVEL.",
				"EEnumLiteral is not supported yet: found EEnum POETRY."), verify(pk));
	}

	@Test
	void moduleCompilerWritesModule() throws Exception {
		MetamodelModuleCompiler c = new MetamodelModuleCompiler();
		// Shows the mapping rules. The abstract Named has a cl equation but no default.
		// Containment features are typed by class name and default to empty, including the
		// single-valued chief. Other references are ref(...) and default to ref(empty). Strings
		// default to val("") and ints to val(0). Each opposite pair appears in oe once in each
		// direction.
		assertEquals("mod lib is\n inc  FMA-SEMANTICS .\n"
				+ "eq cl(\"Named\") = (\"name\" :t DSL#String) .\n"
				+ "eq cl(\"Library\") = (\"name\" :t DSL#String)(\"books\" :t \"Book\")(\"writers\" :t \"Writer\")(\"chief\" :t \"Writer\") .\n"
				+ "eq default(\"Library\") = (\"name\" = val(\"\")),(\"books\" = empty),(\"writers\" = empty),(\"chief\" = empty) .\n"
				+ "eq cl(\"Book\") = (\"name\" :t DSL#String)(\"pages\" :t DSL#Int)(\"library\" :t ref(\"Library\"))(\"authors\" :t ref(\"Writer\")) .\n"
				+ "eq default(\"Book\") = (\"name\" = val(\"\")),(\"pages\" = val(0)),(\"library\" = ref(empty)),(\"authors\" = ref(empty)) .\n"
				+ "eq cl(\"Writer\") = (\"name\" :t DSL#String)(\"books\" :t ref(\"Book\")) .\n"
				+ "eq default(\"Writer\") = (\"name\" = val(\"\")),(\"books\" = ref(empty)) .\n"
				+ "eq r = \"Library\" .\n"
				+ "eq oe = (biCmtEnd(\"Library\", \"books\") |-> biRefEnd(\"Book\", \"library\")),\n"
				+ "(biRefEnd(\"Book\", \"library\") |-> biCmtEnd(\"Library\", \"books\")),\n"
				+ "(biRefEnd(\"Book\", \"authors\") |-> biRefEnd(\"Writer\", \"books\")),\n"
				+ "(biRefEnd(\"Writer\", \"books\") |-> biRefEnd(\"Book\", \"authors\")) .\n"
				+ "eq sr = subtype(\"Library\", \"Named\") subtype(\"Book\", \"Named\") subtype(\"Writer\", \"Named\") .\n"
				+ "endm", c.ProcessEPackage(Fixtures.library("lib", false), "Library"));
		// a second package compiled with the same instance gets none of the first one's oe and sr
		EPackage solo = EcoreFactory.eINSTANCE.createEPackage();
		solo.setName("solo");
		Fixtures.eClass(solo, "One");
		// A class with no features gives an empty cl body with two spaces and an empty default.
		// With no opposites or supertypes, no oe or sr line is written.
		assertEquals("mod solo is\n inc  FMA-SEMANTICS .\neq cl(\"One\") =  .\neq default(\"One\") = .\neq r = \"One\" .\nendm",
				c.ProcessEPackage(solo, "One"));
	}

	@Test
	void compilersReportMissingRootAndModuleCompilerRejectsEnums() {
		EPackage pk = Fixtures.library("enums", true);
		assertEquals("Enumeration types not supported",
				assertThrows(Exception.class, () -> new MetamodelModuleCompiler().ProcessEPackage(pk, "Library")).getMessage());
		String notFound = "Root class 'Shelf' not found in metamodel.";
		EPackage plain = Fixtures.library("plain", false);
		// The missing-root case for the module compiler uses a package without enums, so the enum
		// rejection cannot hide it. The other two compilers get the enum package and still report
		// the missing root.
		assertEquals(notFound, assertThrows(Exception.class, () -> new MetamodelModuleCompiler().ProcessEPackage(plain, "Shelf")).getMessage());
		assertEquals(notFound, assertThrows(Exception.class, () -> new Metamodel2ModelTypeCompiler().ProcessEPackage(pk, "Shelf")).getMessage());
		assertEquals(notFound, assertThrows(Exception.class, () -> new Metamodel2ModelTypeRefConstraintsCompiler().ProcessEPackage(pk, "Shelf")).getMessage());
	}

	@Test
	void modelTypeCompilerWritesEquationsAndNewMap() throws Exception {
		EPackage pk = Fixtures.library("mt", true);
		Metamodel2ModelTypeCompiler c = new Metamodel2ModelTypeCompiler();
		String out = c.ProcessEPackage(pk, "Library");
		String book = "metamodel(\"mt\") ! cid(\"Book\")";
		// Class ids here are qualified as metamodel(name) ! cid(name) and feature names are
		// wrapped in prop(...). ProcessEDataType gives nothing for an enum, so genre is followed
		// by an empty ":t ".
		assertTrue(out.contains("eq cl(" + book + ") = \n\t(prop(\"name\") :t DSL#String)\n\t(prop(\"pages\") :t DSL#Int)\n"
				+ "\t(prop(\"genre\") :t )\n\t(prop(\"library\") :t ref( metamodel(\"mt\") ! cid(\"Library\")))\n"
				+ "\t(prop(\"authors\") :t ref( metamodel(\"mt\") ! cid(\"Writer\")))\n .\n"), out);
		// The enum default is its first literal by literal string, "novel". Non-containment
		// references default to a list holding only the sentinel.
		assertTrue(out.contains("eq default(" + book + ") = (prop(\"name\") = val(\"\")),(prop(\"pages\") = val(0)),"
				+ "(prop(\"genre\") = val(literal(\"novel\"))),(prop(\"library\") = ref(0 |-> sentinel)),(prop(\"authors\") = ref(0 |-> sentinel)) .\n"), out);
		// The single-valued containment chief defaults to a sentinel-only list inside val, not
		// ref.
		assertTrue(out.contains("(prop(\"chief\") = val(0 |-> sentinel)) .\n"), out);
		assertTrue(out.contains("eq enum(metamodel(\"mt\") ! enum(\"Genre\")) = (prop(\"NOVEL\") :t void)(prop(\"POETRY\") :t void) .\n"), out);
		// An abstract class gets no default equation here either.
		assertFalse(out.contains("eq default(metamodel(\"mt\") ! cid(\"Named\"))"), out);
		assertTrue(out.endsWith("eq r(metamodel(\"mt\")) = metamodel(\"mt\") ! cid(\"Library\") .\neq sr(metamodel(\"mt\")) = "
				+ "subtype(metamodel(\"mt\") ! cid(\"Library\"), metamodel(\"mt\") ! cid(\"Named\")) subtype(" + book
				+ ", metamodel(\"mt\") ! cid(\"Named\")) subtype(metamodel(\"mt\") ! cid(\"Writer\"), metamodel(\"mt\") ! cid(\"Named\")) .\n"), out);
		// getNewMap holds one entry per concrete class, each starting at oid number 0; the
		// abstract Named is left out.
		assertEquals("(metamodel(\"mt\") ! cid(\"Library\") |-> oid(metamodel(\"mt\") ! cid(\"Library\"), 0)),(" + book + " |-> oid("
				+ book + ", 0)),(metamodel(\"mt\") ! cid(\"Writer\") |-> oid(metamodel(\"mt\") ! cid(\"Writer\"), 0))", c.getNewMap(pk));
	}

	@Test
	void refConstraintsCompilerTypesEnumsAndAddsConstraints() throws Exception {
		String out = new Metamodel2ModelTypeRefConstraintsCompiler().ProcessEPackage(Fixtures.library("rc", true), "Library");
		// This compiler puts the type in parentheses and follows it with the bounds [lower ..
		// upper], the collection kind, and uni or bi(prop(opposite)). genre shows an attribute's
		// default bounds 0 .. 1, and books shows -1 for unbounded.
		assertTrue(out.contains("\t(prop(\"genre\") :t (metamodel(\"rc\") ! enum(\"Genre\")) [0 .. 1]{ordered} uni)\n"), out);
		assertTrue(out.contains("\t(prop(\"books\") :t (metamodel(\"rc\") ! cid(\"Book\")) [0 .. -1]{ordered} bi(prop(\"library\")))\n"), out);
		assertTrue(out.contains("\t(prop(\"library\") :t (ref(metamodel(\"rc\") ! cid(\"Library\"))) [0 .. 1]{ordered} bi(prop(\"books\")))\n"), out);
		assertTrue(out.contains("eq r(metamodel(\"rc\")) = metamodel(\"rc\") ! cid(\"Library\") .\n"), out);
	}

	@Test
	void typeConstraintsAndDataTypes() {
		EClass c = EcoreFactory.eINSTANCE.createEClass();
		EAttribute a = Fixtures.attribute(c, "a", EcorePackage.Literals.EINT);
		a.setUpperBound(-1);
		a.setOrdered(false);
		// The collection kind comes from two flags: unordered and unique gives set, unordered and
		// non-unique gives bag, ordered and non-unique gives seq. Ordered and unique gives
		// ordered, as in the test above. The lower bound fills the first slot.
		assertEquals("[0 .. -1]{set} uni", CompilerUtils.getTypeConstraints(a));
		a.setUnique(false);
		assertEquals("[0 .. -1]{bag} uni", CompilerUtils.getTypeConstraints(a));
		a.setOrdered(true);
		a.setLowerBound(1);
		assertEquals("[1 .. -1]{seq} uni", CompilerUtils.getTypeConstraints(a));
		// Unsupported data types such as EDouble map to an empty string. EChar objects are treated
		// as strings, with "" as their default.
		assertEquals("", CompilerUtils.ProcessEDataType(EcorePackage.Literals.EDOUBLE));
		assertEquals("DSL#String", CompilerUtils.ProcessEDataType(EcorePackage.Literals.ECHARACTER_OBJECT));
		assertEquals("\"\"", CompilerUtils.getDefaultValue(EcorePackage.Literals.ECHARACTER_OBJECT));
	}
}
