/*
 * Checks what a ConvivaAnalyticsSession sends to the video mock during content playback: when a
 * controller opens, changes state, format, duration or stream, seeks, fails, and is stopped or
 * released. It also checks how AverageBitrateCalculator weighs time. Each test builds a fresh
 * PlayerController, opens it with a config, drives controller setters or captured callbacks, then
 * asserts on the content info map or on metric counts. Controller times are divided by 1000 for
 * head time and buffer length and by 1_000_000 for seconds. Bitrates in bits per second are
 * divided by 1024.
 */
package com.branovex.sdk.conviva;

import static com.conviva.sdk.ConvivaSdkConstants.PlayerState.BUFFERING;
import static com.conviva.sdk.ConvivaSdkConstants.PlayerState.PAUSED;
import static com.conviva.sdk.ConvivaSdkConstants.PlayerState.PLAYING;
import static com.conviva.sdk.ConvivaSdkConstants.PlayerState.STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.PlayerSDK;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerController.State;
import com.branovex.android.player.SingleControllerPlaylist;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.conviva.sdk.ConvivaExperienceAnalytics;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ConvivaAnalyticsSessionTest extends HostFixture {
    private final Context context = RuntimeEnvironment.getApplication();
    private PlayerController controller;

    @Before
    public void newController() {
        // A new controller for each test, so the tracks, quality and duration set before open are
        // the first values the session sees.
        controller = new PlayerController(context);
    }

    /**
     * Opening twice must request playback only once, while the bitrate (2_000_000 + 128_000) /
     * 1024 = 2078 is expected twice across the two opens. Frame rate 25 comes from the video
     * quality rather than the tag's 30, and 90_000_000 becomes 90 seconds. The application-name
     * tag reaches Conviva as Conviva.playerName instead of under its own key.
     */
    @Test
    public void startSendsInfoRequestsPlaybackOnceAndSendsFirstBitrate() {
        controller.audioTrack = new AudioTrack(128_000);
        controller.videoQuality = new VideoTrackQuality(2_000_000, 25f);
        controller.setDuration(90_000_000L);
        Bundle convivaTags = new Bundle();
        convivaTags.putString(ConvivaAnalyticsSession.META_KEY_APPLICATION_NAME, "App");
        convivaTags.putString(ConvivaAnalyticsSession.META_KEY_DEFAULT_RESOURCE, "CDN");
        convivaTags.putInt(ConvivaAnalyticsSession.META_KEY_ENCODED_FRAMERATE, 30);
        convivaTags.putString("c3.custom", "tag");
        Bundle customTags = new Bundle();
        customTags.putString("genre", "news");
        PlayerConfig config = config("https://cdn/live.m3u8",
                ConvivaPlugin.createMetadata(true, "asset", "viewer", convivaTags, customTags));
        // Any non-null DRM configuration makes the encrypted field the string "true"; the next
        // test shows "false" without one.
        config.drmConfiguration = new Object();

        open(controller, config);
        open(controller, config);

        // Player info must name the framework and carry the SDK's version string.
        verify(video, atLeastOnce()).setPlayerInfo(argThat(info -> "BranovexPlayer".equals(info.get("Conviva.framework"))
                && PlayerSDK.getVersion().equals(info.get("Conviva.frameworkVersion"))));
        Map<String, Object> info = contentInfo();
        assertEquals("https://cdn/live.m3u8", info.get("Conviva.streamUrl"));
        assertEquals("asset", info.get("Conviva.assetName"));
        assertEquals(true, info.get("Conviva.isLive"));
        assertEquals("Live", info.get("c3.cm.contentType"));
        assertEquals("viewer", info.get("Conviva.viewerId"));
        assertEquals("App", info.get("Conviva.playerName"));
        assertEquals("CDN", info.get("Conviva.defaultResource"));
        assertEquals(90, info.get("Conviva.duration"));
        assertEquals(25, info.get("Conviva.encodedFrameRate"));
        assertEquals("true", info.get("encrypted"));
        assertEquals("tag", info.get("c3.custom"));
        assertEquals("news", info.get("genre"));
        assertFalse(info.containsKey(ConvivaAnalyticsSession.META_KEY_APPLICATION_NAME));
        verify(video).reportPlaybackRequested();
        verify(video, times(2)).reportPlaybackMetric("Conviva.playback_bitrate", 2078);
        verify(video).setCallback(any());
    }

    /**
     * With no duration from the controller, the metadata's 42 seconds is used, and with no video
     * quality the tag's frame rate 30 is used. Both later durations round down to 120 seconds, and
     * setContentInfo is expected three times in all.
     */
    @Test
    public void durationFallsBackToMetadataAndFollowsChanges() {
        AnalyticsMetaData metaData = ConvivaPlugin.createMetadata(false, "asset", null, null, null);
        metaData.durationSeconds = 42;
        metaData.extra.getBundle(ConvivaPlugin.EXTRA_CONVIVA_TOKEN).putInt(ConvivaAnalyticsSession.META_KEY_ENCODED_FRAMERATE, 30);
        open(controller, config("https://cdn/vod.mpd", metaData));
        assertEquals(42, contentInfo().get("Conviva.duration"));
        assertEquals(30, contentInfo().get("Conviva.encodedFrameRate"));
        assertEquals("VOD", contentInfo().get("c3.cm.contentType"));
        assertEquals("false", contentInfo().get("encrypted"));

        controller.setDuration(120_000_000L);
        controller.setDuration(120_400_000L);

        assertEquals(120, contentInfo().get("Conviva.duration"));
        verify(video, times(3)).setContentInfo(any());
    }

    /**
     * A repeated Buffering is sent once, and Idle and Finished together give exactly one STOPPED.
     * Finished ends and releases the session, so the later Playing is dropped.
     */
    @Test
    public void statesAreSentOnceEachAndFinishedEndsSession() {
        open(controller, config("https://cdn/a.m3u8"));
        for (State state : new State[] {State.Buffering, State.Buffering, State.Playing, State.Pausing, State.Idle, State.Finished}) {
            controller.setPlayerState(state);
        }
        verifyState(1, BUFFERING);
        verifyState(1, PLAYING);
        verifyState(1, PAUSED);
        verifyState(1, STOPPED);
        verify(video).reportPlaybackEnded();
        verify(video).release();

        controller.setPlayerState(State.Playing);
        verifyState(1, PLAYING);
    }

    /**
     * Audio bitrate 0 and quality bitrate 0 keep the total unknown, so the first video change
     * sends resolution and frame rate but no bitrate. The audio change then gives (1_000_000 +
     * 128_000) / 1024 = 1101. The second video change alters only the frame rate, so bitrate and
     * resolution are not sent again.
     */
    @Test
    public void formatChangesSendBitrateOnceBothKnownFrameRateAndResolution() {
        controller.audioTrack = new AudioTrack(0);
        controller.videoTrack = new VideoTrack();
        controller.videoQuality = new VideoTrackQuality(0, 25f);
        open(controller, config("https://cdn/a.m3u8"));

        controller.videoFormatChanged(videoFormat(1_000_000, 30f, 1280, 720), new VideoTrackQuality(1_000_000, 30f));
        verify(video, never()).reportPlaybackMetric(eq("Conviva.playback_bitrate"), any());
        verify(video).reportPlaybackMetric("Conviva.playback_resolution", 1280, 720);
        assertEquals(30, contentInfo().get("Conviva.encodedFrameRate"));

        controller.audioFormatChanged(new Format.Builder().setAverageBitrate(128_000).build());
        verify(video).reportPlaybackMetric("Conviva.playback_bitrate", 1101);

        controller.videoFormatChanged(videoFormat(1_000_000, 24f, 1280, 720), new VideoTrackQuality(1_000_000, 24f));
        assertEquals("a later change of frame rate is sent too", 24, contentInfo().get("Conviva.encodedFrameRate"));
        verify(video, times(1)).reportPlaybackMetric(eq("Conviva.playback_bitrate"), any());
        verify(video, times(1)).reportPlaybackMetric(eq("Conviva.playback_resolution"), any(), any());
    }

    /**
     * A null content URL lets a manifest load, but not a media load, supply Conviva.streamUrl.
     * Once the controller has a path, later manifest loads leave the URL as it is.
     */
    @Test
    public void manifestLoadGivesStreamUrlOnlyWhenControllerHasNone() {
        open(controller, config(null));
        controller.loadStarted(new DataSpec(Uri.parse("https://cdn/segment.ts")), C.DATA_TYPE_MEDIA);
        assertFalse(contentInfo().containsKey("Conviva.streamUrl"));

        controller.loadStarted(new DataSpec(Uri.parse("https://cdn/manifest.m3u8")), C.DATA_TYPE_MANIFEST);
        assertEquals("https://cdn/manifest.m3u8", contentInfo().get("Conviva.streamUrl"));

        controller.path = "https://cdn/given.m3u8";
        controller.loadStarted(new DataSpec(Uri.parse("https://cdn/other.m3u8")), C.DATA_TYPE_MANIFEST);
        assertEquals("https://cdn/manifest.m3u8", contentInfo().get("Conviva.streamUrl"));
    }

    /**
     * Two updates with an unchanged buffer (3_000_000 gives 3000) and position (10_000_000 gives
     * 10_000) send each of those once. Frame rate and average bitrate 2_048_000 / 1024 = 2000 go
     * out on every update. While an ad plays, the average bitrate is skipped.
     */
    @Test
    public void periodicUpdateSendsChangedValuesFrameRateAndAverageBitrate() {
        controller.videoQuality = new VideoTrackQuality(2_048_000, 25f);
        open(controller, config("https://cdn/a.m3u8"));
        ArgumentCaptor<ConvivaExperienceAnalytics.ICallback> callback = ArgumentCaptor.forClass(ConvivaExperienceAnalytics.ICallback.class);
        verify(video).setCallback(callback.capture());
        controller.setPlayerState(State.Playing);
        controller.preBufferTime = 3_000_000L;
        controller.position = 10_000_000L;

        callback.getValue().update();
        callback.getValue().update();

        verify(video).reportPlaybackMetric("Conviva.playback_buffer_length", 3000);
        verify(video).reportPlaybackMetric("Conviva.playback_head_time", 10_000L);
        verify(video, times(2)).reportPlaybackMetric("Conviva.playback_frame_rate", 25);
        verify(video, times(2)).reportPlaybackMetric("Conviva.playback_avg_bitrate", 2000);

        controller.adInterface.playing = true;
        callback.getValue().update();
        verify(video, times(2)).reportPlaybackMetric(eq("Conviva.playback_avg_bitrate"), any());
    }

    /**
     * The timer thread blocks inside the buffer-length report of an update, and release starts
     * meanwhile. The order check shows release came only after that update's average-bitrate
     * report, so release waits rather than overlapping a running update.
     */
    @Test
    public void releaseWaitsForARunningPeriodicUpdate() throws Exception {
        open(controller, config("https://cdn/a.m3u8"));
        ArgumentCaptor<ConvivaExperienceAnalytics.ICallback> callback = ArgumentCaptor.forClass(ConvivaExperienceAnalytics.ICallback.class);
        verify(video).setCallback(callback.capture());
        CountDownLatch inUpdate = new CountDownLatch(1);
        CountDownLatch resume = new CountDownLatch(1);
        // Signals that the update has reached this metric, then holds it there until resume is
        // counted down or five seconds pass.
        doAnswer(call -> {
            inUpdate.countDown();
            return resume.await(5, TimeUnit.SECONDS);
        }).when(video).reportPlaybackMetric(eq("Conviva.playback_buffer_length"), any());
        // Keeps any exception from the timer thread, where it would otherwise go unseen, so it can
        // be asserted null at the end.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread timer = new Thread(() -> {
            try {
                callback.getValue().update();
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        timer.start();
        inUpdate.await(5, TimeUnit.SECONDS);
        Thread release = new Thread(controller::release);
        release.start();
        // The bounded join gives release time to reach its wait before resume is counted down.
        release.join(500);
        resume.countDown();
        timer.join();
        release.join();

        assertNull(failure.get());
        InOrder order = inOrder(video);
        order.verify(video).reportPlaybackMetric(eq("Conviva.playback_avg_bitrate"), any());
        order.verify(video).release();
    }

    /**
     * seekEnd without an open seekStart is ignored, and only the first end after a start is sent;
     * 90_500_000 is sent as 90.
     */
    @Test
    public void seekEndIsSentOnlyAfterSeekStart() {
        ConvivaAnalyticsSession session = session(open(controller, config("https://cdn/a.m3u8")));
        session.seekEnd();
        verify(video, never()).reportPlaybackMetric("Conviva.playback_seek_ended");

        session.seekStart(90_500_000L);
        session.seekEnd();
        session.seekEnd();

        verify(video).reportPlaybackMetric("Conviva.playback_seek_started", 90);
        verify(video).reportPlaybackMetric("Conviva.playback_seek_ended");
    }

    /**
     * Only severity 2 becomes a failure: code and message joined by a space, or the code alone
     * when the message is null. A fatal controller error is sent as the type string, a space, and
     * the exception's string form.
     */
    @Test
    public void onlySeverityTwoIsSentAsPlaybackFailure() {
        ConvivaAnalyticsSession session = session(open(controller, config("https://cdn/a.m3u8")));
        session.sendError("E1", "timeout", 2);
        session.sendError("E2", null, 2);
        session.sendError("E3", "minor", 1);
        BranovexPlayerException fatal = new BranovexPlayerException(2, 5, "decoder");
        controller.fatalError(fatal);

        verify(video).reportPlaybackFailed("E1 timeout");
        verify(video).reportPlaybackFailed("E2");
        verify(video).reportPlaybackFailed(BranovexPlayerException.typeString(5) + " " + fatal);
        verify(video, times(3)).reportPlaybackFailed(anyString());
    }

    /**
     * stop and detachFromController keep the Conviva session alive. STOPPED is expected twice, the
     * Playing after detaching is not sent, and release waits until the controller itself is
     * released.
     */
    @Test
    public void stopAndDetachKeepAnalyticsReleaseEndsThem() {
        ConvivaAnalyticsSession session = session(open(controller, config("https://cdn/a.m3u8")));
        controller.setPlayerState(State.Playing);
        session.stop();
        controller.setPlayerState(State.Buffering);
        session.detachFromController();
        controller.setPlayerState(State.Playing);

        verifyState(2, STOPPED);
        verifyState(1, PLAYING);
        verify(video, never()).release();

        controller.release();
        verify(video).reportPlaybackEnded();
        verify(video).release();
    }

    /**
     * Finished on a playlist item does not end playback. Playing the next item ends it, requests a
     * new playback and sets the new stream URL. Ending the playlist sends STOPPED, then ends and
     * releases.
     */
    @Test
    public void playlistItemChangeRequestsNewPlaybackAndEndReleases() {
        SingleControllerPlaylist playlist = open(new SingleControllerPlaylist(context), config("https://cdn/1.m3u8"));
        playlist.setPlayerState(State.Playing);
        playlist.setPlayerState(State.Finished);
        verify(video, never()).reportPlaybackEnded();

        playlist.playItem(config("https://cdn/2.m3u8"));
        verify(video).reportPlaybackEnded();
        verify(video, times(2)).reportPlaybackRequested();
        assertEquals("https://cdn/2.m3u8", contentInfo().get("Conviva.streamUrl"));

        playlist.endPlaylist();
        verifyState(1, STOPPED);
        verify(video, times(2)).reportPlaybackEnded();
        verify(video).release();
    }

    /**
     * The average is weighted by how far the position advances while playing. The 2000 advanced at
     * 3000 and the 1000 advanced at 6000 give (6_000_000 + 6_000_000) / 3000 = 4000. Advances
     * during a seek or an ad are left out, so 60_000 never enters and the result stays 4000.
     */
    @Test
    public void averageBitrateWeighsPlayingTimeAndLeavesOutSeeksAndAds() {
        controller.videoQuality = new VideoTrackQuality(3000, 25f);
        controller.setPlayerState(State.Playing);
        AverageBitrateCalculator calculator = new AverageBitrateCalculator(controller);
        calculator.update();
        controller.position = 2000;
        calculator.update();
        controller.videoQuality = new VideoTrackQuality(6000, 25f);
        controller.position = 3000;
        calculator.update();
        assertEquals(4000, calculator.getAverageBitrate());

        controller.videoQuality = new VideoTrackQuality(60_000, 25f);
        calculator.seekStart(10_000);
        controller.position = 20_000;
        calculator.update();
        calculator.seekEnd();
        calculator.adStart();
        controller.position = 30_000;
        calculator.update();
        calculator.adEnd();
        // The position has not moved since 30_000, so this update after the ad adds no weight.
        calculator.update();
        assertEquals(4000, calculator.getAverageBitrate());
    }

    private static Format videoFormat(int bitrate, float frameRate, int width, int height) {
        return new Format.Builder().setAverageBitrate(bitrate).setFrameRate(frameRate).setWidth(width).setHeight(height).build();
    }
}
