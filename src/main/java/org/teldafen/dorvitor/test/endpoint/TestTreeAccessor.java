/*
 * Serves the published tests read from res:/etc/tests.xml. Without an id argument it returns the
 * whole tree. With one, it scans /spaces/space/tests/test in order for the first test whose id
 * text equals the argument. It then builds a new test node from copies of that test's child
 * elements plus the id and version of the enclosing space. An id that matches nothing throws.
 */
package org.teldafen.dorvitor.test.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * The published tests: the whole tree (active:testTree), or one test's entry (active:testEntry)
 */
public class TestTreeAccessor extends StandardAccessorImpl
{
    public TestTreeAccessor()
    {
        this.declareThreadSafe();
    }

    /**
     * An "id" selects one test's entry, with the space and version that publish it.
     */
    public void onSource(INKFRequestContext context) throws Exception
    {
        String testid = context.getThisRequest().getArgumentValue("id");
        // The tree is sourced on every request, before the id is checked.
        IHDSNode tree = context.transrept(context.source("res:/etc/tests.xml"), IHDSNode.class);
        if (testid == null)
        {
            context.createResponseFrom(tree);
            return;
        }
        for (IHDSNode test : tree.getNodes("/spaces/space/tests/test"))
        {
            // A test without an id child yields null, which never matches; with duplicate ids only
            // the first is reachable.
            if (testid.equals(test.getFirstValue("id")))
            {
                HDSBuilder b = new HDSBuilder();
                b.pushNode("test");
                // "*" selects element children only, so the test's attributes and text are not
                // copied.
                for (IHDSNode field : test.getNodes("*"))
                {
                    b.importNode(field);
                }
                // "../../" climbs from test to tests to space, so this reads the space's own id
                // child, not the test's.
                b.addNode("space", test.getFirstValue("../../id"));
                b.addNode("version", test.getFirstValue("../../version"));
                b.popNode();
                context.createResponseFrom(b.getRoot());
                return;
            }
        }
        throw new Exception("No published test has id " + testid);
    }
}
