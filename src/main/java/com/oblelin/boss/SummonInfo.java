/*
 * Holds everything the summon screen needs and moves it between sides as one buffer. fromConfig
 * fills pouches and chance values per difficulty from the config, rewards parses the pouch text,
 * and write and read must visit fields in exactly the same order. Every per-difficulty array and
 * the pouch list are indexed by Difficulty ordinal, and seen is a bit mask keyed by Technique.bit.
 */
package com.oblelin.boss;

import com.oblelin.BossConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Everything the summon screen shows: clears per difficulty, techniques seen,
 * bound names, the configured chances and pouch rewards per difficulty, and
 * whether a scroll is held and a fight is running. Written to and read from
 * a buffer in a fixed shape.
 */
public final class SummonInfo {

   /** One pouch entry: an item id and the count range rolled for it. */
   public record Reward(String item, int least, int most) {}

   /** Successful clears per {@link Difficulty#ordinal()}. */
   public final int[] clears = new int[Difficulty.values().length];
   /** {@link Technique#bit()} for every technique marked seen. */
   public long seen;
   /** Bound names. */
   public final java.util.List<String> bound = new java.util.ArrayList<>();

   /** Configured chances and per-player values, one index per {@link Difficulty#ordinal()}. */
   public final int[] wheelChance = {10, 15, 25};
   public final int[] slashChance = {0, 5, 10};
   public final int[] perPlayer = {10, 15, 20};

   /** Pouch rewards per difficulty. */
   public final java.util.List<java.util.List<Reward>> pouch = new java.util.ArrayList<>();

   public boolean scroll;
   /** A fight is running. */
   public boolean running;

   /**
    * One empty list per difficulty, so pouch.get(ordinal) is valid before fromConfig or read adds
    * to it.
    */
   public SummonInfo() {
      for (int i = 0; i < Difficulty.values().length; i++) {
         pouch.add(new java.util.ArrayList<>());
      }
   }

   /**
    * Tests one bit of the mask; for example, WAVE, ordinal 9, tests 512.
    */
   public boolean seen(Technique technique) {
      return (this.seen & technique.bit()) != 0;
   }

   /** Builds the pouches and chances from the current config. */
   public static SummonInfo fromConfig() {
      SummonInfo info = new SummonInfo();
      for (Difficulty difficulty : Difficulty.values()) {
         int i = difficulty.ordinal();
         info.pouch.get(i).addAll(rewards(BossConfig.text(BossKey.POUCH_1.of(difficulty))));
         // Config numbers are rounded to the nearest int, so 12.5 becomes 13.
         info.wheelChance[i] = (int) Math.round(BossConfig.number(BossKey.WHEEL_1.of(difficulty)));
         info.slashChance[i] = (int) Math.round(BossConfig.number(BossKey.SLASH_1.of(difficulty)));
         info.perPlayer[i] = (int) Math.round(BossConfig.number(BossKey.EXTRA_1.of(difficulty)));
      }
      return info;
   }

   /**
    * Parses the pouch config format: comma separated {@code id} or
    * {@code id * count} or {@code id * least - most}, counts 1..6400.
    * Unparseable entries are skipped.
    */
   public static java.util.List<Reward> rewards(String spec) {
      java.util.List<Reward> list = new java.util.ArrayList<>();
      // Entries are split on commas and trimmed, and blank ones are skipped.
      for (String part : spec.split(",")) {
         String entry = part.trim();
         if (entry.isEmpty()) {
            continue;
         }
         String id = entry;
         int least = 1;
         int most = 1;
         // The last star splits id from count, and a star at position 0 is not taken as a split.
         int star = entry.lastIndexOf('*');
         if (star > 0) {
            id = entry.substring(0, star).trim();
            String range = entry.substring(star + 1).trim();
            try {
               int dash = range.indexOf('-');
               // A dash at position 0 is read as a minus sign, so a negative count is parsed and
               // then rejected below.
               least = Integer.parseInt(dash > 0 ? range.substring(0, dash).trim() : range);
               most = dash > 0 ? Integer.parseInt(range.substring(dash + 1).trim()) : least;
            } catch (NumberFormatException broken) {
               continue;
            }
         }
         // For example, "stone * 2 - 5" gives 2..5 and "stone * 3" gives 3..3, while "stone * 5 -
         // 2" and "stone * 0" are dropped; an empty spec yields an empty list.
         if (least < 1 || most < least || most > 6400 || id.isEmpty()) {
            continue;
         }
         list.add(new Reward(id, least, most));
      }
      return list;
   }

   /** Fixed shape, mirrored by {@link #read}. */
   public void write(net.minecraft.network.FriendlyByteBuf buf) {
      // The order is two flags and the mask, then per difficulty the clears, the three chances,
      // the pouch size and its entries, then the bound names.
      buf.writeBoolean(this.scroll).writeBoolean(this.running).writeLong(this.seen);
      for (int i = 0; i < this.clears.length; i++) {
         buf.writeVarInt(this.clears[i]).writeVarInt(this.wheelChance[i])
               .writeVarInt(this.slashChance[i]).writeVarInt(this.perPlayer[i]);
         java.util.List<Reward> sent = this.pouch.get(i).subList(0, Math.min(64, this.pouch.get(i).size()));
         buf.writeVarInt(sent.size());
         for (Reward reward : sent) {
            buf.writeUtf(reward.item()).writeVarInt(reward.least()).writeVarInt(reward.most());
         }
      }
      buf.writeVarInt(this.bound.size());
      for (String name : this.bound) {
         buf.writeUtf(name);
      }
   }

   public static SummonInfo read(net.minecraft.network.FriendlyByteBuf buf) {
      SummonInfo info = new SummonInfo();
      info.scroll = buf.readBoolean();
      info.running = buf.readBoolean();
      info.seen = buf.readLong();
      for (int i = 0; i < info.clears.length; i++) {
         info.clears[i] = buf.readVarInt();
         info.wheelChance[i] = buf.readVarInt();
         info.slashChance[i] = buf.readVarInt();
         info.perPlayer[i] = buf.readVarInt();
         // Counts and string lengths are bounded on read: at most 64 pouch entries per difficulty,
         // 256 names, ids of 256 and names of 64 characters.
         int count = Math.min(64, buf.readVarInt());
         for (int j = 0; j < count; j++) {
            info.pouch.get(i).add(new Reward(buf.readUtf(256), buf.readVarInt(), buf.readVarInt()));
         }
      }
      int bound = Math.min(256, buf.readVarInt());
      for (int i = 0; i < bound; i++) {
         info.bound.add(buf.readUtf(64));
      }
      return info;
   }
}
