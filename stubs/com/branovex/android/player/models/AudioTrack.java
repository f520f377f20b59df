// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.android.player.models;

public class AudioTrack {
    private final int bitrate;

    public AudioTrack(int bitrate) {
        this.bitrate = bitrate;
    }

    /** In bits per second. */
    public int getBitrate() {
        return bitrate;
    }
}
