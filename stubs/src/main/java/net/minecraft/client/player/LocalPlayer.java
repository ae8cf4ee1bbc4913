// Stand-in for Minecraft's client: the player this client controls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer implements IAnimatedPlayer {
    public Input input = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }
}
