/*
 * Turns player controller events into Conviva video and ad analytics reports for one playback
 * session. startInternal builds a ConvivaVideoAnalytics once per session and sends player and
 * content info. It then attaches state, format, streaming, playlist and view lifecycle listeners,
 * which report playback state, bitrate, resolution, seeks, errors and ad breaks. An ad break opens
 * in adWillStartInternal, which builds a separate ConvivaAdAnalytics, and closes in adStopInternal
 * through destroyAdAnalytics. All of these paths share the session fields, and most entry points
 * return early while videoAnalytics is null, so startInternal must run first.
 */
package com.branovex.sdk.conviva;

import static com.branovex.utils.TimeUtils.us2ms;
import static com.branovex.utils.TimeUtils.us2s;
import static com.conviva.sdk.ConvivaSdkConstants.PlayerState.BUFFERING;
import static com.conviva.sdk.ConvivaSdkConstants.PlayerState.PAUSED;
import static com.conviva.sdk.ConvivaSdkConstants.PlayerState.PLAYING;
import static com.conviva.sdk.ConvivaSdkConstants.PlayerState.STOPPED;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.AbstractStreamingEventListener;
import com.branovex.android.player.FormatChangeListener;
import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerViewLifecycleDelegate;
import com.branovex.android.player.SingleControllerPlaylist;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.logutils.Log;
import com.branovex.utils.TimeUtils;
import com.conviva.api.ConvivaConstants;
import com.conviva.sdk.ConvivaAdAnalytics;
import com.conviva.sdk.ConvivaAnalytics;
import com.conviva.sdk.ConvivaExperienceAnalytics;
import com.conviva.sdk.ConvivaSdkConstants;
import com.conviva.sdk.ConvivaVideoAnalytics;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Analytics session implementation for Conviva.
 */
public class ConvivaAnalyticsSession extends AnalyticsSession implements SingleControllerPlaylist.PlaylistListener {

    // Content info keys
    /**
     * Optional metadata. Expected type is String.
     */
    public static final String META_KEY_APPLICATION_NAME = "applicationName";
    /**
     * Optional metadata. Expected type is String.
     */
    public static final String META_KEY_DEFAULT_RESOURCE = "defaultResource";
    /**
     * Optional metadata. Expected type is int.
     */
    public static final String META_KEY_ENCODED_FRAMERATE = "encodedFrameRate";
    private static final String TAG = "ConvivaSession";
    /**
     * The listeners are held in final fields so that resetPlayerController can remove the very
     * instances that startInternal added.
     */
    private final PlayerControllerListener playerListener = new PlayerControllerListener();
    private final FormatListener formatListener = new FormatListener();
    private final StreamingListener streamingListener = new StreamingListener();
    /**
     * Null means no session is active; it is set on the first startInternal and cleared by
     * destroy, and most reporting methods return early while it is null.
     */
    @Nullable
    private ConvivaVideoAnalytics videoAnalytics;
    /**
     * Non-null marks an open ad break; adStopInternal ends a break only while this is set, and
     * then clears it.
     */
    @Nullable
    private ConvivaConstants.AdPosition adPosition;
    /**
     * Exists from adWillStartInternal until destroyAdAnalytics; its presence is what tells
     * adWillStartInternal that a break is already in progress.
     */
    @Nullable
    private ConvivaAdAnalytics adAnalytics;
    /**
     * The map last passed to setContentInfo; the duration, frame rate and manifest-URL paths
     * change it in place and send the same map again.
     */
    @Nullable
    private Map<String, Object> contentInfo;
    /**
     * The controller the listeners are attached to; resetPlayerController removes them and sets
     * this back to null.
     */
    @Nullable
    private PlayerController playerController;
    /**
     * Compared by reference in onItemChange to tell whether the playlist really moved to another
     * item.
     */
    @Nullable
    private PlayerConfig currentConfig;
    /**
     * Set when the last ended break was a postroll; while true, content Buffering, Pausing and
     * Playing states are not reported. Only destroy and the next ended break reset it.
     */
    private boolean postrollCompleted;

    /**
     * Lets seekEndInternal send the seek-ended metric only after a seek start was reported.
     */
    private boolean seekStarted;
    @Nullable
    private ConvivaLifecycleListener lifecycleListener;

    /**
     * True between the view's onPostStart and onBeforeRelease. While false, adStopInternal reports
     * the ad as STOPPED without ending the break, and reportAdMetrics ignores controller states.
     */
    private boolean allowReportAdEnd;

    /**
     * The last states sent for content and ad; the report methods skip a state equal to these, so
     * each transition is sent once.
     */
    private ConvivaSdkConstants.PlayerState lastVideoState;
    private ConvivaSdkConstants.PlayerState lastAdState;
    /**
     * Created once per session in startInternal; the methods that call it rely on that having
     * happened.
     */
    private AverageBitrateCalculator calculator;
    private Ad currentAd;
    /**
     * Used with currentAd by checkForAdError to spot an ad that never got to PLAYING.
     */
    private boolean currentAdReachedPlayState;

    /**
     * Package-private, so only code in this package can create a session.
     */
    ConvivaAnalyticsSession() {
    }

    @Nullable
    public ConvivaVideoAnalytics getVideoAnalytics() {
        return videoAnalytics;
    }

    @Nullable
    public ConvivaAdAnalytics getAdAnalytics() {
        return adAnalytics;
    }

    @Override
    public synchronized void startInternal(@NonNull PlayerController playerController, @NonNull AnalyticsMetaData analyticsMetaData) {
        // newSession is read before the build, so a repeated start on a live session only
        // refreshes content info and rebinds the controller. It does not reset the player info,
        // the last state, the calculator or the callback.
        boolean newSession = videoAnalytics == null;
        if (videoAnalytics == null) {
            videoAnalytics = ConvivaAnalytics.buildVideoAnalytics(playerController.getContext());
        }
        // If the SDK returns no analytics object the method stops here, and every later null guard
        // keeps the session silent.
        if (videoAnalytics == null) {
            return;
        }
        if (newSession) {
            videoAnalytics.setPlayerInfo(createPlayerInfo());
            lastVideoState = ConvivaSdkConstants.PlayerState.UNKNOWN;
            calculator = new AverageBitrateCalculator(playerController);
        }
        // Content info is rebuilt from the new controller on every start, before the old
        // controller is released.
        contentInfo = createContentInfo(playerController, analyticsMetaData);
        videoAnalytics.setContentInfo(contentInfo);
        // Detaches the listeners from any controller given earlier, so only the new controller
        // feeds this session.
        resetPlayerController();
        this.playerController = playerController;
        // Runs only on the first start and after the assignment above, because onItemChange reads
        // metadata through this.playerController. With currentConfig still null, no playback-ended
        // report comes first.
        if (newSession) {
            onItemChange(getPlayerConfig(playerController));
        }
        // The initial bitrate is the sum of the selected audio and video bitrates, sent in kbps
        // only when positive. Audio 128,000 plus video 2,000,000 bps gives 2,128,000 bps, which is
        // 2078 kbps.
        AudioTrack audioTrack = playerController.getAudioTrack();
        VideoTrackQuality videoTrackQuality = playerController.getVideoQuality();
        if (audioTrack != null || videoTrackQuality != null) {
            int bitrate = 0;
            if (audioTrack != null) {
                bitrate += audioTrack.getBitrate();
            }
            if (videoTrackQuality != null) {
                bitrate += videoTrackQuality.getBitrate();
            }
            if (bitrate > 0) {
                videoAnalytics.reportPlaybackMetric("Conviva.playback_bitrate", bpsToKbps(bitrate));
            }
        }

        // Listeners are attached only after the session state above is ready, since their
        // callbacks read it.
        playerController.addPlayerListener(playerListener);
        playerController.addFormatChangeListener(formatListener);
        playerController.addStreamingEventListener(streamingListener);

        // Playlist controllers also report item changes and playlist end, through onItemChange and
        // onPlaylistEnded.
        if (playerController instanceof SingleControllerPlaylist) {
            ((SingleControllerPlaylist) playerController).addPlaylistListener(this);
        }
        // Any earlier lifecycle listener is removed from the view before a new one is added, so
        // repeated starts do not leave duplicate listeners on the same view.
        IPlayerView playerView = playerController.getPlayerView();
        if (playerView != null) {
            if (lifecycleListener != null) {
                playerView.getLifecycleDelegate().removeLifecycleListener(lifecycleListener);
            }
            lifecycleListener = new ConvivaLifecycleListener();
            playerView.getLifecycleDelegate().addLifecycleListener(lifecycleListener);
        }

        // The update callback is registered once per session; it takes the same lock as this
        // method before reading the fields.
        if (newSession) {
            videoAnalytics.setCallback(new ICallbackImpl());
        }
    }

    /**
     * Reports STOPPED only while a controller is attached; the analytics object is kept, so a
     * later start continues the same session.
     */
    @Override
    public synchronized void stopInternal() {
        if (videoAnalytics == null) {
            return;
        }
        if (playerController != null) {
            reportVideoPlaybackState(STOPPED);
        }
    }

    /**
     * Release ends the whole session, unlike stop and detach.
     */
    @Override
    public void releaseInternal() {
        destroy();
    }

    /**
     * Ad analytics are closed first, reporting ad STOPPED and ad ended, before the video analytics
     * report playback ended and are released. With videoAnalytics null, the next startInternal
     * counts as a new session.
     */
    private synchronized void destroy() {
        if (videoAnalytics == null) {
            return;
        }
        destroyAdAnalytics();
        videoAnalytics.reportPlaybackEnded();
        videoAnalytics.release();
        videoAnalytics = null;
        contentInfo = null;
        currentConfig = null;
        postrollCompleted = false;
        seekStarted = false;
        resetPlayerController();
    }

    /**
     * Reports STOPPED and unbinds from the controller but keeps videoAnalytics, so a later
     * startInternal reuses the session and does not report a new playback request.
     */
    @Override
    public synchronized void detachFromControllerInternal() {
        if (playerController != null && videoAnalytics != null) {
            reportVideoPlaybackState(STOPPED);
        }
        resetPlayerController();
    }

    @Override
    public void onExoPlayerStateChangedInternal(boolean playWhenReady, int playbackState) {
        // NO OP
    }

    @NonNull
    @Override
    public Class id() {
        return getClass();
    }

    @Override
    public void onDestroy(@NonNull PlayerController controller) {

    }

    @Override
    public void onOpenBundle(@NonNull PlayerController controller, @NonNull Bundle bundle) {

    }

    @Override
    public void onOpenState(PlayerController controller, PlayerConfig item) {

    }

    /**
     * If ad analytics already exist the break is under way, and this ad only reports PLAYING.
     * Otherwise a break is opened: playerType 0 maps to CONTENT, other values to SEPARATE, and the
     * break is reported on the video analytics before the ad analytics are built on them.
     */
    @Override
    public void adWillStartInternal(Ad ad) {
        if (videoAnalytics == null) {
            return;
        }
        if (adAnalytics != null) {
            reportAdPlaybackState(ConvivaSdkConstants.PlayerState.PLAYING);
        } else {
            ConvivaSdkConstants.AdType adType = getConvivaAdType(ad);
            ConvivaSdkConstants.AdPlayer adPlayer = ad.playerType == 0
                ? ConvivaSdkConstants.AdPlayer.CONTENT
                : ConvivaSdkConstants.AdPlayer.SEPARATE;
            adPosition = getConvivaAdPosition(ad);
            videoAnalytics.reportAdBreakStarted(adPlayer, adType);
            createAdAnalytics();
            currentAd = ad;
            // Cleared here so that checkForAdError can later tell whether this ad ever reached
            // PLAYING.
            currentAdReachedPlayState = false;
            adAnalytics.setAdInfo(createAdInfo(ad));
            adAnalytics.reportAdStarted();
            // A Buffering state already in effect produces no new state event, so it is reported
            // here at ad start.
            if (playerController != null && playerController.getPlayerState() == PlayerController.State.Buffering) {
                reportAdPlaybackState(BUFFERING);
            }
            // adStopInternal pairs this with calculator.adEnd when the break ends.
            calculator.adStart();
        }
    }

    /**
     * Acts only after adWillStartInternal has built ad analytics. It replaces the current ad,
     * sends its info, and reports its bitrate as both current and average kbps; 512,000 bps
     * becomes 500 kbps.
     */
    @Override
    public void adStartInternal(Ad ad) {
        if (adAnalytics != null) {
            currentAd = ad;
            adAnalytics.setAdInfo(createAdInfo(ad));
            adAnalytics.reportAdMetric("Conviva.playback_bitrate", bpsToKbps(ad.bitrate));
            adAnalytics.reportAdMetric("Conviva.playback_avg_bitrate", bpsToKbps(ad.bitrate));
            reportAdPlaybackState(ConvivaSdkConstants.PlayerState.PLAYING);
        }
    }

    /**
     * A resumed ad goes through the start path; the ad-state check sends PLAYING again only if
     * another state was reported in between.
     */
    @Override
    protected void adResumeInternal(Ad ad) {
        adStartInternal(ad);
    }

    /**
     * The break ends when reporting is allowed or no ad analytics exist, and only if a position
     * was recorded. Otherwise the ad is just marked STOPPED. For example, after onBeforeRelease
     * with an ad up, the ad shows STOPPED while its analytics and break stay open.
     */
    @Override
    public void adStopInternal() {
        if (videoAnalytics == null) {
            return;
        }
        if (allowReportAdEnd || adAnalytics == null) {
            if (adPosition != null) {
                videoAnalytics.reportAdBreakEnded();
                if (adAnalytics != null) {
                    destroyAdAnalytics();
                    // Once the ad analytics are gone, content is reported as PLAYING again if the
                    // controller is already playing.
                    if (playerController != null && playerController.getPlayerState() == PlayerController.State.Playing) {
                        reportVideoPlaybackState(PLAYING);
                    }
                }
                // A postroll that ends sets the flag that blocks later content Buffering, Pausing
                // and Playing reports.
                postrollCompleted = (adPosition == ConvivaConstants.AdPosition.POSTROLL);
                adPosition = null;
                calculator.adEnd();
            }
        } else {
            reportAdPlaybackState(STOPPED);
        }
    }

    /**
     * Severity 2 maps to FATAL and anything else to WARNING. A fatal error reports the ad as
     * failed and then calls adStop(); a warning is sent as an ad error. Nothing is reported
     * without ad analytics.
     */
    @Override
    public void adErrorInternal(Ad ad, BranovexPlayerException exception) {
        ConvivaSdkConstants.ErrorSeverity severity;
        if (exception.getSeverity() == 2) {
            severity = ConvivaSdkConstants.ErrorSeverity.FATAL;
        } else {
            severity = ConvivaSdkConstants.ErrorSeverity.WARNING;
        }
        if (adAnalytics != null) {
            if (severity == ConvivaSdkConstants.ErrorSeverity.FATAL) {
                adAnalytics.reportAdFailed(exception.getMessage());
                adStop();
            } else {
                adAnalytics.reportAdError(exception.getMessage(), severity);
            }
        }
    }

    @Override
    public void adSkippedInternal() {
        // Skips are reported only while ad analytics exist.
        if (adAnalytics != null) {
            adAnalytics.reportAdSkipped();
        }
    }

    /**
     * Externally reported states go through the same handler as controller callbacks, so they get
     * the same ad-error check, ad-state and content-state handling.
     */
    @Override
    public void reportPlayerStateInternal(PlayerController.State state) {
        playerListener.onStateChanged(state);
    }

    /**
     * Positions 0, 1 and 2 map to pre-, mid- and postroll. Any other value gives null, which
     * leaves adPosition unset, so adStopInternal will not end that break.
     */
    @Nullable
    private ConvivaConstants.AdPosition getConvivaAdPosition(Ad ad) {
        switch (ad.position) {

            case 0:
                return ConvivaConstants.AdPosition.PREROLL;
            case 1:
                return ConvivaConstants.AdPosition.MIDROLL;
            case 2:
                return ConvivaConstants.AdPosition.POSTROLL;
            default:
                return null;
        }
    }

    /**
     * The same position mapping as labels for the ad info map; other positions give null, which is
     * stored as the position value.
     */
    @Nullable
    private String getConvivaAdString(Ad ad) {
        switch (ad.position) {
            case 0:
                return "Pre-roll";
            case 1:
                return "Mid-roll";
            case 2:
                return "Post-roll";
            default:
                return null;
        }
    }

    /**
     * streamType 0 is treated as server-side insertion and any other value as client-side.
     */
    private ConvivaSdkConstants.AdType getConvivaAdType(Ad ad) {
        if (ad.streamType == 0) {
            return ConvivaSdkConstants.AdType.SERVER_SIDE;
        } else {
            return ConvivaSdkConstants.AdType.CLIENT_SIDE;
        }
    }

    /**
     * Code and message are joined with a space: code "E1" with message "timeout" gives "E1
     * timeout", and a code with no message gives just the code. Only severity 2 is reported as
     * playback failed; other errors are only logged.
     */
    @Override
    public void sendErrorInternal(String code, String message, int severity) {
        if (videoAnalytics == null) {
            Log.w(TAG, "Video analytics is not initialized! Can not send error!");
            return;
        }
        if (code != null && message != null) {
            message = code + " " + message;
        }
        if (message == null && code != null) {
            message = code;
        }
        if (severity == 2) {
            videoAnalytics.reportPlaybackFailed(message);
        } else {
            Log.w(TAG, "Not sending non-fatal error: " + message);
        }
    }

    @Override
    public void seekStartInternal(long position) {
        if (videoAnalytics == null) {
            Log.w(TAG, "Video analytics is not initialized! Can not send seek start!");
            return;
        }
        seekStarted = true;
        // The position passes through us2s and is truncated to int before it is sent.
        videoAnalytics.reportPlaybackMetric("Conviva.playback_seek_started", (int) us2s(position));
        calculator.seekStart(position);
    }

    @Override
    public void seekEndInternal() {
        if (videoAnalytics == null) {
            Log.w(TAG, "Video analytics is not initialized! Can not send seek end!");
            return;
        }
        // A seekEnd with no reported start, such as the one from the Finished state, sends
        // nothing.
        if (seekStarted) {
            seekStarted = false;
            videoAnalytics.reportPlaybackMetric("Conviva.playback_seek_ended");
            calculator.seekEnd();
        }
    }

    @Override
    public void seekProcessedInternal() {
        // NO OP
    }

    /**
     * A fresh map is built on each call; it is sent at session start and on each item change.
     */
    @NonNull
    private static Map<String, Object> createPlayerInfo() {
        Map<String, Object> playerInfo = new HashMap<>();
        playerInfo.put("Conviva.framework", "BranovexPlayer");
        playerInfo.put("Conviva.frameworkVersion", PlayerSDK.getVersion());
        return playerInfo;
    }

    /**
     * Later puts overwrite earlier ones: extra-bundle keys are copied after the standard keys and
     * custom tags after them, so a custom tag named "Conviva.assetName" replaces the asset id.
     * metaData.extra is dereferenced, so it must not be null.
     */
    @NonNull
    private static Map<String, Object> createContentInfo(@NonNull PlayerController playerController, @NonNull AnalyticsMetaData metaData) {
        Bundle extra = metaData.extra.getBundle(ConvivaPlugin.EXTRA_CONVIVA_TOKEN);
        Map<String, Object> info = new HashMap<>();
        String url = getContentUrl(playerController);

        if (url != null) {
            info.put("Conviva.streamUrl", url);
        }
        if (metaData.assetId != null) {
            info.put("Conviva.assetName", metaData.assetId);
        }

        info.put("Conviva.isLive", metaData.live);
        String contentType = metaData.live ? "Live" : "VOD";
        info.put("c3.cm.contentType", contentType);
        String applicationName = extra != null ? extra.getString(META_KEY_APPLICATION_NAME, null) : null;
        if (applicationName != null) {
            info.put("Conviva.playerName", applicationName);
        }
        if (metaData.viewerId != null) {
            info.put("Conviva.viewerId", metaData.viewerId);
        }

        String defaultResource = extra != null ? extra.getString(META_KEY_DEFAULT_RESOURCE, null) : null;
        if (defaultResource != null) {
            info.put("Conviva.defaultResource", defaultResource);
        }

        // A negative controller duration falls back to metaData.durationSeconds.
        int duration = (int) us2s(playerController.getDuration());
        if (duration < 0) {
            duration = metaData.durationSeconds;
        }
        info.put("Conviva.duration", duration);
        // The frame rate comes from the selected video quality if it is positive, else from the
        // extra bundle, else 0.
        int frameRate = 0;
        VideoTrackQuality videoTrackQuality = playerController.getVideoQuality();
        if (videoTrackQuality != null) {
            frameRate = (int) videoTrackQuality.getFrameRate();
        }
        if (frameRate <= 0) {
            frameRate = extra != null ? extra.getInt(META_KEY_ENCODED_FRAMERATE, 0) : 0;
        }
        info.put("Conviva.encodedFrameRate", frameRate);

        PlayerConfig config = getPlayerConfig(playerController);

        // Any DRM configuration on the current item marks the content as encrypted; the value is
        // stored as the string "true" or "false".
        if (config != null && config.drmConfiguration != null) {
            info.put("encrypted", "true");
        } else {
            info.put("encrypted", "false");
        }
        if (metaData.assetId != null) {
            info.put("name", metaData.assetId);
        }
        // Extra keys other than the three mapped above are copied unchanged, and null values are
        // skipped.
        if (extra != null) {
            for (String key : extra.keySet()) {
                // Keys already mapped above are not copied again
                if (!key.equals(META_KEY_APPLICATION_NAME) && !key.equals(META_KEY_DEFAULT_RESOURCE) && !key.equals(META_KEY_ENCODED_FRAMERATE)) {
                    Object extraValue = extra.get(key);
                    if (extraValue != null) {
                        info.put(key, extraValue);
                    }
                }
            }
        }
        // Custom tags are applied last, so they override every key set above.
        Bundle customTags = metaData.extra.getBundle(ConvivaPlugin.EXTRA_CONVIVA_CUSTOM_TAGS);
        if (customTags != null) {
            for (String key : customTags.keySet()) {
                Object extraValue = customTags.get(key);
                if (extraValue != null) {
                    info.put(key, extraValue);
                }
            }
        }
        return info;
    }

    /**
     * lastAdState is reset so that this ad's first state is sent even if it equals the previous
     * ad's last state.
     */
    private void createAdAnalytics() {
        lastAdState = ConvivaSdkConstants.PlayerState.UNKNOWN;
        adAnalytics = ConvivaAnalytics.buildAdAnalytics(playerController.getContext(), videoAnalytics);
        adAnalytics.setAdPlayerInfo(createPlayerInfo());
    }

    /**
     * STOPPED is reported before reportAdEnded, while adAnalytics is still non-null, because
     * reportAdPlaybackState returns on null. Clearing currentAd stops checkForAdError and
     * onLoadError from reporting for this ad.
     */
    private void destroyAdAnalytics() {
        if (adAnalytics != null) {
            reportAdPlaybackState(STOPPED);
            adAnalytics.reportAdEnded();
            adAnalytics.release();
            adAnalytics = null;
            currentAd = null;
            currentAdReachedPlayState = false;
        }
    }

    /**
     * The stream URL prefers the asset URI and falls back to the tag URI; with neither set, no URL
     * is stored.
     */
    @NonNull
    private Map<String, Object> createAdInfo(Ad ad) {
        Map<String, Object> info = new HashMap<>();
        if (ad.adAssetUri != null) {
            info.put("Conviva.streamUrl", ad.adAssetUri);
        } else if (ad.adTagUri != null) {
            info.put("Conviva.streamUrl", ad.adTagUri);
        }
        if (ad.title == null) {
            info.put("Conviva.assetName", "Unknown"); // Use the title, or "Unknown" if it is not set
        } else {
            info.put("Conviva.assetName", ad.title);
        }
        int duration = (int) TimeUtils.ms2s(ad.durationMs);
        info.put("Conviva.duration", duration);
        info.put("Conviva.isLive", false);
        info.put("c3.ad.position", getConvivaAdString(ad));
        info.put("c3.ad.technology", getConvivaAdType(ad));
        // Ad tags are read only while a controller with metadata is attached; they can override
        // every key set above.
        if (playerController != null && getAnalyticsMetaData() != null) {
            AnalyticsMetaData metaData = getAnalyticsMetaData();
            Bundle adTags = metaData.extra.getBundle(ConvivaPlugin.EXTRA_CONVIVA_AD_TAGS);
            if (adTags != null) {
                for (String key : adTags.keySet()) {
                    Object extraValue = adTags.get(key);
                    if (extraValue != null) {
                        info.put(key, extraValue);
                    }
                }
                // Bundle.getString returns null when the key is absent, so the entry may be stored
                // as null.
                info.put("Conviva.defaultResource", adTags.getString(META_KEY_DEFAULT_RESOURCE));
            }
        }
        return info;
    }

    /**
     * Playlist controllers give their current item; other controllers give their own config.
     */
    @Nullable
    private static PlayerConfig getPlayerConfig(@NonNull PlayerController playerController) {
        if (playerController instanceof SingleControllerPlaylist) {
            return ((SingleControllerPlaylist) playerController).getCurrentItem();
        } else {
            return playerController.getPlayerConfig();
        }
    }

    /**
     * A playlist with no current item logs an error and returns null, which StreamingListener
     * treats as a missing URL.
     */
    @Nullable
    private static String getContentUrl(@NonNull PlayerController playerController) {
        String url;
        if (playerController instanceof SingleControllerPlaylist) {
            PlayerConfig current = ((SingleControllerPlaylist) playerController).getCurrentItem();
            if (current != null) {
                url = current.contentUrl;
            } else {
                Log.e(TAG, "Current item is null. Can't extract Url.");
                return null;
            }
        } else {
            url = playerController.getPath();
        }
        return url;
    }

    /**
     * Removes every listener that startInternal added, so events from this controller stop
     * reaching the session.
     */
    private void resetPlayerController() {
        if (playerController == null) {
            return;
        }
        playerController.removePlayerListener(playerListener);
        playerController.removeFormatChangeListener(formatListener);
        playerController.removeStreamingEventListener(streamingListener);
        if (playerController instanceof SingleControllerPlaylist) {
            ((SingleControllerPlaylist) playerController).removePlaylistListener(this);
        }
        IPlayerView playerView = playerController.getPlayerView();
        if (playerView != null && lifecycleListener != null) {
            playerView.getLifecycleDelegate().removeLifecycleListener(lifecycleListener);
        }
        playerController = null;
    }

    /**
     * Integer division by 1024 truncates: 1,000,000 bps becomes 976 kbps.
     */
    private int bpsToKbps(int bps) {
        return bps / 1024;
    }

    /**
     * Items are compared by reference. On a change, the previous item's playback is ended and then
     * content info, player info and a playback request are sent for the new one.
     */
    @Override
    public void onItemChange(@NonNull PlayerConfig config) {
        if (videoAnalytics == null) {
            return;
        }
        if (currentConfig == config) {
            // Same item, nothing to report
        } else {
            if (currentConfig != null) {
                videoAnalytics.reportPlaybackEnded();
            }
            // Set before the metadata check, so an item without metadata still counts as current
            // and is not reported on a repeat call.
            currentConfig = config;
            AnalyticsMetaData metaData = getAnalyticsMetaData();
            if (metaData == null) {
                Log.i(TAG, "No AnalyticsMetaData for current config");
                return;
            }
            contentInfo = createContentInfo(playerController, metaData);
            videoAnalytics.setPlayerInfo(createPlayerInfo());
            videoAnalytics.setContentInfo(contentInfo);
            videoAnalytics.reportPlaybackRequested();
        }
    }

    @Nullable
    private AnalyticsMetaData getAnalyticsMetaData() {
        // Reads the current playlist item or the controller config; null when no controller is
        // attached or there is no config.
        PlayerConfig config = (playerController != null) ? (playerController instanceof SingleControllerPlaylist) ? ((SingleControllerPlaylist) playerController).getCurrentItem() : playerController.getPlayerConfig() : null;
        return (config != null) ? config.analyticsMetaData : null;
    }

    /**
     * Ends the session at playlist end; the next startInternal builds a new analytics object.
     */
    @Override
    public void onPlaylistEnded() {
        reportVideoPlaybackState(STOPPED);
        destroy();
    }

    /**
     * Maps controller callbacks to content states, ad states, error reports and duration updates.
     */
    private class PlayerControllerListener extends AbstractPlayerListener {
        @Override
        public void onStateChanged(@NonNull PlayerController.State newState) {
            if (videoAnalytics == null) {
                return;
            }
            // The ad-error check runs before any state is reported, so a stalled ad is flagged as
            // soon as content plays.
            checkForAdError();

            if (playerController != null && adAnalytics != null) {
                // Handle special reports for Ads
                reportAdMetrics(newState);
            }
            // Handle states for Video
            switch (newState) {
                // Idle is reported to Conviva as STOPPED.
                case Idle:
                    reportVideoPlaybackState(STOPPED);
                    break;
                case Buffering:
                    if (!postrollCompleted) {
                        // Do not report buffering while doing a postroll transition
                        reportVideoPlaybackState(BUFFERING);
                    }
                    break;
                // Finished first closes any pending seek. Only non-playlist controllers end the
                // session here; playlist controllers end it in onPlaylistEnded.
                case Finished:
                    seekEnd();
                    if (!(playerController instanceof SingleControllerPlaylist)) {
                        reportVideoPlaybackState(STOPPED);
                        destroy();
                    }
                    break;
                case Pausing:
                    if (!postrollCompleted) {
                        // Do not report pause while doing a postroll transition
                        reportVideoPlaybackState(PAUSED);
                    }
                    break;
                case Playing:
                    if (!postrollCompleted) {
                        // Do not report playing while doing a postroll transition
                        reportVideoPlaybackState(PLAYING);
                    }
                    break;
                default:
                    break;
            }

            // The bitrate calculator is updated after every state change, whichever state it was.
            calculator.update();
        }

        @Override
        public void onFatalErrorOccurred(@NonNull BranovexPlayerException e) {
            // Types 36 and 31 are also passed to adError with no ad. Every fatal error is then
            // sent through sendError, which reports only severity 2.
            if (e.getType() == 36 || e.getType() == 31) {
                adError(null, e);
            }
            sendError(BranovexPlayerException.typeString(e.getType()), e.toString(), e.getSeverity());
        }

        @Override
        public void onDurationChanged(long duration) {
            // The duration is resent only when the stored value is an Integer that differs; for
            // example, a stored 0 with a new value of 3600 is sent.
            if (videoAnalytics == null) {
                return;
            }
            if (contentInfo != null) {
                int newDuration = (int) us2s(duration);
                Object oldDuration = contentInfo.get("Conviva.duration");
                if (oldDuration instanceof Integer && newDuration != (int) oldDuration) {
                    contentInfo.put("Conviva.duration", newDuration);
                    videoAnalytics.setContentInfo(contentInfo);
                }
            }
        }

        private void reportAdMetrics(@NonNull PlayerController.State newState) {
            // Ad states follow the controller only while allowReportAdEnd is true.
            if (adAnalytics != null && allowReportAdEnd) {
                switch (newState) {
                    case Buffering:
                        reportAdPlaybackState(BUFFERING);
                        break;
                    case Finished:
                        reportAdPlaybackState(STOPPED);
                        break;
                    case Playing:
                        reportAdPlaybackState(PLAYING);
                        break;
                    default:
                        break;
                }
            } else {
                // Ad state is handled by adStartInternal() and adStopInternal()
            }
        }

        private void checkForAdError() {
            // An ad of stream type 1 that never reached the playing state while the content
            // is playing again (and no ad is playing) is reported as an ad error.
            if (currentAd != null && currentAd.streamType == 1 && !currentAdReachedPlayState && playerController != null
                && !playerController.getAdInterface().isPlaying() && playerController.getPlayerState() == PlayerController.State.Playing) {
                BranovexPlayerException exception = new BranovexPlayerException(2, 16, "Loading Ad canceled because of an issue.");
                adError(currentAd, exception);
            }
        }

    }

    /**
     * Repeated states are dropped: PLAYING followed by PLAYING sends one report. The UNKNOWN start
     * value lets the first real state through.
     */
    private void reportVideoPlaybackState(ConvivaSdkConstants.PlayerState state) {
        if (videoAnalytics == null || lastVideoState == state) {
            return;
        }
        Log.d(TAG, "Report video state: " + state);
        lastVideoState = state;
        videoAnalytics.reportPlaybackMetric("Conviva.playback_state", state);
    }

    /**
     * Reporting PLAYING marks the current ad as having played, which checkForAdError reads.
     */
    private void reportAdPlaybackState(ConvivaSdkConstants.PlayerState state) {
        if (adAnalytics == null || lastAdState == state) {
            return;
        }

        Log.d(TAG, "Report Ad state: " + state);
        lastAdState = state;
        if (state == PLAYING) {
            currentAdReachedPlayState = true;
        }
        adAnalytics.reportAdMetric("Conviva.playback_state", state);
    }

    /**
     * Keeps the latest video and audio bitrates from format changes and the last values sent, so
     * only changes are reported.
     */
    private class FormatListener implements FormatChangeListener {
        private int videoBitrateBps;
        private int audioBitrateBps;
        private int lastReportedBps;
        /**
         * Starts at -1 so that the first known resolution always differs and is sent.
         */
        private int lastReportedWidthPx = -1;
        private int lastReportedHeightPx = -1;

        /**
         * A video format change updates bitrate, frame rate and resolution, then the calculator.
         */
        @Override
        public void onVideoFormatChange(@NonNull Format inputFormat, int trigger, long mediaTimeMs, @Nullable VideoTrackQuality trackQuality) {
            videoBitrateBps = inputFormat.bitrate;
            maybeReportBitrate();
            maybeReportEncodedFrameRate(inputFormat);
            maybeReportResolution(inputFormat);
            calculator.update();
        }

        @Override
        public void onAudioFormatChange(@NonNull Format inputFormat, int trigger, long mediaTimeMs) {
            audioBitrateBps = inputFormat.bitrate;
            maybeReportBitrate();
            calculator.update();
        }

        @Override
        public void onSubtitleFormatChange(@NonNull Format inputFormat, int trigger, long mediaTimeMs) {
            // NO OP
        }

        private void maybeReportEncodedFrameRate(@NonNull Format format) {
            if (videoAnalytics == null) {
                return;
            }
            // An unknown frame rate leaves the stored value as it is.
            if (format.frameRate == Format.NO_VALUE) {
                return;
            }
            if (contentInfo != null) {
                Object oldFrameRate = contentInfo.get("Conviva.encodedFrameRate");
                // The entry is replaced only when it already holds an Integer that differs; a new
                // rate of 30.0 over a stored 25 stores 30 and resends the map.
                if (oldFrameRate instanceof Integer && format.frameRate != (int) oldFrameRate) {
                    contentInfo.put("Conviva.encodedFrameRate", (int) format.frameRate);
                    videoAnalytics.setContentInfo(contentInfo);
                }
            }
        }

        private void maybeReportResolution(@NonNull Format format) {
            if (videoAnalytics == null) {
                return;
            }
            if (format.width == Format.NO_VALUE || format.height == Format.NO_VALUE) {
                return;
            }
            // Sent when either dimension changes: 1280x720 followed by 1920x1080 is reported, and
            // a second 1920x1080 is not.
            if (lastReportedWidthPx != format.width || lastReportedHeightPx != format.height) {
                videoAnalytics.reportPlaybackMetric("Conviva.playback_resolution", format.width, format.height);
                lastReportedWidthPx = format.width;
                lastReportedHeightPx = format.height;
            }
        }

        private void maybeReportBitrate() {
            if (playerController == null || videoAnalytics == null) {
                return;
            }
            AudioTrack audioTrack = playerController.getAudioTrack();
            VideoTrack videoTrack = playerController.getVideoTrack();
            // With both tracks selected, the report waits until both bitrates are known, so a
            // one-track partial sum is not sent.
            if ((audioTrack != null && videoTrack != null) && (videoBitrateBps <= 0 || audioBitrateBps <= 0)) {
                // Both tracks are selected, only report if both values are available
                return;
            }
            // Known parts are summed: 3,000,000 video plus 96,000 audio bps is 3,096,000 bps, sent
            // as 3023 kbps when it differs from the last sum.
            int actualBitrate = 0;
            if (videoBitrateBps > 0) {
                actualBitrate += videoBitrateBps;
            }
            if (audioBitrateBps > 0) {
                actualBitrate += audioBitrateBps;
            }
            if (actualBitrate > 0 && lastReportedBps != actualBitrate) {
                int bitrateKbps = bpsToKbps(actualBitrate);
                videoAnalytics.reportPlaybackMetric("Conviva.playback_bitrate", bitrateKbps);
                lastReportedBps = actualBitrate;
            }
        }
    }

    private class StreamingListener extends AbstractStreamingEventListener {

        @Override
        public void onLoadStarted(@NonNull DataSpec dataSpec, int dataType, int trackType, int trigger, @Nullable Format format,
                                  long mediaStartTimeMs, long mediaEndTimeMs, int currentAttempt, int maxAttempts,
                                  Map<String, List<String>> responseHeaders) {
            // The controller gives no content URL here, so the URI of a manifest load is used.
            // Each such load replaces the previous value.
            if (playerController != null && ConvivaAnalyticsSession.getContentUrl(playerController) == null && dataType == C.DATA_TYPE_MANIFEST) {
                // Initialize the stream url if not given
                if (videoAnalytics != null) {
                    // If no content info exists yet, it is built from the current metadata before
                    // the URL is added.
                    AnalyticsMetaData metaData = getAnalyticsMetaData();
                    if (contentInfo == null && metaData != null) {
                        contentInfo = createContentInfo(playerController, metaData);
                    }
                    if (contentInfo != null) {
                        contentInfo.put("Conviva.streamUrl", dataSpec.uri.toString());
                        videoAnalytics.setContentInfo(contentInfo);
                    }
                }
            }
        }

        @Override
        public void onLoadError(@NonNull DataSpec dataSpec, int dataType, int trackType, int trigger, @Nullable Format format,
                                long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded,
                                long loadDurationMs, int currentAttempt, int maxAttempts, Map<String, List<String>> responseHeaders,
                                @Nullable DownloadException error) {
            // A failed ad load while an ad is current is reported as a fatal ad error.
            if (currentAd != null && dataType == C.DATA_TYPE_AD) {
                BranovexPlayerException exception = new BranovexPlayerException(2, 16, "Loading Ad canceled due to network issues.");
                adError(currentAd, exception);
            }
        }

    }

    /**
     * Periodic metrics callback; the last buffer length and playhead start at -1, so the first
     * real values are sent.
     */
    private final class ICallbackImpl implements ConvivaExperienceAnalytics.ICallback {
        private long lastPlayHeadTimeMs = -1;
        private int lastBufferLengthMs = -1;

        @Override
        public void update() {
            // Locks the same monitor as startInternal, stopInternal, detachFromControllerInternal
            // and destroy, so the session fields are not swapped or cleared in the middle of an
            // update.
            synchronized (ConvivaAnalyticsSession.this) {
                if (videoAnalytics == null) {
                    return;
                }
                // Each value falls back to -1 when no controller or no video quality is available.
                int bufferLengthMs = getBufferLengthMs();
                long playHeadTimeMs = getPlayHeadTimeMs();
                int frameRate = getRenderedFrameRate();
                if (bufferLengthMs != lastBufferLengthMs) {
                    videoAnalytics.reportPlaybackMetric("Conviva.playback_buffer_length", bufferLengthMs);
                    lastBufferLengthMs = bufferLengthMs;
                }
                if (playHeadTimeMs != lastPlayHeadTimeMs) {
                    videoAnalytics.reportPlaybackMetric("Conviva.playback_head_time", playHeadTimeMs);
                    lastPlayHeadTimeMs = playHeadTimeMs;
                }
                // The frame rate is not compared with a last value; every known rate is sent on
                // each update.
                if (frameRate != -1) {
                    videoAnalytics.reportPlaybackMetric("Conviva.playback_frame_rate", frameRate);
                }

                // The average bitrate is updated and sent only while no ad is playing.
                if (playerController != null && !playerController.getAdInterface().isPlaying()) {
                    calculator.update();
                    videoAnalytics.reportPlaybackMetric("Conviva.playback_avg_bitrate", bpsToKbps(calculator.getAverageBitrate()));
                }
            }
        }

        @Override
        public void update(String s) {
            // Don't care
        }

        private long getPlayHeadTimeMs() {
            // The position passes through us2ms; -1 without a controller.
            return playerController != null ? us2ms(playerController.getPosition()) : -1;
        }

        private int getBufferLengthMs() {
            if (playerController != null) {
                // The pre-buffer time passes through us2ms and is truncated to int.
                return (int) us2ms(playerController.getPreBufferTime());
            }
            return -1;
        }

        private int getRenderedFrameRate() {
            if (playerController != null) {
                VideoTrackQuality videoTrackQuality = playerController.getVideoQuality();
                if (videoTrackQuality != null) {
                    return (int) videoTrackQuality.getFrameRate();
                }
            }
            return -1;
        }
    }

    /**
     * onPostStart turns on ad-end and ad-state reporting, and onBeforeRelease turns it off; the
     * other callbacks do nothing.
     */
    private final class ConvivaLifecycleListener implements PlayerViewLifecycleDelegate.LifecycleListener {

        @Override
        public void onPostStart() {
            allowReportAdEnd = true;
        }

        @Override
        public void onPostResume(@NonNull PlayerController controller) {

        }

        @Override
        public void onBeforeRelease(boolean backgroundPlayback) {
            allowReportAdEnd = false;
        }

        @Override
        public void onPostRelease(boolean backgroundPlayback) {

        }

        @Override
        public void onPostDestroy() {

        }
    }
}
