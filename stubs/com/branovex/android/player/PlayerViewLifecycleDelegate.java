// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.android.player;

import java.util.ArrayList;
import java.util.List;

/** Tells its listeners of the steps in a player view's lifecycle that the host plays. */
public class PlayerViewLifecycleDelegate {
    private final List<LifecycleListener> listeners = new ArrayList<>();

    public interface LifecycleListener {
        void onPostStart();

        void onPostResume(PlayerController controller);

        void onBeforeRelease(boolean backgroundPlayback);

        void onPostRelease(boolean backgroundPlayback);

        void onPostDestroy();
    }

    public void addLifecycleListener(LifecycleListener listener) {
        listeners.add(listener);
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        listeners.remove(listener);
    }

    public void postStart() {
        for (LifecycleListener listener : new ArrayList<>(listeners)) {
            listener.onPostStart();
        }
    }

    public void beforeRelease(boolean backgroundPlayback) {
        for (LifecycleListener listener : new ArrayList<>(listeners)) {
            listener.onBeforeRelease(backgroundPlayback);
        }
    }
}
