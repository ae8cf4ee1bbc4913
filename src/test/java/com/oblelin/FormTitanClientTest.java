/*
 * Drives an Attack Titan through the messages a rider's client sends, using the shared viewer
 * player from Host.viewer(). It forms the titan, checks that using an item while riding is refused
 * with an action-bar notice, then sends ATTACK, HEAVY and two LEAVE_HELD/LEAVE_LET_GO rounds
 * through TitanNet. Each step is checked against the 500-health fiend or the titan's phase. The
 * last steps restore the viewer, because InfraClientTest reuses the same player.
 */
package com.oblelin;

import static org.junit.jupiter.api.Assertions.*;

import com.oblelin.entity.FiendEntity;
import com.oblelin.registry.ModItems;
import com.oblelin.titan.RiddenTitan;
import com.oblelin.titan.TitanAction;
import com.oblelin.titan.TitanMessage;
import com.oblelin.titan.TitanPhase;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.CuriosStandIn;

class FormTitanClientTest {
    @Test
    void riderInputReachesTheTitan() {
        ServerPlayer player = Host.viewer();
        Host.floor(4000, 0, 16);
        player.connection.teleport(4000.5, 64, 0.5, 0, 0);
        MagicData.getPlayerMagicData(player).setMana(10_000);
        RiddenTitan titan = FormTitanTest.titan(player, ModItems.ATTACK_TITAN_SERUM.get());
        FiendEntity fiend = FormTitanTest.fiend(player.getX(), player.getZ() + 5);
        // The loop's update clause runs i++ and Host.tick(1) together, so each of the 20 uses is
        // followed by one server tick.
        for (int i = 0; i < 20; i++, Host.tick(1)) player.gameMode.useItem(player, Host.level(), new ItemStack(ModItems.BLACK_CLOVER.get()), InteractionHand.MAIN_HAND);
        // Only an overlay (action-bar) system chat packet with exactly this text counts; a normal
        // chat line with the same words would not pass.
        assertTrue(player.connection.sentStandIn().stream().anyMatch(s -> s instanceof ClientboundSystemChatPacket chat && chat.overlay()
                && chat.content().getString().equals("You cannot do that while riding a titan")), "form-lock notice");
        TitanNet.toServer(TitanMessage.of(TitanAction.ATTACK));
        Host.tick(30);
        float afterJab = fiend.getHealth();
        // 500 is the health FormTitanTest.fiend sets, so any damage from the jab passes.
        assertTrue(afterJab < 500, "attack click");
        TitanNet.toServer(TitanMessage.of(TitanAction.HEAVY));
        Host.tick(40);
        assertTrue(fiend.getHealth() < afterJab, "heavy click");
        TitanNet.toServer(TitanMessage.of(TitanAction.LEAVE_HELD));
        Host.tick(30);
        TitanNet.toServer(TitanMessage.of(TitanAction.LEAVE_LET_GO));
        // A 30-tick hold released early must leave the titan ALIVE; only the longer 70-tick hold
        // below is expected to start DYING.
        Host.tick(10);
        assertEquals(TitanPhase.ALIVE, titan.phase(), "a short hold does nothing");
        TitanNet.toServer(TitanMessage.of(TitanAction.LEAVE_HELD));
        Host.tick(70);
        assertEquals(TitanPhase.DYING, titan.phase(), "held sneak leaves");
        // A further 110 ticks lets the DYING phase finish, after which the player must have no
        // vehicle.
        Host.tick(110);
        assertNull(player.getVehicle());
        // Releases the second hold, which was never let go.
        TitanNet.toServer(TitanMessage.of(TitanAction.LEAVE_LET_GO));
        // Empties the first stack of the "curio" slot type, clearing what FormTitanTest.titan
        // equipped so the viewer starts later tests without it.
        CuriosStandIn.inventory(player).getCurios().get("curio").getStacks().setStackInSlot(0, ItemStack.EMPTY);
        fiend.discard();
        player.connection.teleport(0.5, 64, 0.5, 0, 0);
        Host.tick(1);
    }
}
