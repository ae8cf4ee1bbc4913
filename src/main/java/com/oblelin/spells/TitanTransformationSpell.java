/*
 * Turns a player into the titan named by the serum they wear, taking every cost from that serum's
 * TitanKind instead of from the spell's own numbers. Each hook calls TitanSerum.wornBy afresh. The
 * tooltip hooks use it to show or hide numbers, canBeCastedBy checks the titan's mana cost, and
 * checkPreCastConditions checks the caster, riding state and growing room. onCast then spawns the
 * matching titan entity and takes mana and cooldown by hand. The spell's base mana cost and
 * configured cooldown are zero, so those manual charges in onCast are the only ones a cast
 * carries.
 */
package com.oblelin.spells;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.ArmoredTitanEntity;
import com.oblelin.entity.AttackTitanEntity;
import com.oblelin.entity.BlackAstaLogic;
import com.oblelin.entity.ColossalTitanEntity;
import com.oblelin.titan.TitanKind;
import com.oblelin.titan.TitanSerum;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastResult;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Titan Transformation. The kind of titan comes from the serum the player wears;
 * casting this turns the player into that titan.
 *
 * <p>Cast cost, cooldown, upkeep and the room needed to grow are read from
 * {@link TitanKind}.
 */
public class TitanTransformationSpell extends AbstractSpell {
    private final ResourceLocation spellId = ObleLinCommon.id("titan_transformation");

    /**
     * Cooldown is 0 here because onCast adds the worn titan's own cooldown; max level 1 means
     * spellLevel never varies the result.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.BLOOD_RESOURCE)
            .setMaxLevel(1)
            .setCooldownSeconds(0)
            .build();

    public TitanTransformationSpell() {
        this.baseManaCost = 0; // each titan carries its own cast cost (TitanKind.castManaCost)
        this.manaCostPerLevel = 0;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = 0; // instant cast
    }

    @Override
    public ResourceLocation getSpellResource() { return spellId; }

    @Override
    public DefaultConfig getDefaultConfig() { return defaultConfig; }

    /** Always an instant cast. */
    @Override
    public CastType getCastType() { return CastType.INSTANT; }

    /** Hide these numbers when the caster wears no serum. */
    @Override
    public boolean obfuscateStats(Player player) {
        return TitanSerum.wornBy(player) == null;
    }

    /** Lists the worn titan's numbers; without a serum only a hidden-power line is shown. */
    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // A non-player caster cannot wear a serum, so it always takes the hidden branch below.
        TitanKind kind = caster instanceof Player p ? TitanSerum.wornBy(p) : null;
        if (kind == null) {
            // Without a serum the numbers stay hidden (see obfuscateStats).
            return List.of(Component.translatable("ui.hyper_n_hieis_shenanigans.titan_power_hidden")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
        // Straight off TitanKind.
        return List.of(
                Component.translatable("ui.hyper_n_hieis_shenanigans.titan_becomes",
                        Component.translatable("entity.hyper_n_hieis_shenanigans." + kind.registryName)),
                Component.translatable("ui.hyper_n_hieis_shenanigans.titan_cast_cost", plain(kind.castManaCost())),
                Component.translatable("ui.hyper_n_hieis_shenanigans.titan_cast_stands", plain(kind.standSeconds())),
                Component.translatable("ui.hyper_n_hieis_shenanigans.titan_cast_drain",
                        plain(kind.drainPercentOfMax()), plain(kind.drainEverySeconds())),
                Component.translatable("ui.hyper_n_hieis_shenanigans.titan_cooldown", plain(kind.castCooldownSeconds())));
    }

    /** Drops a trailing ".0" so whole numbers read as integers; others get one decimal. */
    private static String plain(double value) {
        // Whole values print without decimals and others print rounded to one place: 4.0 gives
        // "4", 2.5 gives "2.5". Locale.ROOT keeps the decimal point a dot in every client
        // language.
        return value == Math.rint(value) ? Long.toString((long) value)
                : String.format(Locale.ROOT, "%.1f", value);
    }

    @Override
    public CastResult canBeCastedBy(int spellLevel, CastSource castSource, MagicData magicData, Player player) {
        TitanKind kind = TitanSerum.wornBy(player);
        if (kind == null) {
            // Nothing to become without a serum.
            return new CastResult(
                    CastResult.Type.FAILURE,
                    Component.translatable("ui.hyper_n_hieis_shenanigans.titan_no_serum").withStyle(ChatFormatting.DARK_RED));
        }
        // Enforce THIS titan's own cast cost by hand; the spell's own mana cost is 0.
        if (magicData.getMana() < kind.castManaCost()) {
            // A player with 200 mana trying a titan whose cast cost is 300 fails here, before the
            // library's own checks are asked.
            return new CastResult(
                    CastResult.Type.FAILURE,
                    Component.translatable("ui.irons_spellbooks.cast_error_mana").withStyle(ChatFormatting.RED));
        }
        // Only after both titan checks pass does the inherited check run; with a base mana cost of
        // 0, the test above is what gates mana.
        return super.canBeCastedBy(spellLevel, castSource, magicData, player);
    }

    /** Needs a server player not riding anything, a worn serum and, where required, room to grow. */
    @Override
    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        // Client-side entities and riding players are refused before any state is touched.
        if (!(entity instanceof ServerPlayer player) || player.getVehicle() != null) {
            return false;
        }
        TitanKind kind = TitanSerum.wornBy(player);
        if (kind == null) {
            return false; // no serum, nothing to become
        }
        // This runs before the room check, so a cast refused for lack of room has still ended the
        // Black Asta state.
        BlackAstaLogic.cancel(player); // end any active Black Asta state first
        if (needsRoom(kind) && !hasRoom(level, player, kind)) {
            // Passing true sends the message to the action bar instead of chat.
            player.displayClientMessage(Component.translatable("ui.hyper_n_hieis_shenanigans.titan_no_room"), true);
            return false;
        }
        return true;
    }

    /** Whether this titan needs clear space to grow. */
    private static boolean needsRoom(TitanKind kind) {
        return kind.needsRoom();
    }

    /** Checks the column where the Titan will grow for anything solid in the way. */
    private static boolean hasRoom(Level level, ServerPlayer player, TitanKind kind) {
        double width = kind.roomWidthBlocks();
        double height = kind.roomHeightBlocks();
        // The column is centred on the player and starts 0.05 above the feet, so the block being
        // stood on does not count. With width 6 and height 15 at y 64, it spans x and z ±3 and y
        // 64.05 to 79.
        AABB column = new AABB(
                player.getX() - width / 2, player.getY() + 0.05, player.getZ() - width / 2,
                player.getX() + width / 2, player.getY() + height, player.getZ() + width / 2);
        // Any collision inside the column refuses the cast, with the player themselves passed as
        // the entity being tested.
        return level.noCollision(player, column);
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        if (entity instanceof ServerPlayer player) {
            TitanKind kind = TitanSerum.wornBy(player);
            if (kind != null) {
                // Each kind builds its own titan entity and begin hands it the player.
                switch (kind) {
                    case ATTACK -> new AttackTitanEntity(level).begin(player);
                    case COLOSSAL -> new ColossalTitanEntity(level).begin(player);
                    case ARMORED -> new ArmoredTitanEntity(level).begin(player);
                }
                // Drain THIS titan's own cast cost; manaCostPerLevel is 0, so nothing else does.
                playerMagicData.addMana((float) -kind.castManaCost());

                // Enforce THIS titan's own cooldown by hand; the DefaultConfig cooldown is 0.
                int cooldownTicks = (int) Math.round(kind.castCooldownSeconds() * 20);
                // Seconds become ticks at 20 per second, rounded: 12.5 s gives 250 ticks. A
                // cooldown under 0.025 s rounds to 0 and adds no cooldown.
                if (cooldownTicks > 0) {
                    playerMagicData.getPlayerCooldowns().addCooldown(this, cooldownTicks);
                    // Syncing right away lets the caster's client show the new cooldown.
                    playerMagicData.getPlayerCooldowns().syncToPlayer(player);
                }
            }
        }
        // The inherited onCast always runs, even when no titan was started.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
