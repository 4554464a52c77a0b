package org.dorvitor.layer0.representation.impl;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.*;
import org.dorvitor.layer0.representation.IHDSNode;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** Stand-in for the host's tree builder, kept as a DOM document. */
public class HDSBuilder
{
    private final Document document;
    private org.w3c.dom.Node current;

    public HDSBuilder() throws Exception
    {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        current = document;
    }

    public void pushNode(String name)
    {
        current = current.appendChild(document.createElement(name));
    }

    public void addNode(String name, Object value)
    {
        current.appendChild(document.createElement(name)).setTextContent(String.valueOf(value));
    }

    /** Adds a deep copy of the node under the current one. */
    public void importNode(IHDSNode node)
    {
        current.appendChild(document.importNode(((Node) node).dom, true));
    }

    public void popNode()
    {
        current = current.getParentNode();
    }

    public IHDSNode getRoot()
    {
        return new Node(document);
    }

    /** A DOM node read by XPath; one request runs at a time, so one XPath serves all. */
    public static class Node implements IHDSNode
    {
        private static final XPath XPATH = XPathFactory.newInstance().newXPath();

        public final org.w3c.dom.Node dom;

        public Node(org.w3c.dom.Node dom)
        {
            this.dom = dom;
        }

        public IHDSNode[] getNodes(String path) throws Exception
        {
            NodeList list = (NodeList) XPATH.evaluate(path, dom, XPathConstants.NODESET);
            IHDSNode[] nodes = new IHDSNode[list.getLength()];
            for (int i = 0; i < nodes.length; i++)
            {
                nodes[i] = new Node(list.item(i));
            }
            return nodes;
        }

        public IHDSNode getFirstNode(String path) throws Exception
        {
            IHDSNode[] nodes = getNodes(path);
            return nodes.length == 0 ? null : nodes[0];
        }

        public Object getFirstValue(String path) throws Exception
        {
            IHDSNode node = getFirstNode(path);
            return node == null ? null : ((Node) node).dom.getTextContent();
        }
    }
}
