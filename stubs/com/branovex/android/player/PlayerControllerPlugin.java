// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.android.player;

import android.os.Bundle;

/** Gives each new player controller a component of its own. */
public interface PlayerControllerPlugin {

    Component create(PlayerController playerController);

    interface Component {
        Class id();

        void onDestroy(PlayerController controller);

        void onOpenBundle(PlayerController controller, Bundle bundle);

        void onOpenState(PlayerController controller, PlayerConfig item);
    }
}
