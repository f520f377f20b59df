package com.branovex.sdk.conviva;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.VideoTrackQuality;

/**
 * Keeps a time-weighted average of the combined video and audio bitrate, counting only time spent
 * playing, outside seeks and ads.
 */
class AverageBitrateCalculator {

    private int averageBitrate;
    private long totalDuration;

    private PlayerController playerController;
    private PlayerController.State lastPlayerState;
    private long lastPlayerPosition;

    private boolean isSeeking;
    private boolean isPlayingAd;

    public AverageBitrateCalculator(PlayerController playerController) {
        this.playerController = playerController;
        this.totalDuration = 0;
        this.averageBitrate = 0;
        this.lastPlayerState = PlayerController.State.Idle;
        this.isSeeking = false;
        this.isPlayingAd = false;
    }

    public void update() {
        if (playerController == null) {
            return;
        }
        // Only update the average bitrate if the player is in the playing state.
        // This will exclude seeks, buffering, and ads from being included in the calculation.
        // Note that when seeking the player still goes into the Playing state after the seek
        // and therefore we must explicitly ignore any state changes between seekStart() and seekEnd().
        // Also note that we have to take care of forward and backwards seeks following the
        // discrete, non-monotonic updates of getPosition() during seeking.
        if (lastPlayerState == PlayerController.State.Playing &&
            playerController.getPlayerState() == PlayerController.State.Playing &&
            !isSeeking &&
            !isPlayingAd) {
            // add bitrate while in playing state
            int bitrate = 0;
            VideoTrackQuality videoTrackQuality = playerController.getVideoQuality();
            if (videoTrackQuality != null) {
                bitrate += videoTrackQuality.getBitrate();
            }
            AudioTrack audioTrack = playerController.getAudioTrack();
            if (audioTrack != null) {
                bitrate += audioTrack.getBitrate();
            }
            // The absolute value keeps a backward position jump from subtracting time, so every
            // sampled interval adds a non-negative duration.
            long duration = Math.abs(playerController.getPosition() - lastPlayerPosition);
            // This guard avoids dividing by zero when no playing time has been counted yet.
            // Example: an average of 3000 over 2000 ms plus 1000 ms at 6000 gives (2000*3000 +
            // 1000*6000) / 3000 = 4000.
            if (totalDuration + duration > 0) {
                // simple moving average including duration, i.e. the time the player spent
                // in this bitrate
                averageBitrate = (int) ((totalDuration * averageBitrate + duration * bitrate) / (totalDuration + duration));
                totalDuration += duration;
            }
        }
        // update last player state and position for next iteration
        lastPlayerState = playerController.getPlayerState();
        // The position is stored even for intervals that were not counted, so the next interval is
        // measured only from this sample.
        lastPlayerPosition = playerController.getPosition();
    }

    public int getAverageBitrate() {
        return averageBitrate;
    }

    public void seekStart(long newPosition) {
        isSeeking = true;
        // The seek target becomes the baseline, so the jump itself is never counted as played
        // time.
        lastPlayerPosition = newPosition;
    }

    public void seekEnd() {
        isSeeking = false;
    }

    public void adStart() {
        isPlayingAd = true;
    }

    public void adEnd() {
        isPlayingAd = false;
    }
}
