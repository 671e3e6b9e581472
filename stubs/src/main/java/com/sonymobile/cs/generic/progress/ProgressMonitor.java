package com.sonymobile.cs.generic.progress;

/**
 * Stand-in for the client's progress API, which is not here.
 */
public interface ProgressMonitor
{
    void beginTask(String pName, int pTotalWork, boolean pCancelable);
}
