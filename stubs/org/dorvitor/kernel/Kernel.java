package org.dorvitor.kernel;

import java.io.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.dorvitor.layer0.nkf.*;
import org.dorvitor.layer0.representation.*;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.*;

/** Stand-in for the host kernel: the context of one request, with no cache. */
public class Kernel implements INKFRequestContext
{
    private final Properties endpoints;
    private final Map<String, Object> values;
    private final Request request;
    private Request response;

    private Kernel(Properties endpoints, Map<String, Object> values, Request request)
    {
        this.endpoints = endpoints;
        this.values = values;
        this.request = request;
    }

    /** Requests args[0]; then name=value is an argument, or a value served where the name has a colon. */
    public static void main(String[] args) throws Exception
    {
        Properties endpoints = new Properties();
        endpoints.load(Kernel.class.getResourceAsStream("/module.properties"));
        Map<String, Object> values = new HashMap<>();
        Request request = new Request(args[0]);
        for (int i = 1; i < args.length; i++)
        {
            String[] pair = args[i].split("=", 2);
            if (pair[0].contains(":")) values.put(pair[0], pair[1]);
            else request.addArgument(pair[0], pair[1]);
        }
        Kernel kernel = new Kernel(endpoints, values, request);
        try
        {
            Request response = (Request) kernel.issueRequestForResponse(request);
            System.out.println(response.headers);
            kernel.transrept(response.representation, IReadableBinaryStreamRepresentation.class).write(System.out);
            System.out.println();
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
        }
    }

    public INKFRequest getThisRequest()
    {
        return request;
    }

    public void setCWU(Object cwu)
    {
    }

    public INKFRequest createRequest(String identifier)
    {
        return new Request(identifier);
    }

    public Object issueRequest(INKFRequest request) throws Exception
    {
        return issueRequestForResponse(request).getRepresentation();
    }

    public INKFResponseReadOnly issueRequestForResponse(INKFRequest issued) throws Exception
    {
        Request request = (Request) issued;
        Kernel context = new Kernel(endpoints, values, request);
        String endpoint = endpoints.getProperty(request.identifier);
        URL resource = request.identifier.startsWith("res:") ? getClass().getResource(request.identifier.substring(4)) : null;
        if (endpoint != null)
        {
            ((StandardAccessorImpl) Class.forName(endpoint).getDeclaredConstructor().newInstance()).onSource(context);
        }
        else if (request.identifier.equals("active:xslt"))
        {
            context.createResponseFrom(context.xslt());
        }
        else if (values.containsKey(request.identifier))
        {
            context.createResponseFrom(values.get(request.identifier));
        }
        else if (resource != null)
        {
            context.createResponseFrom((IReadableBinaryStreamRepresentation) out -> resource.openStream().transferTo(out));
        }
        else
        {
            throw new Exception("No endpoint resolves " + request.identifier);
        }
        if (request.type != null)
        {
            context.response.representation = transrept(context.response.representation, request.type);
        }
        return context.response;
    }

    public boolean exists(String identifier)
    {
        return values.containsKey(identifier);
    }

    public Object source(String identifier) throws Exception
    {
        if (identifier.startsWith("arg:"))
        {
            String name = identifier.substring(4);
            Object argument = request.arguments.get(name);
            return request.references.contains(name) ? source((String) argument) : argument;
        }
        return issueRequest(createRequest(identifier));
    }

    /** Goes by way of bytes; anything but a tree, DOM node, String or stream throws. */
    public <T> T transrept(Object representation, Class<T> type) throws Exception
    {
        if (type.isInstance(representation))
        {
            return type.cast(representation);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (representation instanceof HDSBuilder.Node) representation = ((HDSBuilder.Node) representation).dom;
        if (representation instanceof Node)
        {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource((Node) representation), new StreamResult(bytes));
        }
        else if (representation instanceof String)
        {
            bytes.writeBytes(((String) representation).getBytes(StandardCharsets.UTF_8));
        }
        else
        {
            ((IReadableBinaryStreamRepresentation) representation).write(bytes);
        }
        Object result = (IReadableBinaryStreamRepresentation) bytes::writeTo;
        if (type == String.class)
        {
            result = bytes.toString(StandardCharsets.UTF_8);
        }
        else if (type != IReadableBinaryStreamRepresentation.class)
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            result = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes.toByteArray()));
            if (type != Document.class) result = new HDSBuilder.Node((Node) result);
        }
        return type.cast(result);
    }

    public INKFResponseReadOnly transreptForResponse(Object representation, Class<?> type) throws Exception
    {
        return createResponseFrom(transrept(representation, type));
    }

    public INKFResponse createResponseFrom(Object representation)
    {
        response = new Request(null);
        response.representation = representation;
        if (representation instanceof Request)
        {
            response.representation = ((Request) representation).representation;
            response.headers.putAll(((Request) representation).headers);
        }
        return response;
    }

    /** Applies the operator to the operand, every other argument a stylesheet parameter. */
    private String xslt() throws Exception
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer(new DOMSource(transrept(source("arg:operator"), Document.class)));
        for (String name : request.arguments.keySet())
        {
            if (!name.equals("operator") && !name.equals("operand"))
            {
                transformer.setParameter(name, transrept(source("arg:" + name), Document.class));
            }
        }
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(transrept(source("arg:operand"), Document.class)), new StreamResult(out));
        return out.toString();
    }

    /** A request and, once it has run, its response. */
    private static class Request implements INKFRequest, INKFResponse
    {
        private final String identifier;
        private final Map<String, Object> arguments = new HashMap<>();
        private final Set<String> references = new HashSet<>();
        private final Map<String, Object> headers = new LinkedHashMap<>();
        private Class<?> type;
        private Object representation;

        Request(String identifier)
        {
            this.identifier = identifier;
        }

        public String getArgumentValue(String name)
        {
            return (String) arguments.get(name);
        }

        public void addArgument(String name, String identifier)
        {
            arguments.put(name, identifier);
            references.add(name);
        }

        public void addArgumentByValue(String name, Object value)
        {
            arguments.put(name, value);
        }

        public void setHeader(String name, Object value)
        {
            headers.put(name, value);
        }

        public void setRepresentationClass(Class<?> type)
        {
            this.type = type;
        }

        public Object getRepresentation()
        {
            return representation;
        }

        public void setMimeType(String mimeType)
        {
            headers.put("mimeType", mimeType);
        }

        public void setExpiry(long expiry)
        {
        }
    }
}
