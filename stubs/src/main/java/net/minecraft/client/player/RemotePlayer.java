// Stand-in for Minecraft's client: another player as this client sees it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer implements IAnimatedPlayer {
    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Its server moves it; the client only follows. */
    @Override
    public boolean isControlledByLocalInstance() { return false; }
}
