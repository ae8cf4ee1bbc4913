/*
 * Holds the King of Heroes set's numbers and its server-side behaviour: counting worn pieces,
 * queuing combat events, and building the animated name and the tooltip. Damage and cast hooks
 * call landed and cast, which only enqueue into HITS and CASTS. tick is called once per server
 * tick: it drains those queues into GateOfBabylon and Enkidu, advances the three abilities, and
 * every tenth tick sets each online player's attribute modifiers through KingOfHeroesItem.bonus.
 * The queues and lastServer are static state tied to one server, and tick wipes them, along with
 * the abilities' state, whenever it sees a different server. The tooltip side reads only the
 * config and a count passed in, and shares none of that state.
 */
package com.oblelin.item;

import com.oblelin.FormLock;
import com.oblelin.KingConfig;
import com.oblelin.entity.InfinityLogic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;

/**
 * The King of Heroes — a legendary four-piece set.
 *
 * <p>Worn whole, the set grants attribute bonuses read from the config, answers the wearer's blows
 * and casts with Gate of Babylon and Enkidu, and guards the wearer with the Golden Aegis.
 */
public final class KingOfHeroes {

    /** Pieces the set is made of. */
    public static final int PIECES = 4;

    /** The armour slots checked for set pieces. */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /** Armour points of the piece worn in the given slot. */
    public static int armor(EquipmentSlot slot) {
        // Slots not listed, such as the hands, give 0; KingOfHeroesMaterial asks with CHEST for
        // the BODY type, so that type also gets 8.
        return switch (slot) {
            case HEAD -> 2;
            case CHEST -> 8;
            case LEGS -> 6;
            case FEET -> 3;
            default -> 0;
        };
    }

    /** Armour toughness of the set's material. */
    public static final float TOUGHNESS = 2.0F;

    /** Enchantability of the set's material. */
    public static final int ENCHANTABILITY = 25;

    /**
     * The attributes the whole set raises, each by a percentage taken from the config.
     */
    public enum Stat {
        /**
         * Each constant pairs the id used in modifier ids and tooltip keys with its config key;
         * KingOfHeroesItem.bonus picks the operation from ofBase.
         */
        MAX_MANA("max_mana", KingKey.KOH_MANA, true),
        MANA_REGEN("mana_regen", KingKey.KOH_REGEN, true),
        SPELL_POWER("spell_power", KingKey.KOH_POWER, true),
        SPELL_RESIST("spell_resist", KingKey.KOH_RESIST, true),
        /**
         * Knockback resistance is the only flat stat: a config of 20 adds 0.2 to the attribute
         * rather than 20% of its base.
         */
        KNOCKBACK_RESISTANCE("knockback_resistance", KingKey.KOH_KNOCKBACK, false),
        MOVEMENT_SPEED("movement_speed", KingKey.KOH_SPEED, true);

        public final String id;
        public final KingKey key;

        /**
         * {@code true} multiplies the base value; {@code false} adds the amount as a flat value.
         */
        public final boolean ofBase;

        Stat(String id, KingKey key, boolean ofBase) {
            this.id = id;
            this.key = key;
            this.ofBase = ofBase;
        }

        /** As a fraction ready to be added to a modifier, read live so the config applies without a restart. */
        public double amount() {
            // A config value of 15 gives 0.15; with ofBase that adds 15% of the attribute's base
            // value.
            return KingConfig.number(key) / 100.0;
        }
    }

    private KingOfHeroes() {}

    /** How many of the set's pieces this entity is currently wearing. */
    public static int worn(LivingEntity entity) {
        var count = 0;
        for (EquipmentSlot slot : SLOTS) {
            // Only the four armour slots are read, so hands never count and the result lies
            // between 0 and PIECES.
            var stack = entity.getItemBySlot(slot);
            // A piece only counts in the slot its armour type belongs to.
            if (stack.getItem() instanceof KingOfHeroesItem piece && piece.getType().getSlot() == slot)
                count++;
        }
        return count;
    }

    /** Whether the four-piece bonus is active: nothing less than all of them counts. */
    public static boolean whole(LivingEntity entity) {
        return worn(entity) == PIECES;
    }

    // ===== COMBAT HOOKS =====

    /** A blow to answer on the next server tick. */
    private record Hit(ServerPlayer wearer, LivingEntity victim) {}

    /** Blows collected during damage handling and resolved in {@link #tick}. */
    private static final List<Hit> HITS = new ArrayList<>();

    /** Casts waiting for the next tick, at most one per player. */
    private static final List<ServerPlayer> CASTS = new ArrayList<>();

    /** The server the queues belong to; a different one clears them. */
    private static MinecraftServer lastServer;

    /**
     * Queues a blow that dealt damage, struck by a full-set wearer, for Gate of Babylon and Enkidu.
     */
    public static void landed(LivingEntity victim, DamageSource source, float amount) {
        // The negated comparison drops NaN as well as zero and negative amounts.
        if (!(amount > 0)) return;
        if (!(source.getEntity() instanceof ServerPlayer wearer)) return;
        // Hurting oneself is ignored, and the full set is checked here, at the moment of the blow;
        // tick later checks only that the wearer is still present and alive.
        if (victim == wearer || !whole(wearer)) return;
        // Damage from the set's own abilities is not answered again.
        if (source.is(GateOfBabylon.DAMAGE) || source.is(Enkidu.DAMAGE)) return;
        // Duplicates are kept: two blows on the same victim in one tick queue two entries, and
        // both are answered.
        HITS.add(new Hit(wearer, victim));
    }

    /**
     * Queues a spell cast by a full-set wearer for Gate of Babylon.
     */
    public static void cast(Player player) {
        if (!(player instanceof ServerPlayer wearer)) return;
        // contains keeps at most one queued cast per player until the next tick clears CASTS, so
        // several casts in one tick trigger Gate of Babylon once.
        if (!whole(wearer) || CASTS.contains(wearer)) return;
        // Players under a form lock do not trigger it.
        if (FormLock.locked(wearer)) return;
        CASTS.add(wearer);
    }

    /**
     * Whether the Golden Aegis stops this damage to a player.
     */
    public static boolean shields(LivingEntity victim, DamageSource source, float amount, boolean raw) {
        // Non-players are never shielded; for players the decision, and what raw changes, belong
        // to GoldenAegis.stops.
        return victim instanceof ServerPlayer player && GoldenAegis.stops(player, source, amount, raw);
    }

    /**
     * Whether the set's own damage is being dealt right now, so it is not answered in turn.
     */
    public static boolean quiet() {
        // Both flags are static, so the answer holds for the whole server, not for one wearer.
        return GateOfBabylon.landing || Enkidu.binding;
    }

    // ===== LIFECYCLE =====

    /** Drops the Golden Aegis of a player who dies. */
    public static void died(LivingEntity entity) {
        // Only ServerPlayer deaths reach GoldenAegis; other entities are ignored.
        if (entity instanceof ServerPlayer player) GoldenAegis.drop(player);
    }

    /** Drops the Golden Aegis of a player who leaves. */
    public static void left(Player player) {
        if (player instanceof ServerPlayer wearer) GoldenAegis.drop(wearer);
    }

    /**
     * Whether the other entity is on the wearer's side: an ally, or an iron golem built by a player.
     */
    static boolean friend(ServerPlayer wearer, LivingEntity other) {
        // A player-built iron golem counts as a friend to every wearer, whoever built it; any
        // other entity depends on InfinityLogic.allied.
        return InfinityLogic.allied(wearer, other)
                || (other instanceof IronGolem golem && golem.isPlayerCreated());
    }

    /**
     * Tells the Golden Aegis that one player has started watching another.
     */
    public static void watched(Player watcher, Entity target) {
        // Both sides must be server players; watching any other entity is ignored.
        if (!(watcher instanceof ServerPlayer to) || !(target instanceof ServerPlayer player)) return;
        GoldenAegis.watched(to, player);
    }

    /**
     * Queued blows and casts are answered first, then the abilities advance, then the attribute
     * bonuses are reapplied; so a blow or cast queued during the last tick can start an ability
     * that advances in this same call.
     */
    public static void tick(MinecraftServer server) {
        // Compares by identity; lastServer starts null, so the first call also clears everything
        // once.
        if (server != lastServer) {
            lastServer = server;
            // A new server starts with nothing queued.
            HITS.clear();
            CASTS.clear();
            GateOfBabylon.clear();
            GoldenAegis.clear();
            Enkidu.clear();
        }
        // Overworld game time serves every dimension, so all cooldowns and durations share one
        // clock.
        var now = server.overworld().getGameTime();

        // Snapshot before processing, because answering a blow can queue more of them.
        if (!HITS.isEmpty()) {
            var hits = new ArrayList<>(HITS);
            HITS.clear();
            for (Hit hit : hits) {
                // The wearer may have died or left since the blow.
                if (hit.wearer.isRemoved() || !hit.wearer.isAlive()) continue;
                // Both abilities are offered every blow, Gate of Babylon first.
                GateOfBabylon.onHit(hit.wearer, hit.victim, now);
                Enkidu.onHit(hit.wearer, hit.victim, now);
            }
        }

        if (!CASTS.isEmpty()) {
            var casts = new ArrayList<>(CASTS);
            CASTS.clear();
            for (ServerPlayer wearer : casts) {
                // Unlike blows, casts recheck the full set here, so a piece taken off after
                // casting cancels the trigger.
                if (wearer.isRemoved() || !wearer.isAlive() || !whole(wearer)) continue;
                GateOfBabylon.onCast(wearer, now);
            }
        }
        GateOfBabylon.tick(now);
        GoldenAegis.tick(server, now);
        Enkidu.tick(now);

        // The set's attribute bonuses are refreshed every ten ticks.
        if (server.getTickCount() % 10 != 0) return;

        // Every online player is updated, wearer or not: once someone loses the full set, bonus is
        // given 0 and the modifiers go within ten ticks.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            var worn = whole(player);
            for (var stat : Stat.values())
                KingOfHeroesItem.bonus(player, stat, worn ? stat.amount() : 0.0);
        }
    }

    // ===== TOOLTIP =====

    /**
     * The name breathes.
     *
     * <p>Gold travels along it in a slow wave, and a brighter glint runs left to right on top.
     */
    private static final int[] GOLDS = {0x8C6A22, 0xC9951F, 0xEDBB45};

    /**
     * The glint's target colour: mix with a brightness of 1 returns exactly this.
     */
    private static final int POLISH = 0xFFF1BC;

    /** How long the glint takes to cross, in ms. */
    private static final long GLINT_MILLIS = 4200L;

    /**
     * Rebuilds the name one coloured letter at a time from the plain string, so any style on the
     * incoming component is dropped.
     */
    public static Component name(Component plain) {
        var text = plain.getString();
        var letters = text.length();

        // System time, because tooltips are built fresh each frame rather than animated off
        // the game's ticks.
        var now = Util.getMillis();

        // A few letters of padding on either side, so the glint arrives and leaves rather than
        // snapping back to the beginning.
        final var glint = (float) (now % GLINT_MILLIS) / GLINT_MILLIS * (letters + 14) - 7f;

        // For a 10-letter name the glint runs from -7 to 17 over GLINT_MILLIS: at 0 ms it sits at
        // -7, off the word, and at 2100 ms it is at 5, the middle of the word.
        var out = Component.empty();
        for (int i = 0; i < letters; i++) {
            var ch = text.charAt(i);

            // The wave moves with time and along the word, so that it is seen to roll rather than
            // to throb.
            var wave = 0.5f + 0.5f * Mth.sin(i * 0.42f - (float) now / 1400f);
            // wave lies in 0..1, so at spans 0..2 across the three golds; a wave of 0.75 gives
            // 1.5, halfway between the second gold and the third.
            var at = wave * (GOLDS.length - 1);
            // The min keeps low + 1 in range when the wave reaches exactly 1: at 2 gives low 1 and
            // a fraction of 1, that is, the last gold.
            var low = Math.min(GOLDS.length - 2, (int) at);
            var base = mix(GOLDS[low], GOLDS[low + 1], at - low);

            // The glint carries no colour of its own: it is the base brightened toward POLISH, and
            // held to a smooth hump so that it fades in and out instead of switching on.
            var d = Math.abs(i - glint) / 4.5f;
            // Letters 4.5 or more away from the glint get 0; at a distance of 2.25, d is 0.5 and
            // bright is 0.5 before smoothing.
            var bright = Math.max(0f, 1f - d);
            // Smoothstep keeps 0, 0.5 and 1 fixed but flattens both ends: 0.25 becomes 0.15625.
            bright = bright * bright * (3f - 2f * bright); // smoothstep

            var rgb = mix(base, POLISH, bright);
            out.append(Component.literal(String.valueOf(ch))
                    .withStyle(s -> s.withColor(TextColor.fromRgb(rgb))));
        }
        return out;
    }

    /**
     * Interpolates each 8-bit channel separately and floors it: t 0.5 between channel values 0 and
     * 255 gives 127.
     */
    private static int mix(int a, int b, float t) {
        var r = Mth.floor(Mth.lerp(t, a >> 16 & 0xFF, b >> 16 & 0xFF));
        var g = Mth.floor(Mth.lerp(t, a >> 8 & 0xFF, b >> 8 & 0xFF));
        var bl = Mth.floor(Mth.lerp(t, a & 0xFF, b & 0xFF));
        // While t is within 0..1 every channel stays in 0..255, so the shifted parts never
        // overlap.
        return (r << 16) | (g << 8) | bl;
    }

    /** A whole number reads as one, rather than "8.0". */
    private static String plain(double value) {
        // 8.0 prints as 8 through the long cast, while 12.5 keeps its decimals.
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static Component header(String key) {
        return Component.translatable(key)
                .withStyle(s -> s.withColor(TextColor.fromRgb(0xE8B840)));
    }

    /**
     * Every ability line is indented by a literal space and dimmed to dark grey until the set is
     * whole; args fill the translation's placeholders in order.
     */
    private static void ability(List<Component> lines, boolean whole, String key, Object... args) {
        lines.add(Component.literal(" ")
                .append(Component.translatable("tooltip.hyper_n_hieis_shenanigans.king_of_heroes." + key, args))
                .withStyle(whole ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY));
    }

    /**
     * Collapsed, this shows the attributes and the set count; expanded, it also lists every ability
     * enabled in the config with its live numbers.
     *
     * <p>{@code worn} is how many pieces the viewer wears; lines are dimmed until the set is whole.
     */
    public static void tooltip(List<Component> lines, int worn, boolean expanded) {
        // The count is passed in rather than measured, so no entity is needed; KingOfHeroesItem
        // passes 0 off the client, which shows every line dimmed.
        var whole = worn >= PIECES;

        lines.add(Component.translatable("tooltip.hyper_n_hieis_shenanigans.king_of_heroes.title")
                .withStyle(s -> s.withColor(TextColor.fromRgb(0xC9A552)).withItalic(true)));
        lines.add(Component.translatable("tooltip.hyper_n_hieis_shenanigans.king_of_heroes.legendary")
                .withStyle(s -> s.withColor(TextColor.fromRgb(0xFFD966))));
        lines.add(Component.empty());

        lines.add(header("tooltip.hyper_n_hieis_shenanigans.king_of_heroes.attributes"));
        for (var stat : Stat.values()) {
            var percent = KingConfig.number(stat.key);
            // Zero, negative and NaN percentages are skipped, so a stat set to 0 in the config
            // vanishes from the list.
            if (!(percent > 0)) continue;
            lines.add(Component.literal(" ")
                    .append(Component.translatable("tooltip.hyper_n_hieis_shenanigans.king_of_heroes." + stat.id,
                            plain(percent)))
                    .withStyle(whole ? ChatFormatting.BLUE : ChatFormatting.DARK_GRAY));
        }

        lines.add(header("tooltip.hyper_n_hieis_shenanigans.king_of_heroes.set"));
        // A partial set shows the worn count against PIECES, such as 3 of 4.
        lines.add(Component.literal(" ")
                .append(whole
                                ? Component.translatable("tooltip.hyper_n_hieis_shenanigans.king_of_heroes.set_whole")
                                : Component.translatable("tooltip.hyper_n_hieis_shenanigans.king_of_heroes.set_partial",
                        worn, PIECES))
                .withStyle(whole ? ChatFormatting.GOLD : ChatFormatting.GRAY));

        // Collapsed, the tooltip ends with the hint line and leaves out the abilities and the
        // lore.
        if (!expanded) {
            lines.add(Component.translatable("tooltip.hyper_n_hieis_shenanigans.king_of_heroes.more")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            return;
        }

        // An ability turned off in the config is not listed at all.
        if (KingConfig.flag(KingKey.KOH_GATE)) {
            lines.add(header("tooltip.hyper_n_hieis_shenanigans.king_of_heroes.gate"));
            ability(lines, whole, "gate_1",
                    plain(KingConfig.number(KingKey.KOH_GATE_WEAPONS)),
                    plain(KingConfig.number(KingKey.KOH_GATE_DAMAGE)));
            ability(lines, whole, "gate_2", plain(KingConfig.number(KingKey.KOH_GATE_COOLDOWN)));
        }
        if (KingConfig.flag(KingKey.KOH_AEGIS)) {
            lines.add(header("tooltip.hyper_n_hieis_shenanigans.king_of_heroes.aegis"));
            ability(lines, whole, "aegis_1",
                    plain(KingConfig.number(KingKey.KOH_AEGIS_THRESHOLD)),
                    plain(KingConfig.number(KingKey.KOH_AEGIS_HITS)));
            ability(lines, whole, "aegis_2",
                    plain(KingConfig.number(KingKey.KOH_AEGIS_SECONDS)),
                    plain(KingConfig.number(KingKey.KOH_AEGIS_COOLDOWN)));
        }
        // Enkidu also needs a chance above 0 to be listed.
        if (KingConfig.flag(KingKey.KOH_ENKIDU) && KingConfig.number(KingKey.KOH_ENKIDU_CHANCE) > 0) {
            lines.add(header("tooltip.hyper_n_hieis_shenanigans.king_of_heroes.enkidu"));
            ability(lines, whole, "enkidu_1",
                    plain(KingConfig.number(KingKey.KOH_ENKIDU_CHANCE)),
                    plain(KingConfig.number(KingKey.KOH_ENKIDU_SECONDS)));
            ability(lines, whole, "enkidu_2", plain(KingConfig.number(KingKey.KOH_ENKIDU_COOLDOWN)));
        }

        // The lore closes the tooltip in dark grey italics.
        lines.add(Component.empty());
        lines.add(Component.translatable("tooltip.hyper_n_hieis_shenanigans.king_of_heroes.flavour")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
