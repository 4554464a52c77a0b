/*
 * Starts the kernel as a command line would and checks what it prints. start points System.out at
 * an in-memory buffer while Kernel.main runs, restores the original stream, and deletes every
 * whitespace character. That is why expected strings are written without spaces, as in
 * "Nopublishedtesthasidnope". The tests cover running every list, one list, one indexed test, an
 * unknown id and the list view.
 */
package org.teldafen.dorvitor.test.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.dorvitor.kernel.Kernel;
import org.junit.Test;

/** Each job started as the README starts it, checked by what it prints, whitespace left out. */
public class JobsTest
{
    private static String start(String... args) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes));
        Kernel.main(args);
        System.setOut(out);
        // "\\s" removes whitespace inside values too, so "No endpoint resolves" is matched as
        // "Noendpointresolves".
        return bytes.toString().replaceAll("\\s", "");
    }

    @Test
    public void runsAll() throws Exception
    {
        // Four tests: three returned and one threw (4 = 3 + 1); of the three, two matched and one
        // failed its assertion (3 = 2 + 1).
        assertTrue(start("active:testExec", "id=all", "format=xml").contains("<testTotal>4</testTotal><testRun>3</testRun>"
            + "<testSuccess>2</testSuccess><testFailException>1</testFailException><testFailAssert>1</testFailAssert>"));
        String html = start("active:testExec", "id=all", "format=html");
        assertTrue(html.startsWith("{WrappedControlPanel=XunitTests-ExecuteAll}"));
        assertTrue(html.contains("<td>greeting</td><td>2</td><td>2</td><td>1</td><td>0</td><td>1</td>"));
        assertTrue(html.contains("<td>engine</td><td>2</td><td>1</td><td>1</td><td>1</td><td>0</td>"));
    }

    @Test
    public void runsOneList() throws Exception
    {
        assertTrue(start("active:testExec", "id=engine", "format=xml")
            .contains("failException</result><message>Noendpointresolvesres:/example/missing.txt<"));
        assertTrue(start("active:testExec", "id=greeting", "format=html").contains("goodbye</td><td>failAssert<"));
    }

    @Test
    public void passesOneResultThrough() throws Exception
    {
        // The colon in "httpRequest:/param/index" makes main serve "1" as the value of that
        // identifier instead of adding an argument. The output is the empty header map "{}"
        // followed by the one test's result.
        assertEquals("{}Hello", start("active:testExec", "id=greeting", "format=xml", "httpRequest:/param/index=1"));
        // Engine's first test is answered by the test-entry lookup, so the passed-through response
        // ends with the space and version of its publishing space.
        assertTrue(start("active:testExec", "id=engine", "format=xml", "httpRequest:/param/index=1")
            .endsWith("urn:example:greeting</space><version>1.0.0</version></test>"));
    }

    @Test
    public void failsOnUnknownId() throws Exception
    {
        assertEquals("Nopublishedtesthasidnope", start("active:testExec", "id=nope", "format=xml"));
    }

    @Test
    public void viewsList() throws Exception
    {
        assertTrue(start("active:testView", "id=engine", "format=html")
            .contains("active:testEntry</td></tr><tr><td>2</td><td>missingresource</td><td>res:/example/missing.txt<"));
    }
}
