// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.android.player;

import com.branovex.android.player.exceptions.BranovexPlayerException;

/** A controller's player events; each does nothing unless overridden. Times are in microseconds. */
public abstract class AbstractPlayerListener {

    public void onStateChanged(PlayerController.State newState) {
    }

    public void onFatalErrorOccurred(BranovexPlayerException e) {
    }

    public void onDurationChanged(long duration) {
    }
}
