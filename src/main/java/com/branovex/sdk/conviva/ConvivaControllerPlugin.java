/*
 * Supplies the player with a plugin whose create call builds a new ConvivaAnalyticsSession each
 * time, leaving the given controller unused.
 */
package com.branovex.sdk.conviva;

import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;

class ConvivaControllerPlugin implements PlayerControllerPlugin {
    @Nullable
    @Override
    public Component create(PlayerController playerController) {
        return new ConvivaAnalyticsSession();
    }
}
