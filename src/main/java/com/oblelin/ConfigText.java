/*
 * Turns the config keys' notes into file comments. The notes are written in full sentences but are
 * stored without their closing full stop, so each comment gets one here.
 */
package com.oblelin;

public final class ConfigText {

    private ConfigText() {}

    /** The note as a finished sentence: a full stop is added unless it already ends in one. */
    public static String sentence(String note) {
        String text = note.strip();
        if (text.isEmpty() || text.endsWith(".") || text.endsWith("!") || text.endsWith("?"))
            return text;
        return text + ".";
    }
}
