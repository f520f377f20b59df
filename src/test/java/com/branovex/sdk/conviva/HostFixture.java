/*
 * Base for the plug-in's host tests. Before each test it makes Conviva's static builders hand out
 * this fixture's two mocks and registers a ConvivaPlugin with the player SDK; after each test it
 * closes the static mock. A test builds a controller, passes it to open with a config from
 * config(), and then reads what reached the video mock through contentInfo and verifyState. The
 * lifecycle field is shared: open hands it to the controller as its view, so a test drives view
 * events through that field.
 */
package com.branovex.sdk.conviva;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.PlayerSDK;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerViewLifecycleDelegate;
import com.conviva.sdk.ConvivaAdAnalytics;
import com.conviva.sdk.ConvivaAnalytics;
import com.conviva.sdk.ConvivaSdkConstants;
import com.conviva.sdk.ConvivaVideoAnalytics;

import org.junit.After;
import org.junit.Before;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

import java.util.Map;

/**
 * The host as it joins the plug-in: the registered ConvivaPlugin gives a new controller its
 * session. The Conviva SDK's builders hand out mocks, so that what the session sends can be read.
 */
abstract class HostFixture {
    final ConvivaVideoAnalytics video = mock(ConvivaVideoAnalytics.class);
    final ConvivaAdAnalytics adAnalytics = mock(ConvivaAdAnalytics.class);
    final PlayerViewLifecycleDelegate lifecycle = new PlayerViewLifecycleDelegate();
    private MockedStatic<ConvivaAnalytics> conviva;

    @Before
    public void mockConviva() {
        // Static mocks are bound to the current thread and stay in force until closed, so
        // closeConviva must run after every test, or the next mockStatic of this class fails.
        conviva = mockStatic(ConvivaAnalytics.class);
        conviva.when(() -> ConvivaAnalytics.buildVideoAnalytics(any())).thenReturn(video);
        conviva.when(() -> ConvivaAnalytics.buildAdAnalytics(any(), any())).thenReturn(adAnalytics);
        // Registered only after the builders are stubbed, so anything the plug-in builds from here
        // on gets the mocks.
        PlayerSDK.register(new ConvivaPlugin("key"));
    }

    @After
    public void closeConviva() {
        conviva.close();
    }

    /** Gives the controller a view and opens the config on it. */
    <T extends PlayerController> T open(T controller, PlayerConfig config) {
        // IPlayerView has a single method, so the lambda serves as the view. It is set before open
        // so that the view is already in place when open runs.
        controller.playerView = () -> lifecycle;
        controller.open(config);
        return controller;
    }

    static PlayerConfig config(String contentUrl, AnalyticsMetaData metaData) {
        PlayerConfig config = new PlayerConfig();
        config.contentUrl = contentUrl;
        config.analyticsMetaData = metaData;
        return config;
    }

    static PlayerConfig config(String contentUrl) {
        return config(contentUrl, ConvivaPlugin.createMetadata(false, "asset", "viewer", null, null));
    }

    static ConvivaAnalyticsSession session(PlayerController controller) {
        return controller.getComponent(ConvivaAnalyticsSession.class);
    }

    /** The content info as last sent. */
    @SuppressWarnings("unchecked")
    Map<String, Object> contentInfo() {
        // The captor keeps every argument and getValue gives the last one. The verify fails the
        // test if setContentInfo was never called.
        ArgumentCaptor<Map<String, Object>> info = ArgumentCaptor.forClass(Map.class);
        verify(video, atLeastOnce()).setContentInfo(info.capture());
        return info.getValue();
    }

    void verifyState(int times, ConvivaSdkConstants.PlayerState state) {
        // Counts only reports under this key with exactly this state. verifyState(0, state)
        // asserts that the state was never sent, and verifyState(2, state) that it was sent
        // exactly twice.
        verify(video, times(times)).reportPlaybackMetric("Conviva.playback_state", state);
    }
}
