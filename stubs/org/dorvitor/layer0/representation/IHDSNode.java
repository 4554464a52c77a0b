package org.dorvitor.layer0.representation;

/** Stand-in for the host's tree node; a path is an XPath expression. */
public interface IHDSNode
{
    IHDSNode[] getNodes(String path) throws Exception;

    IHDSNode getFirstNode(String path) throws Exception;

    /** The node's text, or null where there is no node. */
    Object getFirstValue(String path) throws Exception;
}
