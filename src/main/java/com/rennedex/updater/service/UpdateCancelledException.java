package com.rennedex.updater.service;

import java.io.IOException;

/**
 * Signals that the current update operation was cancelled.
 */
public final class UpdateCancelledException extends IOException
{
    public UpdateCancelledException()
    {
        super("Update cancelled.");
    }
}
