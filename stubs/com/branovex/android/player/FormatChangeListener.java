// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.android.player;

import com.branovex.android.player.models.VideoTrackQuality;
import com.google.android.exoplayer2.Format;

/** A controller's changes of the played formats. */
public interface FormatChangeListener {

    void onVideoFormatChange(Format inputFormat, int trigger, long mediaTimeMs, VideoTrackQuality trackQuality);

    void onAudioFormatChange(Format inputFormat, int trigger, long mediaTimeMs);

    void onSubtitleFormatChange(Format inputFormat, int trigger, long mediaTimeMs);
}
