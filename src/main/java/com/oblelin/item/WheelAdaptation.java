/*
 * Tracks, for each kind of hit named by a string id, a learned reduction that rises by a fixed
 * step on each counted hit up to a cap, fades after idle time and is limited to a number of slots
 * by pushing an entry out. All tuning comes in through a Rules record passed to each call, so the
 * same state can be checked against changed settings. expose changes entries, turns and forgot,
 * decay fades and clamps, and percent and full only read. write and read turn the whole state into
 * a single string and back, leaving counted out so it restarts on load.
 */
package com.oblelin.item;

import java.util.ArrayList;
import java.util.List;

/**
 * The tolerance the wheel has learned. Plain Java: nothing here touches Minecraft, so the rules
 * live in one place instead of being copied into the damage hook and the tooltip.
 */
public final class WheelAdaptation {

    /** How close a level must be to the most to count as full. */
    private static final float EPS = 0.001f;

    /** One learned adaptation. Public so the item and the tooltip read it without a copy. */
    public static final class Entry {
        /** The id of the kind of hit the wheel learned from. */
        public final String id;
        /** How much is already taken off; written out as whole hundredths. */
        public float percent;
        /** Last time this one was hit. */
        public long touched;
        /** Last time it earned credit towards a full adaptation. */
        public long counted = Long.MIN_VALUE / 2;

        /**
         * percent starts at zero and counted stays far in the past, so the first hit on a new
         * entry always passes the gap check.
         */
        Entry(String id, long now) {
            this.id = id;
            this.touched = now;
        }
    }

    /** What one exposure did, so the item knows which effect and which sound to play. */
    public enum Result {
        /** Adaptation is off, or the hit came too soon after the last one to count. Untouched. */
        IGNORED,
        /** A kind the wheel did not know yet. */
        LEARNED,
        /** Known, and it went up by one step. */
        GREW,
        /** Just reached the most the settings allow. */
        FULL,
        /** Already at the most. Nothing happened. */
        HELD,
    }

    /** The numbers the rules turn on. */
    public record Rules(float most, float step, int slots, long delay,
                        float decay, long every, long gap, boolean leastRecent) {
    }

    /**
     * Kept in insertion order: when leastRecent is off, oldest relies on index 0 being the first
     * one added, and read restores the written order.
     */
    private final List<Entry> entries = new ArrayList<>(4);

    /** Hits that went into what the wheel has learned so far. */
    public int turns;
    /** What the last {@link #expose} forgot to make room, or null. */
    public String forgot;

    /**
     * Returns the live list, not a copy, so changes made through it skip the slot and decay rules.
     */
    public List<Entry> entries() {
        return entries;
    }

    /**
     * Linear search comparing ids with equals; null when the kind is unknown.
     */
    public Entry find(String id) {
        for (Entry entry : entries) {
            if (entry.id.equals(id)) {
                return entry;
            }
        }
        return null;
    }

    public float percent(String id) {
        Entry entry = find(id);
        // Unknown kinds give zero; the stored value is returned without clamping, so a stale entry
        // reports its old level until decay runs.
        return entry == null ? 0.0f : entry.percent;
    }

    /** Whether nothing more can be learned for this one. */
    public boolean full(Entry entry, Rules rules) {
        // With a most of 30, a level of 29.9995 counts as full but 29.998 does not.
        return entry.percent >= rules.most - EPS;
    }

    /**
     * Clamp every adaptation to the most and fade those that have gone unhit past the delay, all
     * the missed steps at once. Walks backwards so entries can be removed as they go. Returns
     * whether anything changed.
     */
    public boolean decay(long now, Rules rules) {
        boolean changed = false;
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            // The clamp applies even to entries that are not idle, so lowering the most shrinks
            // every level on the next call.
            if (entry.percent > rules.most) {
                entry.percent = rules.most;
                changed = true;
            }
            // With touched 100, delay 15, every 5 and now 127, idle is 12, so two steps fade at
            // once and touched moves to 110. The leftover 2 is kept, so a second call at 127 fades
            // nothing more.
            long idle = now - entry.touched - rules.delay;
            // A negative idle, still inside the delay, also stops here.
            if (idle < rules.every) {
                continue;
            }
            long steps = idle / rules.every;
            entry.percent -= steps * rules.decay;
            entry.touched += steps * rules.every;
            changed = true;
            // The last step can push percent below zero; the entry is removed rather than clamped.
            if (entry.percent <= EPS) {
                entries.remove(i);
            }
        }
        return changed;
    }

    /**
     * One hit of the kind {@code id}. A new kind pushes out an old one when the slots are full.
     */
    public Result expose(String id, long now, Rules rules) {
        // Reset on every call, IGNORED ones included, so it only ever names a kind pushed out by
        // this call.
        forgot = null;
        Entry entry = find(id);

        /* Too soon after the last counted hit of this kind: nothing learned from it */
        if (entry != null && now - entry.counted < rules.gap) {
            // counted starts at Long.MIN_VALUE / 2, so now - counted cannot overflow. Returning
            // here leaves touched alone, so a burst of fast hits does not hold off fading.
            return Result.IGNORED;
        }

        boolean learned = false;
        if (entry == null) {
            // Only new kinds stop here; a known kind goes on and is reported HELD, since any level
            // reaches a most of zero or below.
            if (rules.most <= 0.0f) {
                return Result.IGNORED;
            }
            // Slots below 1 act as 1, so the loop ends once the list is shorter than that. If the
            // slots shrank, several entries go, and forgot keeps only the last id removed.
            while (entries.size() >= Math.max(1, rules.slots)) {
                forgot = entries.remove(oldest(rules)).id;
            }
            entry = new Entry(id, now);
            entry.percent = 0.0f;
            entries.add(entry);
            learned = true;
        }
        // Set before the full check, so a HELD hit still restarts the gap and the decay clock.
        entry.counted = now;
        entry.touched = now;

        /* Knows it and cannot take any more from the same thing: no credit */
        if (full(entry, rules)) {
            return Result.HELD;
        }

        // Step 5 and most 30: five hits take a new kind from 0 to 25 (LEARNED, then GREW), and the
        // sixth reaches 30 and returns FULL, leaving turns at 7. A step at or above the most takes
        // a new kind straight to FULL.
        entry.percent = Math.min(rules.most, entry.percent + rules.step);
        turns++;
        /* Reaching the most counts as one more turn. */
        if (full(entry, rules)) {
            turns++;
            return Result.FULL;
        }
        return learned ? Result.LEARNED : Result.GREW;
    }

    /** The least recently hit when asked, otherwise the first one added. */
    private int oldest(Rules rules) {
        int at = 0;
        if (rules.leastRecent) {
            for (int i = 1; i < entries.size(); i++) {
                // The strict comparison keeps the earliest added among entries with equal touched.
                if (entries.get(i).touched < entries.get(at).touched) {
                    at = i;
                }
            }
        }
        return at;
    }

    /** Forget everything. */
    public void clear() {
        entries.clear();
        turns = 0;
        forgot = null;
    }

    /**
     * The whole thing on one line: the turns, then id, percent as whole hundredths and the last
     * hit for every entry.
     */
    public String write() {
        // A turn count of 7 and an entry at 0.25 last hit at 1200 write as 7;id=25=1200. Ids must
        // not contain ';' or '=' for read to split them back.
        StringBuilder out = new StringBuilder().append(turns);
        for (Entry entry : entries) {
            out.append(';').append(entry.id).append('=')
                    .append(Math.round(entry.percent * 100.0f)).append('=')
                    .append(entry.touched);
        }
        return out.toString();
    }

    /** Just the notch count, without building the whole set. */
    public static int turnsOf(String text) {
        // Reads only up to the first ';'; anything unparsable gives 0, as read would for the
        // count.
        if (text == null || text.isEmpty()) {
            return 0;
        }
        int end = text.indexOf(';');
        try {
            return Integer.parseInt(end < 0 ? text : text.substring(0, end));
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /** Whatever does not parse is dropped rather than crashed over: losing one adaptation beats
     *  losing the stack. */
    public static WheelAdaptation read(String text) {
        WheelAdaptation state = new WheelAdaptation();
        if (text == null || text.isEmpty()) {
            return state;
        }
        String[] parts = text.split(";");
        try {
            state.turns = Integer.parseInt(parts[0]);
        } catch (NumberFormatException exception) {
            // A bad leading count drops every entry along with it.
            return state;
        }
        for (int i = 1; i < parts.length; i++) {
            String[] bits = parts[i].split("=");
            // Parts without exactly id, percent and time are skipped.
            if (bits.length != 3) {
                continue;
            }
            try {
                Entry entry = new Entry(bits[0], Long.parseLong(bits[2]));
                // Percent comes back in hundredths, so a round trip rounds to 0.01: 0.123 returns
                // as 0.12.
                entry.percent = Integer.parseInt(bits[1]) / 100.0f;
                state.entries.add(entry);
            } catch (NumberFormatException ignored) {
            }
        }
        return state;
    }
}
