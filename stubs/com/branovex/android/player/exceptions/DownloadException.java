// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.android.player.exceptions;

/** A failed load. */
public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }
}
