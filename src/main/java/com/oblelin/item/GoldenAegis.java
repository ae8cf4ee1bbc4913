/*
 * Decides, for each hit on a server player, whether the aegis swallows it, and keeps the
 * per-player state that decision needs. stops is the entry point. It lets through hits that must
 * pass and scales a raw amount by difficulty. It then either spends one hit of a raised ward or,
 * for a hit big enough once the cooldown is over, raises a new ward and starts the cooldown. Every
 * blocked hit records the player's motion in STEADY, and tick puts that motion back at the end of
 * the server tick and ends wards by time, absence or leaving the form. Watchers learn of every
 * change through KingOfHeroesNet, while watched and drop cover a late watcher and a forced
 * teardown, all over plain static HashMaps shared by every caller.
 */
package com.oblelin.item;

import com.oblelin.KingConfig;
import com.oblelin.KingOfHeroesNet;
import com.oblelin.boss.Form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Golden Aegis (kohAegis): a hit of at least the configured share of max health is stopped and
 * raises a ward that stops a set number of further hits for a time, then the aegis waits out its cooldown.
 *
 * The ward is server state in UP: raised by {@link #stops}, stepped down one hit by each block,
 * ended by the hit count, the timer or the player leaving the form. READY is the cooldown clock.
 * tick drops wards whose timer ran out or whose player left the form; drop tears a raised ward down.
 */
public final class GoldenAegis {
    // why a ward ended, carried by the aegisEnd packet
    public static final int SPENT = 0, TIMED_OUT = 1, GONE = 2;

    // a raised ward: when it falls on its own, and the hits it still owes
    private static final class Ward { long until; int left; }

    /**
     * Keyed by UUID, unlike STEADY; tick looks each UUID up among online players and drops entries
     * with none. An entry exists only while left is above zero: stops never stores a ward with
     * hits <= 0 and removes it when a block takes left to zero.
     */
    private static final Map<UUID, Ward> UP = new HashMap<>();
    // the tick each player is ready to raise the ward again
    private static final Map<UUID, Long> READY = new HashMap<>();
    // the motion a player had when a hit was blocked, put back at the end of the tick so the
    // blocked hit moves nobody
    private static final Map<ServerPlayer, Vec3> STEADY = new HashMap<>();

    private GoldenAegis() {}

    /**
     * Forgets every ward, cooldown and held motion at once; because READY is emptied too, every
     * player counts as ready afterwards.
     */
    static void clear() {
        UP.clear();
        READY.clear();
        STEADY.clear();
    }

    // whether the player has a raised ward
    public static boolean up(Player player) {
        return UP.containsKey(player.getUUID());
    }

    /**
     * Gives 0 only when no ward is up, since a stored ward always has left of at least 1.
     */
    public static int left(Player player) {
        Ward ward = UP.get(player.getUUID());
        return ward == null ? 0 : ward.left;
    }

    /**
     * A player never put in READY defaults to tick 0, so counts as ready. Example: a cooldown
     * stored as 1600 is ready at now 1600 but not at 1599.
     */
    public static boolean ready(Player player, long now) {
        return now >= READY.getOrDefault(player.getUUID(), 0L);
    }

    /** Whether the aegis stops this hit: a raised ward spends one of its hits on it, otherwise a big
     *  enough hit raises the ward when the cooldown allows. [raw] means the amount is not yet scaled
     *  by difficulty. */
    public static boolean stops(ServerPlayer player, DamageSource source, float amount, boolean raw) {
        // The switch being off, or a damage type tagged to bypass invulnerability, lets the hit
        // through before any state is read or changed.
        if (!KingConfig.flag(KingKey.KOH_AEGIS) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        Ward ward = UP.get(player.getUUID());
        // Overworld game time is used whatever dimension the player is in, so until and READY
        // share one clock.
        long now = player.server.overworld().getGameTime();
        // A raised ward ignores the cooldown, which only gates raising a new ward and was already
        // set when this ward went up.
        if (ward == null && !ready(player, now)) {
            return false;
        }
        // Every return false up to the spend or raise below comes before any state change, so such
        // hits neither use a ward hit nor start a cooldown.
        if (player.isDeadOrDying() || player.isCreative() || player.isSpectator()
            || player.isInvulnerableTo(source)) {
            return false;
        }
        // fire resistance already keeps fire damage off, so such a hit is not worth a block
        if (source.is(DamageTypeTags.IS_FIRE) && player.hasEffect(MobEffects.FIRE_RESISTANCE)) {
            return false;
        }
        // the difficulty scaling the hit will still get
        if (raw) {
            // Example on HARD: a raw 10 becomes 15, and that 15 is what the threshold below is
            // compared against.
            amount = scaled(player, source, amount);
        }
        // PEACEFUL scaling gives 0, so such a hit is never stopped; the whole and covered checks
        // apply to spending a ward hit as much as to raising one.
        if (amount <= 0 || !KingOfHeroes.whole(player) || !covered(source)) {
            return false;
        }
        // the direction the hit came from, for the watchers' effect
        Vec3 from = from(player, source);
        // Spending ignores the threshold: any covered hit counts however small. The last hit
        // removes the ward and sends a block with 0 left before aegisEnd SPENT, so watchers see
        // the block first.
        if (ward != null) {
            // one hit of the ward spent
            ward.left--;
            // Recorded before returning true; putIfAbsent keeps the motion from before the first
            // of several hits blocked in the same tick.
            steady(player);
            if (ward.left <= 0) {
                UP.remove(player.getUUID());
                KingOfHeroesNet.toWatchers(player, KingMessage.aegisBlock(player.getId(), 0, from));
                KingOfHeroesNet.toWatchers(player, KingMessage.aegisEnd(player.getId(), SPENT));
            } else {
                KingOfHeroesNet.toWatchers(player, KingMessage.aegisBlock(player.getId(), ward.left, from));
            }
            return true;
        }
        // The threshold is a percent of max health. Example: 20 max health and 25 percent give 5,
        // so a scaled 4.9 passes through and 5 raises the ward.
        double threshold = KingConfig.number(KingKey.KOH_AEGIS_THRESHOLD);
        if (amount < player.getMaxHealth() * threshold / 100.0) {
            return false;
        }
        // Seconds to ticks at 20 per second, rounded: 7.5 seconds gives 150.
        int ticks = (int) Math.round(KingConfig.number(KingKey.KOH_AEGIS_SECONDS) * 20.0);
        // The raising hit is itself stopped and counts as one of KOH_AEGIS_HITS. With 3, hits is 2
        // and two more hits are stopped; with 1 or less no Ward is stored and only this hit is
        // blocked. A fractional setting is truncated by the cast.
        int hits = (int) KingConfig.number(KingKey.KOH_AEGIS_HITS) - 1;
        // The cooldown runs from raising, not from the ward's end, so a ward that lasts longer
        // than the cooldown leaves the player ready as soon as it falls.
        READY.put(player.getUUID(), now + Math.round(KingConfig.number(KingKey.KOH_AEGIS_COOLDOWN) * 20.0));
        steady(player);
        if (hits > 0) {
            ward = new Ward();
            ward.until = now + ticks;
            ward.left = hits;
            UP.put(player.getUUID(), ward);
        }
        // watchers see the ward go up; with no hits left after this one it ends at once
        KingOfHeroesNet.toWatchers(player,
            KingMessage.aegisUp(player.getId(), hits, hits > 0 ? ticks : 0, true, from));
        if (hits <= 0) {
            KingOfHeroesNet.toWatchers(player, KingMessage.aegisEnd(player.getId(), SPENT));
        }
        return true;
    }

    // the difficulty scaling of the damage a hit delivers
    private static float scaled(ServerPlayer player, DamageSource source, float amount) {
        // Sources that don't scale keep their amount; the rest go by the player's level
        // difficulty, with NORMAL left unchanged.
        if (!source.scalesWithDifficulty()) {
            return amount;
        }
        Difficulty difficulty = player.level().getDifficulty();
        if (difficulty == Difficulty.PEACEFUL) {
            return 0;
        }
        if (difficulty == Difficulty.EASY) {
            // Example: 10 becomes min(6, 10) = 6, while 1 becomes min(1.5, 1) = 1, so the cap
            // keeps small hits from growing.
            return Math.min(amount / 2 + 1, amount);
        }
        // HARD turns 10 into 15; NORMAL falls through unchanged.
        return difficulty == Difficulty.HARD ? amount * 3f / 2f : amount;
    }

    // unit direction from the wearer's middle toward where the hit came from: the source position,
    // else the attacker's middle, else the wearer's facing
    private static Vec3 from(ServerPlayer player, DamageSource source) {
        // The wearer's middle is half the bounding-box height above the feet.
        Vec3 middle = player.position().add(0, player.getBbHeight() * 0.5, 0);
        Vec3 at = source.getSourcePosition();
        // Without a source position the attacker's middle is used; a self-inflicted source or one
        // with no entity leaves at null.
        if (at == null) {
            Entity entity = source.getEntity();
            at = entity == null || entity == player
                ? null : entity.position().add(0, entity.getBbHeight() * 0.5, 0);
        }
        Vec3 way = at == null ? Vec3.ZERO : at.subtract(middle);
        // A vector shorter than 0.01 blocks, the zero vector when nothing was found included, is
        // not normalized; the player's yaw at zero pitch gives the direction instead.
        return way.lengthSqr() > 1.0E-4 ? way.normalize()
            : Vec3.directionFromRotation(0, player.getYRot());
    }

    // remember the motion before the first blocked hit of this tick
    private static void steady(ServerPlayer player) {
        STEADY.putIfAbsent(player, player.getDeltaMovement());
    }

    // end of tick: put back the held motion, and end wards that ran out or whose player is gone
    // or out of the form
    static void tick(MinecraftServer server, long now) {
        // Held motion is restored first and STEADY emptied on every call, so a value never
        // outlives its tick; removed players are skipped, and a motion already equal to the held
        // one is left alone so no needless update is flagged.
        if (!STEADY.isEmpty()) {
            for (Map.Entry<ServerPlayer, Vec3> entry : STEADY.entrySet()) {
                ServerPlayer player = entry.getKey();
                if (!player.isRemoved() && !player.getDeltaMovement().equals(entry.getValue())) {
                    player.setDeltaMovement(entry.getValue());
                    // send the restored motion to the client
                    player.hurtMarked = true;
                }
            }
            STEADY.clear();
        }
        if (UP.isEmpty()) {
            return;
        }
        // Entries are removed through the iterator because UP changes while it is walked; removing
        // through the map here would throw ConcurrentModificationException.
        Iterator<Map.Entry<UUID, Ward>> it = UP.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Ward> entry = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // An offline player's ward is dropped with no message, as there is no player to send
            // from.
            if (player == null) {
                it.remove();
            } else if (now >= entry.getValue().until) {
                it.remove();
                KingOfHeroesNet.toWatchers(player, KingMessage.aegisEnd(player.getId(), TIMED_OUT));
            } else if (!KingOfHeroes.whole(player)) {
                it.remove();
                KingOfHeroesNet.toWatchers(player, KingMessage.aegisEnd(player.getId(), GONE));
            }
        }
    }

    // a watcher who starts tracking the player mid-ward is sent the ward as it stands
    static void watched(ServerPlayer watcher, ServerPlayer player) {
        // The ward is sent as a fresh aegisUp with the flag false and a zero direction; remaining
        // ticks are kept at least 1 so a ward due to fall isn't sent with zero length.
        Ward ward = UP.get(player.getUUID());
        if (ward != null) {
            long now = player.server.overworld().getGameTime();
            KingOfHeroesNet.toPlayer(watcher, KingMessage.aegisUp(player.getId(), ward.left,
                (int) Math.max(1L, ward.until - now), false, Vec3.ZERO));
        }
    }

    // tears a raised ward down and forgets the held motion
    static void drop(ServerPlayer player) {
        // Only a ward that was really up sends aegisEnd GONE; READY is left as it is, so a drop
        // doesn't reset the cooldown.
        if (UP.remove(player.getUUID()) != null) {
            KingOfHeroesNet.toWatchers(player, KingMessage.aegisEnd(player.getId(), GONE));
        }
        STEADY.remove(player);
    }

    // one entry of the kohAegis blocks list
    private interface Rule {
        boolean covers(DamageSource source);
    }

    /**
     * The blocks text RULES was last built from, compared by value on every covered call so the
     * list is rebuilt only when the config text changes; it starts null, so the first call always
     * builds it.
     */
    private static String listText;
    private static final List<Rule> RULES = new ArrayList<>();

    private static boolean covered(DamageSource source) {
        String text = KingConfig.text(KingKey.KOH_AEGIS_BLOCKS);
        if (!text.equals(listText)) {
            listText = text;
            RULES.clear();
            // Entries are split on commas, trimmed and lower-cased; blank or unparseable ones give
            // null and are skipped. Example: "fire, #minecraft:is_fire" yields the fire rule and a
            // tag rule.
            for (String entry : text.split(",")) {
                Rule rule = rule(entry.trim().toLowerCase(Locale.ROOT));
                if (rule != null) {
                    RULES.add(rule);
                }
            }
        }
        // One matching rule is enough; an empty list matches nothing, and then the aegis never
        // stops a hit.
        for (Rule rule : RULES) {
            if (rule.covers(source)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Known words come first; anything else is read as a damage type id, or as a damage type tag
     * when it starts with #.
     */
    private static Rule rule(String entry) {
        return switch (entry) {
            case "" -> null;
            case "projectile" -> s -> s.is(DamageTypeTags.IS_PROJECTILE);
            case "magic" -> s -> Form.isMagic(Form.of(s));
            case "explosion" -> s -> s.is(DamageTypeTags.IS_EXPLOSION);
            case "fire" -> s -> s.is(DamageTypeTags.IS_FIRE);
            // Any hit with a causing or a direct entity counts, so both melee and projectile hits
            // match.
            case "attacker" -> s -> s.getEntity() != null || s.getDirectEntity() != null;
            default -> {
                boolean tag = entry.startsWith("#");
                // tryParse gives null for text a ResourceLocation cannot hold, and such an entry
                // adds no rule; an id without a namespace falls into the minecraft one.
                ResourceLocation id = ResourceLocation.tryParse(tag ? entry.substring(1) : entry);
                if (id == null) {
                    yield null;
                }
                if (tag) {
                    TagKey<DamageType> key = TagKey.create(Registries.DAMAGE_TYPE, id);
                    // Each lambda holds the key built at parse time, so matching does no parsing.
                    yield s -> s.is(key);
                }
                ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, id);
                yield s -> s.is(key);
            }
        };
    }
}
