// Stand-in for the expansion downloader library's progress record (the library is not served
// here).
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
    public long  mOverallTotal;     // bytes
    public long  mOverallProgress;  // bytes
    public long  mTimeRemaining;    // milliseconds
    public float mCurrentSpeed;     // bytes per millisecond

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed)
    {
        mOverallTotal    = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining   = timeRemaining;
        mCurrentSpeed    = currentSpeed;
    }
}
