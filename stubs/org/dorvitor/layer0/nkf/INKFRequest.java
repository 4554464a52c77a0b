package org.dorvitor.layer0.nkf;

/** Stand-in for the host's request: an identifier with arguments and headers. */
public interface INKFRequest
{
    String getArgumentValue(String name);

    /** Passes an argument by reference: the identifier is resolved when it is sourced. */
    void addArgument(String name, String identifier);

    void addArgumentByValue(String name, Object value);

    void setHeader(String name, Object value);

    void setRepresentationClass(Class<?> representationClass);
}
