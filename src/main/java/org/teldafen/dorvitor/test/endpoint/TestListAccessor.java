package org.teldafen.dorvitor.test.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.teldafen.dorvitor.test.representation.TestEnginePreBuiltTestList;
import org.w3c.dom.Document;

/**
 * One test list, parsed (active:testList)
 */
public class TestListAccessor extends StandardAccessorImpl
{
    public TestListAccessor()
    {
        // The accessor keeps no fields, so calls share nothing.
        this.declareThreadSafe();
    }

    /**
     * The host here has a single address space, so "space" and "version" change nothing.
     */
    public void onSource(INKFRequestContext context) throws Exception
    {
        // Whatever the tests argument names is sourced and turned into a DOM document, which the
        // engine reads back as a tree.
        Document testlist = context.transrept(context.source("arg:tests"), Document.class);
        context.createResponseFrom(new TestEnginePreBuiltTestList(testlist));
    }
}
