// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.android.player;

import com.branovex.android.player.exceptions.DownloadException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.List;
import java.util.Map;

/** A controller's loads; each does nothing unless overridden. */
public abstract class AbstractStreamingEventListener {

    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, int trigger, Format format,
                              long mediaStartTimeMs, long mediaEndTimeMs, int currentAttempt, int maxAttempts,
                              Map<String, List<String>> responseHeaders) {
    }

    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, int trigger, Format format,
                            long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded,
                            long loadDurationMs, int currentAttempt, int maxAttempts,
                            Map<String, List<String>> responseHeaders, DownloadException error) {
    }
}
