// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.android.player;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** A controller that plays a playlist's items one after the other; the current item is its config. */
public class SingleControllerPlaylist extends PlayerController {
    private final List<PlaylistListener> playlistListeners = new ArrayList<>();

    public interface PlaylistListener {
        void onItemChange(PlayerConfig config);

        void onPlaylistEnded();
    }

    public SingleControllerPlaylist(Context context) {
        super(context);
    }

    public PlayerConfig getCurrentItem() {
        return playerConfig;
    }

    /** Moves on to the next item. */
    public void playItem(PlayerConfig item) {
        playerConfig = item;
        for (PlaylistListener listener : new ArrayList<>(playlistListeners)) {
            listener.onItemChange(item);
        }
    }

    public void endPlaylist() {
        for (PlaylistListener listener : new ArrayList<>(playlistListeners)) {
            listener.onPlaylistEnded();
        }
    }

    public void addPlaylistListener(PlaylistListener listener) {
        playlistListeners.add(listener);
    }

    public void removePlaylistListener(PlaylistListener listener) {
        playlistListeners.remove(listener);
    }
}
