package com.oblelin.item;

import static org.junit.jupiter.api.Assertions.*;

import com.oblelin.CrescentRoseNet;
import com.oblelin.Host;
import com.oblelin.client.CrescentRoseVisuals;
import com.oblelin.client.ExcaliburVisuals;
import com.oblelin.registry.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * Excalibur's and the Crescent Rose's messages carry the writer's values to the client's reader; another player's swing
 * shows on the client, and the server cuts along the Petal Burst the client moves.
 */
class ItemNetClientTest {
    @Test
    void excaliburHitAndRifleShotReachTheClient() {
        ServerPlayer me = Host.viewer();
        Host.floor(6600, 0, 8);
        me.connection.teleport(6600.5, 64, 0.5, -90, 0);
        ServerPlayer victim = ItemJobsTest.tough("NetVictim", 6603, 0);
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.EXCALIBUR.get()));
        Host.tick(25);
        me.attack(victim);
        Host.tick(2);
        ExcaliburVisuals.Landed landed = ExcaliburVisuals.landed(me.getId());
        assertEquals(0, landed.step());
        assertEquals(victim.getId(), landed.victim());

        ItemStack rose = new ItemStack(ModItems.CRESCENT_ROSE.get());
        CrescentRoseItem.shift(rose, true, Host.level().getGameTime() - 200);
        me.setItemInHand(InteractionHand.MAIN_HAND, rose);
        Host.tick(20);
        float before = victim.getHealth();
        CrescentRoseNet.fire();
        Host.tick(1);
        assertTrue(victim.getHealth() < before, "shot lands");
        assertTrue(CrescentRoseVisuals.recoil(me.getId(), 0) > 0.3f, CrescentRoseVisuals.state(me.getId()));
        // The recoil of the shot pushes the shooter back along it, by the kick the server sent.
        assertTrue(Minecraft.getInstance().player.getDeltaMovement().x < 0);

        // Another player's swing shows on this client, on its remote player.
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CRESCENT_ROSE.get()));
        victim.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CRESCENT_ROSE.get()));
        Host.tick(25);
        victim.swing(InteractionHand.MAIN_HAND);
        Host.tick(1);
        assertTrue(CrescentRoseVisuals.cut(victim.getId()) >= 0, CrescentRoseVisuals.state(victim.getId()));
        // Petal Burst moves the client; the server cuts along the path its movement reports.
        before = victim.getHealth();
        victim.teleportTo(me.getX() + 2.5, 64, 0.5); // back in the way, after the shot's push
        me.gameMode.useItem(me, Host.level(), me.getMainHandItem(), InteractionHand.MAIN_HAND);
        Host.tick(6);
        assertTrue(victim.getHealth() < before, "cut on the way");
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Host.logout(victim);
    }
}
