/*
 * Runs a night-long fight around a Flora tree for the players who signed up at it. speakTo creates
 * or joins a Trial, which is kept in the server-wide Data from FloraTrialStore. tick then drives
 * every trial once per server tick in the overworld: it waits for dusk, removes players who
 * dropped out, picks the phase from the night clock, summons spirits, fiends or the Apostle,
 * lights fires, and refreshes targets and the boss bar. Ending a trial, or killing its Apostle,
 * queues the tree in Data's mending list, and mend repairs it a few columns per tick. Every change
 * sets Data.dirty. Boss bars live only in the static BARS map, keyed by the home position.
 */
package com.oblelin.flora;

import com.oblelin.BerserkerConfig;
import com.oblelin.BossHooks;
import com.oblelin.FloraTrialStore;
import com.oblelin.ObleLinCommon;
import com.oblelin.armor.BerserkerKey;
import com.oblelin.entity.ApostleEntity;
import com.oblelin.entity.FloraEntity;
import com.oblelin.registry.ModEntities;
import com.oblelin.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The night's trial.
 *
 * <p>There is one trial per Flora home, tracked in {@link FloraTrialStore}, and one {@link #tick}
 * that handles:
 * <ul>
 *   <li>Night begins: when the time of day reaches dusk for a trial that was asked for.</li>
 *   <li>Spirits: summoned in waves around Flora, up to a cap.</li>
 *   <li>Fiends: from {@code TRIAL_FIENDS_FROM}, summoned in waves where there is ground to stand on.</li>
 *   <li>The Apostle: summoned at {@code TRIAL_APOSTLE_FROM}; while it lives it sets the tree alight.</li>
 *   <li>Dawn: won if the Apostle was killed, otherwise the night waits for its death.</li>
 *   <li>Leaving or dying: the player drops out; the trial ends when nobody is left.</li>
 * </ul>
 */
public final class FloraTrials {

    /** What asking Flora for a trial came to. The caller picks the message. */
    public enum Begun {
        /**
         * A new Trial was added, with the asker and every player within the join radius signed up
         * (branded).
         */
        STARTED,
        /**
         * The asker was branded into the trial already running at that home, whatever the time of
         * day.
         */
        JOINED,
        /** Asked without sneaking, so nothing was started or joined yet. */
        OFFER,
        /** Outside the hours a trial may be asked for, and not yet won. */
        NOT_DAY,
        /** Trials off, not a tree, already in this trial, or already won. */
        NOTHING
    }

    /**
     * Entity tag put on every mob this class summons, so end can still find and discard mobs whose
     * UUIDs the trial no longer lists.
     */
    public static final String MOB_TAG = "hyper_n_hieis_shenanigans.flora_trial";

    /**
     * Length of one day in ticks. getDayTime is taken modulo this so only the time within the
     * current day counts; for example 50000 becomes 2000.
     */
    private static final int DAY_TICKS = 24000;

    /**
     * Used by ticks() to turn configured seconds into game ticks.
     */
    private static final int TICKS_PER_SECOND = 20;
    /** How often the mobs are re-aimed and the boss bar is refreshed. */
    private static final int SLOW_TICK_EVERY = TICKS_PER_SECOND;

    /**
     * Marker passed to summon meaning "leave the type's own movement speed". It is compared with
     * !=, so a configured speed of exactly -1 would also be read as "keep".
     */
    private static final double KEEP_SPEED = -1;

    /**
     * Divisor that turns configured percentages into fractions, for example 50 into 0.5.
     */
    private static final int PERCENT = 100;
    /**
     * The setBlock flag value that both notifies neighbours and sends the change to clients.
     */
    private static final int BLOCK_UPDATE_ALL = 3;

    /**
     * Prefix of every translation key sent to players. Suffixes such as "branded", "won" or
     * "notice.fiends" are appended to it.
     */
    private static final String MESSAGE = "message.hyper_n_hieis_shenanigans.flora_trial.";

    /** How far above Flora spirits are dropped. */
    private static final int SPIRIT_LOWEST_RISE = 2;
    /**
     * Inclusive upper bound for Mth.nextInt, so spirits appear 2 to 8 blocks above the home.
     */
    private static final int SPIRIT_HIGHEST_RISE = 8;

    /**
     * Offset in the tree's own frame, turned into a world position by tree.toWorld, where
     * apostlePlace first tries to put the Apostle.
     */
    private static final BlockPos APOSTLE_ARRIVAL = new BlockPos(0, 0, -30);

    /** How many places are tried for each fire the Apostle is to start. */
    private static final int FIRE_TRIES_EACH = 40;

    /** How long the burning may be between sounds, so a dozen flames do not crowd one another. */
    private static final int BURNING_SOUND_TICKS = TICKS_PER_SECOND * 15;

    /** How many places a fiend is tried at before giving up. */
    private static final int SPAWN_TRIES = 6;

    /**
     * Number of random places apostlePlace tries when the arrival point is blocked.
     */
    private static final int APOSTLE_PLACE_TRIES = 40;
    /**
     * Horizontal spread of those tries: x and z offsets are drawn from -16 to 16 inclusive.
     */
    private static final int APOSTLE_PLACE_REACH = 16;

    /** How far above and below the trunk the mob may stand before the place is refused. */
    private static final int STANDING_SPOT_HIGHEST_RISE = 10;
    /**
     * With the rise above, the search covers heights from +10 down to -12 around the trunk, which
     * is 23 candidate blocks per column.
     */
    private static final int STANDING_SPOT_DEEPEST_DROP = 12;

    /**
     * Title timings in ticks. With the two values below, a notice lasts 90 ticks, about four and a
     * half seconds.
     */
    private static final int NOTICE_FADE_IN_TICKS = 10;
    private static final int NOTICE_STAY_TICKS = 60;
    private static final int NOTICE_FADE_OUT_TICKS = 20;

    /** How far above the tree the Apostle may arrive. */
    private static final int APOSTLE_PLACE_RISE = 3;

    /**
     * The mending goes over the tree again while a pass still finds fire, up to this many passes,
     * so a tree that keeps burning is eventually left to be.
     */
    private static final int MOST_MENDING_PASSES = 4;

    /**
     * Boss bars keyed by home.asLong(). They are not part of Data, so after a restart bar() simply
     * builds a fresh one. end removes a trial's entry.
     */
    private static final Map<Long, ServerBossEvent> BARS = new HashMap<>();

    /** How long the Apostle is gone before it is decided it is not coming back on its own. */
    private static final long APOSTLE_VANISHED_TICKS = 5 * TICKS_PER_SECOND;

    private FloraTrials() {
    }

    /**
     * Every running trial and every tree being mended; {@code dirty} marks that it needs saving.
     */
    public static final class Data {
        /**
         * Running trials. tick walks over a copy of this list because end removes from it during
         * the walk.
         */
        public final List<Trial> trials = new ArrayList<>();
        /** Trunk feet of trees still being mended, and how far through each one is. */
        public final List<BlockPos> mendings = new ArrayList<>();
        /**
         * Next column index, into the (2 * reach + 1) squared grid that mend walks, for each
         * queued trunk foot.
         */
        public final Map<BlockPos, Integer> mendingProgress = new HashMap<>();
        /** How many passes each one has had, and whether this pass found fire. */
        public final Map<BlockPos, Integer> mendingPasses = new HashMap<>();
        public final Map<BlockPos, Boolean> mendingMetFire = new HashMap<>();
        /**
         * Only ever set to true in this class; nothing here clears it.
         */
        public boolean dirty;

        /**
         * Writes into the given tag and returns it. Each mending entry stores its trunk foot as
         * three ints, and any bookkeeping missing from the maps is written as 0 or false.
         */
        public CompoundTag save(final CompoundTag tag) {
            final ListTag list = new ListTag();
            for (final Trial trial : this.trials) {
                list.add(trial.save());
            }
            tag.put("Trials", list);
            final ListTag mending = new ListTag();
            for (final BlockPos trunkFoot : this.mendings) {
                final CompoundTag one = new CompoundTag();
                one.putInt("X", trunkFoot.getX());
                one.putInt("Y", trunkFoot.getY());
                one.putInt("Z", trunkFoot.getZ());
                one.putInt("Column", this.mendingProgress.getOrDefault(trunkFoot, 0));
                one.putInt("Pass", this.mendingPasses.getOrDefault(trunkFoot, 0));
                one.putBoolean("MetFire", this.mendingMetFire.getOrDefault(trunkFoot, false));
                mending.add(one);
            }
            tag.put("Mendings", mending);
            return tag;
        }

        /**
         * Rebuilds Data from the tag. List type 10 is the NBT compound type, and a missing list
         * reads as empty, so an empty tag gives empty Data. The four mending collections are
         * filled with the same BlockPos keys that save wrote.
         */
        public static Data load(final CompoundTag tag) {
            final Data data = new Data();
            for (final Tag one : tag.getList("Trials", 10)) {
                data.trials.add(Trial.load((CompoundTag) one));
            }
            for (final Tag one : tag.getList("Mendings", 10)) {
                final CompoundTag entry = (CompoundTag) one;
                final BlockPos trunkFoot = new BlockPos(entry.getInt("X"), entry.getInt("Y"), entry.getInt("Z"));
                data.mendings.add(trunkFoot);
                data.mendingProgress.put(trunkFoot, entry.getInt("Column"));
                data.mendingPasses.put(trunkFoot, entry.getInt("Pass"));
                data.mendingMetFire.put(trunkFoot, entry.getBoolean("MetFire"));
            }
            return data;
        }
    }

    /**
     * State of one trial. Only save and load touch its persistence. The wave and fire timers,
     * nextBurningSoundTick, firesPutOut and apostleMissingSince are not saved, so after a load
     * they start at zero and the next wave and fire are due at once.
     */
    public static final class Trial {
        /** The Flora home the trial was asked at. */
        BlockPos home;
        /** Who is in, and their deaths count when they were let in, so a death is how they leave. */
        final Map<UUID, Integer> deathsWhenBranded = new LinkedHashMap<>();
        /** How many stood in it as it began, so the mobs grow stronger for more players. */
        int brandedAtStart;
        /**
         * Game times at which the next spirit wave, fiend wave and Apostle fire may come. Each is
         * rescheduled from the tick it fires on.
         */
        long nextSpiritTick;
        long nextFiendTick;
        long nextFireTick;
        /**
         * Set once the first Apostle is summoned, or at least attempted. It stays true, so the
         * Apostle phase runs only once per trial.
         */
        boolean apostleCome;
        /**
         * Set once the fiend title card is shown, so it is shown only once.
         */
        boolean fiendsCome;
        /**
         * False while the trial waits for dusk. Until it is true, no player is removed and nothing
         * is summoned.
         */
        boolean nightBegun;
        /**
         * The world's game time when the night started, or -1 before; {@link #jumpNight} moves it
         * along with the clock.
         */
        long nightStartedAt = -1;
        /**
         * Night clock value at nightStartedAt. nightClock adds the game ticks elapsed since then.
         */
        long nightStartClock;
        /** When the sound of the burning may next play. */
        long nextBurningSoundTick;
        /** Set once the Apostle was killed and the mending was started for the tree. */
        boolean firesPutOut;
        /**
         * UUIDs of summoned spirits and fiends. Dead or unloaded ones are pruned at the start of
         * each wave of their kind.
         */
        final List<UUID> spirits = new ArrayList<>();
        final List<UUID> fiends = new ArrayList<>();
        /**
         * The current Apostle's UUID. It stays null if the first summon failed, and followApostle
         * then treats the Apostle as missing.
         */
        UUID apostle;
        /**
         * Set by apostleKilled. Together with apostleCome it is what makes dawn a win.
         */
        boolean apostleKilled;
        /**
         * Makes sure the "dawn, yet the Apostle lives" message goes out only once.
         */
        boolean dawnWaitTold;
        /**
         * The last place the Apostle was seen standing, and when it was first found to be gone, so
         * a vanished Apostle can be summoned again.
         */
        BlockPos apostleLastSeen;
        /**
         * Game time at which the Apostle was first found missing. 0 means it is not missing.
         */
        long apostleMissingSince;

        /**
         * Stores everything the night needs to carry on after a reload. The Apostle and its last
         * seen place are written only when non-null, so load can tell them apart from unset.
         */
        CompoundTag save() {
            final CompoundTag tag = new CompoundTag();
            tag.putInt("HomeX", this.home.getX());
            tag.putInt("HomeY", this.home.getY());
            tag.putInt("HomeZ", this.home.getZ());
            final ListTag branded = new ListTag();
            for (final Map.Entry<UUID, Integer> entry : this.deathsWhenBranded.entrySet()) {
                final CompoundTag one = new CompoundTag();
                one.putUUID("Player", entry.getKey());
                one.putInt("Deaths", entry.getValue());
                branded.add(one);
            }
            tag.put("Branded", branded);
            tag.putInt("BrandedAtStart", this.brandedAtStart);
            tag.putBoolean("ApostleCome", this.apostleCome);
            tag.putBoolean("FiendsCome", this.fiendsCome);
            tag.putBoolean("NightBegun", this.nightBegun);
            tag.putLong("NightStartedAt", this.nightStartedAt);
            tag.putLong("NightStartClock", this.nightStartClock);
            tag.put("Spirits", uuids(this.spirits));
            tag.put("Fiends", uuids(this.fiends));
            if (this.apostle != null) {
                tag.putUUID("Apostle", this.apostle);
            }
            tag.putBoolean("ApostleKilled", this.apostleKilled);
            tag.putBoolean("DawnWaitTold", this.dawnWaitTold);
            if (this.apostleLastSeen != null) {
                tag.putLong("ApostleLastSeen", this.apostleLastSeen.asLong());
            }
            return tag;
        }

        /**
         * Reverse of save. NightStartedAt falls back to -1 when missing, so nightClock then reads
         * the raw time of day. The Apostle is read only when present.
         */
        static Trial load(final CompoundTag tag) {
            final Trial trial = new Trial();
            trial.home = new BlockPos(tag.getInt("HomeX"), tag.getInt("HomeY"), tag.getInt("HomeZ"));
            for (final Tag one : tag.getList("Branded", 10)) {
                final CompoundTag b = (CompoundTag) one;
                trial.deathsWhenBranded.put(b.getUUID("Player"), b.getInt("Deaths"));
            }
            trial.brandedAtStart = tag.getInt("BrandedAtStart");
            trial.apostleCome = tag.getBoolean("ApostleCome");
            trial.fiendsCome = tag.getBoolean("FiendsCome");
            trial.nightBegun = tag.getBoolean("NightBegun");
            trial.nightStartedAt = tag.contains("NightStartedAt") ? tag.getLong("NightStartedAt") : -1;
            trial.nightStartClock = tag.getLong("NightStartClock");
            readUuids(tag.getList("Spirits", 10), trial.spirits);
            readUuids(tag.getList("Fiends", 10), trial.fiends);
            if (tag.hasUUID("Apostle")) {
                trial.apostle = tag.getUUID("Apostle");
            }
            trial.apostleKilled = tag.getBoolean("ApostleKilled");
            trial.dawnWaitTold = tag.getBoolean("DawnWaitTold");
            if (tag.contains("ApostleLastSeen")) {
                trial.apostleLastSeen = BlockPos.of(tag.getLong("ApostleLastSeen"));
            }
            return trial;
        }

        /**
         * Wraps each UUID in its own compound under "Id", because list tags hold tags rather than
         * raw UUIDs.
         */
        private static ListTag uuids(final List<UUID> list) {
            final ListTag out = new ListTag();
            for (final UUID id : list) {
                final CompoundTag one = new CompoundTag();
                one.putUUID("Id", id);
                out.add(one);
            }
            return out;
        }

        /**
         * Appends to the given list instead of replacing it, so the Trial's final lists are filled
         * in place.
         */
        private static void readUuids(final ListTag list, final List<UUID> into) {
            for (final Tag one : list) {
                into.add(((CompoundTag) one).getUUID("Id"));
            }
        }
    }

    /**
     * Talking to Flora. Sneak to step in, and the nearby are stepped in with you. A running trial
     * can be joined at any time; a new one can only be asked for during the configured hours and
     * only by a player who has not won yet.
     */
    public static Begun speakTo(final FloraEntity flora, final ServerPlayer player) {
        // Trials are limited to the overworld because tick only ever drives server.overworld().
        if (!BerserkerConfig.flag(BerserkerKey.TRIAL) || !(flora.level() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD) {
            return Begun.NOTHING;
        }
        // The home must still hold a tree, or nothing can be started or joined there.
        if (FloraVault.treeAt(level, flora.home()).isEmpty()) {
            return Begun.NOTHING;
        }
        final Data data = FloraTrialStore.of(level.getServer());
        final Trial running = trialAt(data, flora.home());
        if (running != null) {
            // A player already branded gets NOTHING, so a second sneak cannot reset their death
            // count.
            if (running.deathsWhenBranded.containsKey(player.getUUID())) {
                return Begun.NOTHING;
            }
            // Without sneaking, nothing is changed; the caller only shows the offer.
            if (!player.isShiftKeyDown()) {
                return Begun.OFFER;
            }
            brand(running, player);
            data.dirty = true;
            return Begun.JOINED;
        }
        // Both ends of the asking window are inclusive. For example, with 1000 to 11000, a time of
        // 12500 is not day. If TRIAL_ASK_FROM is above TRIAL_ASK_UNTIL, no time ever counts as
        // day, because the range does not wrap.
        final long timeOfDay = level.getDayTime() % DAY_TICKS;
        final boolean day = timeOfDay >= BerserkerConfig.number(BerserkerKey.TRIAL_ASK_FROM)
                && timeOfDay <= BerserkerConfig.number(BerserkerKey.TRIAL_ASK_UNTIL);
        if (!day) {
            // A player who has already won is told nothing, rather than being told to come back by
            // day.
            return FloraVault.hasWon(player) ? Begun.NOTHING : Begun.NOT_DAY;
        }
        if (FloraVault.hasWon(player)) {
            return Begun.NOTHING;
        }
        if (!player.isShiftKeyDown()) {
            return Begun.OFFER;
        }

        final Trial trial = new Trial();
        trial.home = flora.home();
        final double brandRadius = BerserkerConfig.number(BerserkerKey.TRIAL_JOIN_RADIUS);
        for (final ServerPlayer near : level.players()) {
            // The asker is always branded, even outside the radius. Others count if their squared
            // distance to Flora is within the radius squared. Only players in this level are
            // checked.
            if (near == player || near.distanceToSqr(flora) <= brandRadius * brandRadius) {
                brand(trial, near);
            }
        }
        // A first count. beginNight recounts it at dusk so that players who joined during the day
        // also raise the scale.
        trial.brandedAtStart = trial.deathsWhenBranded.size();
        final long now = level.getGameTime();
        // Makes the first waves and fire due as soon as their phase comes. beginNight sets these
        // again at dusk.
        trial.nextSpiritTick = now;
        trial.nextFiendTick = now;
        trial.nextFireTick = now;
        data.trials.add(trial);
        data.dirty = true;
        return Begun.STARTED;
    }

    /**
     * Remembers the player's death count right now, so that a later rise means they fell. Branding
     * again overwrites the stored count.
     */
    private static void brand(final Trial trial, final ServerPlayer player) {
        trial.deathsWhenBranded.put(player.getUUID(), deaths(player));
        BossHooks.award(player, "berserk/struggler");
        player.sendSystemMessage(Component.translatable(MESSAGE + "branded"));
    }

    /**
     * Trials run only in the overworld. mend runs once per tick after every trial has had its
     * turn, and only ever works on one tree at a time.
     */
    public static void tick(final MinecraftServer server) {
        final ServerLevel level = server.overworld();
        final Data data = FloraTrialStore.of(server);
        for (final Trial trial : new ArrayList<>(data.trials)) {
            tickTrial(server, level, data, trial);
        }
        mend(level, data);
    }

    private static void tickTrial(final MinecraftServer server, final ServerLevel level, final Data data, final Trial trial) {
        final Optional<FloraTreePiece> found = FloraVault.treeAt(level, trial.home);
        if (found.isEmpty()) {
            // The trial is neither ended nor changed; it is skipped every tick until a tree is
            // found at its home again.
            return; // The tree is gone.
        }
        final FloraTreePiece tree = found.get();
        final long timeOfDay = level.getDayTime() % DAY_TICKS;
        if (!trial.nightBegun) {
            // Before dusk the trial only waits. Players who wander off during the day are not
            // removed, because stillStanding is not reached.
            if (!beginNight(server, data, trial, timeOfDay)) {
                return;
            }
        }
        final List<ServerPlayer> standing = stillStanding(server, level, data, trial);
        if (standing.isEmpty()) {
            // Everyone left, fled or fell; clear up.
            end(level, data, trial, tree, false);
            return;
        }
        // The clock keeps growing past 24000 instead of wrapping, so dawn is reached by ticks
        // counted since dusk. For example, a night begun at 13000 reaches a TRIAL_DAWN of 23000
        // exactly 10000 ticks later, even if the world clock was changed in between.
        final long nightClock = nightClock(level, trial, timeOfDay);
        // The second branch matters only while nightStartedAt is still -1. The clock is then the
        // raw time of day, and early-morning values below dusk read as over.
        final boolean nightOver = nightClock >= BerserkerConfig.number(BerserkerKey.TRIAL_DAWN)
                || trial.nightStartedAt < 0 && timeOfDay < BerserkerConfig.number(BerserkerKey.TRIAL_DUSK_FROM);
        // Winning needs both a summoned Apostle and its death. A night that reaches dawn with the
        // Apostle still alive goes on until it dies.
        if (nightOver && trial.apostleCome && trial.apostleKilled) {
            // It sounds at Flora's home.
            TrialSounds.playAt(level, trial.home, ModSounds.NIGHT_DAWN_WON, SoundSource.AMBIENT);
            for (final ServerPlayer winner : standing) {
                BossHooks.award(winner, "berserk/black_swordsman");
                winner.sendSystemMessage(Component.translatable(MESSAGE + "won"));
            }
            end(level, data, trial, tree, true);
            return;
        }
        // Told once. Because apostleTime includes nightOver, the Apostle phase, with its fires and
        // respawning, keeps running after dawn.
        if (nightOver && trial.apostleCome && !trial.dawnWaitTold) {
            trial.dawnWaitTold = true;
            for (final ServerPlayer player : standing) {
                player.sendSystemMessage(Component.translatable(MESSAGE + "dawn_apostle_lives"));
            }
            data.dirty = true;
        }
        final long now = level.getGameTime();
        // Each player beyond the first adds the configured percentage to the mobs' numbers and health.
        final double scale = 1.0 + BerserkerConfig.number(BerserkerKey.TRIAL_EXTRA_PLAYER) / PERCENT
                * Math.max(0, trial.brandedAtStart - 1);
        // Phases in order: spirits before TRIAL_FIENDS_FROM, fiends until TRIAL_APOSTLE_FROM, and
        // the Apostle after that or after dawn. If TRIAL_FIENDS_FROM is at or past
        // TRIAL_APOSTLE_FROM, the fiend phase never happens.
        final boolean apostleTime = nightOver || nightClock >= BerserkerConfig.number(BerserkerKey.TRIAL_APOSTLE_FROM);
        if (!apostleTime && nightClock < BerserkerConfig.number(BerserkerKey.TRIAL_FIENDS_FROM)) {
            if (now >= trial.nextSpiritTick) {
                // The next wave is scheduled from the current tick, so waves are never closer
                // together than SPIRIT_SECONDS.
                trial.nextSpiritTick = now + ticks(BerserkerKey.SPIRIT_SECONDS);
                spawnWave(level, trial, tree, trial.spirits, BerserkerKey.SPIRITS_PER_WAVE, BerserkerKey.SPIRITS_MOST, scale, true);
                data.dirty = true;
            }
        } else if (!apostleTime) {
            // Spirits already out stay. Only new spirit waves stop once the fiends' hour comes.
            if (!trial.fiendsCome) {
                trial.fiendsCome = true;
                announce(standing, "fiends");
            }
            if (now >= trial.nextFiendTick) {
                trial.nextFiendTick = now + ticks(BerserkerKey.FIEND_SECONDS);
                spawnWave(level, trial, tree, trial.fiends, BerserkerKey.FIENDS_PER_WAVE, BerserkerKey.FIENDS_MOST, scale, false);
                data.dirty = true;
            }
        } else {
            if (!trial.apostleCome) {
                trial.apostleCome = true;
                // A failed summon leaves apostle null. On the next tick followApostle sees no
                // Apostle, treats its place as loaded, and after APOSTLE_VANISHED_TICKS tries
                // again.
                final Mob apostle = summonApostle(level, apostlePlace(level, tree, level.getRandom()),
                        BerserkerConfig.number(BerserkerKey.APOSTLE_HEALTH) * scale);
                if (apostle != null) {
                    trial.apostle = apostle.getUUID();
                    trial.apostleLastSeen = apostle.blockPosition();
                }
                for (final ServerPlayer player : standing) {
                    player.sendSystemMessage(Component.translatable(MESSAGE + "apostle"));
                }
                announce(standing, "apostle");
                data.dirty = true;
            } else {
                followApostle(level, data, trial, tree, standing, scale);
            }
            // Mending starts as soon as the Apostle dies, even while the night still runs.
            // firesPutOut makes sure it is queued once per trial.
            if (!trial.firesPutOut && trial.apostleKilled) {
                trial.firesPutOut = true;
                startMending(data, tree);
            }
            if (!trial.apostleKilled && now >= trial.nextFireTick) {
                // Timed by the game clock. setFires itself does nothing while the Apostle is not
                // loaded and alive.
                trial.nextFireTick = now + ticks(BerserkerKey.APOSTLE_FIRE_SECONDS);
                setFires(level, trial, tree);
            }
        }
        // Uses the global game time, so every trial refreshes on the same tick. showBar is given
        // the night clock, not the time of day.
        if (now % SLOW_TICK_EVERY == 0) {
            // Aiming and the bar only need refreshing once a second.
            aimEveryone(level, trial, standing);
            showBar(trial, standing, nightClock, nightOver);
        }
    }

    /**
     * Where in the night this one is: the time of day before the night began, after that the
     * clock it began at plus the game ticks since.
     */
    private static long nightClock(final ServerLevel level, final Trial trial, final long timeOfDay) {
        // For example, a night begun at time of day 13500 and game time 100000 reads 14500 at game
        // time 101000, whatever the world's day time says by then.
        return trial.nightStartedAt < 0
                ? timeOfDay
                : trial.nightStartClock + (level.getGameTime() - trial.nightStartedAt);
    }

    /**
     * Moves every begun night to the given time of day, counting on from now.
     */
    public static void jumpNight(final MinecraftServer server, final long timeOfDay) {
        // Leaves the world's clock alone and only moves the anchor. Trials not yet begun are
        // skipped, since they read the world's time of day anyway.
        final Data data = FloraTrialStore.of(server);
        for (final Trial trial : data.trials) {
            if (trial.nightBegun) {
                trial.nightStartClock = timeOfDay;
                trial.nightStartedAt = server.overworld().getGameTime();
                data.dirty = true;
            }
        }
    }

    /** Whether any trial's night has begun. */
    public static boolean nightIsOn(final MinecraftServer server) {
        // Looks only at whether a night has begun, so trials that were asked for but are still
        // waiting for dusk do not count.
        for (final Trial trial : FloraTrialStore.of(server).trials) {
            if (trial.nightBegun) {
                return true;
            }
        }
        return false;
    }

    /** Starts the night once the time of day is between dusk and dawn; returns whether it has. */
    private static boolean beginNight(final MinecraftServer server, final Data data, final Trial trial, final long timeOfDay) {
        // Dusk is inclusive and dawn exclusive. If TRIAL_DUSK_FROM is at or past TRIAL_DAWN, no
        // night ever begins.
        final boolean sundown = timeOfDay >= BerserkerConfig.number(BerserkerKey.TRIAL_DUSK_FROM)
                && timeOfDay < BerserkerConfig.number(BerserkerKey.TRIAL_DAWN);
        if (!sundown) {
            return false;
        }
        trial.nightBegun = true;
        trial.brandedAtStart = trial.deathsWhenBranded.size();
        // It sounds at Flora's home, where the trial was asked for.
        TrialSounds.playAt(server.overworld(), trial.home, ModSounds.NIGHT_BEGIN, SoundSource.AMBIENT);
        final long now = server.overworld().getGameTime();
        trial.nightStartedAt = now;
        trial.nightStartClock = timeOfDay;
        // Makes the first spirit wave and the first Apostle fire due on this same tick's phase
        // handling.
        trial.nextSpiritTick = now;
        trial.nextFiendTick = now;
        trial.nextFireTick = now;
        for (final UUID id : trial.deathsWhenBranded.keySet()) {
            // Only online players are re-based and told. Offline ones keep their older count and
            // are removed as "left" by stillStanding on this same tick.
            final ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                trial.deathsWhenBranded.put(id, deaths(player)); // deaths before nightfall do not count
                player.sendSystemMessage(Component.translatable(MESSAGE + "nightfall"));
                announce(List.of(player), "spirits");
            }
        }
        data.dirty = true;
        return true;
    }

    /**
     * Returns the players still in it, and removes, with a message, anyone who died, logged out,
     * or is no longer near Flora.
     */
    private static List<ServerPlayer> stillStanding(final MinecraftServer server, final ServerLevel level,
                                                     final Data data, final Trial trial) {
        final List<ServerPlayer> standing = new ArrayList<>();
        final double fleeRadius = BerserkerConfig.number(BerserkerKey.TRIAL_LEAVE_RADIUS);
        // Walks a copy of the keys because excused players are removed from the map during the
        // walk.
        for (final UUID id : new ArrayList<>(trial.deathsWhenBranded.keySet())) {
            final ServerPlayer player = server.getPlayerList().getPlayer(id);
            final String excused;
            if (player == null) {
                excused = "left";
            } else if (deaths(player) > trial.deathsWhenBranded.get(id) || player.isDeadOrDying()) {
                excused = "fell";
            } else if (player.level() != level || player.blockPosition().distSqr(trial.home) > fleeRadius * fleeRadius) {
                excused = "fled";
            } else {
                excused = null;
            }
            if (excused == null) {
                standing.add(player);
            } else {
                trial.deathsWhenBranded.remove(id);
                data.dirty = true;
                if (player != null) {
                    player.sendSystemMessage(Component.translatable(MESSAGE + excused));
                    // Only online players can be removed from the bar; an offline player simply
                    // stops being re-added.
                    bar(trial).removePlayer(player);
                }
            }
        }
        return standing;
    }

    /**
     * Forgets the dead of this kind, then summons a wave of them, never going over the cap.
     */
    private static void spawnWave(final ServerLevel level, final Trial trial, final FloraTreePiece tree, final List<UUID> kind,
                                   final BerserkerKey perWave, final BerserkerKey most, final double scale, final boolean spirits) {
        // getEntity finds only loaded entities, so mobs in unloaded chunks are forgotten here and
        // stop counting toward the cap. They still carry MOB_TAG.
        kind.removeIf(id -> !(level.getEntity(id) instanceof Mob mob) || !mob.isAlive());
        // For example, with a cap of 10, 4 per wave and a scale of 1.5, cap is 15 and wanted is
        // min(6, 15 - alive). With 12 alive that is 3. If more are alive than the cap, wanted is
        // negative and nothing is summoned.
        final int cap = (int) Math.round(BerserkerConfig.number(most) * scale);
        final int wanted = Math.min((int) Math.round(BerserkerConfig.number(perWave) * scale), cap - kind.size());
        final RandomSource random = level.getRandom();
        for (int i = 0; i < wanted; i++) {
            final Mob mob = spirits
                    ? summonSpirit(level, spiritPlace(trial, random), BerserkerConfig.number(BerserkerKey.SPIRIT_HEALTH) * scale)
                    : summonFiend(level, fiendPlace(level, tree, random), BerserkerConfig.number(BerserkerKey.FIEND_HEALTH) * scale);
            // A fiend with no standing place comes back as null and is skipped, so a wave may come
            // up short.
            if (mob != null) {
                kind.add(mob.getUUID());
            }
        }
    }

    /** A point between the configured distances, at a random angle, above Flora's home. */
    private static BlockPos spiritPlace(final Trial trial, final RandomSource random) {
        // The int casts truncate toward zero, so offsets are whole blocks no farther out than the
        // drawn distance. Unlike for fiends, no ground or air check is made for this place.
        final double angle = random.nextDouble() * (float) (Math.PI * 2);
        final double distance = between(random, BerserkerKey.SPIRIT_NEAREST, BerserkerKey.SPIRIT_FARTHEST);
        final int rise = Mth.nextInt(random, SPIRIT_LOWEST_RISE, SPIRIT_HIGHEST_RISE);
        return trial.home.offset((int) (Math.cos(angle) * distance), rise, (int) (Math.sin(angle) * distance));
    }

    /**
     * Where the Apostle arrives: {@link #APOSTLE_ARRIVAL} if it fits there, otherwise a random
     * place nearby that it fits in and that has something below it; failing both, the arrival.
     */
    private static BlockPos apostlePlace(final ServerLevel level, final FloraTreePiece tree, final RandomSource random) {
        // Only the random places must have a non-air block below them; the arrival point itself is
        // taken whenever the Apostle's box fits there. If every try fails, the arrival point is
        // returned even though it does not fit.
        final BlockPos arrival = tree.toWorld(APOSTLE_ARRIVAL);
        if (fitsApostle(level, arrival)) {
            return arrival;
        }
        for (int i = 0; i < APOSTLE_PLACE_TRIES; i++) {
            final BlockPos place = arrival.offset(random.nextIntBetweenInclusive(-APOSTLE_PLACE_REACH, APOSTLE_PLACE_REACH),
                    random.nextIntBetweenInclusive(0, APOSTLE_PLACE_RISE), random.nextIntBetweenInclusive(-APOSTLE_PLACE_REACH, APOSTLE_PLACE_REACH));
            if (fitsApostle(level, place) && !level.getBlockState(place.below()).isAir()) {
                return place;
            }
        }
        return arrival;
    }

    /**
     * Builds the Apostle type's bounding box centred on the block, with its feet at the block's
     * bottom, and asks whether it meets no collision.
     */
    private static boolean fitsApostle(final ServerLevel level, final BlockPos place) {
        return level.noCollision(ModEntities.BERSERK_APOSTLE.get().getDimensions()
                .makeBoundingBox(place.getX() + 0.5, place.getY(), place.getZ() + 0.5));
    }

    /**
     * Each try draws a point in the tree's own frame at height 0 and searches that column for a
     * standing spot. After SPAWN_TRIES misses it returns null, and summonFiend skips the fiend.
     */
    private static BlockPos fiendPlace(final ServerLevel level, final FloraTreePiece tree, final RandomSource random) {
        for (int i = 0; i < SPAWN_TRIES; i++) {
            final double angle = random.nextDouble() * (float) (Math.PI * 2);
            final double distance = between(random, BerserkerKey.FIEND_NEAREST, BerserkerKey.FIEND_FARTHEST);
            final BlockPos column = tree.toWorld(new BlockPos((int) (Math.cos(angle) * distance), 0, (int) (Math.sin(angle) * distance)));
            final BlockPos spot = standingSpotNear(level, column);
            if (spot != null) {
                return spot;
            }
        }
        return null;
    }

    /**
     * A place to stand near {@code column}, searched from the highest rise downward: solid ground
     * that is not fluid, with three blocks of air above it.
     */
    private static BlockPos standingSpotNear(final ServerLevel level, final BlockPos column) {
        // The first match from the top wins, so a fiend can end up standing on the tree or on
        // anything else solid above the ground.
        for (int rise = STANDING_SPOT_HIGHEST_RISE; rise >= -STANDING_SPOT_DEEPEST_DROP; rise--) {
            final BlockPos spot = column.above(rise);
            final boolean ground = !level.getBlockState(spot.below()).isAir()
                    && level.getBlockState(spot.below()).getFluidState().isEmpty();
            if (ground && level.getBlockState(spot).isAir() && level.getBlockState(spot.above()).isAir()
                    && level.getBlockState(spot.above(2)).isAir()) {
                return spot;
            }
        }
        return null;
    }

    /**
     * Spirits keep their type's movement speed. spiritPlace never returns null, so no null check
     * is needed here.
     */
    private static Mob summonSpirit(final ServerLevel level, final BlockPos place, final double health) {
        return summon(level, ModEntities.BERSERK_SPIRIT.get(), place, health,
                BerserkerConfig.number(BerserkerKey.SPIRIT_DAMAGE), KEEP_SPEED);
    }

    /**
     * A null place means fiendPlace found nowhere to stand.
     */
    private static Mob summonFiend(final ServerLevel level, final BlockPos place, final double health) {
        if (place == null) {
            return null;
        }
        final Mob mob = summon(level, ModEntities.BERSERK_FIEND.get(), place, health,
                BerserkerConfig.number(BerserkerKey.FIEND_DAMAGE), BerserkerConfig.number(BerserkerKey.FIEND_SPEED));
        if (mob != null) {
            setBase(mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE), BerserkerConfig.number(BerserkerKey.FIEND_KNOCKBACK));
        }
        return mob;
    }

    private static Mob summonApostle(final ServerLevel level, final BlockPos place, final double health) {
        final Mob mob = summon(level, ModEntities.BERSERK_APOSTLE.get(), place, health,
                BerserkerConfig.number(BerserkerKey.APOSTLE_DAMAGE), BerserkerConfig.number(BerserkerKey.APOSTLE_SPEED));
        if (mob != null) {
            setBase(mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE), BerserkerConfig.number(BerserkerKey.APOSTLE_KNOCKBACK));
        }
        return mob;
    }

    private static Mob summon(final ServerLevel level, final EntityType<? extends Mob> type, final BlockPos place,
                               final double health, final double damage, final double speed) {
        // create can return null, for example for a type the world will not make, and the caller
        // then gets null.
        final Mob mob = type.create(level);
        if (mob == null) {
            return null;
        }
        mob.moveTo(place.getX() + 0.5, place.getY(), place.getZ() + 0.5, level.getRandom().nextFloat() * 360F, 0);
        // The maximum health is raised before setHealth, which clamps to the maximum; doing it the
        // other way round would cut the scaled health down to the type's default.
        setBase(mob.getAttribute(Attributes.MAX_HEALTH), health);
        setBase(mob.getAttribute(Attributes.ATTACK_DAMAGE), damage);
        if (speed != KEEP_SPEED) {
            setBase(mob.getAttribute(Attributes.MOVEMENT_SPEED), speed);
        }
        mob.setHealth((float) health);
        // Keeps the mob from despawning with distance, so only death, discard or end removes it.
        mob.setPersistenceRequired();
        mob.addTag(MOB_TAG);
        level.addFreshEntity(mob);
        return mob;
    }

    /** Reads a pair of distances, taking the second as never the nearer of the two. */
    private static double between(final RandomSource random, final BerserkerKey nearest, final BerserkerKey farthest) {
        final double near = BerserkerConfig.number(nearest);
        final double far = Math.max(near, BerserkerConfig.number(farthest));
        return Mth.nextDouble(random, near, far);
    }

    /**
     * Types without the attribute are simply left as they are.
     */
    private static void setBase(final AttributeInstance attribute, final double value) {
        if (attribute != null) {
            attribute.setBaseValue(value);
        }
    }

    /**
     * The title card for a wave, if wave notices are turned on.
     */
    private static void announce(final List<ServerPlayer> players, final String kind) {
        // The animation packet goes first so these timings apply. The subtitle is sent before the
        // title because the title packet is what makes the client show both.
        if (!BerserkerConfig.flag(BerserkerKey.TRIAL_WAVE_NOTICES)) {
            return;
        }
        final Component title = Component.translatable(MESSAGE + "notice." + kind);
        final Component subtitle = Component.translatable(MESSAGE + "notice." + kind + ".subtitle");
        for (final ServerPlayer player : players) {
            player.connection.send(new ClientboundSetTitlesAnimationPacket(NOTICE_FADE_IN_TICKS, NOTICE_STAY_TICKS, NOTICE_FADE_OUT_TICKS));
            player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
            player.connection.send(new ClientboundSetTitleTextPacket(title));
        }
    }

    /**
     * Every living trial mob not already hunting a standing player is aimed at the nearest one.
     */
    private static void aimEveryone(final ServerLevel level, final Trial trial, final List<ServerPlayer> standing) {
        // Spirits, fiends and the Apostle are aimed the same way. Unloaded or dead UUIDs are
        // skipped, not pruned.
        final List<UUID> everyone = new ArrayList<>(trial.spirits);
        everyone.addAll(trial.fiends);
        if (trial.apostle != null) {
            everyone.add(trial.apostle);
        }
        for (final UUID id : everyone) {
            if (!(level.getEntity(id) instanceof Mob mob) || !mob.isAlive()) {
                continue;
            }
            // A mob already chasing a standing player keeps its target. One chasing anyone else,
            // or nothing, is turned to the nearest standing player.
            if (mob.getTarget() instanceof ServerPlayer held && standing.contains(held)) {
                continue;
            }
            ServerPlayer nearest = null;
            for (final ServerPlayer player : standing) {
                if (nearest == null || player.distanceToSqr(mob) < nearest.distanceToSqr(mob)) {
                    nearest = player;
                }
            }
            // standing is never empty here, because tickTrial ends the trial before reaching this
            // point, so nearest is never null.
            mob.setTarget(nearest);
        }
    }

    /**
     * The Apostle's burning: up to the configured number of fires on flammable tree blocks at
     * random places within its reach, with {@link #FIRE_TRIES_EACH} tries per fire, then fires
     * spread over the whole tree.
     */
    private static void setFires(final ServerLevel level, final Trial trial, final FloraTreePiece tree) {
        // The configured number is truncated to a whole count of fires.
        final int fires = (int) BerserkerConfig.number(BerserkerKey.APOSTLE_FIRES);
        if (trial.apostle == null || !(level.getEntity(trial.apostle) instanceof Mob apostle) || !apostle.isAlive()) {
            return;
        }
        if (apostle instanceof ApostleEntity breathing) {
            breathing.breatheFire();
        }
        final RandomSource random = level.getRandom();
        final double fireReach = BerserkerConfig.number(BerserkerKey.APOSTLE_FIRE_REACH);
        int lit = 0;
        // For example, 3 fires allow up to 120 tries, stopping early once 3 are lit. Height
        // offsets run from -2 up to the reach, and the casts truncate toward zero.
        for (int tries = 0; tries < fires * FIRE_TRIES_EACH && lit < fires; tries++) {
            final BlockPos column = apostle.blockPosition().offset((int) Mth.nextDouble(random, -fireReach, fireReach),
                    (int) Mth.nextDouble(random, -2, fireReach), (int) Mth.nextDouble(random, -fireReach, fireReach));
            final BlockState state = level.getBlockState(column);
            final BlockPos up = column.above();
            // Only on blocks the tree's plan has, with air above, that will burn.
            if (tree.plannedState(column) != null && level.getBlockState(up).isAir() && state.isFlammable(level, column, Direction.UP)) {
                level.setBlock(up, BaseFireBlock.getState(level, up), BLOCK_UPDATE_ALL);
                lit++;
            }
        }
        // Fires set by the spread count toward lit, so the burning sound can play even when none
        // landed near the Apostle.
        lit += spreadFires(level, tree);
        // The sound has its own clock so it does not play on every pass; it plays at the Apostle.
        final long now = level.getGameTime();
        if (lit > 0 && now >= trial.nextBurningSoundTick) {
            trial.nextBurningSoundTick = now + BURNING_SOUND_TICKS;
            TrialSounds.playAt(level, apostle.blockPosition(), ModSounds.NIGHT_TREE_BURNING, SoundSource.AMBIENT);
        }
    }

    /**
     * The burning through the whole tree, not only where the Apostle is: each pass picks a share
     * of the tree's burnable tops at random, so that over the Apostle's part of the night about the
     * configured percentage of them gets a chance to catch.
     */
    private static int spreadFires(final ServerLevel level, final FloraTreePiece tree) {
        // For example, 600 tops at 50 percent, an Apostle window of 23000 - 18000 = 5000 ticks and
        // fires every 200 ticks give 25 passes, so ceil(600 * 0.5 / 25) = 12 picks per pass. Picks
        // may repeat, and any that are unloaded, already burning or not flammable are skipped.
        final long[] tops = FloraTreePlan.get().burnableTops();
        final double percent = BerserkerConfig.number(BerserkerKey.TREE_BURN_PERCENT);
        if (percent <= 0 || tops.length == 0) {
            return 0;
        }
        final double apostleTicks = BerserkerConfig.number(BerserkerKey.TRIAL_DAWN) - BerserkerConfig.number(BerserkerKey.TRIAL_APOSTLE_FROM);
        // Never fewer than one pass, so a window at or below one fire interval lights the whole
        // share in a single pass.
        final double passes = Math.max(1, apostleTicks / ticks(BerserkerKey.APOSTLE_FIRE_SECONDS));
        final int firesThisPass = (int) Math.ceil(tops.length * percent / PERCENT / passes);
        final RandomSource random = level.getRandom();
        int lit = 0;
        for (int i = 0; i < firesThisPass; i++) {
            final BlockPos top = tree.toWorld(BlockPos.of(tops[random.nextInt(tops.length)]));
            final BlockPos up = top.above();
            if (level.isLoaded(top) && level.getBlockState(up).isAir() && level.getBlockState(top).isFlammable(level, top, Direction.UP)) {
                level.setBlock(up, BaseFireBlock.getState(level, up), BLOCK_UPDATE_ALL);
                lit++;
            }
        }
        return lit;
    }

    /**
     * The nightClock parameter is the trial's night clock. For example, with dusk at 13000,
     * dawn at 23000 and a clock of 18000, progress is 0.5 and the bar is half full. The Math.max
     * keeps a dawn at or before dusk from dividing by zero.
     */
    private static void showBar(final Trial trial, final List<ServerPlayer> standing, final long nightClock, final boolean nightOver) {
        final ServerBossEvent bar = bar(trial);
        // How far the night is from dusk to dawn.
        final double start = BerserkerConfig.number(BerserkerKey.TRIAL_DUSK_FROM);
        final double dawn = BerserkerConfig.number(BerserkerKey.TRIAL_DAWN);
        final float progress = (float) Mth.clamp((nightClock - start) / Math.max(1, dawn - start), 0, 1);
        bar.setProgress(1 - progress); // a bar empties towards dawn
        final String phase = nightClock < BerserkerConfig.number(BerserkerKey.TRIAL_FIENDS_FROM) ? "spirits"
                : nightClock < BerserkerConfig.number(BerserkerKey.TRIAL_APOSTLE_FROM) ? "fiends" : "apostle";
        // After dawn the bar shows the dawn name, whatever the phase the clock reads.
        bar.setName(Component.translatable("message.hyper_n_hieis_shenanigans.flora_trial.bar." + (nightOver ? "dawn" : phase)));
        for (final ServerPlayer player : standing) {
            // Runs every second for everyone still standing; the bar keeps its players in a set,
            // so nobody is added twice.
            bar.addPlayer(player);
        }
    }

    private static ServerBossEvent bar(final Trial trial) {
        // Created lazily the first time a trial needs it, either to show it or to remove a player,
        // with the spirits name and a red, ten-notch style.
        return BARS.computeIfAbsent(trial.home.asLong(), key -> new ServerBossEvent(
                Component.translatable("message.hyper_n_hieis_shenanigans.flora_trial.bar.spirits"),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10));
    }

    /**
     * Ends a trial, won or lost. Its mobs are discarded, its bar is torn down, it leaves Data, and
     * its tree is queued for mending.
     */
    private static void end(final ServerLevel level, final Data data, final Trial trial, final FloraTreePiece tree, final boolean won) {
        final List<UUID> everyone = new ArrayList<>(trial.spirits);
        everyone.addAll(trial.fiends);
        if (trial.apostle != null) {
            everyone.add(trial.apostle);
        }
        for (final UUID id : everyone) {
            // Only loaded mobs are found by UUID; those in unloaded chunks survive this step.
            final Entity mob = level.getEntity(id);
            if (mob != null) {
                mob.discard();
            }
        }
        // Also clear anything still carrying the trial's tag within the tree's reach.
        final int reach = FloraTreePlan.get().farthestReach;
        // The sweep box is centred on the trunk foot and reaches the plan's farthest reach in
        // every direction. Tagged mobs of any trial inside it are discarded.
        final AABB treeBox = new AABB(tree.trunkFoot()).inflate(reach);
        for (final Entity left : level.getEntitiesOfClass(Entity.class, treeBox, entity -> entity.getTags().contains(MOB_TAG))) {
            left.discard();
        }
        final ServerBossEvent bar = BARS.remove(trial.home.asLong());
        if (bar != null) {
            bar.removeAllPlayers();
        }
        data.trials.remove(trial);
        // The tree is mended whether the night was won or lost.
        startMending(data, tree);
        ObleLinCommon.LOGGER.info("Flora's trial at {} ended, {}", trial.home, won ? "won" : "lost");
    }

    /**
     * Keeps track of the Apostle: notes its death, or where it was last seen. If it is gone while
     * its last place is loaded, it is given {@link #APOSTLE_VANISHED_TICKS} to come back before a
     * new one is summoned, or on peaceful it is counted as killed.
     */
    private static void followApostle(final ServerLevel level, final Data data, final Trial trial, final FloraTreePiece tree,
                                       final List<ServerPlayer> standing, final double scale) {
        if (trial.apostleKilled) {
            return;
        }
        final Entity alive = trial.apostle == null ? null : level.getEntity(trial.apostle);
        // Any loaded Mob with the UUID resets the missing timer. One that is dead or dying is
        // recorded as killed here, in case the death handler has not already done so.
        if (alive instanceof Mob mob) {
            trial.apostleMissingSince = 0;
            if (mob.isDeadOrDying()) {
                apostleKilled(level, data, trial, standing);
            } else {
                trial.apostleLastSeen = mob.blockPosition();
            }
        } else {
            // A null last place counts as loaded, so an Apostle whose first summon failed is
            // retried on the usual timer.
            final boolean placeLoaded = trial.apostleLastSeen == null || level.isLoaded(trial.apostleLastSeen);
            if (!placeLoaded) {
                // Its last place is unloaded, so it is not counted as missing.
                trial.apostleMissingSince = 0;
            } else {
                final long now = level.getGameTime();
                if (trial.apostleMissingSince == 0) {
                    trial.apostleMissingSince = now; // gone just now, do not be too quick to say why
                } else if (now - trial.apostleMissingSince >= APOSTLE_VANISHED_TICKS) {
                    trial.apostleMissingSince = 0;
                    if (level.getDifficulty() == Difficulty.PEACEFUL) {
                        // On peaceful it cannot come back, so count it as killed.
                        apostleKilled(level, data, trial, standing);
                    } else {
                        // The replacement uses the same scale and placement as the first. If this
                        // summon fails too, the timer starts again on the next tick.
                        final Mob again = summonApostle(level, apostlePlace(level, tree, level.getRandom()),
                                BerserkerConfig.number(BerserkerKey.APOSTLE_HEALTH) * scale);
                        if (again != null) {
                            trial.apostle = again.getUUID();
                            trial.apostleLastSeen = again.blockPosition();
                            data.dirty = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the Apostle with this id as killed in whichever trial it belongs to, telling every
     * branded player who is online.
     */
    public static void onApostleDeath(final ServerLevel level, final UUID apostleId) {
        // Meant to be called from outside when an Apostle dies. The apostleKilled guard keeps a
        // trial from being told twice if followApostle already saw the death.
        final Data data = FloraTrialStore.of(level.getServer());
        for (final Trial trial : data.trials) {
            if (apostleId.equals(trial.apostle) && !trial.apostleKilled) {
                // Uses the quiet list so that no one is pruned or told they left while the death
                // is being handled.
                apostleKilled(level, data, trial, stillStandingQuietly(level, trial));
            }
        }
    }

    /** Every branded player who is online, without removing anyone, for the death handler. */
    private static List<ServerPlayer> stillStandingQuietly(final ServerLevel level, final Trial trial) {
        // Offline players are skipped; nobody is removed from the trial.
        final List<ServerPlayer> branded = new ArrayList<>();
        for (final UUID id : trial.deathsWhenBranded.keySet()) {
            final ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player != null) {
                branded.add(player);
            }
        }
        return branded;
    }

    private static void apostleKilled(final ServerLevel level, final Data data, final Trial trial, final List<ServerPlayer> standing) {
        trial.apostleKilled = true;
        data.dirty = true;
        final long timeOfDay = level.getDayTime() % DAY_TICKS;
        // Uses the trial's own night clock. For a kill at or after dawn, the slain message is
        // skipped; the next tick's win branch sends "won" instead.
        final boolean dawnPassed = nightClock(level, trial, timeOfDay) >= BerserkerConfig.number(BerserkerKey.TRIAL_DAWN);
        if (!dawnPassed) {
            for (final ServerPlayer player : standing) {
                player.sendSystemMessage(Component.translatable(MESSAGE + "apostle_slain"));
            }
        }
    }

    /**
     * Keyed by trunk foot, so a tree already queued keeps its place and its progress instead of
     * starting over.
     */
    private static void startMending(final Data data, final FloraTreePiece tree) {
        if (!data.mendings.contains(tree.trunkFoot())) {
            data.mendings.add(tree.trunkFoot());
            data.mendingProgress.put(tree.trunkFoot(), 0);
        }
        data.dirty = true;
    }

    /**
     * Puts the first tree waiting for it back, a configured number of columns per tick: air and
     * fire where the plan has a block get that block back, and fire elsewhere is put out. A pass
     * that met fire is followed by another, up to {@link #MOST_MENDING_PASSES}.
     */
    private static void mend(final ServerLevel level, final Data data) {
        if (data.mendings.isEmpty()) {
            return;
        }
        // Trees are mended first in, first out, one at a time. Later trees wait until the first is
        // done or dropped.
        final BlockPos trunkFoot = data.mendings.get(0);
        final Optional<FloraTreePiece> found = FloraVault.treeAt(level, trunkFoot);
        final FloraTreePlan plan = FloraTreePlan.get();
        final int reach = plan.farthestReach;
        // For example, a reach of 20 gives a width of 41, and so 1681 columns per pass.
        final int width = 2 * reach + 1;
        int column = data.mendingProgress.getOrDefault(trunkFoot, 0);
        // For example, 50 per tick at column 1650 gives a stop of 1681, so this tick finishes the
        // pass.
        final int stop = Math.min(width * width, column + (int) BerserkerConfig.number(BerserkerKey.MENDING_PER_TICK));
        final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        while (found.isPresent() && column < stop) {
            // Column numbers run along z first. Column 0 is (-reach, -reach), and column 41 with
            // width 41 is (-reach + 1, -reach).
            final int dx = column / width - reach;
            final int dz = column % width - reach;
            column++;
            // Unloaded columns are counted as done for this pass and are not revisited, unless
            // another pass follows.
            if (!level.isLoaded(at.set(trunkFoot.getX() + dx, trunkFoot.getY(), trunkFoot.getZ() + dz))) {
                continue;
            }
            for (int y = trunkFoot.getY() + plan.lowestY; y <= trunkFoot.getY() + plan.highestY; y++) {
                at.set(trunkFoot.getX() + dx, y, trunkFoot.getZ() + dz);
                final BlockState existing = level.getBlockState(at);
                final boolean burning = existing.is(BlockTags.FIRE);
                // Only air and fire are touched. Any other block standing where the plan differs
                // is left as it is.
                if (!burning && !existing.isAir()) {
                    continue;
                }
                if (burning) {
                    data.mendingMetFire.put(trunkFoot, true);
                }
                final BlockState planned = found.get().plannedState(at);
                if (planned != null) {
                    level.setBlock(at, planned, BLOCK_UPDATE_ALL);
                } else if (burning) {
                    level.setBlock(at, Blocks.AIR.defaultBlockState(), BLOCK_UPDATE_ALL);
                }
            }
        }
        data.dirty = true;
        final boolean passDone = column >= width * width;
        // A pass is counted only once the whole grid has been walked.
        final int pass = data.mendingPasses.getOrDefault(trunkFoot, 0) + (passDone ? 1 : 0);
        // For example, pass 1 meets fire, so pass 2 runs. If pass 4 still meets fire, the tree is
        // dropped anyway, because pass is no longer below MOST_MENDING_PASSES.
        final boolean another = passDone && data.mendingMetFire.getOrDefault(trunkFoot, false) && pass < MOST_MENDING_PASSES;
        // A tree that is gone is dropped at once, together with all its bookkeeping.
        if (found.isEmpty() || passDone && !another) {
            data.mendings.remove(0);
            data.mendingProgress.remove(trunkFoot);
            data.mendingPasses.remove(trunkFoot);
            data.mendingMetFire.remove(trunkFoot);
            return;
        }
        if (another) {
            column = 0;
            data.mendingPasses.put(trunkFoot, pass);
            data.mendingMetFire.put(trunkFoot, false); // judged anew, over the whole tree, next pass
        }
        data.mendingProgress.put(trunkFoot, column);
    }

    /**
     * Whether a trial, waiting or running, exists for exactly this home position.
     */
    public static boolean running(final MinecraftServer server, final BlockPos home) {
        return trialAt(FloraTrialStore.of(server), home) != null;
    }

    /**
     * Linear search by equal home. speakTo joins an existing trial instead of adding a second one,
     * so there is at most one per home.
     */
    private static Trial trialAt(final Data data, final BlockPos home) {
        for (final Trial trial : data.trials) {
            if (trial.home.equals(home)) {
                return trial;
            }
        }
        return null;
    }

    /**
     * The player's all-time death statistic; brand and stillStanding compare against it.
     */
    private static int deaths(final ServerPlayer player) {
        return player.getStats().getValue(Stats.CUSTOM.get(Stats.DEATHS));
    }

    /**
     * For example, 2.5 seconds gives 50 ticks. Zero or negative settings give 1, so a timer is
     * never scheduled for the current tick or earlier.
     */
    private static long ticks(final BerserkerKey seconds) {
        return Math.max(1, Math.round(BerserkerConfig.number(seconds) * TICKS_PER_SECOND));
    }
}
