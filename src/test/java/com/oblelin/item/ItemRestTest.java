/*
 * Checks three features on a running host. World Cutting Slash stops at a target cap set in its
 * spell JSON file, and the Mahoraga wheel raises its damage. Enkidu chains are bound by a King
 * wearer's melee and spell hits, with chance and cooldown read from KingConfig. A titan rider's
 * item uses and attacks are refused with an overlay notice. Each test places its own targets with
 * dummy(), and any file or config value it changes is written back in a finally block.
 */
package com.oblelin.item;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oblelin.ConfigFolder;
import com.oblelin.Host;
import com.oblelin.KingConfig;
import com.oblelin.entity.FiendEntity;
import com.oblelin.entity.WorldCutEntity;
import com.oblelin.registry.AnimeSpells;
import com.oblelin.registry.ModEntities;
import com.oblelin.registry.ModItems;
import com.oblelin.spells.WorldCuttingSlashSpell;
import com.oblelin.titan.RiddenTitan;
import com.oblelin.titan.TitanPhase;
import io.redspace.ironsspellbooks.api.config.SpellConfigManager;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.CuriosStandIn;

/** Jobs 19 and 29 (the target cap, the wheel's power), 28 (Enkidu) and 6 (the titan's form lock). */
class ItemRestTest {
    /** A still Fiend with the given health at (x, 64, z). */
    static FiendEntity dummy(double x, double z, float health) {
        FiendEntity mob = ModEntities.BERSERK_FIEND.get().create(Host.level());
        // NoAI is switched on by saving the new mob to a tag, setting the flag and loading the tag
        // back, so the target stays where it is put.
        CompoundTag tag = mob.saveWithoutId(new CompoundTag());
        tag.putBoolean("NoAI", true);
        mob.load(tag);
        // The base max health is raised before the health, because setHealth is held under the
        // current maximum.
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        mob.setHealth(health);
        mob.moveTo(x, 64, z, 0, 0);
        Host.level().addFreshEntity(mob);
        return mob;
    }

    @Test
    void worldCutStopsAtItsTargetCapAndTheWheelRaisesItsPower() throws Exception {
        Host.floor(14000, 10, 30);
        ServerPlayer p = Host.player("t8cut", 14000, 0);
        // The spell's JSON file is read as raw text, and that text is kept so the finally block
        // can write it back.
        Path file = SpellConfigManager.getSpellConfigDir().toPath().resolve(ConfigFolder.FOLDER).resolve("world_cutting_slash.json");
        String was = Files.readString(file);
        try {
            JsonObject json = JsonParser.parseString(was).getAsJsonObject();
            // A cap of 2 with three mobs set out means exactly one must be left unhit.
            json.addProperty("hyper_n_hieis_shenanigans:max_targets", 2.0);
            Files.writeString(file, json.toString());
            CuriosStandIn.equip(p, new ItemStack(ModItems.MAHORAGA_WHEEL.get()));
            // Three still fiends with 1000 health stand at x 13996.5, 14000.5 and 14004.5, all at
            // z 12.5.
            FiendEntity[] mobs = {dummy(13996.5, 12.5, 1000), dummy(14000.5, 12.5, 1000), dummy(14004.5, 12.5, 1000)};
            assertTrue(Host.cast(p, "world_cutting_slash", 1));
            Host.tick(3);
            // The cut entity is found within 4 blocks of the caster 3 ticks after the cast. The
            // casting is then waited out, and 40 more ticks let the cut finish hitting.
            WorldCutEntity cut = Host.level().getEntitiesOfClass(WorldCutEntity.class, new AABB(p.blockPosition()).inflate(4)).get(0);
            while (MagicData.getPlayerMagicData(p).isCasting()) Host.tick(1);
            Host.tick(40);
            assertEquals(2, cut.hitTargets().size());
            int cutDown = 0;
            for (FiendEntity m : mobs) if (m.getHealth() < 1000) cutDown++;
            assertEquals(2, cutDown);
            // The wheel's extra level carries the configured 10 power a level on top of the base 45.
            WorldCuttingSlashSpell spell = (WorldCuttingSlashSpell) AnimeSpells.WORLD_CUTTING_SLASH.get();
            // spell.getDamage(1, p) is the level-1 damage of 45, so the ratio should be 55 / 45,
            // about 1.222.
            assertEquals(55.0 / 45.0, cut.getDamage() / spell.getDamage(1, p), 1e-5);
            for (FiendEntity m : mobs) m.discard();
        } finally {
            Files.writeString(file, was);
            Host.logout(p);
        }
    }

    static boolean held(FiendEntity mob) {
        // A mob counts as held only when Enkidu reports it and its movement speed is exactly 0.
        return Enkidu.holds(mob) && mob.getAttributeValue(Attributes.MOVEMENT_SPEED) == 0;
    }

    @Test
    void enkiduChainsOnHitsAndOnSpellHitsAfterItsCooldown() throws Exception {
        // Only the text from before the first edit is kept. Both values are in the same file, so
        // restoring that text undoes the chance and the cooldown edit together.
        String before = ItemMoreTest.edit(KingConfig.SPEC, KingKey.KOH_ENKIDU_CHANCE.section, KingKey.KOH_ENKIDU_CHANCE.name, 100.0);
        ItemMoreTest.edit(KingConfig.SPEC, KingKey.KOH_ENKIDU_COOLDOWN.section, KingKey.KOH_ENKIDU_COOLDOWN.name, 1.0);
        Host.floor(14200, 10, 20);
        ServerPlayer p = Host.player("t8king", 14200, 0);
        try {
            ItemJobsTest.wearKing(p);
            FiendEntity first = dummy(14200.5, 2.5, 400), second = dummy(14201.5, 2.5, 400);
            // 25 ticks give the player's attack cooldown time to recover before the first blow.
            Host.tick(25);
            p.attack(first);
            Host.tick(1);
            assertTrue(held(first), "a hit chains what it struck");
            // Within the cooldown another hit binds nothing.
            p.attack(second);
            Host.tick(1);
            assertFalse(Enkidu.holds(second));
            Host.tick(40);
            assertFalse(Enkidu.holds(first), "the chains let go");
            assertTrue(first.getAttributeValue(Attributes.MOVEMENT_SPEED) > 0);
            first.discard();
            second.discard();
            // A spell's hit is a blow of the wearer's too.
            FiendEntity far = dummy(14200.5, 12.5, 400);
            // With yaw 0 the player faces +z toward the far fiend 12 blocks away. The loop gives
            // the blast at most 80 ticks to land and bind.
            p.moveTo(14200.5, 64, 0.5, 0, 0);
            assertTrue(Host.cast(p, "gaster_blaster", 1));
            for (int i = 0; i < 80 && !Enkidu.holds(far); i++) Host.tick(1);
            assertTrue(far.getHealth() < 400 && held(far), "the blaster's hit chains");
            far.discard();
        } finally {
            ItemMoreTest.restore(KingConfig.SPEC, before);
            Host.logout(p);
        }
    }

    @Test
    void titanRiderIsRefusedClicksAndAttacksWithANotice() {
        ServerPlayer p = Host.player("t8titan", 14400, 0);
        assertTrue(CuriosStandIn.equip(p, new ItemStack(ModItems.ATTACK_TITAN_SERUM.get())));
        assertTrue(Host.cast(p, "titan_transformation", 1));
        RiddenTitan titan = (RiddenTitan) p.getVehicle();
        // The transformation gets up to 400 ticks to reach ALIVE before the checks.
        for (int i = 0; i < 400 && titan.phase() != TitanPhase.ALIVE; i++) Host.tick(1);
        assertEquals(TitanPhase.ALIVE, titan.phase());
        FiendEntity mob = dummy(14400.5, 3.5, 400);
        ItemStack pouch = new ItemStack(ModItems.POUCH_DIVINE_GENERAL.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, pouch);
        BlockPos side = new BlockPos(14402, 63, 0);
        // For 20 ticks, both a plain use and a use on the block beside the rider must return FAIL.
        for (int i = 0; i < 20; i++) {
            assertEquals(InteractionResult.FAIL, p.gameMode.useItem(p, Host.level(), pouch, InteractionHand.MAIN_HAND));
            assertEquals(InteractionResult.FAIL, p.gameMode.useItemOn(p, Host.level(), pouch, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(side), Direction.UP, side, false)));
            Host.tick(1);
        }
        assertEquals(1, pouch.getCount(), "the pouch stays shut");
        // The notice must be a system chat packet shown on the overlay, with a translation key
        // ending in form_lock_titan.
        assertTrue(p.connection.sentStandIn().stream().anyMatch(s -> s instanceof ClientboundSystemChatPacket chat && chat.overlay()
                && chat.content().getContents() instanceof TranslatableContents t && t.getKey().endsWith("form_lock_titan")));
        p.attack(mob);
        Host.tick(1);
        // The rider's attack must leave the mob at its full 400.
        assertEquals(400, mob.getHealth());
        mob.discard();
        Host.logout(p);
    }
}
