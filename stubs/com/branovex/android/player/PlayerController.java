// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.android.player;

import android.content.Context;

import com.branovex.analytics.AnalyticsSession;
import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.utils.TimeUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A player. Each registered {@link PlayerControllerPlugin} gives it a component when it is made.
 * The values below are set by the host; the event methods tell the listeners.
 * Times are in microseconds.
 */
public class PlayerController {
    public enum State { Idle, Buffering, Playing, Pausing, Finished }

    private final Context context;
    private final List<PlayerControllerPlugin.Component> components = new ArrayList<>();
    private final List<AbstractPlayerListener> playerListeners = new ArrayList<>();
    private final List<FormatChangeListener> formatListeners = new ArrayList<>();
    private final List<AbstractStreamingEventListener> streamingListeners = new ArrayList<>();

    public AudioTrack audioTrack;
    public VideoTrack videoTrack;
    public VideoTrackQuality videoQuality;
    public IPlayerView playerView;
    public long position;
    public long preBufferTime;
    public String path;
    public PlayerConfig playerConfig;
    public final AdInterface adInterface = new AdInterface();
    private State playerState = State.Idle;
    private long duration = C.TIME_UNSET;

    public PlayerController(Context context) {
        this.context = context;
        for (PlayerControllerPlugin plugin : PlayerSDK.getControllerPlugins()) {
            PlayerControllerPlugin.Component component = plugin.create(this);
            if (component != null) {
                components.add(component);
            }
        }
    }

    /** The component whose id() is the given class, or null. */
    public <T extends PlayerControllerPlugin.Component> T getComponent(Class<T> id) {
        for (PlayerControllerPlugin.Component component : components) {
            if (component.id() == id) {
                return id.cast(component);
            }
        }
        return null;
    }

    /** Opens a config and starts each analytics session with its metadata. */
    public void open(PlayerConfig config) {
        playerConfig = config;
        path = config.contentUrl;
        for (PlayerControllerPlugin.Component component : components) {
            if (component instanceof AnalyticsSession && config.analyticsMetaData != null) {
                ((AnalyticsSession) component).start(this, config.analyticsMetaData);
            }
        }
    }

    /** Releases each analytics session. */
    public void release() {
        for (PlayerControllerPlugin.Component component : components) {
            if (component instanceof AnalyticsSession) {
                ((AnalyticsSession) component).release();
            }
        }
    }

    public void setPlayerState(State state) {
        playerState = state;
        for (AbstractPlayerListener listener : new ArrayList<>(playerListeners)) {
            listener.onStateChanged(state);
        }
    }

    public void setDuration(long duration) {
        this.duration = duration;
        for (AbstractPlayerListener listener : new ArrayList<>(playerListeners)) {
            listener.onDurationChanged(duration);
        }
    }

    public void fatalError(BranovexPlayerException error) {
        for (AbstractPlayerListener listener : new ArrayList<>(playerListeners)) {
            listener.onFatalErrorOccurred(error);
        }
    }

    public void videoFormatChanged(Format format, VideoTrackQuality quality) {
        videoQuality = quality;
        for (FormatChangeListener listener : new ArrayList<>(formatListeners)) {
            listener.onVideoFormatChange(format, C.SELECTION_REASON_UNKNOWN, TimeUtils.us2ms(position), quality);
        }
    }

    public void audioFormatChanged(Format format) {
        for (FormatChangeListener listener : new ArrayList<>(formatListeners)) {
            listener.onAudioFormatChange(format, C.SELECTION_REASON_UNKNOWN, TimeUtils.us2ms(position));
        }
    }

    public void loadStarted(DataSpec dataSpec, int dataType) {
        for (AbstractStreamingEventListener listener : new ArrayList<>(streamingListeners)) {
            listener.onLoadStarted(dataSpec, dataType, C.TRACK_TYPE_UNKNOWN, C.SELECTION_REASON_UNKNOWN, null,
                    C.TIME_UNSET, C.TIME_UNSET, 1, 1, Collections.emptyMap());
        }
    }

    public void loadError(DataSpec dataSpec, int dataType, DownloadException error) {
        for (AbstractStreamingEventListener listener : new ArrayList<>(streamingListeners)) {
            listener.onLoadError(dataSpec, dataType, C.TRACK_TYPE_UNKNOWN, C.SELECTION_REASON_UNKNOWN, null,
                    C.TIME_UNSET, C.TIME_UNSET, 0, 0, 0, 1, 1, Collections.emptyMap(), error);
        }
    }

    public Context getContext() {
        return context;
    }

    public AudioTrack getAudioTrack() {
        return audioTrack;
    }

    public VideoTrack getVideoTrack() {
        return videoTrack;
    }

    public VideoTrackQuality getVideoQuality() {
        return videoQuality;
    }

    public IPlayerView getPlayerView() {
        return playerView;
    }

    public State getPlayerState() {
        return playerState;
    }

    public long getPosition() {
        return position;
    }

    public long getDuration() {
        return duration;
    }

    public long getPreBufferTime() {
        return preBufferTime;
    }

    public String getPath() {
        return path;
    }

    public PlayerConfig getPlayerConfig() {
        return playerConfig;
    }

    public AdInterface getAdInterface() {
        return adInterface;
    }

    public void addPlayerListener(AbstractPlayerListener listener) {
        playerListeners.add(listener);
    }

    public void removePlayerListener(AbstractPlayerListener listener) {
        playerListeners.remove(listener);
    }

    public void addFormatChangeListener(FormatChangeListener listener) {
        formatListeners.add(listener);
    }

    public void removeFormatChangeListener(FormatChangeListener listener) {
        formatListeners.remove(listener);
    }

    public void addStreamingEventListener(AbstractStreamingEventListener listener) {
        streamingListeners.add(listener);
    }

    public void removeStreamingEventListener(AbstractStreamingEventListener listener) {
        streamingListeners.remove(listener);
    }
}
