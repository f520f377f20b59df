// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.android.player.models;

/** A selected video track. */
public class VideoTrack {
}
