/*
 * Wraps a parsed test-list DOM document as its own type; the getter returns that same stored
 * document.
 */
package org.teldafen.dorvitor.test.representation;

import org.w3c.dom.Document;

/**
 * One parsed test list
 */
public class TestEnginePreBuiltTestList
{
    private final Document testList;

    public TestEnginePreBuiltTestList(Document testList)
    {
        this.testList = testList;
    }

    public Document getImmutableTestList()
    {
        return testList;
    }
}
