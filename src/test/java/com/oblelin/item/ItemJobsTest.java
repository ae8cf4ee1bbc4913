/*
 * Server-side checks of the mod's items: Excalibur's melee combo, its charged right-click strikes
 * and guard, the sword stone, Crescent Rose's cuts, petal burst and beam, the King of Heroes set,
 * Mahoraga's wheel, lore and weapon tooltips, the Excalibur config file, the pouch, three effects
 * and Himmel's ring. Tests that need players spawn them at their own x, from 6000 upward and at
 * least 100 apart, and log them out at the end. tough gives a victim 500 health so exact damage
 * can be read without killing it. Most expected numbers pin the items' tuning and fail when it
 * changes.
 */
package com.oblelin.item;

import static org.junit.jupiter.api.Assertions.*;

import com.oblelin.Host;
import com.oblelin.registry.ModItems;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.SlotContext;
import com.oblelin.effect.HopeEffect;
import com.oblelin.registry.ModEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import com.oblelin.ExcaliburConfig;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.fml.loading.FMLPaths;
import net.minecraft.world.damagesource.DamageSource;
import io.redspace.ironsspellbooks.IronsSpellbooksStandIn;
import top.theillusivec4.curios.CuriosStandIn;
import com.oblelin.entity.FiendEntity;
import com.oblelin.registry.ModEntities;
import net.minecraft.world.entity.EquipmentSlot;
import com.oblelin.registry.AnimeSpells;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import com.oblelin.registry.ModBlocks;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

class ItemJobsTest {
    /**
     * A player with max and current health raised to 500, used as a victim that survives several
     * exact hits.
     */
    static ServerPlayer tough(String name, int x, int z) {
        ServerPlayer p = Host.player(name, x, z);
        p.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500);
        p.setHealth(500);
        return p;
    }

    @Test
    void excaliburComboScalesHitsAndAddsHoly() {
        ServerPlayer wielder = Host.player("ExcA", 6000, 0);
        ServerPlayer victim = tough("ExcV", 6002, 0);
        wielder.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.EXCALIBUR.get()));
        wielder.setYRot(-90);
        // After the sword is put in hand, 25 ticks let the attack strength fill so the first blow
        // lands at full strength.
        Host.tick(25);
        // 12 attack damage: the player's base 1 plus 11 from the sword.
        assertEquals(12, wielder.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-6);
        wielder.attack(victim);
        // 500 - 488 = 12, the full attack damage for combo step one.
        assertEquals(488, victim.getHealth(), 1e-3);
        assertEquals(1, ExcaliburLogic.step(wielder));
        Host.tick(1);
        // A further 5 damage arrives one tick after the blow: 488 - 5 = 483.
        assertEquals(483, victim.getHealth(), 1e-3);
        // Twenty ticks refill the attack strength before the second swing.
        Host.tick(20);
        wielder.attack(victim);
        Host.tick(1);
        // Step two deals 13.2 = 12 × 1.1, and its follow-up deals 5.5 = 5 × 1.1, so the health is
        // 483 - 18.7 = 464.3.
        assertEquals(483 - 13.2 - 5.5, victim.getHealth(), 1e-3);
        assertEquals(2, ExcaliburLogic.step(wielder));
        Host.logout(wielder);
        Host.logout(victim);
    }

    @Test
    void excaliburSwingIntoHurtFramesDoesNotMoveTheCombo() {
        ServerPlayer wielder = Host.player("ExcF", 6100, 0);
        ServerPlayer victim = tough("ExcG", 6102, 0);
        wielder.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.EXCALIBUR.get()));
        wielder.setYRot(-90);
        Host.tick(25);
        // A 100-damage hit just before the blow leaves the victim inside its hurt frames. The
        // sword's hit is then ignored, and the step must stay 0.
        victim.hurt(victim.damageSources().generic(), 100);
        wielder.attack(victim);
        wielder.swing(InteractionHand.MAIN_HAND);
        Host.tick(6);
        assertEquals(0, ExcaliburLogic.step(wielder));
        Host.logout(wielder);
        Host.logout(victim);
    }

    @Test
    void excaliburRightClickSlashBurstAndGuard() {
        ServerPlayer wielder = Host.player("ExcR", 6200, 0);
        ServerPlayer victim = tough("ExcRV", 6205, 0);
        wielder.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.EXCALIBUR.get()));
        wielder.setYRot(-90);
        ItemStack sword = wielder.getMainHandItem();
        MagicData magic = MagicData.getPlayerMagicData(wielder);
        wielder.getAttribute(AttributeRegistry.MAX_MANA).setBaseValue(1000);
        // With mana regen at 0, every mana figure below reflects spending only.
        wielder.getAttribute(AttributeRegistry.MANA_REGEN).setBaseValue(0);
        magic.setMana(500);
        // A short press releases a Holy Slash that travels out to the victim.
        use(wielder, sword, 2);
        // The short press costs 30 mana: 500 to 470.
        assertEquals(470, magic.getMana(), 1);
        Host.tick(15);
        // The slash crosses the 5 blocks to the victim within 15 ticks and deals 20: 500 to 480.
        assertEquals(480, victim.getHealth(), 1e-3);
        // A press held past its hold time releases a Mana Burst in the cone instead.
        use(wielder, sword, ExcaliburMoves.holdTicks(wielder) + 1);
        float burst = 480 - victim.getHealth();
        // The burst damage is only bounded, between 24 and 36 exclusive. It costs 60 mana: 470 to
        // 410.
        assertTrue(burst > 24 && burst < 36, "burst " + burst);
        assertEquals(410, magic.getMana(), 1);
        // Both strikes are cooling down now: a press starts nothing.
        assertEquals(InteractionResult.FAIL, wielder.gameMode.useItem(wielder, Host.level(), sword, InteractionHand.MAIN_HAND));
        // Sneaking raises Holy Guard, which takes 40% off a blow.
        wielder.setShiftKeyDown(true);
        wielder.gameMode.useItem(wielder, Host.level(), sword, InteractionHand.MAIN_HAND);
        assertTrue(ExcaliburMoves.guarding(wielder));
        wielder.hurt(wielder.damageSources().generic(), 10);
        // The wielder has the default 20 health. A 10-damage blow reduced by 40% is 6, leaving 14.
        assertEquals(14, wielder.getHealth(), 1e-3);
        wielder.releaseUsingItem();
        assertFalse(ExcaliburMoves.guarding(wielder));
        Host.logout(wielder);
        Host.logout(victim);
    }

    static void use(ServerPlayer p, ItemStack stack, int ticks) {
        // Expects the press to start a use (CONSUME), holds it for the given ticks, then releases.
        // The hold length passed in decides which strike fires.
        assertEquals(InteractionResult.CONSUME, p.gameMode.useItem(p, Host.level(), stack, InteractionHand.MAIN_HAND));
        Host.tick(ticks);
        p.releaseUsingItem();
    }

    @Test
    void swordStoneFreesForTheWorthyAndPushesTheUnworthy() {
        // The stone stands at z = 3 and the players at z = 0, so the hit is on its north face.
        BlockPos at = new BlockPos(6400, 64, 3);
        Host.level().setBlock(at, ModBlocks.SWORD_STONE.get().defaultBlockState(), 3);
        ServerPlayer low = Host.player("StoneLow", 6400, 0);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.NORTH, at, false);
        // Twenty-five ticks of presses by a player with default holy spell power.
        for (int i = 0; i < 25; i++) {
            low.gameMode.useItemOn(low, Host.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
            Host.tick(1);
        }
        // A negative z velocity means the player was pushed north, away from the stone.
        assertTrue(low.getDeltaMovement().z < 0, "pushed back " + low.getDeltaMovement());
        assertTrue(Host.level().getBlockState(at).getValue(SwordStone.SWORD));
        ServerPlayer high = Host.player("StoneHigh", 6401, 0);
        // Holy spell power of 1.5 is what makes this player worthy, unlike the first one.
        high.getAttribute(AttributeRegistry.HOLY_SPELL_POWER).setBaseValue(1.5);
        // Presses once a tick until the sword reaches the main hand, giving up after 70 ticks.
        for (int i = 0; i < 70 && high.getMainHandItem().isEmpty(); i++) {
            high.gameMode.useItemOn(high, Host.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
            Host.tick(1);
        }
        assertTrue(high.getMainHandItem().getItem() instanceof ExcaliburItem);
        assertFalse(Host.level().getBlockState(at).getValue(SwordStone.SWORD));
        Host.logout(low);
        Host.logout(high);
    }

    @Test
    void crescentRoseScytheDashAndBeam() {
        ServerPlayer wielder = Host.player("RoseA", 6800, 0);
        ServerPlayer victim = tough("RoseV", 6802, 0);
        MagicData magic = MagicData.getPlayerMagicData(wielder);
        wielder.getAttribute(AttributeRegistry.MAX_MANA).setBaseValue(1000);
        wielder.getAttribute(AttributeRegistry.MANA_REGEN).setBaseValue(0);
        magic.setMana(500);
        ItemStack rose = new ItemStack(ModItems.CRESCENT_ROSE.get());
        wielder.setItemInHand(InteractionHand.MAIN_HAND, rose);
        wielder.setYRot(-90);
        Host.tick(25);
        // The preset container holds the three Crescent Rose spells.
        assertEquals(3, ISpellContainer.get(rose).getMaxSpellCount());
        assertEquals(AnimeSpells.CRIMSON_REQUIEM.get(), ISpellContainer.get(rose).getSpellAtIndex(1).getSpell());
        // A full cut, then its Blood follow-up on the next tick.
        wielder.attack(victim);
        // The first cut deals 10.5. Its Blood follow-up deals 3 on the next tick, for 13.5 in all.
        assertEquals(500 - 10.5, victim.getHealth(), 1e-3);
        Host.tick(1);
        assertEquals(500 - 13.5, victim.getHealth(), 1e-3);
        assertEquals(1, CrescentRoseLogic.step(wielder));
        // Right click with the scythe: Petal Burst, and the cut after it strikes harder.
        Host.tick(20);
        wielder.gameMode.useItem(wielder, Host.level(), rose, InteractionHand.MAIN_HAND);
        // Petal Burst costs 15 mana: 500 to 485.
        assertEquals(485, magic.getMana(), 1e-3);
        wielder.attack(victim);
        Host.tick(1);
        // The cut after Petal Burst deals (10.5 + 3) × 1.05 × 1.4 = 19.845, on top of the earlier
        // 13.5.
        assertEquals(500 - 13.5 - (10.5 + 3) * 1.05 * 1.4, victim.getHealth(), 1e-3);
        // In rifle form a held right click charges the beam, which fires on release.
        CrescentRoseItem.shift(rose, true, Host.level().getGameTime() - 200);
        wielder.moveTo(6800.5, 64, 0.5, -90, 0);
        Host.tick(20);
        float before = victim.getHealth();
        assertEquals(InteractionResult.CONSUME, wielder.gameMode.useItem(wielder, Host.level(), rose, InteractionHand.MAIN_HAND));
        Host.tick(25);
        wielder.releaseUsingItem();
        // Held for 25 ticks, the beam deals 30 on release and costs 40 mana: 485 to 445.
        assertEquals(before - 30, victim.getHealth(), 1e-3);
        assertEquals(445, magic.getMana(), 1e-3);
        Host.logout(wielder);
        Host.logout(victim);
    }

    /**
     * Fills all four armour slots with the King of Heroes set.
     */
    static void wearKing(ServerPlayer p) {
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.KING_OF_HEROES_HELMET.get()));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.KING_OF_HEROES_CHESTPLATE.get()));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.KING_OF_HEROES_LEGGINGS.get()));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.KING_OF_HEROES_BOOTS.get()));
    }

    @Test
    void kingOfHeroesSetGateAndAegis() {
        ServerPlayer wearer = Host.player("KingA", 7000, 0);
        ServerPlayer victim = tough("KingV", 7002, 0);
        wearKing(wearer);
        Host.tick(10);
        // The full set gives 0.5 knockback resistance and 1.5 times the base max mana.
        assertEquals(0.5, wearer.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 1e-6);
        assertEquals(1.5 * wearer.getAttribute(AttributeRegistry.MAX_MANA).getBaseValue(),
                wearer.getAttributeValue(AttributeRegistry.MAX_MANA), 1e-6);
        // A landed blow opens the Gate; its weapons land on the victim and push nothing.
        wearer.attack(victim);
        float afterBlow = victim.getHealth();
        // The blow itself, with none of the set's damage running, pushes the victim.
        assertTrue(victim.getDeltaMovement().horizontalDistance() > 0.1);
        // Zeroing the velocity means any push in the next 40 ticks could only come from the Gate.
        victim.setDeltaMovement(Vec3.ZERO);
        Host.tick(1);
        // One tick after the blow, three Gate weapons are in flight. All have landed within the
        // next 40 ticks.
        assertEquals(3, GateOfBabylon.flying());
        for (int i = 0; i < 40; i++) {
            Host.tick(1);
            assertEquals(0, victim.getDeltaMovement().horizontalDistance(), 1e-6);
        }
        assertEquals(0, GateOfBabylon.flying());
        assertTrue(afterBlow - victim.getHealth() > 10, "gate " + (afterBlow - victim.getHealth()));
        // A heavy hit raises the Golden Aegis, which stops it.
        assertFalse(wearer.hurt(victim.damageSources().playerAttack(victim), 12));
        assertEquals(20, wearer.getHealth(), 1e-6);
        // Casting a spell sends the Gate at the nearest hostile creature.
        FiendEntity fiend = ModEntities.BERSERK_FIEND.get().create(Host.level());
        // The fiend stands 4.5 blocks west of the wearer.
        fiend.moveTo(6995.5, 64, 0.5, 0, 0);
        Host.level().addFreshEntity(fiend);
        Host.tick(150);
        assertTrue(Host.cast(wearer, "geppo", 1));
        for (int i = 0; i < 60 && GateOfBabylon.flying() == 0; i++) Host.tick(1);
        // Within 60 ticks of the cast, three Gate weapons are in flight again.
        assertEquals(3, GateOfBabylon.flying());
        fiend.discard();
        Host.logout(wearer);
        Host.logout(victim);
    }

    @Test
    void mahoragaWheelLearnsHealsAndForgets() {
        ServerPlayer wearer = tough("WheelA", 7200, 0);
        ServerPlayer foe = Host.player("WheelF", 7203, 0);
        CuriosStandIn.equip(wearer, new ItemStack(ModItems.MAHORAGA_WHEEL.get()));
        // World Cutting Slash gains the wheel's level.
        assertTrue(Host.cast(wearer, "world_cutting_slash", 1));
        // A level 1 cast reports level 2, one level added by the wheel.
        assertEquals(2, MagicData.getPlayerMagicData(wearer).getCastingSpellLevel());
        IronsSpellbooksStandIn.cancelCast(wearer);
        // Leaves out the armour the wheel gives on the head, so the hits show its reduction alone.
        wearer.getAttribute(Attributes.ARMOR).setBaseValue(-2);
        Host.tick(1);
        DamageSource hit = foe.damageSources().playerAttack(foe);
        float health = wearer.getHealth();
        // Six hits 11 ticks apart. Each earlier hit of this kind takes 5% off the next: 10, 9.5,
        // 9, 8.5, 8, 7.5. Six hits reach 0.30 resistance.
        for (int n = 0; n < 6; n++) {
            wearer.hurt(hit, 10);
            assertEquals(10 * (1 - 0.05f * n), health - wearer.getHealth(), 1e-3);
            health = wearer.getHealth();
            Host.tick(11);
        }
        assertEquals(0.30f, WheelLogic.resisted(wearer, WheelLogic.PHYSICAL), 1e-4);
        // A hit of a fully learned kind starts the heal pulses.
        wearer.hurt(hit, 10);
        health = wearer.getHealth();
        Host.tick(45);
        // Forty-five ticks after a hit of a fully learned kind, health is exactly 2 higher.
        assertEquals(health + 2, wearer.getHealth(), 1e-3);
        // Death wipes what it learned.
        wearer.hurt(hit, 10_000);
        assertEquals(0f, WheelLogic.resisted(wearer, WheelLogic.PHYSICAL));
        Host.logout(wearer);
        Host.logout(foe);
    }

    @Test
    void loreItemsShowTheirLoreLine() {
        Host.server();
        int lore = 0;
        for (var holder : ModItems.ITEMS.getEntries())
            if (holder.get() instanceof LoreItem item) {
                List<Component> lines = new ArrayList<>();
                item.appendHoverText(new ItemStack(item), Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
                // getString yields the key itself here. The first line must therefore be the lore
                // key built from the item's registry path.
                assertEquals("tooltip.hyper_n_hieis_shenanigans." + holder.getId().getPath() + ".lore", lines.get(0).getString());
                lore++;
            }
        // Exactly 12 registered items are lore items.
        assertEquals(12, lore);
    }

    @Test
    void configCommentsEndAsSentences() throws Exception {
        Host.server();
        String file = Files.readString(FMLPaths.CONFIGDIR.get().resolve(ExcaliburConfig.FILE));
        // The config file written by the host must hold the comment sentence with its full stop.
        // No line may end in "1.6)" without one.
        assertTrue(file.contains("#Swings a second (every vanilla sword has 1.6).\n"), file);
        assertFalse(file.contains("1.6)\n"));
    }

    @Test
    void pouchGivesItsContents() {
        ServerPlayer p = Host.player("Pouch", 7400, 0);
        ItemStack pouch = new ItemStack(ModItems.POUCH_DIVINE_GENERAL.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, pouch);
        // Using the pouch consumes it and empties the hand.
        assertEquals(InteractionResult.CONSUME, p.gameMode.useItem(p, Host.level(), pouch, InteractionHand.MAIN_HAND));
        assertTrue(p.getMainHandItem().isEmpty());
        // The Divine General pouch holds five epic inks.
        Item ink = BuiltInRegistries.ITEM.get(ResourceLocation.parse("irons_spellbooks:epic_ink"));
        int got = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (p.getInventory().getItem(i).is(ink)) got += p.getInventory().getItem(i).getCount();
        // The five epic inks may land in one stack or several, so counts are summed over the whole
        // inventory.
        assertEquals(5, got);
        Host.logout(p);
    }

    @Test
    void effectsHopeEntangledAndTimers() {
        ServerPlayer p = Host.player("Effects", 7600, 0);
        p.addEffect(new MobEffectInstance(ModEffects.ENTANGLED, 20));
        // Entangled drops movement speed and jump strength to 0. Twenty-one ticks outlast its
        // 20-tick duration, and speed returns.
        assertEquals(0, p.getAttributeValue(Attributes.MOVEMENT_SPEED));
        assertEquals(0, p.getAttributeValue(Attributes.JUMP_STRENGTH));
        Host.tick(21);
        assertTrue(p.getAttributeValue(Attributes.MOVEMENT_SPEED) > 0);
        // Hope carries the amounts it was stamped with and takes them off when it ends.
        double regen = p.getAttributeValue(AttributeRegistry.MANA_REGEN);
        p.addEffect(new MobEffectInstance(ModEffects.HOPE, 20));
        // apply stamps 0.3 and 0.2: mana regen becomes 1.3 times its value, and nature spell power
        // becomes 1.0 + 0.2 = 1.2.
        HopeEffect.apply(p, 0.3, 0.2);
        assertEquals(regen * 1.3, p.getAttributeValue(AttributeRegistry.MANA_REGEN), 1e-6);
        assertEquals(1.2, p.getAttributeValue(AttributeRegistry.NATURE_SPELL_POWER), 1e-6);
        Host.tick(21);
        // Twenty-one ticks end Hope, and mana regen is back to its earlier value.
        assertEquals(regen, p.getAttributeValue(AttributeRegistry.MANA_REGEN), 1e-6);
        // A spell with a running time shows it as a timer effect.
        assertTrue(Host.cast(p, "hollow_mask", 1));
        // Forty ticks after the cast, the hollow mask shows as an effect on the caster.
        Host.tick(40);
        assertTrue(p.hasEffect(ModEffects.HOLLOW_MASK));
        Host.logout(p);
    }

    @Test
    void weaponTooltipsShowTheirSubtitleOnce() {
        Host.server();
        for (Item weapon : new Item[]{ModItems.EXCALIBUR.get(), ModItems.CRESCENT_ROSE.get()}) {
            List<Component> lines = new ArrayList<>();
            weapon.appendHoverText(new ItemStack(weapon), Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
            // Exactly one line per weapon may end in ".subtitle".
            assertEquals(1, lines.stream().filter(l -> l.getString().endsWith(".subtitle")).count(), lines.toString());
        }
    }

    @Test
    void himmelsRingGivesItsBonusesOncePerWearer() {
        ServerPlayer p = Host.player("Himmel", 7800, 0);
        double regen = p.getAttributeValue(AttributeRegistry.MANA_REGEN);
        assertTrue(CuriosStandIn.equip(p, new ItemStack(ModItems.HIMMELS_RING.get())));
        Host.tick(1);
        // The ring gives 1.05 times the mana regen and 1.10 nature spell power.
        assertEquals(regen * 1.05, p.getAttributeValue(AttributeRegistry.MANA_REGEN), 1e-6);
        assertEquals(1.10, p.getAttributeValue(AttributeRegistry.NATURE_SPELL_POWER), 1e-6);
        // A second ring may not go into another slot of the same wearer.
        ItemStack second = new ItemStack(ModItems.HIMMELS_RING.get());
        // A second ring is refused for ring slot 1 but accepted for slot 0.
        assertFalse(((HimmelsRingItem) second.getItem()).canEquip(new SlotContext("ring", p, 1), second));
        assertTrue(((HimmelsRingItem) second.getItem()).canEquip(new SlotContext("ring", p, 0), second));
        Host.logout(p);
    }
}
