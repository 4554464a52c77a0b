package org.dorvitor.layer0.nkf;

/** Stand-in for the host's request context: what an endpoint asks of the kernel. */
public interface INKFRequestContext
{
    INKFRequest getThisRequest();

    void setCWU(Object cwu);

    INKFRequest createRequest(String identifier);

    Object issueRequest(INKFRequest request) throws Exception;

    INKFResponseReadOnly issueRequestForResponse(INKFRequest request) throws Exception;

    boolean exists(String identifier);

    Object source(String identifier) throws Exception;

    <T> T transrept(Object representation, Class<T> representationClass) throws Exception;

    INKFResponseReadOnly transreptForResponse(Object representation, Class<?> representationClass) throws Exception;

    /** A response is copied with its headers. */
    INKFResponse createResponseFrom(Object representation);
}
