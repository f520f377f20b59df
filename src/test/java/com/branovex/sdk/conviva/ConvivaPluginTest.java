/*
 * Checks ConvivaPlugin itself. Registering it with PlayerSDK must give each PlayerController its
 * own session, and disabling it must keep it out of controllers. init must hand Conviva only the
 * key and what was set. The tests also cover how createMetadata packs the Conviva bundle, tags and
 * viewer id into AnalyticsMetaData, and how onRemotePlay writes a conviva JSON object from that
 * metadata. Static calls on PlayerSDK and ConvivaAnalytics are intercepted with mockStatic inside
 * try-with-resources, so each interception ends with its block.
 */
package com.branovex.sdk.conviva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;

import android.content.Context;
import android.os.Bundle;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.PlayerSDK;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;
import com.conviva.sdk.ConvivaAnalytics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConvivaPluginTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each controller must get a distinct session instance, so no session state is shared between
     * players.
     */
    @Test
    public void registeredPluginGivesEachControllerItsOwnSession() {
        PlayerSDK.register(new ConvivaPlugin("key"));

        ConvivaAnalyticsSession first = new PlayerController(context).getComponent(ConvivaAnalyticsSession.class);
        ConvivaAnalyticsSession second = new PlayerController(context).getComponent(ConvivaAnalyticsSession.class);

        assertNotNull(first);
        assertNotNull(second);
        assertNotSame(first, second);
    }

    @Test
    public void disabledPluginRegistersNoControllerPlugin() {
        ConvivaPlugin plugin = new ConvivaPlugin("key");
        plugin.setEnabled(false);
        // CALLS_REAL_METHODS keeps registration working while the call to the controller-plugin
        // overload is recorded. That call must never happen for a disabled plugin, yet the plugin
        // itself stays retrievable.
        try (MockedStatic<PlayerSDK> sdk = mockStatic(PlayerSDK.class, CALLS_REAL_METHODS)) {
            PlayerSDK.register(plugin);

            sdk.verify(() -> PlayerSDK.register(any(PlayerControllerPlugin.class)), never());
        }
        assertSame(plugin, PlayerSDK.getPlugin(ConvivaPlugin.class));
    }

    @Test
    public void initHandsOnKeyAndOnlyWhatWasSet() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("gatewayUrl", "http://127.0.0.1:9");
        Map<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("deviceType", "Tablet");
        // ConvivaAnalytics is fully stubbed inside this block, so init only records its calls.
        try (MockedStatic<ConvivaAnalytics> conviva = mockStatic(ConvivaAnalytics.class)) {
            // With no settings and no device info, the two-argument init is used and setDeviceInfo
            // is skipped.
            PlayerSDK.register(new ConvivaPlugin("bare-key"));
            PlayerSDK.init(context);
            conviva.verify(() -> ConvivaAnalytics.init(context, "bare-key"));
            conviva.verify(() -> ConvivaAnalytics.init(any(Context.class), anyString(), anyMap()), never());
            conviva.verify(() -> ConvivaAnalytics.setDeviceInfo(anyMap()), never());

            // Registering another plug-in and calling init again switches to the three-argument
            // init with the same settings map and forwards the device info.
            ConvivaPlugin plugin = new ConvivaPlugin("full-key");
            plugin.setSettings(settings);
            plugin.setDeviceInfo(deviceInfo);
            PlayerSDK.register(plugin);
            PlayerSDK.init(context);
            conviva.verify(() -> ConvivaAnalytics.init(context, "full-key", settings));
            conviva.verify(() -> ConvivaAnalytics.setDeviceInfo(deviceInfo));
        }
    }

    /**
     * The viewer id is written into the Conviva bundle as Conviva.viewerId and also kept on the
     * metadata. Custom and ad tag bundles are stored as the same instances, and each is absent
     * when not given.
     */
    @Test
    public void createMetadataCarriesConvivaBundleViewerIdAndTags() {
        Bundle customTags = new Bundle();
        Bundle adTags = new Bundle();

        AnalyticsMetaData withoutTags = ConvivaPlugin.createMetadata(true, "asset", "viewer", null, customTags);
        Bundle created = withoutTags.extra.getBundle(ConvivaPlugin.EXTRA_CONVIVA_TOKEN);
        assertEquals("viewer", created.getString("Conviva.viewerId"));
        assertEquals("viewer", withoutTags.viewerId);
        assertTrue(withoutTags.live);
        assertEquals("asset", withoutTags.assetId);
        assertSame(customTags, withoutTags.extra.getBundle(ConvivaPlugin.EXTRA_CONVIVA_CUSTOM_TAGS));
        assertFalse(withoutTags.extra.containsKey(ConvivaPlugin.EXTRA_CONVIVA_AD_TAGS));

        Bundle convivaTags = new Bundle();
        // With a null viewer, the given bundle is used as it is and receives no entries.
        AnalyticsMetaData anonymous = ConvivaPlugin.createMetadata(false, "asset", null, convivaTags, null, adTags);
        assertSame(convivaTags, anonymous.extra.getBundle(ConvivaPlugin.EXTRA_CONVIVA_TOKEN));
        assertTrue(convivaTags.isEmpty());
        assertSame(adTags, anonymous.extra.getBundle(ConvivaPlugin.EXTRA_CONVIVA_AD_TAGS));
        assertFalse(anonymous.extra.containsKey(ConvivaPlugin.EXTRA_CONVIVA_CUSTOM_TAGS));

        // The overload that takes existing metadata returns that same object and copies its viewer
        // id into the given bundle; the four-argument form also attaches ad tags.
        AnalyticsMetaData prefilled = new AnalyticsMetaData(false, "asset");
        prefilled.viewerId = "known";
        Bundle tags = new Bundle();
        assertSame(prefilled, ConvivaPlugin.createMetadata(tags, prefilled, null));
        assertEquals("known", tags.getString("Conviva.viewerId"));
        ConvivaPlugin.createMetadata(new Bundle(), prefilled, null, adTags);
        assertSame(adTags, prefilled.extra.getBundle(ConvivaPlugin.EXTRA_CONVIVA_AD_TAGS));
    }

    /**
     * The JSON must carry the viewer id both plain and prefixed, strip the Conviva. prefix from
     * defaultResource, and leave out the int-valued playerName. It nests the custom tags and adds
     * the customer key, and the gatewayUrl setting becomes serviceUrl. Device info keeps the
     * string deviceType and drops the integer deviceBrand.
     */
    @Test
    public void remotePlayWritesConvivaObject() throws Exception {
        ConvivaPlugin plugin = new ConvivaPlugin("remote-key");
        Map<String, Object> settings = new HashMap<>();
        settings.put("gatewayUrl", "http://127.0.0.1:9");
        plugin.setSettings(settings);
        Map<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("deviceType", "Console");
        deviceInfo.put("deviceBrand", 7);
        plugin.setDeviceInfo(deviceInfo);
        PlayerSDK.register(plugin);
        Bundle convivaTags = new Bundle();
        convivaTags.putString("Conviva.defaultResource", "CDN-A");
        convivaTags.putInt("Conviva.playerName", 3);
        Bundle customTags = new Bundle();
        customTags.putString("genre", "news");
        JSONObject remote = remotePlay(ConvivaPlugin.createMetadata(false, "asset", "viewer", convivaTags, customTags));

        JSONObject conviva = remote.getJSONObject("conviva");
        assertEquals("viewer", conviva.getString("viewerId"));
        assertEquals("viewer", conviva.getString("Conviva.viewerId"));
        assertEquals("CDN-A", conviva.getString("defaultResource"));
        assertFalse(conviva.has("playerName"));
        assertEquals("news", conviva.getJSONObject("customTags").getString("genre"));
        assertEquals("remote-key", conviva.getString("customerKey"));
        assertEquals("http://127.0.0.1:9", conviva.getString("serviceUrl"));
        assertEquals("Console", conviva.getString("deviceType"));
        assertFalse(conviva.has("deviceBrand"));
        assertFalse("the metadata's own bundle keeps no custom tags", convivaTags.containsKey("customTags"));
    }

    /**
     * Without analytics data in the config, or with metadata that has no Conviva bundle, no
     * conviva key is written.
     */
    @Test
    public void remotePlayWritesNothingWithoutMetadataOrConvivaBundle() throws Exception {
        PlayerSDK.register(new ConvivaPlugin("key"));
        JSONObject remote = new JSONObject();
        PlayerSDK.getPlugin(ConvivaPlugin.class).onRemotePlay(new Bundle(), remote);
        assertFalse(remote.has("conviva"));

        assertFalse(remotePlay(new AnalyticsMetaData(false, "asset")).has("conviva"));
    }

    /**
     * Places the metadata under the INTENT_ANALYTICS_DATA key that onRemotePlay reads, then lets
     * the registered plug-in fill a fresh JSON object.
     */
    private static JSONObject remotePlay(AnalyticsMetaData metaData) {
        Bundle config = new Bundle();
        config.putParcelable("INTENT_ANALYTICS_DATA", metaData);
        JSONObject remote = new JSONObject();
        PlayerSDK.getPlugin(ConvivaPlugin.class).onRemotePlay(config, remote);
        return remote;
    }
}
