// Stand-in for Minecraft: a styled run of text, as produced by font line splitting.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {

    boolean accept(Sink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); i++) if (!sink.accept(i, style, text.charAt(i))) return false;
            return true;
        };
    }

    interface Sink {
        boolean accept(int index, Style style, int codePoint);
    }
}
