// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.android.player;

import com.branovex.analytics.AnalyticsMetaData;

/** What a controller plays. */
public class PlayerConfig {
    public String contentUrl;
    /** Set for DRM protected content. */
    public Object drmConfiguration;
    public AnalyticsMetaData analyticsMetaData;
}
