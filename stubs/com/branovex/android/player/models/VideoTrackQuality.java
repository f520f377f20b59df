// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.android.player.models;

public class VideoTrackQuality {
    private final int bitrate;
    private final float frameRate;

    public VideoTrackQuality(int bitrate, float frameRate) {
        this.bitrate = bitrate;
        this.frameRate = frameRate;
    }

    /** In bits per second. */
    public int getBitrate() {
        return bitrate;
    }

    public float getFrameRate() {
        return frameRate;
    }
}
