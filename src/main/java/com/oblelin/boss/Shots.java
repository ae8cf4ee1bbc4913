/*
 * Spawns and flies the boss's two projectile kinds, a ground-cutting wave and lobbed or dropped
 * rubble, carried by one shot entity whose kind picks the branch. The casting methods fill in
 * start, kind, heading or velocity, owner id and power, then add the entity, and tick drives it
 * afterwards. On the server each tick resolves the owner's brain and discards the shot once no
 * fight runs. A wave then moves straight ahead, hurting and cutting, while rubble falls under
 * gravity until it bursts.
 */
package com.oblelin.boss;

import com.oblelin.entity.MahoragaEntity;
import com.oblelin.entity.MahoragaShotEntity;
import com.oblelin.registry.ModEntities;
import com.oblelin.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Everything projectile the brain throws: the slash wave that travels along
 * the ground cutting blocks as it goes, and the flying rubble that bursts
 * where it lands. Both live in one {@link MahoragaShotEntity}; this is the
 * side that decides how they fly, what they hit and what happens at the end.
 */
public final class Shots {

   /** {@link MahoragaShotEntity#kind()} values. */
   public static final int WAVE = 0;
   public static final int ROCK = 1;

   /** Ticks a wave lives. */
   public static final int WAVE_LIFE = 42;

   /** Wave travel speed, blocks per tick. */
   public static final double WAVE_SPEED = 1.15;
   /** Half-width at full length, blocks. */
   public static final double WAVE_HALF = 3.6;

   /** Downward acceleration of rubble, blocks per tick squared. */
   public static final double GRAVITY = 0.05;

   /** Rubble past this age without landing bursts mid-air. */
   private static final int ROCK_LIFE = 90;

   private Shots() {
   }

   // - casting ---------------------------------------------------------------

   /** A wave travelling along {@code way}, cutting blocks no lower than the boss's feet. */
   static void wave(MahoragaBrain brain, Vec3 at, Vec3 way, float tilt, float power) {
      MahoragaShotEntity shot = ModEntities.MAHORAGA_SHOT.get().create(brain.level);
      if (shot == null) {
         return;
      }
      shot.setPos(at.x, at.y, at.z);
      // Normalized so WAVE_SPEED is blocks per tick whatever length the caller passed.
      shot.setup(WAVE, way.normalize(), tilt, 0);
      shot.owner = brain.boss.getUUID();
      shot.power = power;
      // The 0.01 keeps a boss at y 64.0 that reads as 63.9999 from flooring to 63.
      shot.floor = net.minecraft.util.Mth.floor(brain.boss.getY() + 0.01);
      brain.level.addFreshEntity(shot);
   }

   /**
    * Flying rubble, lobbed from {@code from} so that it lands at {@code to};
    * {@link #burstReach} decides how far the landing hurts.
    */
   static void rubble(MahoragaBrain brain, Vec3 from, Vec3 to, int block, float power) {
      MahoragaShotEntity shot = ModEntities.MAHORAGA_SHOT.get().create(brain.level);
      if (shot == null) {
         return;
      }
      Vec3 delta = to.subtract(from);
      double dist = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
      // Flight time scaling with distance reads as lobbed, not fired at you.
      int life = (int) net.minecraft.util.Mth.clamp(dist / 1.35, 10, 36);
      // rock adds -GRAVITY before each move, so after n ticks the shot sits GRAVITY*n(n+1)/2 below
      // n times the start y-speed. Solving at n = life lands it on to; for example, life 20 on
      // level ground starts at 0.525 upward.
      Vec3 velocity = new Vec3(delta.x / life, (delta.y + GRAVITY * life * (life + 1) / 2.0) / life,
            delta.z / life);
      shot.setPos(from.x, from.y, from.z);
      shot.setup(ROCK, velocity, 0, block);
      shot.setDeltaMovement(velocity);
      shot.owner = brain.boss.getUUID();
      shot.power = power;
      brain.level.addFreshEntity(shot);
   }

   /**
    * Falling rubble: released from rest at {@code height} above the spot.
    */
   static void drop(MahoragaBrain brain, Vec3 spot, double height, int block, float power) {
      MahoragaShotEntity shot = ModEntities.MAHORAGA_SHOT.get().create(brain.level);
      if (shot == null) {
         return;
      }
      shot.setPos(spot.x, spot.y + height, spot.z);
      shot.setup(ROCK, Vec3.ZERO, 0, block);
      shot.setDeltaMovement(Vec3.ZERO);
      shot.owner = brain.boss.getUUID();
      shot.power = power;
      brain.level.addFreshEntity(shot);
   }

   // - geometry --------------------------------------------------------------

   /** How far off where it lands rubble still hurts. */
   public static double burstReach(float power) {
      // Power 0 gives 3.0, power 1 gives 4.0, and power 1.5 and up gives 4.5.
      return 3.0 + Math.min(1.5, power);
   }

   /** Ticks rubble needs to fall {@code height} blocks from rest. */
   static int fallTicks(double height) {
      // The stepped fall after n ticks, GRAVITY*n(n+1)/2, is at least GRAVITY*n*n/2, so rubble
      // dropped from rest has covered height by this tick; height 10 gives 20.
      return (int) Math.ceil(Math.sqrt(2 * height / GRAVITY));
   }

   /**
    * The footprint at this moment of the wave's life, as half-width across the
    * heading. It ramps in over the first ticks, then holds.
    */
   public static double halfWidth(float age) {
      // Age 0 gives 1.26 blocks, age 1 gives 1.98, and the full 3.6 holds from age 3.25 on.
      return WAVE_HALF * net.minecraft.util.Mth.clamp(0.35f + age / 5f, 0f, 1f);
   }

   /** Unit vector across the wave at this tilt: where the front line points. */
   public static Vec3 across(Vec3 way, float tilt) {
      // The heading turned a quarter turn in the horizontal plane; a vertical heading has no such
      // line, so the x axis is used.
      Vec3 flat = new Vec3(-way.z, 0, way.x);
      if (flat.lengthSqr() < 1e-6) {
         flat = new Vec3(1, 0, 0);
      }
      flat = flat.normalize();
      if (tilt == 0f) {
         return flat;
      }
      // Rotate about the heading by the tilt, in degrees.
      Vec3 up = way.cross(flat).normalize();
      float rad = tilt * net.minecraft.util.Mth.DEG_TO_RAD;
      return flat.scale(net.minecraft.util.Mth.cos(rad)).add(up.scale(net.minecraft.util.Mth.sin(rad)));
   }

   // - flight ----------------------------------------------------------------

   public static void tick(MahoragaShotEntity shot) {
      if (shot.level().isClientSide) {
         com.oblelin.client.boss.BossEffects.shot(shot);
         return;
      }
      ServerLevel level = (ServerLevel) shot.level();
      // A null owner, a missing entity, or one that is not a MahoragaEntity all leave brain null.
      MahoragaBrain brain = shot.owner != null
            && level.getEntity(shot.owner) instanceof MahoragaEntity mahoraga ? mahoraga.brain() : null;
      if (brain == null || !brain.fighting()) {
         // The fight ended or the boss is gone: the shot dies.
         shot.discard();
         return;
      }
      if (shot.kind() == WAVE) {
         wave(shot, level, brain);
      } else {
         rock(shot, level, brain);
      }
   }

   private static void wave(MahoragaShotEntity shot, ServerLevel level, MahoragaBrain brain) {
      Vec3 way = shot.way();
      Vec3 from = shot.position();
      Vec3 to = from.add(way.scale(WAVE_SPEED));
      shot.setPos(to.x, to.y, to.z);

      Arena arena = brain.arena();
      // Ends on tick 43, after roughly 49 blocks, or sooner once the front leaves the arena box
      // grown by 6.
      if (shot.tickCount > WAVE_LIFE || arena == null || !arena.box().inflate(6).contains(to)) {
         shot.discard();
         return;
      }

      Vec3 across = across(way, shot.tilt());
      double half = halfWidth(shot.tickCount);

      // - hurt ----------------------------------------------------------------
      AABB sweep = new AABB(from, to).inflate(half + 1.5);
      for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, sweep,
            hit -> brain.canHit(hit) && !shot.hit.contains(hit.getId()))) {
         // Inside the footprint, not merely the fat bounding box.
         AABB body = candidate.getBoundingBox().inflate(0.55);
         boolean cut = false;
         // Checks 3 points along the path times 11 across the front, 0.72 blocks apart at full
         // width; any one inside the grown body box counts.
         for (int sample = 0; sample <= 2 && !cut; sample++) {
            Vec3 mid = from.lerp(to, sample / 2.0);
            for (int step = -5; step <= 5 && !cut; step++) {
               cut = body.contains(mid.add(across.scale(half * step / 5.0)));
            }
         }
         if (!cut) {
            continue;
         }
         shot.hit.add(candidate.getId());
         brain.strike(candidate, shot.power, way.scale(0.85).add(0, 0.3, 0), Technique.WAVE, false);
      }

      // - sever ---------------------------------------------------------------
      // Along the whole front line where it is now, capped per tick and per wave.
      int broken = 0;
      BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
      // Checks 15 points across the front, 0.51 blocks apart at full width, and stops at 14
      // counted breaks this tick or 260 over the wave.
      for (int step = -7; step <= 7 && broken < 14 && shot.broken < 260; step++) {
         Vec3 spot = to.add(across.scale(half * step / 7.0));
         int x = net.minecraft.util.Mth.floor(spot.x);
         int z = net.minecraft.util.Mth.floor(spot.z);
         // The row at the wave's height and the one below it.
         for (int dy = 0; dy <= 1; dy++) {
            // dy 1 is the block under the front point, so the wave cuts two rows deep, never below
            // floor.
            at.set(x, net.minecraft.util.Mth.floor(spot.y) - dy, z);
            if (at.getY() < shot.floor) {
               continue;
            }
            BlockState state = level.getBlockState(at);
            if (state.isAir() || !brain.gives(at, state, 3.5f)) {
               continue;
            }
            // Only breaks that smash reports count toward the caps; its flag is true on counted
            // breaks 0, 3, 6 and so on.
            if (CityMender.smash(level, at.immutable(), broken % 3 == 0)) {
               broken++;
               shot.broken++;
            }
         }
      }
   }

   private static void rock(MahoragaShotEntity shot, ServerLevel level, MahoragaBrain brain) {
      Vec3 velocity = shot.getDeltaMovement().add(0, -GRAVITY, 0);
      shot.setDeltaMovement(velocity);
      Vec3 from = shot.position();
      Vec3 to = from.add(velocity);

      // There are no collision checks on ticks 0 to 2, so a fresh rock passes through anything
      // near its spawn.
      if (shot.tickCount > 2) {
         // Walls first: the rock bursts where its path meets a block.
         var ray = level.clip(new net.minecraft.world.level.ClipContext(from, to,
               net.minecraft.world.level.ClipContext.Block.COLLIDER,
               net.minecraft.world.level.ClipContext.Fluid.NONE, shot));
         if (ray.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
            burst(shot, level, brain, ray.getLocation());
            return;
         }
         // Then anyone on its path.
         for (LivingEntity hit : level.getEntitiesOfClass(LivingEntity.class,
               new AABB(from, to).inflate(1.3), brain::canHit)) {
            // An entity hit bursts at to, the end of this tick's step.
            if (hit.getBoundingBox().inflate(0.9).clip(from, to).isPresent()
                  || hit.getBoundingBox().inflate(0.9).contains(to)) {
               burst(shot, level, brain, to);
               return;
            }
         }
      }

      shot.setPos(to.x, to.y, to.z);
      // Too long in the air: burst where it is.
      if (shot.tickCount > ROCK_LIFE) {
         burst(shot, level, brain, to);
      }
   }

   private static void burst(MahoragaShotEntity shot, ServerLevel level, MahoragaBrain brain, Vec3 at) {
      brain.forgetStruck();
      // Shock uses the full reach, flattening 0.8 of it and the crater 0.6: at power 1 that is
      // 4.0, 3.2 and 2.4 blocks.
      double reach = burstReach(shot.power);
      Blows.shock(brain, at, reach, shot.power, Technique.RUBBLE);
      Blows.flatten(brain, at, reach * 0.8, 3, 36);
      Blows.crater(brain, at, reach * 0.6, 10);
      brain.soundAt(at, ModSounds.MAHORAGA_SLAM.get(), 2.4f, 1.1f);
      shot.discard();
   }
}
