// Stand-in for playerAnimator: a loaded player animation file, kept as read.
package dev.kosmx.playerAnim.core.data;

import com.google.gson.JsonObject;

public final class KeyframeAnimation {
    private final JsonObject data;

    public KeyframeAnimation(JsonObject data) {
        this.data = data;
    }

    public JsonObject getData() {
        return data;
    }
}
