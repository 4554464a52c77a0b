/*
 * Runs the tests of one test list and reports how each one ended. onSource asks active:testList
 * for the list, forwarding the tests, space and version arguments, then reads its /testlist/test
 * nodes. createTestRequest turns one test node into a request built from its request/identifier
 * and request/argument children. With an index argument only that test runs and its response is
 * returned unchanged; otherwise the tests run in order and the result is a tree of per-test
 * outcomes followed by a results node of counts and timings.
 */
package org.teldafen.dorvitor.test.endpoint;

import java.util.Date;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.teldafen.dorvitor.test.representation.TestEnginePreBuiltTestList;

/**
 * Run the tests of one test list (active:test)
 */
public class TestEngineAccessor extends StandardAccessorImpl
{
    public TestEngineAccessor()
    {
        // This holds because the accessor has no fields: all state of a run lives in locals of
        // onSource.
        this.declareThreadSafe();
    }

    /**
     * With "index" (counting from 1) only that test runs, and its own response is passed through.
     */
    public void onSource(INKFRequestContext context) throws Exception
    {
        // Taken before the list is fetched, so testTotalTime also covers fetching the list and
        // building the report, while testExecutionTime sums only the time spent in each test.
        long start = System.currentTimeMillis();
        INKFRequest thisRequest = context.getThisRequest();
        INKFRequest req = context.createRequest("active:testList");
        for (String name : new String[] {"tests", "space", "version"})
        {
            // addArgument passes the value string as an identifier, so active:testList resolves it
            // rather than receiving the string itself.
            req.addArgument(name, thisRequest.getArgumentValue(name));
        }
        // Asking for the pre-built class is what makes the cast on the next line hold.
        req.setRepresentationClass(TestEnginePreBuiltTestList.class);
        TestEnginePreBuiltTestList testlist = (TestEnginePreBuiltTestList) context.issueRequest(req);
        // Only test elements directly under a testlist root match; an empty list gives a report
        // whose counts are all 0.
        IHDSNode[] tests = context.transrept(testlist.getImmutableTestList(), IHDSNode.class).getNodes("/testlist/test");

        String index = thisRequest.getArgumentValue("index");
        if (index != null)
        {
            // Counts from 1: index "1" runs tests[0]. An index of 0 or above the number of tests
            // throws ArrayIndexOutOfBoundsException, and a non-numeric one throws
            // NumberFormatException.
            req = createTestRequest(context, tests[Integer.parseInt(index) - 1]);
            context.createResponseFrom(context.issueRequestForResponse(req));
            return;
        }

        // testRun counts only tests whose request returned. In the normal case testRun =
        // testSuccess + testFailAssert and testTotal = testRun + testFailException; for example, 4
        // tests with 1 exception and 1 wrong answer give run 3, success 2.
        int testRun = 0;
        int testSuccess = 0;
        int testFailException = 0;
        int testFailAssert = 0;
        long testExecutionTime = 0;
        HDSBuilder b = new HDSBuilder();
        b.pushNode("testlist");
        for (IHDSNode test : tests)
        {
            b.pushNode("test");
            b.addNode("name", test.getFirstValue("name"));
            long testStart = System.currentTimeMillis();
            try
            {
                // Any exception from building or issuing the request, including a test without a
                // usable request node, lands in the catch below as failException.
                Object result = context.issueRequest(createTestRequest(context, test));
                // Counted before the comparison, so if the String transrept below throws, the test
                // is counted both in testRun and in testFailException.
                testRun++;
                // Without stringEquals a test succeeds when its request returns.
                Object expected = test.getFirstValue("stringEquals");
                // The result is converted to a String and compared exactly, whitespace included,
                // with the text of the stringEquals node.
                if (expected == null || expected.equals(context.transrept(result, String.class)))
                {
                    testSuccess++;
                    b.addNode("result", "success");
                }
                else
                {
                    testFailAssert++;
                    b.addNode("result", "failAssert");
                }
            }
            catch (Exception e)
            {
                testFailException++;
                b.addNode("result", "failException");
                b.addNode("message", e.getMessage());
            }
            // Sits after the try/catch, so failed tests add their time as well.
            testExecutionTime += System.currentTimeMillis() - testStart;
            b.popNode();
        }
        // Pushed after the loop, so results follows the test nodes as the last child of testlist.
        b.pushNode("results");
        b.addNode("testDate", new Date(start));
        b.addNode("testTotal", tests.length);
        b.addNode("testRun", testRun);
        b.addNode("testSuccess", testSuccess);
        b.addNode("testFailException", testFailException);
        b.addNode("testFailAssert", testFailAssert);
        b.addNode("testExecutionTime", testExecutionTime);
        b.addNode("testTotalTime", System.currentTimeMillis() - start);
        b.popNode();
        // The two pops close results and then testlist, leaving the builder back at the document.
        b.popNode();
        context.createResponseFrom(b.getRoot());
    }

    /** Each argument's value is an identifier, passed by reference. */
    private static INKFRequest createTestRequest(INKFRequestContext context, IHDSNode test) throws Exception
    {
        INKFRequest req = context.createRequest(test.getFirstValue("request/identifier").toString());
        for (IHDSNode argument : test.getNodes("request/argument"))
        {
            req.addArgument(argument.getFirstValue("name").toString(), argument.getFirstValue("value").toString());
        }
        return req;
    }
}
