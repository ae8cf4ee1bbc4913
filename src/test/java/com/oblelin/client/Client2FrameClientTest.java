/*
 * Checks that the mod's render layers receive vertices in real frames and that a mod renderer
 * takes over the first-person main hand. At the highest priority of each level render stage,
 * open() asks the shared buffer source for every watched layer and keeps each distinct buffer it
 * hands out. drawn() watches one layer, ticks frame by frame and ends as soon as one of those
 * buffers holds vertices. A lowest-priority hand listener, which also sees cancelled events,
 * records whether the main hand was cancelled. Both tests place the viewer with at() and always
 * return it through back().
 */
package com.oblelin.client;

import static com.oblelin.client.Client2InputClientTest.at;
import static com.oblelin.client.Client2InputClientTest.back;
import static com.oblelin.client.Client2InputClientTest.hold;
import static com.oblelin.client.Client2PoseClientTest.cast;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.oblelin.Host;
import com.oblelin.ObleLinCommon;
import com.oblelin.client.render.KingPaint;
import com.oblelin.entity.BlackAstaLogic;
import com.oblelin.entity.FiendEntity;
import com.oblelin.item.Enkidu;
import com.oblelin.registry.ModItems;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.CuriosStandIn;

/** The client parts reached and drawn in a frame. */
class Client2FrameClientTest {
    /** Layers watched in the current frame, with every buffer they were given. */
    static final Map<RenderType, Set<BufferBuilder>> PROBES = new LinkedHashMap<>();
    /** Whether the last main-hand frame was taken by a mod renderer. */
    static boolean handTaken;

    static {
        // Highest priority, so each stage's buffers are taken before other listeners draw into
        // them; a frame has several stages, so the same buffer is met many times.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, RenderLevelStageEvent.class, e -> open());
        // Lowest priority with cancelled events delivered, so the flag shows the cancel state
        // after every other listener has run.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderHandEvent.class, e -> {
            // Off-hand events are ignored, so the flag only ever describes the main hand.
            if (e.getHand() == InteractionHand.MAIN_HAND) handTaken = e.isCanceled();
        });
    }

    static void open() {
        var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // Only layers put in PROBES by drawn() are asked for, so outside drawn() the map is empty
        // and this does nothing.
        PROBES.forEach((type, given) -> given.add((BufferBuilder) buffers.getBuffer(type)));
    }

    /** Ticks until a frame sends vertices to the layer, at most the given ticks; true if one did. */
    static boolean drawn(RenderType type, int ticks) {
        PROBES.clear();
        // The set compares buffers by identity, so one buffer met at every stage is stored once.
        PROBES.put(type, Collections.newSetFromMap(new IdentityHashMap<>()));
        try {
            for (int i = 0; i < ticks; i++) {
                // Taking the buffer before the tick as well means a buffer handed out before the
                // first stage event is watched too.
                open();
                Host.tick(1);
                // A tick counts as drawn once any buffer seen so far holds vertices; drawn(type,
                // 20) returns true on the first such tick, or false after 20 ticks without one.
                if (PROBES.get(type).stream().anyMatch(buffer -> buffer.vertices > 0)) return true;
            }
            return false;
        } finally {
            // Cleared even when a tick throws, so no layer stays watched once drawn() returns.
            PROBES.clear();
        }
    }

    /**
     * The probe matches only when the renderer asks the buffer source for this same render type,
     * the eyes type of the sheet's texture.
     */
    static RenderType sheet(KingPaint.Sheet sheet) {
        return RenderType.eyes(sheet.texture);
    }

    @Test
    void kingOfHeroesGateAegisAndChainsDrawThroughKingPaint() {
        // Full King of Heroes armour, a fiend two blocks ahead, then three checks: the gate disc
        // after a blow, the chain glow once the fiend is bound, and the band once the viewer is
        // hurt.
        ServerPlayer viewer = at(16800);
        EquipmentSlot[] set = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        try {
            viewer.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.KING_OF_HEROES_HELMET.get()));
            viewer.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.KING_OF_HEROES_CHESTPLATE.get()));
            viewer.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.KING_OF_HEROES_LEGGINGS.get()));
            viewer.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.KING_OF_HEROES_BOOTS.get()));
            FiendEntity fiend = Client2InputClientTest.fiend(viewer, 2);
            // its blows would kill the viewer over this many ticks, and every later client test uses the viewer
            fiend.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(0);
            Host.tick(2);
            // One tick before any blow proves the disc is absent, so its later appearance comes
            // from the attack.
            assertTrue(!drawn(sheet(KingPaint.Sheet.DISC), 1), "no gate before the blow");
            viewer.attack(fiend);
            assertTrue(drawn(sheet(KingPaint.Sheet.DISC), 20), "the gate's portals");
            // Each round waits 11 ticks before attacking again, so binding gets at most 40 rounds
            // of 12 ticks.
            for (int i = 0; i < 40 && !Enkidu.holds(fiend); i++) {
                Host.tick(11);
                viewer.attack(fiend);
                Host.tick(1);
            }
            assertTrue(Enkidu.holds(fiend), "bound");
            assertTrue(drawn(sheet(KingPaint.Sheet.CHAIN_GLOW), 10), "Enkidu's chains");
            // No band before the viewer is hurt, so the next draw is caused by the hit.
            assertTrue(!drawn(sheet(KingPaint.Sheet.BAND), 1));
            viewer.hurt(viewer.damageSources().mobAttack(fiend), 12);
            assertTrue(drawn(sheet(KingPaint.Sheet.BAND), 10), "the Aegis round its wearer");
        } finally {
            // The armour comes off first, so the fading loop below waits for effects that are no
            // longer being refreshed.
            for (EquipmentSlot slot : set) viewer.setItemSlot(slot, ItemStack.EMPTY);
            // the ward, chains and gates fade before the viewer goes home
            for (int i = 0; i < 100 && (drawn(sheet(KingPaint.Sheet.BAND), 1) | drawn(sheet(KingPaint.Sheet.CHAIN_GLOW), 1)
                    | drawn(sheet(KingPaint.Sheet.DISC), 1)); i++) Host.tick(1);
            back(viewer);
        }
    }

    @Test
    void wornGrimoireBlackFormWingAndExcaliburHandDraw() {
        // First checks the hand renderer with an empty hand and then with Excalibur; next, in
        // third person, the worn grimoire and the Black form's wing.
        ServerPlayer viewer = at(17200);
        var mc = Minecraft.getInstance();
        try {
            // One tick gives a frame drawn with an empty hand, so handTaken describes that frame.
            Host.tick(1);
            assertTrue(!handTaken, "an empty hand is the game's");

            hold(viewer, new ItemStack(ModItems.EXCALIBUR.get()));
            Host.tick(2);
            assertTrue(handTaken, "Excalibur drawn in first person by its own hand");
            hold(viewer, ItemStack.EMPTY);

            // Third person puts the viewer's own body on screen, where a worn curio can be drawn.
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            assertTrue(CuriosStandIn.equip(viewer, new ItemStack(ModItems.ANTI_MAGIC_GRIMOIRE.get())));
            Host.tick(1);
            assertTrue(mc.getItemRenderer().lastStandIn.is(ModItems.ANTI_MAGIC_GRIMOIRE.get()), "worn grimoire drawn");
            assertTrue(drawn(ClientRenderClientTest.ITEMS, 1), "worn grimoire sent vertices");
            cast(viewer, "black_asta");
            assertTrue(drawn(RenderType.entityTranslucentEmissive(ObleLinCommon.id("textures/entity/black_asta/wing.png")), 100), "the form's wing");
            // The form is cancelled here so it ends inside the try, before back() tidies up.
            BlackAstaLogic.cancel(viewer);
        } finally {
            back(viewer);
        }
    }
}
