// Stand-in for Minecraft's client: a player as the client sees it, with a skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    private PlayerSkin skin;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0, profile);
        boolean slim = (profile.getId().hashCode() & 1) == 1;
        skin = new PlayerSkin(ResourceLocation.withDefaultNamespace(slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png"),
                slim ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE);
    }

    /**
     * Always false here, as is isCreative; Minecraft's client player reads both from the game mode
     * in its player info.
     */
    @Override
    public boolean isSpectator() {
        return false;
    }

    @Override
    public boolean isCreative() {
        return false;
    }

    public PlayerSkin getSkin() {
        return skin;
    }

    public void setSkinStandIn(PlayerSkin skin) {
        this.skin = skin;
    }
}
