// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.android;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * A plug-in that the player SDK loads: registered with {@link PlayerSDK#register(Plugin)}, then
 * initialised.
 */
public abstract class Plugin {

    protected abstract void register();

    public abstract void init(Context applicationContext);

    public abstract String getId();

    /** Called when playback moves to a remote player; the plug-in may add to its config. */
    public void onRemotePlay(Bundle config, JSONObject remoteConfig) {
    }
}
