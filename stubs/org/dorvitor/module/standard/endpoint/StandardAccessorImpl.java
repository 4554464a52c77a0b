package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;

/** Stand-in for the host's accessor base class. */
public abstract class StandardAccessorImpl
{
    /** Nothing to do: the stand-in kernel runs one request at a time. */
    protected void declareThreadSafe()
    {
    }

    public abstract void onSource(INKFRequestContext context) throws Exception;
}
