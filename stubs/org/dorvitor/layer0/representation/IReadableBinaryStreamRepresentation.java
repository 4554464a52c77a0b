package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.OutputStream;

/** Stand-in for the host's binary stream representation. */
public interface IReadableBinaryStreamRepresentation
{
    void write(OutputStream out) throws IOException;
}
