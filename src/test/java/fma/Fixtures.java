package fma;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;

/** Builds the test metamodel "lib" and a small model of it, registered as a caller does. */
public class Fixtures {

	/**
	 * Shared factory; every element built here comes from it.
	 */
	static final EcoreFactory F = EcoreFactory.eINSTANCE;

	/**
	 * Named(name) <- Library(books *cmt, writers *cmt, chief 0..1 cmt), Book(pages, genre?,
	 * library = opposite of books, authors * = opposite of Writer.books), Writer(books *).
	 */
	public static EPackage library(String name, boolean withEnum) {
		EPackage pk = F.createEPackage();
		pk.setName(name);
		pk.setNsPrefix(name);
		// The nsURI is the registry key; the nsPrefix, also the name, is what prefix lookups
		// match.
		pk.setNsURI("http://" + name);
		EClass named = eClass(pk, "Named");
		named.setAbstract(true);
		attribute(named, "name", EcorePackage.Literals.ESTRING);
		EClass lib = eClass(pk, "Library", named);
		EClass book = eClass(pk, "Book", named);
		EClass writer = eClass(pk, "Writer", named);
		attribute(book, "pages", EcorePackage.Literals.EINT);
		// An upper bound of -1 is EMF's unbounded multiplicity; chief below gets 1, so it is
		// single-valued.
		EReference books = reference(lib, "books", book, true, -1);
		reference(lib, "writers", writer, true, -1);
		reference(lib, "chief", writer, true, 1);
		// EMF does not pair opposites by itself, so each end is set on the other. Without both,
		// adding a book to books would not set its library.
		books.setEOpposite(reference(book, "library", lib, false, 1));
		books.getEOpposite().setEOpposite(books);
		EReference authors = reference(book, "authors", writer, false, -1);
		authors.setEOpposite(reference(writer, "books", book, false, -1));
		authors.getEOpposite().setEOpposite(authors);
		if (withEnum) {
			EEnum genre = F.createEEnum();
			genre.setName("Genre");
			// Each value is the list size before the add, so NOVEL is 0 and POETRY is 1. The
			// literal strings are "novel" and "poetry", which are what terms match on.
			for (String l : new String[] { "NOVEL", "POETRY" }) {
				EEnumLiteral lit = F.createEEnumLiteral();
				lit.setName(l);
				lit.setLiteral(l.toLowerCase());
				lit.setValue(genre.getELiterals().size());
				genre.getELiterals().add(lit);
			}
			pk.getEClassifiers().add(genre);
			// genre joins Book last, after pages, library and authors, which decides where it
			// appears in compiled feature lists.
			attribute(book, "genre", genre);
		}
		EPackage.Registry.INSTANCE.put(pk.getNsURI(), pk);
		return pk;
	}

	/** A Library "City" with books "Dune" (by Frank and Ann) and "Odes" (by Ann), and writers Frank and Ann. */
	public static EObject model(EPackage pk, Resource r) {
		EObject lib = create(pk, "Library", "City");
		EObject dune = create(pk, "Book", "Dune"), odes = create(pk, "Book", "Odes");
		EObject frank = create(pk, "Writer", "Frank"), ann = create(pk, "Writer", "Ann");
		set(dune, "pages", 412);
		set(odes, "pages", 60);
		// Only Odes gets a genre; Dune's stays unset and reads as the default, the first literal.
		if (pk.getEClassifier("Genre") != null)
			set(odes, "genre", ((EEnum) pk.getEClassifier("Genre")).getEEnumLiteral("POETRY"));
		// Adding to the books containment also sets each book's library through the opposite.
		list(lib, "books").add(dune);
		list(lib, "books").add(odes);
		list(lib, "writers").add(frank);
		list(lib, "writers").add(ann);
		// The authors opposite fills Writer.books in add order, so Ann's books become [Dune, Odes]
		// and Frank's [Dune].
		list(dune, "authors").add(frank);
		list(dune, "authors").add(ann);
		list(odes, "authors").add(ann);
		// The root enters the resource only after its whole tree is built.
		r.getContents().add(lib);
		return lib;
	}

	public static EObject create(EPackage pk, String className, String name) {
		// Every concrete class inherits "name" from Named, so this works for any of them.
		EObject o = EcoreUtil.create((EClass) pk.getEClassifier(className));
		set(o, "name", name);
		return o;
	}

	public static Object get(EObject o, String feature) {
		return o.eGet(o.eClass().getEStructuralFeature(feature));
	}

	public static void set(EObject o, String feature, Object value) {
		o.eSet(o.eClass().getEStructuralFeature(feature), value);
	}

	@SuppressWarnings("unchecked")
	public static java.util.List<EObject> list(EObject o, String feature) {
		// The cast holds only for many-valued features, whose eGet value is a list.
		return (java.util.List<EObject>) get(o, feature);
	}

	public static EClass eClass(EPackage pk, String name, EClass... supertypes) {
		EClass c = F.createEClass();
		c.setName(name);
		// With no supertypes given the varargs array is empty and nothing is added.
		c.getESuperTypes().addAll(java.util.List.of(supertypes));
		pk.getEClassifiers().add(c);
		return c;
	}

	public static EAttribute attribute(EClass c, String name, EClassifier type) {
		EAttribute a = F.createEAttribute();
		a.setName(name);
		a.setEType(type);
		c.getEStructuralFeatures().add(a);
		return a;
	}

	static EReference reference(EClass c, String name, EClass type, boolean containment, int upper) {
		EReference r = F.createEReference();
		r.setName(name);
		r.setEType(type);
		r.setContainment(containment);
		// The lower bound stays at its default 0, so even the single-valued chief is optional.
		r.setUpperBound(upper);
		c.getEStructuralFeatures().add(r);
		return r;
	}
}
