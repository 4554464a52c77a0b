/*
 * Shows the tests held in one test entry without running them. It looks up the entry named by the
 * "id" argument, then asks for that entry's tests as a prebuilt test list, using the entry's uri,
 * space and version. A "format" of "html" styles the list's immutable Document with an XSLT
 * stylesheet and sets control-panel title and subtitle headers; any other format returns the same
 * Document as text/xml.
 */
package org.teldafen.dorvitor.test.app;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.teldafen.dorvitor.test.representation.TestEnginePreBuiltTestList;
import org.w3c.dom.Document;

public class TestViewAccessor extends StandardAccessorImpl
{
	/**
	 * Prefix joined with the entry's name to form the control-panel header.
	 */
	public static final String TITLE = "Xunit Tests - ";
	
	public TestViewAccessor()
	{
		// The only field is the constant TITLE, so all request state stays in locals.
		this.declareThreadSafe();
	}
	
	public void onSource(INKFRequestContext context) throws Exception
    {
		String testid = context.getThisRequest().getArgumentValue("id");
		String format = context.getThisRequest().getArgumentValue("format");
		
        context.setCWU(null);
        
		INKFRequest req;

        // 1. Get Test Entry
        
        req = context.createRequest("active:testEntry");
        req.addArgument("id", testid);
        IHDSNode test = (IHDSNode) context.issueRequest(req);
        
        // 2. Get Tests
        
        req = context.createRequest("active:testList");
        // Arguments are trimmed, while the header text below uses the untrimmed values.
        req.addArgument("tests", test.getFirstValue("/test/uri").toString().trim());
        req.addArgument("space", test.getFirstValue("/test/space").toString().trim());
        req.addArgument("version", test.getFirstValue("/test/version").toString().trim());
        // Asking for the prebuilt list type gives access to getImmutableTestList, which supplies
        // the Document used in both branches.
        req.setRepresentationClass(TestEnginePreBuiltTestList.class);
        TestEnginePreBuiltTestList testlist = (TestEnginePreBuiltTestList) context.issueRequest(req);
        
        // 3. Display Test List
        
        INKFResponse resp;
        
        if (format.equals("html"))
        {
        	Document testlistDoc = testlist.getImmutableTestList();
        	req = context.createRequest("active:xslt");
			req.addArgumentByValue("operand", testlistDoc);
			req.addArgument("operator", "res:/org/teldafen/dorvitor/test/app/style-test-view.xsl");
			// The entry node lets the stylesheet show the entry's details alongside the list.
			req.addArgumentByValue("test", test);
			req.setRepresentationClass(String.class);
			Object result = context.issueRequest(req);
			resp = context.createResponseFrom(result);
            String name = test.getFirstValue("/test/name").toString();
            resp.setHeader("WrappedControlPanel", TITLE + name);
            String subtitle = "from " + test.getFirstValue("/test/space").toString() +
                              " v" + test.getFirstValue("/test/version").toString();
            resp.setHeader("WrappedControlPanelSubtitle", subtitle);
        }
        else
        {
        	// The same Document that feeds the stylesheet is returned directly, marked as XML.
        	resp = context.createResponseFrom(testlist.getImmutableTestList());
        	resp.setMimeType("text/xml");
        }
        
    }
    
}
