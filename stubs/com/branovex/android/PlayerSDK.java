// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.android;

import android.content.Context;

import com.branovex.android.player.PlayerControllerPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the registered plug-ins, one of each class; a later registration replaces an earlier one.
 */
public final class PlayerSDK {
    private static final Map<Class<?>, Plugin> plugins = new LinkedHashMap<>();
    private static final Map<Class<?>, PlayerControllerPlugin> controllerPlugins = new LinkedHashMap<>();

    private PlayerSDK() {
    }

    public static String getVersion() {
        return "1.0.0-standin";
    }

    /** Registers a plug-in, which registers its own parts in turn. */
    public static synchronized void register(Plugin plugin) {
        plugins.put(plugin.getClass(), plugin);
        plugin.register();
    }

    public static synchronized void register(PlayerControllerPlugin plugin) {
        controllerPlugins.put(plugin.getClass(), plugin);
    }

    /** Initialises every registered plug-in. */
    public static synchronized void init(Context applicationContext) {
        for (Plugin plugin : plugins.values()) {
            plugin.init(applicationContext);
        }
    }

    public static synchronized Plugin getPlugin(Class<? extends Plugin> pluginClass) {
        return plugins.get(pluginClass);
    }

    public static synchronized List<PlayerControllerPlugin> getControllerPlugins() {
        return new ArrayList<>(controllerPlugins.values());
    }
}
