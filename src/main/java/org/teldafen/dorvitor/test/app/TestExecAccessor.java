/*
 * Runs tests and returns their results, either for every registered test or for the single test
 * entry chosen by the "id" argument. With id "all" it reads the test tree, issues one active:test
 * request per test in each space, copies each result block into a new HDS tree under testResults
 * and appends a totalResults block of summed counters. For a single id it looks up the entry and
 * runs that test. When an HTTP "index" parameter is present it passes back the raw response;
 * otherwise it returns the XML results. A "format" of "html" sends the XML through an XSLT
 * stylesheet and sets control-panel headers, and every branch ends with the expiry set on the
 * response it built.
 */
package org.teldafen.dorvitor.test.app;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;

/**
 * Run test and show results
 */
public class TestExecAccessor extends StandardAccessorImpl
{
    public TestExecAccessor()
    {
        // The accessor keeps no fields; counters, builder and requests all live in locals of
        // onSource, so concurrent requests share nothing.
        this.declareThreadSafe();
    }
    
    public void onSource(INKFRequestContext context) throws Exception
    {
        String testid = context.getThisRequest().getArgumentValue("id");
        // Only the exact, case-sensitive string "all" selects the run-everything path; any other
        // value is treated as a single test entry id.
        boolean all = testid.equals("all");
        // Only the value "html" triggers styling; any other format returns XML.
        String format = context.getThisRequest().getArgumentValue("format");
        
        context.setCWU(null);

        INKFResponse resp = null;

        if (all)
        {
            //grab the xml representation of all tests
            INKFRequest req = context.createRequest("active:testTree");
            //no cache i want fresh results not cached ones
            req.setHeader("forget-dependencies", Boolean.TRUE);
            req.setRepresentationClass(IHDSNode.class);
            // The tree is read as /spaces/space nodes, each carrying id, version and tests/test
            // children that hold an id and a uri.
            IHDSNode testlist = (IHDSNode) context.issueRequest(req);

            //counters to accumulate the test metrics
            int testTotal = 0;
            int testRun = 0;
            int testSuccess = 0;
            int testFailException = 0;
            int testFailAssert = 0;
            int testExecutionTime = 0;
            int testTotalTime = 0;
            // An empty string marks the date as not yet taken, so the summary gets the first
            // non-empty date any result supplies.
            String testDate = "";

            //we are going to construct a new node
            HDSBuilder b = new HDSBuilder();
            b.pushNode("testResults");
                        
            //for each space
            for (IHDSNode space : testlist.getNodes("/spaces/space"))
            {
                // Values are trimmed so surrounding whitespace in the tree does not leak into the
                // request arguments.
                String spaceid = space.getFirstValue("id").toString().trim();
                String version = space.getFirstValue("version").toString().trim();
                //for each test uri
                for (IHDSNode test : space.getNodes("tests/test"))
                {
                    //add id to the node tree
                    b.pushNode("test");
                    // The id goes in first, so each test node holds its id followed by the
                    // imported result block.
                    b.addNode("id", test.getFirstValue("id"));

                    //execute this test
                    req = context.createRequest("active:test");
                    req.setHeader("forget-dependencies", Boolean.TRUE);
                    req.addArgument("space", spaceid);
                    req.addArgument("version", version);
                    req.addArgument("tests", test.getFirstValue("uri").toString().trim());
                    req.setRepresentationClass(IHDSNode.class);
                    IHDSNode result = (IHDSNode) context.issueRequest(req);

                    //accumulate counters
                    testTotal += Integer.valueOf(
                                   (String)result.getFirstValue("/testlist/results/testTotal")).intValue();
                    testRun += Integer.valueOf(
                                   (String)result.getFirstValue("/testlist/results/testRun")).intValue();
                    testSuccess += Integer.valueOf(
                                   (String)result.getFirstValue("/testlist/results/testSuccess")).intValue();
                    testFailException += Integer.valueOf(
                                   (String)result.getFirstValue("/testlist/results/testFailException")).intValue();
                    testFailAssert += Integer.valueOf(
                                   (String)result.getFirstValue("/testlist/results/testFailAssert")).intValue();
                    testExecutionTime += Integer.valueOf(
                                   (String)result.getFirstValue("/testlist/results/testExecutionTime")).intValue();
                    testTotalTime += Integer.valueOf(
                                    (String)result.getFirstValue("/testlist/results/testTotalTime")).intValue();
                    if (testDate.equals(""))
                    {
                        testDate = (String)result.getFirstValue("/testlist/results/testDate");
                    }

                    //attach test results to node tree
                    b.importNode(result.getFirstNode("/testlist/results"));
                    // Closing the node here makes the next test a sibling, not a child.
                    b.popNode(); //finish test
                }
            }
            
            //add summary of all tests results
            b.pushNode("totalResults");
            // The summary is added after both loops, so the totals cover every test in every
            // space.
            b.addNode("testDate", testDate);
            b.addNode("testTotal", Integer.valueOf(testTotal));
            b.addNode("testRun", Integer.valueOf(testRun));
            b.addNode("testSuccess", Integer.valueOf(testSuccess));
            b.addNode("testFailException", Integer.valueOf(testFailException));
            b.addNode("testFailAssert", Integer.valueOf(testFailAssert));
            b.addNode("testExecutionTime", Integer.valueOf(testExecutionTime));
            b.addNode("testTotalTime", Integer.valueOf(testTotalTime));
            b.popNode();

            //finished with test results tree            
            b.popNode();
            
            // The HDS tree is converted to a DOM Document so it can be returned as XML or used as
            // the XSLT operand.
            Object result = context.transrept(b.getRoot(), Document.class);
            if (format.equals("html"))
            {
                //style the results as html
                req = context.createRequest("active:xslt");
                req.addArgumentByValue("operand", result);
                req.addArgument("operator", "res:/org/teldafen/dorvitor/test/app/style-all-results.xsl");
                req.setRepresentationClass(String.class);
                result = context.issueRequest(req);
                resp = context.createResponseFrom(result);
                resp.setHeader("WrappedControlPanel", "Xunit Tests - Execute All");
            }
            else
            {
                // This unstyled path returns the Document without setting a MIME type, unlike the
                // single-test XML path.
                resp = context.createResponseFrom(result);
            }
            
        }
        else
        {
            //we are loading tests from a single testfile
            
            //grab the entry info for this one
            INKFRequest req = context.createRequest("active:testEntry");
            // The entry node supplies test/space, test/version, test/uri and test/name for the
            // steps below.
            req.addArgument("id", testid);
            IHDSNode test = (IHDSNode) context.issueRequest(req);

            String index = null;

            //execute this test
            req = context.createRequest("active:test");
            req.addArgument("space", test.getFirstValue("test/space").toString().trim());
            req.addArgument("version", test.getFirstValue("test/version").toString().trim());
            req.addArgument("tests", test.getFirstValue("test/uri").toString().trim());
            //dont want to cache this response
            req.setHeader("forget-dependencies", Boolean.TRUE);

            // When the HTTP request has an index parameter, it is forwarded to active:test and the
            // whole response is returned as-is; the format argument is ignored on this path.
            if (context.exists("httpRequest:/param/index"))
            {
                index = (String)context.source("httpRequest:/param/index");
                req.addArgument("index", index);
                // Requesting the full response rather than only the representation lets it be
                // re-wrapped below, along with its response details.
                INKFResponseReadOnly response = context.issueRequestForResponse(req);
                Object result = response.getRepresentation();
                //if it isnt a stream try and ensure it is
                if (!(result instanceof IReadableBinaryStreamRepresentation))
                {
                    try
                    {
                        //try and make it printable
                        response = context.transreptForResponse(result, IReadableBinaryStreamRepresentation.class);
                        resp = context.createResponseFrom(response);
                    }
                    catch (Exception e)
                    {
                        // The fallback shows the representation's toString as plain text, or the
                        // literal "<null>" when there is no representation.
                        if (result != null) result = result.toString();
                        else result = "<null>";
                        resp = context.createResponseFrom(result);
                        resp.setMimeType("text/plain");
                    }
                }
                else
                {
                    resp = context.createResponseFrom(response);
                }
            }
            else
            {
            
                // The results are asked for as a DOM Document, so they serve both as the XSLT
                // operand and as the plain XML reply.
                req.setRepresentationClass(Document.class);
                Object result = context.issueRequest(req);

                if (format.equals("html"))
                {
                    //style the results as html
                    req = context.createRequest("active:xslt");
                    req.addArgumentByValue("operand", result);
                    req.addArgument("operator", "res:/org/teldafen/dorvitor/test/app/style-results.xsl");
                    // The entry node goes to the stylesheet as its "test" parameter, so the page
                    // can show the entry's details next to the results.
                    req.addArgumentByValue("test", test);
                    req.setRepresentationClass(String.class);
                    result = context.issueRequest(req);
                    resp = context.createResponseFrom(result);
                    String name = test.getFirstValue("/test/name").toString();
                    resp.setHeader("WrappedControlPanel", "Xunit Tests - " + name);
                    // Space "urn:x" and version "1.0" give "from urn:x v1.0"; these values are not
                    // trimmed, unlike the request arguments above.
                    String subtitle = "from " + test.getFirstValue("/test/space").toString() +
                                      " v" + test.getFirstValue("/test/version").toString();
                    resp.setHeader("WrappedControlPanelSubtitle", subtitle);
                }
                else
                {
                    resp = context.createResponseFrom(result);
                    resp.setMimeType("text/xml");
                }
            }
        }

        // Applies expiry 0 to whichever response the branches above produced.
        resp.setExpiry(0);
    }
}
