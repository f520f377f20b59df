package com.branovex.sdk.conviva;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.utils.DataUtils;
import com.branovex.logutils.Log;
import com.conviva.sdk.ConvivaAnalytics;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conviva plugin can be used to add Conviva integration to your application.
 */
public class ConvivaPlugin extends Plugin {
    private static final String TAG = "ConvivaPlugin";
    /**
     * Defaults to true. It only matters when register() runs, so changing it afterwards has no
     * effect on registration.
     */
    private boolean enabled = true;
    @NonNull
    private final String convivaCustomerKey;
    @Nullable
    private Map<String, Object> settings;
    @Nullable
    private Map<String, Object> deviceInfo;

    /**
     * Key for the Bundle extra that is used to hold Conviva specific settings in the config extra
     */
    static final String EXTRA_CONVIVA_TOKEN = "EXTRA_CONVIVA_TOKEN";

    /**
     * Key for the extra bundle that temporarily holds the customTags to be mapped to the conviva
     * bundle during a RemotePlayback.
     */
    static final String EXTRA_CONVIVA_CUSTOM_TAGS = "EXTRA_CONVIVA_CUSTOM_TAGS";

    /**
     * Key for the extra bundle that holds the ad tags.
     */
    static final String EXTRA_CONVIVA_AD_TAGS = "EXTRA_CONVIVA_AD_TAGS";

    /**
     * Constructs the conviva plugin.
     * <p>
     * To enable Conviva for your account you need to get your Conviva customer key from Conviva and
     * provide it as parameter here.
     * @param convivaCustomerKey The Conviva customer key of the Conviva account to use when sending events.
     */
    public ConvivaPlugin(@NonNull String convivaCustomerKey) {
        this.convivaCustomerKey = convivaCustomerKey;
    }

    @Override
    protected void register() {
        // When disabled, no controller plugin is registered, so no analytics sessions are created
        // for players.
        if (!enabled) {
            return;
        }

        Log.d(TAG, "Registered ConvivaPlugin");
        PlayerSDK.register(new ConvivaControllerPlugin());
    }

    @Override
    public void init(Context applicationContext) {
        // settings and deviceInfo reach the Conviva SDK only if they were set before this call.
        // onRemotePlay, however, reads whatever values are current.
        if (settings != null) {
            ConvivaAnalytics.init(applicationContext, convivaCustomerKey, settings);
        } else {
            ConvivaAnalytics.init(applicationContext, convivaCustomerKey);
        }

        if(deviceInfo != null) {
            ConvivaAnalytics.setDeviceInfo(deviceInfo);
        }
    }

    @NonNull
    @Override
    public String getId() {
        return "conviva";
    }

    /**
     * @param settings Settings passed to the Conviva SDK on initialization
     */
    public void setSettings(@NonNull Map<String, Object> settings) {
        this.settings = settings;
    }

    /**
     * Allows to override the default device info settings
     * @param deviceInfo  Device info passed to the Conviva SDK on initialization
     */
    public void setDeviceInfo(@NonNull Map<String, Object> deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Is this Plugin enabled
     * @param enabled True to register the plugin
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     *
     * @param live  True to report a live content session to Conviva
     * @param assetId    Id of the content asset
     * @param viewerId         The viewer id to send to conviva. The viewer id is a stable id for your user that remains the same across sessions. It can for example be an id that identifies the user in your backend.
     * @param convivaTags      Additional conviva metadata
     * @param customTags        Additional metadata that is converted to customTags during the RemotePlayback
     */
    @NonNull
    public static AnalyticsMetaData createMetadata(boolean live,
                                                   @NonNull String assetId,
                                                   @Nullable String viewerId,
                                                   @Nullable Bundle convivaTags,
                                                   @Nullable Bundle customTags) {
        return createMetadata(live, assetId, viewerId, convivaTags, customTags, null);
    }

    /**
     *
     * @param live  True to report a live content session to Conviva
     * @param assetId    Id of the content asset
     * @param viewerId         The viewer id to send to conviva. The viewer id is a stable id for your user that remains the same across sessions. It can for example be an id that identifies the user in your backend.
     * @param convivaTags      Additional conviva metadata
     * @param customTags        Additional metadata that is converted to customTags during the RemotePlayback
     * @param adTags           Additional metadata for ads
     */
    @NonNull
    public static AnalyticsMetaData createMetadata(boolean live,
                                                   @NonNull String assetId,
                                                   @Nullable String viewerId,
                                                   @Nullable Bundle convivaTags,
                                                   @Nullable Bundle customTags,
                                                   @Nullable Bundle adTags) {
        AnalyticsMetaData metaData = new AnalyticsMetaData(live, assetId);
        metaData.viewerId = viewerId;
        // The caller's convivaTags bundle is modified in place. A new bundle is created only when
        // none was given.
        if (convivaTags == null) {
            convivaTags = new Bundle();
        }
        if (viewerId != null) {
            convivaTags.putString("Conviva.viewerId", viewerId);
        }
        return createMetadata(convivaTags, metaData, customTags, adTags);
    }

    /**
     *
     * @param convivaTags      Additional conviva metadata
     * @param metaData    The basic AnalyticsMetaData for the asset
     * @param customTags        Additional metadata that is converted to customTags during the RemotePlayback
     */
    @NonNull
    public static AnalyticsMetaData createMetadata(@NonNull Bundle convivaTags,
                                                   @NonNull AnalyticsMetaData metaData,
                                                   @Nullable Bundle customTags) {
        return createMetadata(convivaTags, metaData, customTags, null);
    }

    /**
     *
     * @param convivaTags      Additional conviva metadata
     * @param metaData    The basic AnalyticsMetaData for the asset
     * @param customTags        Additional metadata that is converted to customTags during the RemotePlayback
     * @param adTags           Additional metadata for ads
     */
    @NonNull
    public static AnalyticsMetaData createMetadata(@NonNull Bundle convivaTags,
                                                   @NonNull AnalyticsMetaData metaData,
                                                   @Nullable Bundle customTags,
                                                   @Nullable Bundle adTags) {
        // The viewer id is written here as well, so callers of this overload with a prefilled
        // AnalyticsMetaData still get the tag. The caller's bundle is mutated.
        if (metaData.viewerId != null) {
            convivaTags.putString("Conviva.viewerId", metaData.viewerId);
        }
        // This bundle is always stored, even when empty. onRemotePlay does nothing for metadata
        // that lacks it.
        metaData.extra.putBundle(EXTRA_CONVIVA_TOKEN, convivaTags);
        if (customTags != null) {
            metaData.extra.putBundle(EXTRA_CONVIVA_CUSTOM_TAGS, customTags);
        }
        if(adTags != null) {
            metaData.extra.putBundle(EXTRA_CONVIVA_AD_TAGS, adTags);
        }
        return metaData;
    }

    @Override
    public void onRemotePlay(@NonNull Bundle config, @NonNull JSONObject remoteConfig) {
        // Without analytics metadata or its Conviva bundle, remoteConfig is left without a
        // "conviva" entry.
        AnalyticsMetaData metaData = config.getParcelable("INTENT_ANALYTICS_DATA");
        if (metaData == null) {
            return;
        }

        Bundle convivaBundle = metaData.extra.getParcelable(EXTRA_CONVIVA_TOKEN);
        if (convivaBundle == null) {
            return;
        }

        // Add the customTags from our extra metadata
        Bundle customTags = metaData.extra.getBundle(EXTRA_CONVIVA_CUSTOM_TAGS);
        if (customTags != null) {
            // The clone keeps customTags out of the bundle held by metaData. Bundle.clone() is
            // shallow, so nested bundles are shared.
            convivaBundle = (Bundle) convivaBundle.clone();
            convivaBundle.putBundle("customTags", customTags);
        }

        // These calls copy prefixed keys to the plain names expected in the remote config, within
        // the same bundle. The prefixed keys remain, and absent keys add nothing.
        mapConvivaMetadata(convivaBundle, null, "Conviva.viewerId", "viewerId");
        mapConvivaMetadata(convivaBundle, null, "Conviva.defaultResource", "defaultResource");
        mapConvivaMetadata(convivaBundle, null, "Conviva.playerName", "playerName");

        // If the plugin is not registered, the customer key, service URL and device fields are
        // left out of the remote config.
        ConvivaPlugin plugin = (ConvivaPlugin) PlayerSDK.getPlugin(ConvivaPlugin.class);
        if (plugin != null) {
            convivaBundle.putString("customerKey", plugin.convivaCustomerKey);

            if (plugin.settings != null) {
                // The "gatewayUrl" setting is passed on as "serviceUrl". Non-String values are
                // dropped.
                mapConvivaMetadata(plugin.settings, convivaBundle, "gatewayUrl", "serviceUrl");
            }
            if (plugin.deviceInfo != null) {
                mapConvivaMetadata(plugin.deviceInfo, convivaBundle, "deviceType", "deviceType");
                mapConvivaMetadata(plugin.deviceInfo, convivaBundle, "deviceBrand", "deviceBrand");
            }
        }

        try {
            // A conversion failure is only logged, and the remote config then has no "conviva"
            // entry.
            remoteConfig.put("conviva", DataUtils.bundleToJSON(convivaBundle));
        } catch (JSONException e) {
            Log.e(TAG, "Couldn't map info for remote session: " + e.getMessage());
        }
    }

    /**
     * Only String values are copied. A missing key, a null value or any other type leaves the
     * target unchanged.
     */
    private static void mapConvivaMetadata(@NonNull Map<String, Object> from, @NonNull Bundle to, @NonNull String key, @NonNull String newKey) {
        Object value = from.get(key);
        if (value instanceof String) {
            to.putString(newKey, (String) value);
        }
    }

    /**
     * A null target means the value is copied to newKey within the same bundle. A missing or null
     * value writes nothing.
     */
    private static void mapConvivaMetadata(@NonNull Bundle from, @Nullable Bundle to, @NonNull String key, @NonNull String newKey) {
        if (to == null) {
            to = from;
        }
        String value = from.getString(key);
        if (value != null) {
            to.putString(newKey, value);
        }
    }
}
