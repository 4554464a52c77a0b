package org.dorvitor.layer0.nkf;

/** Stand-in for the host's response as the issuer of a request reads it. */
public interface INKFResponseReadOnly
{
    Object getRepresentation();
}
