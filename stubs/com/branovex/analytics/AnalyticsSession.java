// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.analytics;

import com.branovex.android.adverts.Ad;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;
import com.branovex.android.player.exceptions.BranovexPlayerException;

/**
 * Base of an analytics plug-in's session: a controller component that the host, its ad player
 * and the session itself call. Each call runs its ...Internal method.
 */
public abstract class AnalyticsSession implements PlayerControllerPlugin.Component {

    public void start(PlayerController controller, AnalyticsMetaData metaData) {
        startInternal(controller, metaData);
    }

    public void stop() {
        stopInternal();
    }

    public void release() {
        releaseInternal();
    }

    public void detachFromController() {
        detachFromControllerInternal();
    }

    public void onExoPlayerStateChanged(boolean playWhenReady, int playbackState) {
        onExoPlayerStateChangedInternal(playWhenReady, playbackState);
    }

    public void adWillStart(Ad ad) {
        adWillStartInternal(ad);
    }

    public void adStart(Ad ad) {
        adStartInternal(ad);
    }

    public void adResume(Ad ad) {
        adResumeInternal(ad);
    }

    public void adStop() {
        adStopInternal();
    }

    public void adError(Ad ad, BranovexPlayerException exception) {
        adErrorInternal(ad, exception);
    }

    public void adSkipped() {
        adSkippedInternal();
    }

    public void reportPlayerState(PlayerController.State state) {
        reportPlayerStateInternal(state);
    }

    public void sendError(String code, String message, int severity) {
        sendErrorInternal(code, message, severity);
    }

    public void seekStart(long position) {
        seekStartInternal(position);
    }

    public void seekEnd() {
        seekEndInternal();
    }

    public void seekProcessed() {
        seekProcessedInternal();
    }

    public abstract void startInternal(PlayerController controller, AnalyticsMetaData metaData);

    public abstract void stopInternal();

    public abstract void releaseInternal();

    public abstract void detachFromControllerInternal();

    public abstract void onExoPlayerStateChangedInternal(boolean playWhenReady, int playbackState);

    public abstract void adWillStartInternal(Ad ad);

    public abstract void adStartInternal(Ad ad);

    protected abstract void adResumeInternal(Ad ad);

    public abstract void adStopInternal();

    public abstract void adErrorInternal(Ad ad, BranovexPlayerException exception);

    public abstract void adSkippedInternal();

    public abstract void reportPlayerStateInternal(PlayerController.State state);

    public abstract void sendErrorInternal(String code, String message, int severity);

    public abstract void seekStartInternal(long position);

    public abstract void seekEndInternal();

    public abstract void seekProcessedInternal();
}
