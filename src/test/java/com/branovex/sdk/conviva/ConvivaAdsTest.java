/*
 * Checks how a ConvivaAnalyticsSession turns the ad player's callbacks into Conviva ad calls,
 * which the tests verify on the video and adAnalytics mocks. Each test drives the session through
 * adWillStart, adStart, adResume, adStop, adSkipped and adError while moving the controller's
 * state and the view lifecycle. Whether a break may end, or ad states may follow the player,
 * depends on postStart having run and beforeRelease not having run yet. The helpers build ads from
 * three small codes, read back the last ad info map and count ad state reports.
 */
package com.branovex.sdk.conviva;

import static com.conviva.sdk.ConvivaSdkConstants.PlayerState.BUFFERING;
import static com.conviva.sdk.ConvivaSdkConstants.PlayerState.PAUSED;
import static com.conviva.sdk.ConvivaSdkConstants.PlayerState.PLAYING;
import static com.conviva.sdk.ConvivaSdkConstants.PlayerState.STOPPED;
import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import android.net.Uri;
import android.os.Bundle;

import com.branovex.android.adverts.Ad;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerController.State;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.conviva.sdk.ConvivaSdkConstants;
import com.conviva.sdk.ConvivaSdkConstants.AdPlayer;
import com.conviva.sdk.ConvivaSdkConstants.AdType;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The host's ad player calling the session of a controller that the host made. */
@RunWith(RobolectricTestRunner.class)
public class ConvivaAdsTest extends HostFixture {
    /**
     * Opened in openContent with ad tags, so every test starts with content already open and a
     * session bound to this controller.
     */
    private PlayerController controller;
    private ConvivaAnalyticsSession session;

    @Before
    public void openContent() {
        Bundle adTags = new Bundle();
        // Both tags are expected back unchanged in the ad info map; the first test reads AdServer
        // under c3.ad.system and AD-CDN under Conviva.defaultResource.
        adTags.putString("c3.ad.system", "AdServer");
        adTags.putString(ConvivaAnalyticsSession.META_KEY_DEFAULT_RESOURCE, "AD-CDN");
        controller = open(new PlayerController(RuntimeEnvironment.getApplication()),
                config("https://cdn/a.m3u8", ConvivaPlugin.createMetadata(false, "asset", "viewer", null, null, adTags)));
        session = session(controller);
    }

    /**
     * Codes 0,0,0 give a pre-roll, server-side ad played inside the content player. With no title
     * and no asset URI, the info falls back to "Unknown" and to the tag URI, and 15_900 ms is
     * truncated to 15 seconds. The first ad state copies the player's Buffering.
     */
    @Test
    public void adWillStartStartsBreakWithAdInfoOnce() {
        controller.setPlayerState(State.Buffering);
        Ad ad = ad(0, 0, 0);
        ad.adTagUri = "https://ads/tag.xml";
        ad.durationMs = 15_900;
        session.adWillStart(ad);

        verify(video).reportAdBreakStarted(AdPlayer.CONTENT, AdType.SERVER_SIDE);
        verify(adAnalytics).setAdPlayerInfo(any());
        Map<String, Object> info = adInfo();
        assertEquals("https://ads/tag.xml", info.get("Conviva.streamUrl"));
        assertEquals("Unknown", info.get("Conviva.assetName"));
        assertEquals(15, info.get("Conviva.duration"));
        assertEquals(false, info.get("Conviva.isLive"));
        assertEquals("Pre-roll", info.get("c3.ad.position"));
        assertEquals(AdType.SERVER_SIDE, info.get("c3.ad.technology"));
        assertEquals("AdServer", info.get("c3.ad.system"));
        assertEquals("AD-CDN", info.get("Conviva.defaultResource"));
        verify(adAnalytics).reportAdStarted();
        verifyAdState(1, BUFFERING);

        // A second ad inside an open break must not start another break, so reportAdBreakStarted
        // stays at one call in total; this ad's state is expected as PLAYING once.
        session.adWillStart(ad(0, 0, 0));
        verify(video).reportAdBreakStarted(any(), any());
        verifyAdState(1, PLAYING);
    }

    /**
     * Codes 1,1,1 mean a client-side mid-roll in a separate player. The asset URI wins over the
     * tag URI, and adStart and adResume each send 1_024_000 / 1024 = 1000 as current and average
     * bitrate, yet PLAYING is sent only once.
     */
    @Test
    public void adStartAndResumeSendAdInfoBitrateAndPlaying() {
        Ad ad = ad(1, 1, 1);
        session.adWillStart(ad);
        verify(video).reportAdBreakStarted(AdPlayer.SEPARATE, AdType.CLIENT_SIDE);
        ad.bitrate = 1_024_000;
        ad.title = "Spot";
        ad.adAssetUri = "https://ads/spot.mp4";
        ad.adTagUri = "https://ads/tag.xml";
        session.adStart(ad);
        session.adResume(ad);

        assertEquals("https://ads/spot.mp4", adInfo().get("Conviva.streamUrl"));
        assertEquals("Spot", adInfo().get("Conviva.assetName"));
        assertEquals("Mid-roll", adInfo().get("c3.ad.position"));
        verify(adAnalytics, times(2)).reportAdMetric("Conviva.playback_bitrate", 1000);
        verify(adAnalytics, times(2)).reportAdMetric("Conviva.playback_avg_bitrate", 1000);
        verifyAdState(1, PLAYING);
    }

    /**
     * Before postStart, adStop only reports STOPPED for the ad. Once the view has started it ends
     * the break, ends and releases the ad analytics and puts content back to PLAYING. After
     * beforeRelease the break end is not sent again, so its count stays at one.
     */
    @Test
    public void adBreakEndsOnlyBetweenViewStartAndRelease() {
        session.adWillStart(ad(0, 1, 0));
        session.adStop();
        verifyAdState(1, STOPPED);
        verify(video, never()).reportAdBreakEnded();

        lifecycle.postStart();
        controller.setPlayerState(State.Playing);
        session.adStop();
        verify(video).reportAdBreakEnded();
        verify(adAnalytics).reportAdEnded();
        verify(adAnalytics).release();
        verifyState(1, PLAYING);

        lifecycle.beforeRelease(false);
        session.adWillStart(ad(0, 1, 0));
        session.adStop();
        verify(video).reportAdBreakEnded();
    }

    /**
     * Player states reach the ad only after postStart: Buffering before it gives no ad report,
     * while Playing and Buffering after it give one each.
     */
    @Test
    public void adStateFollowsPlayerOnlyWhileViewAllows() {
        session.adWillStart(ad(0, 1, 0));
        controller.setPlayerState(State.Buffering);
        verifyAdState(0, BUFFERING);

        lifecycle.postStart();
        controller.setPlayerState(State.Playing);
        controller.setPlayerState(State.Buffering);
        verifyAdState(1, PLAYING);
        verifyAdState(1, BUFFERING);
    }

    /**
     * After a post-roll (position 2) ends, Buffering and Pausing are withheld from content while
     * Finished still yields STOPPED.
     */
    @Test
    public void afterPostrollContentStatesAreNoLongerSent() {
        lifecycle.postStart();
        controller.setPlayerState(State.Playing);
        session.adWillStart(ad(0, 2, 0));
        session.adStop();
        verify(video).reportAdBreakEnded();

        controller.setPlayerState(State.Buffering);
        controller.setPlayerState(State.Pausing);
        controller.setPlayerState(State.Finished);
        verifyState(0, BUFFERING);
        verifyState(0, PAUSED);
        verifyState(1, STOPPED);
    }

    /**
     * The exception's first argument decides the path: 1 reports a warning with its message, and 2
     * fails the ad with its message and ends the break. The skip is forwarded as it is.
     */
    @Test
    public void fatalAdErrorFailsAndStopsAdOthersAreWarnings() {
        lifecycle.postStart();
        session.adWillStart(ad(0, 1, 0));
        session.adSkipped();
        session.adError(null, new BranovexPlayerException(1, 3, "slow"));
        verify(adAnalytics).reportAdSkipped();
        verify(adAnalytics).reportAdError("slow", ConvivaSdkConstants.ErrorSeverity.WARNING);
        verify(adAnalytics, never()).reportAdFailed(anyString());

        session.adError(null, new BranovexPlayerException(2, 3, "broken"));
        verify(adAnalytics).reportAdFailed("broken");
        verify(video).reportAdBreakEnded();
    }

    /**
     * A client-side ad fails with a fixed message when the player goes Buffering then Playing
     * while the ad interface says nothing plays. A load error on ad data fails it with a network
     * message. Fatal errors of type 31 and 36 fail the ad while type 30 does not, though all three
     * count as playback failures.
     */
    @Test
    public void stalledClientAdLoadErrorAndFatalAdTypesTakeAdErrorPath() {
        session.adWillStart(ad(1, 1, 1));
        // While the ad interface reports playing, a Playing player state is not taken as a
        // failure.
        controller.adInterface.playing = true;
        controller.setPlayerState(State.Playing);
        verify(adAnalytics, never()).reportAdFailed(anyString());
        controller.adInterface.playing = false;
        controller.setPlayerState(State.Buffering);
        controller.setPlayerState(State.Playing);
        verify(adAnalytics).reportAdFailed("Loading Ad canceled because of an issue.");

        controller.loadError(new DataSpec(Uri.parse("https://ads/spot.mp4")), C.DATA_TYPE_AD, null);
        verify(adAnalytics).reportAdFailed("Loading Ad canceled due to network issues.");

        controller.fatalError(new BranovexPlayerException(2, 31, "ad playback"));
        controller.fatalError(new BranovexPlayerException(2, 36, "ad load"));
        controller.fatalError(new BranovexPlayerException(2, 30, "content"));
        verify(adAnalytics).reportAdFailed("ad playback");
        verify(adAnalytics).reportAdFailed("ad load");
        verify(adAnalytics, never()).reportAdFailed("content");
        verify(video, times(3)).reportPlaybackFailed(anyString());
    }

    /**
     * Builds an ad from the three codes the session maps to ad player, position and technology;
     * other fields keep their defaults.
     */
    private static Ad ad(int playerType, int position, int streamType) {
        Ad ad = new Ad();
        ad.playerType = playerType;
        ad.position = position;
        ad.streamType = streamType;
        return ad;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> adInfo() {
        // getValue returns the map from the latest setAdInfo call, so a test sees what adStart
        // sent, not what adWillStart sent.
        ArgumentCaptor<Map<String, Object>> info = ArgumentCaptor.forClass(Map.class);
        verify(adAnalytics, atLeastOnce()).setAdInfo(info.capture());
        return info.getValue();
    }

    /**
     * Uses an exact count for one state, so an extra report of the same state fails the test.
     */
    private void verifyAdState(int times, ConvivaSdkConstants.PlayerState state) {
        verify(adAnalytics, times(times)).reportAdMetric("Conviva.playback_state", state);
    }
}
