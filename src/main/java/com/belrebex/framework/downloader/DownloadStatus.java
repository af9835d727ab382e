/*
 * Abstract base that pairs a subclass-supplied progress value with an integer status set from
 * within the package.
 */
package com.belrebex.framework.downloader;

public abstract class DownloadStatus
{
    public abstract float getProgress();
    public final int getStatus() { return status; }
    
    int status;
}
