/*
 * Runs the sentineled compiler with an oid whose type part is the same empty metamodel and class
 * id for every object.
 */
package fma.filter.model.emf.compiler;

import lombok.ToString;

import org.eclipse.emf.ecore.EObject;

@ToString
public class FmaCompilerSentineledEmfObjectsUntyped extends FmaCompilerSentineledEmfObjects {

    @Override
    protected String buildOid(EObject obj) {
        String oid = processEmfObjectOid(obj);
        return "oid(metamodel(\"\") ! cid(\"\"), " + oid + ")";

    }
}
