/*
 * Checks that the pretty printer shows each object as "name : Class" and nests only the
 * containment lists, not plain references.
 */
package fma.emf.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.junit.jupiter.api.Test;

import fma.Fixtures;

class EmfPrettyPrinterTest {

	@Test
	void printsNamesAndContainments() {
		assertEquals("City : Library\n\tbooks : {\n\t\t[Dune : Book\n\t\tOdes : Book\n\t\t]\n\t}\n"
				+ "\twriters : {\n\t\t[Frank : Writer\n\t\tAnn : Writer\n\t\t]\n\t}\n",
				EmfPrettyPrinter.prettyPrint(Fixtures.model(Fixtures.library("pp", false), new ResourceImpl())));
	}
}
