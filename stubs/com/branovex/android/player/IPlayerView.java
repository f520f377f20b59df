// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.android.player;

/** The view that shows a controller's video. */
public interface IPlayerView {
    PlayerViewLifecycleDelegate getLifecycleDelegate();
}
