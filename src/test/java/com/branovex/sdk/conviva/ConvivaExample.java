/*
 * Runs one whole viewing against the real Conviva SDK. The plug-in is registered and initialised,
 * a controller opens content and takes its session from the plug-in, and then content plays,
 * seeks, runs a mid-roll ad break and finishes. Conviva's log output goes to standard output, so
 * what the SDK received can be read there. settle follows each step whose reports must reach the
 * SDK before the next step runs.
 */
package com.branovex.sdk.conviva;

import android.content.Context;
import android.os.Bundle;

import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerViewLifecycleDelegate;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.conviva.sdk.ConvivaSdkConstants;
import com.google.android.exoplayer2.Format;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the host's part against the real Conviva SDK and prints what Conviva received:
 * {@code mvn -q test -Dtest=ConvivaExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvivaExample {

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();

        // The host loads the plug-in; the Conviva gateway is this machine, so nothing leaves it.
        ConvivaPlugin plugin = new ConvivaPlugin("example-customer-key");
        Map<String, Object> settings = new HashMap<>();
        // The debug log level makes the SDK log its activity, which gives settle log lines to
        // watch.
        settings.put(ConvivaSdkConstants.GATEWAY_URL, "http://127.0.0.1:9");
        settings.put(ConvivaSdkConstants.LOG_LEVEL, ConvivaSdkConstants.LogLevel.DEBUG);
        plugin.setSettings(settings);
        PlayerSDK.register(plugin);
        PlayerSDK.init(context);
        settle();

        // A player: the registered plug-in gives it its session.
        PlayerController controller = new PlayerController(context);
        PlayerViewLifecycleDelegate lifecycle = new PlayerViewLifecycleDelegate();
        // The player view hands out this lifecycle delegate, so postStart below opens the window
        // in which ad breaks may end and player states reach the ad.
        controller.playerView = () -> lifecycle;
        controller.audioTrack = new AudioTrack(128_000);
        controller.videoTrack = new VideoTrack();
        controller.videoQuality = new VideoTrackQuality(1_000_000, 25f);
        Bundle convivaTags = new Bundle();
        convivaTags.putString(ConvivaAnalyticsSession.META_KEY_APPLICATION_NAME, "Conviva example");
        Bundle customTags = new Bundle();
        customTags.putString("genre", "documentary");
        PlayerConfig config = new PlayerConfig();
        config.contentUrl = "https://media.example/movie/master.m3u8";
        config.analyticsMetaData = ConvivaPlugin.createMetadata(false, "movie-1", "viewer-7", convivaTags, customTags);
        controller.open(config);
        // Fetched from the controller because the registered plug-in supplied it when the
        // controller was built.
        ConvivaAnalyticsSession session = controller.getComponent(ConvivaAnalyticsSession.class);
        settle();

        // Playback
        lifecycle.postStart();
        // Becomes 600 seconds by the session's division by 1_000_000.
        controller.setDuration(600_000_000L);
        controller.setPlayerState(PlayerController.State.Buffering);
        controller.setPlayerState(PlayerController.State.Playing);
        controller.videoFormatChanged(new Format.Builder().setAverageBitrate(2_000_000).setFrameRate(30f)
                .setWidth(1280).setHeight(720).build(), new VideoTrackQuality(2_000_000, 30f));
        controller.audioFormatChanged(new Format.Builder().setAverageBitrate(128_000).build());
        session.seekStart(120_000_000L);
        // The position is moved to the seek target before seekEnd, as a player would have done by
        // then.
        controller.position = 120_000_000L;
        session.seekEnd();

        // A mid-roll ad break, as the host's ad player reports it
        Ad ad = new Ad();
        ad.position = 1;
        ad.streamType = 1;
        ad.title = "Example ad";
        ad.adAssetUri = "https://ads.example/ad-1.mp4";
        ad.durationMs = 15_000;
        ad.bitrate = 800_000;
        // Marks the ad as playing while it runs, so a state change is not taken as a stalled ad
        // and the periodic update leaves out the average bitrate.
        controller.adInterface.playing = true;
        session.adWillStart(ad);
        settle();
        session.adStart(ad);
        settle();
        // Cleared before adStop so the returning content is not treated as a playing ad.
        controller.adInterface.playing = false;
        session.adStop();

        controller.setPlayerState(PlayerController.State.Playing);
        // The position reaches the full duration before Finished, which ends and releases the
        // session.
        controller.position = 600_000_000L;
        controller.setPlayerState(PlayerController.State.Finished);
        settle();
    }

    /**
     * The Conviva SDK works on its own thread and drops what a session gets before it has started:
     * waits until it has logged nothing new for half a second.
     */
    private static void settle() throws InterruptedException {
        // -1 never equals a list size, so the first pass always runs; at most 40 passes of 500 ms
        // bound the wait to about 20 seconds.
        int seen = -1;
        for (int i = 0; i < 40 && ShadowLog.getLogs().size() != seen; i++) {
            seen = ShadowLog.getLogs().size();
            Thread.sleep(500);
        }
    }
}
