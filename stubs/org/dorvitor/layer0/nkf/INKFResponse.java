package org.dorvitor.layer0.nkf;

/** Stand-in for the host's response as an endpoint writes it. */
public interface INKFResponse extends INKFResponseReadOnly
{
    void setHeader(String name, Object value);

    void setMimeType(String mimeType);

    void setExpiry(long expiry);
}
