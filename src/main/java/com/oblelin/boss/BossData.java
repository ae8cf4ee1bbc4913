/*
 * Keeps the boss's lasting state in memory and turns it into an NBT compound and back. It holds
 * player records, the altars that stand with at most one ritual each, and the missing city blocks
 * per dimension. The getters hand out the live collections, so changes made through them, or
 * through a Record or Ritual, do not set dirty; only addAltar and removeAltar set it. save writes
 * three lists (records, altars with a nested ritual, gaps) and load rebuilds a fresh instance from
 * the same keys. due walks one dimension's gaps in insertion order to pick out those whose time
 * has come.
 */
package com.oblelin.boss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Everything Mahoraga keeps between rituals: the records of the players, every altar
 * that stands and the ritual running on it, and the broken blocks of each city,
 * because the city heals itself.
 */
public final class BossData {

    /** An altar, named by its dimension and position. */
    public record Site(String dimension, BlockPos altar) {}

    /** What one player has done: clears per difficulty and when last seen. */
    public static final class Record {
        /** Clears per difficulty, indexed by {@link Difficulty#ordinal()}. */
        public final int[] clears = new int[Difficulty.values().length];
        /** Game time of the last activity. */
        public long seen;
    }

    /** One ritual on one altar. */
    public static final class Ritual {
        /**
         * A ritual whose boss is still null is left out by save, so it does not survive a reload.
         */
        public UUID boss;
        /**
         * Saved as its ordinal; load clamps that number back into the range of
         * Difficulty.values().
         */
        public Difficulty difficulty = Difficulty.GRADE_ONE;
        public long began;      // game time
        /**
         * Written and read back as a plain long; nothing in this class reads it otherwise.
         */
        public long present;

        /**
         * Starts as BlockPos.ZERO rather than null, so save can always pack it with asLong.
         */
        public BlockPos seenAt = BlockPos.ZERO;
        public long seenWhen;

        /**
         * Player UUIDs; being a set, a player bound twice counts once. Saved as a list of
         * compounds that each hold one "id".
         */
        public final Set<UUID> bound = new HashSet<>();

        /**
         * Kept across a reload as a boolean.
         */
        public boolean ruin;
    }

    /** One block of the city that is missing. {@code back}: game time, then the city mends itself. */
    public static final class Gap {
        /**
         * The block's state as a compound, written under "state" and read back with getCompound.
         */
        public final CompoundTag state;
        public long back;
        /**
         * Fixed when the gap is made, and kept across a reload.
         */
        public final boolean placed;
        /**
         * Not written by save, so every gap loaded from disk starts with waited at 0.
         */
        public int waited;

        /**
         * waited is not a parameter and starts at 0.
         */
        public Gap(CompoundTag state, long back, boolean placed) {
            this.state = state;
            this.back = back;
            this.placed = placed;
        }
    }

    /**
     * Keyed by player UUID; entries are only ever added, through record().
     */
    private final Map<UUID, Record> records = new HashMap<>();

    /**
     * Site is a record, so two sites are equal when dimension and position match, and adding the
     * same altar twice keeps one.
     */
    private final Set<Site> altars = new HashSet<>();
    /**
     * Keyed by the same Site as altars. save only visits sites in altars, so a ritual whose site
     * is not in altars is not written.
     */
    private final Map<Site, Ritual> rituals = new HashMap<>();

    /** Per dimension, the missing blocks keyed by their packed position. */
    private final Map<String, LinkedHashMap<Long, Gap>> gaps = new HashMap<>();

    /** Anything changed since saving. */
    public boolean dirty;

    /** The record of a player, created on first use. */
    public Record record(UUID player) {
        // A new Record starts with all clears at 0 and seen at 0, and creating it does not set
        // dirty.
        return records.computeIfAbsent(player, u -> new Record());
    }

    /** Every altar that stands. */
    public Set<BossData.Site> altars() {
        // Removing through this set skips dirty and leaves the site's ritual in place; removeAltar
        // does both.
        return altars;
    }

    public void addAltar(BossData.Site site) {
        // Set.add returns false for a site already present, so dirty is only set on a real change.
        if (altars.add(site)) dirty = true;
    }

    /** Forgetting an altar forgets its ritual too. */
    public void removeAltar(BossData.Site site) {
        // Checked apart from the altar, so a ritual is dropped even when its site was no longer in
        // altars.
        if (altars.remove(site)) dirty = true;
        if (rituals.remove(site) != null) dirty = true;
    }

    public Map<BossData.Site, Ritual> rituals() {
        // The live map; putting a ritual here does not set dirty.
        return rituals;
    }

    public Ritual ritual(BossData.Site site) {
        // Null when the site has no ritual.
        return rituals.get(site);
    }

    public LinkedHashMap<Long, Gap> gaps(String dimension) {
        // Creates an empty map for an unknown dimension; save skips empty maps, so asking alone
        // leaves no trace on disk.
        return gaps.computeIfAbsent(dimension, d -> new LinkedHashMap<>());
    }

    /** The gaps of every dimension, by dimension. */
    public Map<String, LinkedHashMap<Long, Gap>> allGaps() {
        return gaps;
    }

    /** The altar whose city holds this position in this dimension, or null. */
    public BossData.Site cityAt(String dimension, BlockPos p) {
        // A linear scan over every altar; if two cities held p, the one returned depends on the
        // set's unspecified iteration order.
        for (BossData.Site s : altars) {
            if (!s.dimension.equals(dimension)) continue;
            if (Arena.around(s.altar).holds(p)) return s;
        }
        return null;
    }

    /**
     * Writes into the given tag and returns that same tag.
     */
    public CompoundTag save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Record> e : records.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", e.getKey());
            t.putIntArray("clears", e.getValue().clears);
            t.putLong("seen", e.getValue().seen);
            list.add(t);
        }
        tag.put("records", list);

        ListTag altarList = new ListTag();
        for (BossData.Site s : altars) {
            CompoundTag t = site(s);
            BossData.Ritual ritual = rituals.get(s);
            // Only rituals with a boss are written. The site itself is still saved without a
            // "ritual" entry.
            if (ritual != null && ritual.boss != null) {
                CompoundTag r = new CompoundTag();
                r.putUUID("boss", ritual.boss);
                // Stored by ordinal, so reordering Difficulty changes what an old save means.
                r.putInt("difficulty", ritual.difficulty.ordinal());
                r.putLong("began", ritual.began);
                r.putLong("present", ritual.present);
                r.putLong("seenAt", ritual.seenAt.asLong());
                r.putLong("seenWhen", ritual.seenWhen);
                r.putBoolean("ruin", ritual.ruin);
                ListTag bound = new ListTag();
                for (UUID u : ritual.bound) {
                    CompoundTag t2 = new CompoundTag();
                    t2.putUUID("id", u);
                    bound.add(t2);
                }
                r.put("bound", bound);
                t.put("ritual", r);
            }
            altarList.add(t);
        }
        tag.put("altars", altarList);

        ListTag gapList = new ListTag();
        for (Map.Entry<String, LinkedHashMap<Long, BossData.Gap>> e : gaps.entrySet()) {
            // Dimensions with no gaps write nothing.
            if (e.getValue().isEmpty()) continue;
            CompoundTag t = new CompoundTag();
            t.putString("dimension", e.getKey());
            ListTag blocks = new ListTag();
            for (Map.Entry<Long, BossData.Gap> g : e.getValue().entrySet()) {
                CompoundTag b = new CompoundTag();
                // The map key is already a packed position, so it is saved as is.
                b.putLong("pos", g.getKey());
                b.put("state", g.getValue().state);
                b.putLong("back", g.getValue().back);
                // waited is not saved.
                b.putBoolean("placed", g.getValue().placed);
                blocks.add(b);
            }
            t.put("blocks", blocks);
            gapList.add(t);
        }
        tag.put("gaps", gapList);
        return tag;
    }

    public static BossData load(CompoundTag tag) {
        BossData data = new BossData();

        // 10 is the NBT compound type. A missing or differently typed list reads as empty, so an
        // empty tag loads as empty data.
        ListTag list = tag.getList("records", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            // record() returns the existing entry for an id seen before, so a repeated id
            // overwrites the earlier values.
            BossData.Record r = data.record(t.getUUID("id"));
            int[] clears = t.getIntArray("clears");
            // copied as far as both arrays reach
            System.arraycopy(clears, 0, r.clears, 0, Math.min(clears.length, r.clears.length));
            r.seen = t.getLong("seen");
        }

        ListTag altarList = tag.getList("altars", 10);
        for (int i = 0; i < altarList.size(); i++) {
            CompoundTag t = altarList.getCompound(i);
            // Reads the same "dimension" and "pos" keys that site() writes.
            BossData.Site s = new BossData.Site(t.getString("dimension"), BlockPos.of(t.getLong("pos")));
            // Added straight to the set, so loading leaves dirty false.
            data.altars.add(s);
            if (t.contains("ritual")) {
                CompoundTag r = t.getCompound("ritual");
                BossData.Ritual ritual = new BossData.Ritual();
                ritual.boss = r.getUUID("boss");
                Difficulty[] all = Difficulty.values();
                // Clamped into range. With three difficulties a stored 7 becomes index 2 and a
                // stored -1 becomes 0.
                ritual.difficulty = all[Math.max(0, Math.min(all.length - 1, r.getInt("difficulty")))];
                ritual.began = r.getLong("began");
                ritual.present = r.getLong("present");
                ritual.seenAt = BlockPos.of(r.getLong("seenAt"));
                ritual.seenWhen = r.getLong("seenWhen");
                ritual.ruin = r.getBoolean("ruin");
                ListTag bound = r.getList("bound", 10);
                for (int b = 0; b < bound.size(); b++) ritual.bound.add(bound.getCompound(b).getUUID("id"));
                data.rituals.put(s, ritual);
            }
        }

        ListTag gapList = tag.getList("gaps", 10);
        for (int i = 0; i < gapList.size(); i++) {
            CompoundTag t = gapList.getCompound(i);
            // gaps() creates the dimension's map on first use, so two entries for one dimension
            // merge into the same map.
            LinkedHashMap<Long, BossData.Gap> map = data.gaps(t.getString("dimension"));
            ListTag blocks = t.getList("blocks", 10);
            for (int b = 0; b < blocks.size(); b++) {
                CompoundTag g = blocks.getCompound(b);
                // A repeated position replaces the earlier gap but keeps the earlier place in the
                // order.
                map.put(g.getLong("pos"), new BossData.Gap(g.getCompound("state"), g.getLong("back"), g.getBoolean("placed")));
            }
        }
        return data;
    }

    /** A site saved as its parts: dimension and packed position. */
    private static CompoundTag site(BossData.Site site) {
        CompoundTag t = new CompoundTag();
        t.putString("dimension", site.dimension);
        t.putLong("pos", site.altar.asLong());
        return t;
    }

    /** The gaps of one dimension whose time has come, at most {@code cap} of them. */
    public List<Map.Entry<Long, BossData.Gap>> due(String dimension, long now, int cap) {
        List<Map.Entry<Long, BossData.Gap>> out = new ArrayList<>();
        LinkedHashMap<Long, BossData.Gap> map = gaps.get(dimension);
        // An unknown dimension gives an empty list without creating a map for it.
        if (map == null) return out;
        for (Map.Entry<Long, BossData.Gap> e : map.entrySet()) {
            // A gap whose back equals now is already due.
            if (e.getValue().back > now) continue;
            out.add(e);
            if (out.size() >= cap) break;
        }
        return out;
    }
}
