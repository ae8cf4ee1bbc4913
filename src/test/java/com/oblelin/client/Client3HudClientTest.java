/*
 * Checks that HUD parts are drawn from state the server sends: the Infinity field's edge tint and
 * the Berserker sign. Two RenderGuiEvent.Pre listeners, at the highest and lowest priority, take
 * the difference in the fill count, giving the fills other Pre listeners added that frame. A
 * lowest-priority Post listener reads how many vertices the frame left pending in the sign's
 * layer. The tests turn each state on, wait for it to reach the client, check the HUD, then turn
 * it off and check the HUD clears.
 */
package com.oblelin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelin.Host;
import com.oblelin.ObleLinCommon;
import com.oblelin.armor.BerserkerLogic;
import com.oblelin.client.render.FlatLayers;
import com.oblelin.entity.InfinityEntity;
import com.oblelin.entity.InfinityLogic;
import com.oblelin.registry.ModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

/** The Infinity edge and job 31's client half: HUD parts drawn from state the server sends. */
class Client3HudClientTest {
    /** Fills drawn under the vanilla HUD in the last frame, and that frame's HUD. */
    static int underFills;
    /**
     * GuiGraphics of the last Pre stage, read for the colour of its last fill.
     */
    static GuiGraphics under;
    /** Vertices of the Berserker sign the last frame's HUD drew. */
    static int sign;
    /**
     * pending is looked up by this render type, so it has to be the same type the sign is drawn
     * with.
     */
    static final RenderType SIGN = FlatLayers.blended(ObleLinCommon.id("textures/gui/berserker/sign.png"));

    static {
        // The first listener stores the count as the Pre stage begins, and the second replaces it
        // with the difference: 5 fills at the start and 9 at the end give underFills 4.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, RenderGuiEvent.Pre.class, e -> underFills = e.getGuiGraphics().fills);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RenderGuiEvent.Pre.class, e -> {
            underFills = e.getGuiGraphics().fills - underFills;
            under = e.getGuiGraphics();
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RenderGuiEvent.Post.class, e -> {
            var drawn = e.getGuiGraphics().bufferSource().pending.get(SIGN);
            // A layer with no pending buffer this frame counts as 0 vertices.
            sign = drawn == null ? 0 : drawn.vertices;
        });
    }

    @Test
    void infinityEdgeTintsTheScreenWhileTheFieldIsUp() {
        ServerPlayer viewer = Client2InputClientTest.at(18000);
        var mc = Minecraft.getInstance();
        try {
            Host.tick(1);
            assertEquals(0, underFills, "no edge without Infinity");
            ClientRenderClientTest.cast(viewer, "infinity");
            InfinityEntity field = null;
            // Waits up to 120 ticks until the client has the viewer's field and it has stopped
            // charging.
            for (int i = 0; i < 120 && (field == null || field.isCharging()); i++) {
                Host.tick(1);
                field = InfinityVisuals.fieldOf(mc.player);
            }
            assertNotNull(InfinityLogic.of(viewer), "the field is up on the server");
            assertNotNull(field, "the field reached the client");
            assertFalse(field.isCharging(), "the field spread on the client");
            // One more tick gives a frame drawn with the field spread.
            Host.tick(1);
            assertTrue(underFills > 0, "edge drawn");
            // The alpha byte is masked off, so only the RGB colour of the last fill is compared.
            assertEquals(0x9FD8FF, under.lastColor & 0xFFFFFF, "pale blue edge");
            InfinityLogic.end(InfinityLogic.of(viewer), false);
            // Two ticks for the end to reach the client and for a frame to be drawn without the
            // field.
            Host.tick(2);
            assertNull(InfinityVisuals.fieldOf(mc.player), "the field left the client");
            assertEquals(0, underFills, "edge gone");
        } finally {
            InfinityEntity up = InfinityLogic.of(viewer);
            // Ends the field only if it is still up, for example after a failed assert.
            if (up != null) InfinityLogic.end(up, false);
            Client2InputClientTest.back(viewer);
        }
    }

    @Test
    void berserkerRageReachesTheClientAndItsSignDraws() {
        ServerPlayer viewer = Client2InputClientTest.at(18500);
        // Maximum health of 100 lets the viewer take the 25 points of hits below without dying.
        viewer.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        viewer.setHealth(100);
        try {
            Item[] set = {ModItems.BERSERKER_HELMET.get(), ModItems.BERSERKER_CHESTPLATE.get(), ModItems.BERSERKER_LEGGINGS.get(), ModItems.BERSERKER_BOOTS.get()};
            EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
            for (int i = 0; i < 4; i++) viewer.setItemSlot(slots[i], new ItemStack(set[i]));
            Host.tick(2);
            assertEquals(0, sign, "no sign before a fight");
            // 25 points of hits raise rage to 100, which starts the fury
            viewer.hurt(viewer.damageSources().generic(), 10);
            Host.tick(11);
            // 10 points of hits are expected to raise the client's rage above 30 without starting
            // the fury.
            assertTrue(BerserkerClient.rage > 30 && BerserkerClient.berserk == 0, "rage synced: " + BerserkerClient.rage);
            // Another 15 points brings the total to 25, which starts the fury on the server.
            viewer.hurt(viewer.damageSources().generic(), 15);
            Host.tick(1);
            assertTrue(BerserkerLogic.active(viewer));
            assertTrue(BerserkerClient.berserk > 0, "fury synced");
            // Ten ticks of fury before the sign is expected in a frame.
            Host.tick(10);
            assertTrue(sign > 0, "sign drawn while raging");
            BerserkerLogic.died(viewer);
            Host.tick(1);
            assertEquals(0, BerserkerClient.berserk, "reset synced");
        } finally {
            // Called again in the finally, so rage is reset even when an assert failed.
            BerserkerLogic.died(viewer);
            for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
                viewer.setItemSlot(slot, ItemStack.EMPTY);
            // Maximum health goes back to the player's default of 20 before back() heals to full.
            viewer.getAttribute(Attributes.MAX_HEALTH).setBaseValue(20);
            Client2InputClientTest.back(viewer);
        }
    }
}
