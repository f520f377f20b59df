// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.android.adverts;

/** An ad as the host's ad player describes it. */
public class Ad {
    /** 0: the content player plays it, else a separate ad player. */
    public int playerType;
    /** 0: pre-roll, 1: mid-roll, 2: post-roll. */
    public int position;
    /** 0: server side, 1: client side. */
    public int streamType;
    public int bitrate;
    public String adAssetUri;
    public String adTagUri;
    public String title;
    public long durationMs;
}
