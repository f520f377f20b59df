// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.android.adverts;

/** The controller's ad player, as far as the plug-in asks it. */
public class AdInterface {
    public boolean playing;

    public boolean isPlaying() {
        return playing;
    }
}
