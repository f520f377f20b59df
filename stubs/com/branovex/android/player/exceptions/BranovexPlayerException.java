// Stand-in of the player SDK (the host that loads this plug-in): a plain replacement, not its code.
package com.branovex.android.player.exceptions;

/** A player error with its severity (2 is fatal) and its type. */
public class BranovexPlayerException extends Exception {
    private final int severity;
    private final int type;

    public BranovexPlayerException(int severity, int type, String message) {
        super(message);
        this.severity = severity;
        this.type = type;
    }

    public int getSeverity() {
        return severity;
    }

    public int getType() {
        return type;
    }

    public static String typeString(int type) {
        return "ERROR_TYPE_" + type;
    }
}
