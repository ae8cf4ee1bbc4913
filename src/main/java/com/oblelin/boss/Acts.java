/*
 * Defines the boss's attack behaviours and registers each in ALL, in a fixed order. Every act is
 * stepped once per tick through tick(brain, ticks) and keeps going while that returns true.
 * Multi-stage acts call brain.stage and brain.play to switch moves, and their later checks compare
 * ticks against the new move's length. They share per-fight state held by the brain: the stage,
 * one stored number (keep/kept), a start and aim point (from/aim), a held prop, and a set of
 * already-struck entities that each swing clears. stop() undoes flight, carried blocks, grabs or
 * props when an act ends.
 */
package com.oblelin.boss;

import com.oblelin.BossConfig;
import com.oblelin.entity.InfinityLogic;
import com.oblelin.entity.MahoragaEntity;
import com.oblelin.entity.WorldCutAim;
import com.oblelin.entity.WorldCutEntity;
import com.oblelin.entity.WorldCutLogic;
import com.oblelin.entity.WorldCutShape;
import com.oblelin.registry.ModEntities;
import com.oblelin.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class Acts {

    /**
     * Filled only by the static block below, so the list order is the order the acts are added
     * there.
     */
    public static final List<Act> ALL = new ArrayList<>();
    /**
     * The same Leap instance is also added to ALL near the end of the static block, so code
     * holding LEAP and code walking ALL see one object.
     */
    public static final Act LEAP = new Leap();

    static {
        // The flank cut overrides fits and never calls range or turn, so its own test is its only
        // gate and it swings without rotating toward the target. It strikes during ticks 10 to 13
        // with power 1.00.
        ALL.add(new Cut("flank", Technique.BLADE, MahoragaMove.ATTACK_SLASH) {
            @Override public boolean fits(MahoragaBrain brain, LivingEntity target, double flat, double up, float bearing) {
                // Worked case: flat 3.0, up 0.5 and bearing 90 pass. The same spot with bearing 45
                // fails, because the bearing must lie strictly between 62 and 160.
                return flat <= 3.3 && up > -2.0 && up < 3.0 && bearing > 62 && bearing < 160;
            }
        }.cut(10, 13, 1.00f, 0.60f).every(36).likes(3.0f, 3.0f, 3.0f));

        // Over ticks 0 to 15 the boss turns, with limit 9, toward a point rotated 22 degrees
        // around it from the target. It cuts on ticks 17 to 21, and on tick 20 a ground shock of
        // reach 4.2 lands under the blade tip.
        ALL.add(new Cut("cleave", Technique.CLEAVE, MahoragaMove.ATTACK_OVERHEAD)
                .turn(0, 15, 9, 22).cut(17, 21, 1.8f, 0.45f)
                .shock(20, 4.2, 0.9f).range(2.0, 4.5).every(110).likes(1.2f, 1.0f, 0.9f).around(9.0));

        // The negative offset aims 12 degrees to the other side of the target. A single gust at
        // tick 13 rings out from radius 3.6 to 8.5 over a 105-degree arc centred on the boss's
        // heading.
        ALL.add(new Cut("arc", Technique.ARC, MahoragaMove.ATTACK_SWEEP)
                .turn(0, 9, 12, -12).cut(10, 15, 1.2f, 0.95f)
                .gust(13, 3.6, 8.5, 0.50f, 105)
                .range(0.0, 4.2).every(80).likes(1.4f, 1.1f, 1.0f).around(7.0));

        // Three turn spans keep re-aiming between swings. The press keeps the boss closing in from
        // tick 11 to 37 while the target is more than 2.6 away. The first cut call fixes swingAt
        // at 5, so the order of the cut calls matters.
        ALL.add(new Cut("combo", Technique.BLADE, MahoragaMove.ATTACK_COMBO)
                .turn(0, 5, 14).turn(12, 18, 10).turn(30, 38, 10, 22)
                .press(11, 37, 2.6).cut(5, 10, 0.70f, -0.15f).cut(19, 26, 0.70f, -0.15f)
                .cut(38, 43, 1.40f, 0.60f).shock(42, 3.4, 0.70f)
                .range(0.0, 3.8).every(150).likes(1.1f, 1.2f, 1.2f));

        // Worked step: if the target is 8.0 away on tick 10, the stored stride is clamp(8.0 -
        // 3.70, 0, 5.6) = 4.3. Spread over the four inclusive ticks 10 to 13, that is 1.075 per
        // tick, which stops the boss about 3.7 short of where the target stood.
        ALL.add(new Cut("lunge", Technique.LUNGE, MahoragaMove.ATTACK_THRUST)
                .turn(0, 9, 12).step(10, 13, 3.70, 5.6)
                .cut(11, 17, 1.35f, 1.00f)
                .range(4.6, 9.6).every(100).likes(1.3f, 1.3f, 1.3f).closing());

        // Four quick windows of power 0.40 with a slight negative push run back to back from tick
        // 11 to 30, then a 1.40 finisher lands on ticks 38 to 43. Facing and pressing continue
        // through the whole sequence.
        ALL.add(new Cut("flurry", Technique.FLURRY, MahoragaMove.ATTACK_FLURRY)
                .turn(0, 30, 6).turn(31, 39, 9).press(10, 39, 2.2)
                .cut(11, 15, 0.40f, -0.08f).cut(16, 20, 0.40f, -0.08f).cut(21, 25, 0.40f, -0.08f)
                .cut(26, 30, 0.40f, -0.08f).cut(38, 43, 1.40f, 1.00f)
                .range(1.2, 3.7).every(210).likes(0.0f, 1.0f, 1.3f));

        // Overrides fits with distance and height only, so the target's bearing never matters,
        // which suits a spin. Two 180-degree gusts fire at ticks 16 and 27.
        ALL.add(new Cut("whirlwind", Technique.WHIRLWIND, MahoragaMove.ATTACK_SPIN) {
            @Override public boolean fits(MahoragaBrain brain, LivingEntity target, double flat, double up, float bearing) {
                return flat <= 4.6 && up > -2.0 && up < 3.0;
            }
        }.press(12, 30, 1.6).cut(12, 21, 0.80f, 0.50f).cut(22, 31, 0.90f, 0.90f)
                .gust(16, 4.2, 9.5, 0.45f, 180).gust(27, 4.2, 10.5, 0.55f, 180)
                .every(170).likes(0.25f, 1.0f, 1.2f).around(9.5));

        // These acts tune their distances and timings inside their own constructors. They follow
        // the table-built cuts in the list.
        ALL.add(new Fist());
        ALL.add(new FistCombo());
        ALL.add(new Earthbreaker());
        ALL.add(new FallingBlade());
        ALL.add(new Wave());
        ALL.add(new CrossedWaves());
        ALL.add(new Rubble());
        ALL.add(new Seize());
        ALL.add(new Rush());
        ALL.add(new Rising());
        ALL.add(LEAP);
        ALL.add(new WorldCut());
    }

    private Acts() {}

    // Timeline-driven blade attack: turning, pressing in, stepping, cut windows, gusts and a ground shock.
    private static class Cut extends Act {

        /**
         * An inclusive tick span in which Blows.blade is applied every tick with this power and
         * push.
         */
        private record Window(int from, int to, float power, float push) {}
        /**
         * An inclusive tick span of facing. most is passed to brain.face as its limit, and offset
         * is the rotation in degrees handed to beside.
         */
        private record Turn(int from, int to, float most, float offset) {}
        /**
         * Fires once at tick at. from, reach and power go to brain.ring, and arc is passed with
         * the heading from ahead, so each gust covers a sector in front of the boss.
         */
        private record Gust(int at, float from, float reach, float power, float arc) {}

        private final List<Window> windows = new ArrayList<>();
        private final List<Turn> turns = new ArrayList<>();
        private final List<Gust> gusts = new ArrayList<>();

        /**
         * Set only by press, so a Cut holds at most one press span and a later call replaces it.
         */
        private int pressFrom = -1;
        private int pressTo;
        /**
         * Pressing continues only while the target's flat distance is greater than this value.
         */
        private double pressWithin;

        /**
         * Starts at -1. The carry branch also checks stepFrom >= 0, so no step movement happens
         * until step has been called.
         */
        private int stepFrom = -1;
        private int stepTo;
        /**
         * stepShort is how far short of the target the stride should stop, and stepMost caps the
         * total distance covered by the step.
         */
        private double stepShort;
        private double stepMost;

        /**
         * Starts at -1, so the equality test in tick never matches a non-negative tick until shock
         * sets it.
         */
        private int shockAt = -1;
        private double shockReach;
        private float shockPower;

        /**
         * Records the from of the first cut window added; later cut calls leave it unchanged.
         */
        private int swingAt = -1;

        Cut(String name, Technique technique, MahoragaMove move) {
            super(name, technique, move);
        }

        /**
         * A zero offset makes beside return the target position itself, so the boss faces straight
         * at the target.
         */
        Cut turn(int from, int to, float most) {
            return turn(from, to, most, 0f);
        }

        Cut turn(int from, int to, float most, float offset) {
            turns.add(new Turn(from, to, most, offset));
            return this;
        }

        Cut press(int from, int to, double within) {
            pressFrom = from;
            pressTo = to;
            pressWithin = within;
            return this;
        }

        /**
         * Windows run in the order they were added and may overlap, in which case both strike on
         * the shared ticks.
         */
        Cut cut(int from, int to, float power, float push) {
            windows.add(new Window(from, to, power, push));
            if (swingAt < 0) {
                swingAt = from;
            }
            return this;
        }

        Cut step(int from, int to, double stopShort, double most) {
            stepFrom = from;
            stepTo = to;
            stepShort = stopShort;
            stepMost = most;
            return this;
        }

        Cut shock(int at, double reach, float power) {
            shockAt = at;
            shockReach = reach;
            shockPower = power;
            return this;
        }

        /**
         * Unlike press, step and shock, gusts accumulate, so one Cut can fire several at different
         * ticks.
         */
        Cut gust(int at, double from, double reach, float power, float arc) {
            gusts.add(new Gust(at, (float) from, (float) reach, power, arc));
            return this;
        }

        @Override
        public boolean tick(MahoragaBrain brain, int ticks) {
            brain.still();
            LivingEntity target = brain.target();

            // Every active span calls face. When spans overlap, the later entry in the list is
            // applied last on that tick.
            for (Turn turn : turns) {
                if (ticks >= turn.from && ticks <= turn.to && target != null) {
                    brain.face(beside(brain, target.position(), turn.offset), turn.most);
                }
            }

            // Moves the boss a fixed 0.13 forward in its own facing frame each tick. Worked case
            // in combo: a target at 3.0 is beyond 2.6, so the boss is pushed; at 2.5 it stands
            // still.
            if (ticks >= pressFrom && ticks <= pressTo && target != null
                    && brain.flat(target.position()) > pressWithin) {
                brain.carry(MahoragaTracks.place(new Vec3(0.13, 0, 0), Vec3.ZERO, brain.facing()));
            }

            // The per-tick stride is computed once, on the first step tick, and stored with keep.
            // A target that moves during the step does not change the stride. The divisor counts
            // the span inclusively.
            if (ticks == stepFrom && target != null) {
                double flat = brain.flat(target.position());
                brain.keep(Mth.clamp(flat - stepShort, 0, stepMost) / (stepTo - stepFrom + 1));
            }
            // Reads the stored stride back each tick. The kept slot is shared with other acts such
            // as Rush, so it only holds this value while this act runs.
            if (ticks >= stepFrom && ticks <= stepTo && stepFrom >= 0) {
                brain.carry(MahoragaTracks.place(new Vec3(brain.kept(), 0, 0), Vec3.ZERO, brain.facing()));
            }

            for (Window window : windows) {
                if (ticks == window.from) {
                    // Clearing the struck set at the start of each window lets a target already
                    // hit by an earlier window be struck again by this one.
                    brain.forgetStruck();
                    // Pitch is randomised between 0.85 and 1.15.
                    brain.sound(ModSounds.MAHORAGA_SWING.get(), 1.6f, 0.85f + brain.level.random.nextFloat() * 0.3f);
                }
                if (ticks >= window.from && ticks <= window.to) {
                    Blows.blade(brain, move, ticks, window.power, window.push, technique);
                }
            }

            // Gusts always start at the boss's own position and are oriented by its current
            // heading, not by the target.
            for (Gust gust : gusts) {
                if (ticks == gust.at) {
                    brain.ring(brain.boss.position(), gust.from, 0.85f, gust.reach, gust.power,
                            technique, ahead(brain), gust.arc, 2);
                }
            }

            // The shock is centred on the ground beneath track 1 of the move at this tick. Worked
            // case for cleave, reach 4.2: the crater radius is 2.52, and the ring runs from 4.2 to
            // 9.24 with power 0.9 × 0.55 = 0.495.
            if (ticks == shockAt) {
                Vec3 tip = MahoragaTracks.world(move, MahoragaTracks.BLADE_TIP, ticks, brain.boss.position(), brain.facing());
                Vec3 ground = new Vec3(tip.x, brain.boss.getY(), tip.z);
                Blows.shock(brain, ground, shockReach, shockPower, technique);
                Blows.flatten(brain, ground, shockReach, 4, 70);
                Blows.crater(brain, ground, shockReach * 0.6, 8);
                brain.ring(ground, (float) shockReach, 0.70f, (float) (shockReach * 2.2),
                        shockPower * 0.55f, technique);
                Blows.shake(brain, 0.9f);
                brain.soundAt(ground, ModSounds.MAHORAGA_SLAM.get(), 2.4f, 1.05f);
            }

            // Keeps running until the tick equal to the move's length, then returns false.
            return ticks < move.ticks;
        }
    }

    /**
     * Turns the facing into a world heading in degrees by rotating a unit forward vector and
     * taking atan2(z, x). A forward vector along +z gives 90.
     */
    private static float ahead(MahoragaBrain brain) {
        Vec3 way = MahoragaTracks.place(new Vec3(1, 0, 0), Vec3.ZERO, brain.facing());
        return (float) (Mth.atan2(way.z, way.x) * Mth.RAD_TO_DEG);
    }

    /**
     * Swings a point around the boss about the vertical axis, keeping its distance and height. A
     * zero angle returns the given Vec3 unchanged.
     */
    private static Vec3 beside(MahoragaBrain brain, Vec3 spot, float degrees) {
        if (degrees == 0f) {
            return spot;
        }
        Vec3 line = spot.subtract(brain.boss.position());
        return brain.boss.position().add(line.yRot(degrees * Mth.DEG_TO_RAD));
    }

    private static final class Fist extends Act {

        Fist() {
            super("fist", Technique.FISTS, MahoragaMove.ATTACK_PUNCH);
            // The fist has no fits override, so it relies on Act's own check with the range set
            // here.
            range(0.0, 4.5).every(70).likes(1.3f, 1.0f, 0.9f);
        }

        @Override
        public boolean tick(MahoragaBrain brain, int ticks) {
            brain.still();
            // Aims for ticks 0 to 7, clears hits and swings on tick 8, then punches every tick
            // from 8 to 11.
            if (ticks <= 7 && brain.target() != null) {
                brain.face(brain.target().position(), 13);
            }
            if (ticks == 8) {
                brain.forgetStruck();
                brain.sound(ModSounds.MAHORAGA_SWING.get(), 1.5f, 0.7f);
            }
            if (ticks >= 8 && ticks <= 11) {
                punch(brain, move, ticks, 1.05f, 1.5);
            }
            return ticks < move.ticks;
        }
    }

    /**
     * Each palm call yields at most one entity. Marking it struck before the next call lets the
     * loop collect up to four victims per tick, and it stops at the first null. The knockback is
     * push blocks forward in the facing frame plus 0.38 up; with push 1.5 that is (1.5 forward,
     * 0.38 up).
     */
    private static void punch(MahoragaBrain brain, MahoragaMove move, int ticks, float power, double push) {
        for (int i = 0; i < 4; i++) {
            LivingEntity hit = Blows.palm(brain, move, ticks, 1.15);
            if (hit == null) {
                return;
            }
            brain.markStruck(hit);
            Vec3 way = MahoragaTracks.place(new Vec3(push, 0, 0), Vec3.ZERO, brain.facing()).add(0, 0.38, 0);
            brain.strike(hit, power, way, Technique.FISTS, true);
        }
    }

    private static final class FistCombo extends Act {

        FistCombo() {
            super("fists", Technique.FISTS, MahoragaMove.ATTACK_PUNCH_COMBO);
            range(0.0, 4.5).every(130).likes(0.0f, 1.1f, 1.2f);
        }

        @Override
        public boolean tick(MahoragaBrain brain, int ticks) {
            brain.still();
            LivingEntity target = brain.target();
            // Facing pauses during the first jab (ticks 7 and 8) and resumes from 9 to 12 to line
            // up the following blade swing.
            if (target != null && (ticks <= 6 || (ticks >= 9 && ticks <= 12))) {
                brain.face(target.position(), 12);
            }
            // Each blow starts with a cleared struck set, so the target can be hit by both the
            // jabs and the blade. The second swing sound is pitched higher.
            if (ticks == 7 || ticks == 12) {
                brain.forgetStruck();
                brain.sound(ModSounds.MAHORAGA_SWING.get(), 1.5f, ticks == 7 ? 0.7f : 0.95f);
            }
            // The jabs use a small 0.30 push so the target stays in reach for the blade swing on
            // ticks 12 to 16.
            if (ticks >= 7 && ticks <= 9) {
                punch(brain, move, ticks, 0.80f, 0.30);
            }
            if (ticks >= 12 && ticks <= 16) {
                Blows.blade(brain, move, ticks, 1.20f, 1.10f, technique);
            }
            return ticks < move.ticks;
        }
    }

    private static final class Earthbreaker extends Act {

        /**
         * CLOSE is the radius of the shock and flattening, and REACH is the outer radius of the
         * ring that follows.
         */
        private static final double CLOSE = 7.0;
        private static final float REACH = 26f;

        Earthbreaker() {
            super("earthbreaker", Technique.EARTHBREAKER, MahoragaMove.ATTACK_GROUND_SLAM);
            range(0.0, 22.0).every(230).likes(0.25f, 1.0f, 1.3f).around(22.0);
        }

        /**
         * Drops any lower distance bound, so a target anywhere inside far counts, as long as it is
         * within 3 blocks vertically.
         */
        @Override
        public boolean fits(MahoragaBrain brain, LivingEntity target, double flat, double up, float bearing) {
            return flat <= far && up > -3.0 && up < 3.0;
        }

        @Override
        public boolean tick(MahoragaBrain brain, int ticks) {
            brain.still();
            if (ticks <= 12 && brain.target() != null) {
                brain.face(brain.target().position(), 8);
            }
            if (ticks == 20) {
                brain.forgetStruck();
                // The impact point is 2.4 blocks ahead of the boss, brought down to the boss's own
                // height.
                Vec3 centre = MahoragaTracks.place(new Vec3(2.4, 0, 0), brain.boss.position(), brain.facing());
                Vec3 ground = new Vec3(centre.x, brain.boss.getY(), centre.z);
                Blows.shock(brain, ground, CLOSE, 1.5f, technique);
                Blows.flatten(brain, ground, CLOSE, 5, 220);
                Blows.crater(brain, ground, 4.0, 18);
                // The ring runs from CLOSE out to REACH. The last three arguments, 0, 180 and 3,
                // are passed as they stand.
                brain.ring(ground, (float) CLOSE, 0.80f, REACH, 1.00f, technique, 0, 180, 3);
                Blows.shake(brain, 1.8f);
                brain.sound(ModSounds.MAHORAGA_SLAM.get(), 3.6f, 0.8f);
            }
            // A weaker echo ring starting at radius 0 follows, but only when present() returns
            // more than one entry.
            if (ticks == 33 && brain.present().size() > 1) {
                Vec3 centre = MahoragaTracks.place(new Vec3(2.4, 0, 0), brain.boss.position(), brain.facing());
                brain.ring(new Vec3(centre.x, brain.boss.getY(), centre.z), 0f, 0.50f, REACH, 0.80f,
                        technique, 0, 180, 0);
                Blows.shake(brain, 0.8f);
            }
            return ticks < move.ticks;
        }
    }

    private static final class FallingBlade extends Act {

        FallingBlade() {
            super("falling_blade", Technique.FALLING_BLADE, MahoragaMove.ATTACK_LEAP);
            range(5.5, 15.0).every(170).likes(1.0f, 1.1f, 1.2f).closing();
        }

        @Override
        public boolean fits(MahoragaBrain brain, LivingEntity target, double flat, double up, float bearing) {
            // Needs the target between the range bounds and from 4 below to 5 above the boss.
            return flat >= near && flat <= far && up > -4.0 && up < 5.0;
        }

        @Override
        public boolean tick(MahoragaBrain brain, int ticks) {
            MahoragaEntity boss = brain.boss;
            LivingEntity target = brain.target();

            // Windup: for ticks 0 to 11 the boss stands and turns toward the target without
            // leaving the ground.
            if (ticks < 12) {
                brain.still();
                if (target != null) {
                    brain.face(target.position(), 12);
                }
                return true;
            }

            // With no target, the leap aims 8 blocks ahead. The landing is offset back by 2.9
            // forward and 1.45 up in the facing frame, so the boss lands short of the target,
            // keeps the target's height, and is clamped into the arena with margin 2.0.
            if (ticks == 12) {
                Vec3 spot = target != null ? target.position()
                        : MahoragaTracks.place(new Vec3(8, 0, 0), boss.position(), brain.facing());
                Vec3 land = spot.subtract(MahoragaTracks.place(new Vec3(2.9, 1.45, 0), Vec3.ZERO, brain.facing()));
                brain.aim(brain.arena().keep(new Vec3(land.x, spot.y, land.z), 2.0));
                brain.flying(true);
                brain.visuals(BossVisuals.LEAP, boss.position(), Vec3.ZERO);
                brain.sound(ModSounds.MAHORAGA_LEAP.get(), 2.0f, 1.0f);
            }

            if (ticks < 30) {
                // Progress runs from 1/18 on tick 12 to 1.0 on tick 29. Each tick the velocity is
                // set to the exact gap to the desired point on a sine arc peaking 1.6 above the
                // straight line, so the boss follows the path tick by tick.
                float progress = (ticks - 11) / 18f;
                Vec3 from = brain.from();
                Vec3 want = from.lerp(brain.aim(), progress)
                        .add(0, Math.sin(progress * Math.PI) * 1.6, 0);
                boss.setDeltaMovement(want.subtract(boss.position()));
                boss.hasImpulse = true;
            }

            if (ticks == 26) {
                brain.forgetStruck();
                brain.sound(ModSounds.MAHORAGA_SWING.get(), 1.8f, 0.7f);
            }
            // The blade window starts on tick 26, while still airborne, and overlaps the landing
            // on tick 30.
            if (ticks >= 26 && ticks <= 32) {
                Blows.blade(brain, move, ticks, 1.70f, 0.70f, technique);
            }

            // On landing, flight ends and motion is zeroed before the shock of radius 5.6 lands at
            // the ground beneath the blade tip.
            if (ticks == 30) {
                brain.flying(false);
                boss.setDeltaMovement(Vec3.ZERO);
                Vec3 tip = MahoragaTracks.world(move, MahoragaTracks.BLADE_TIP, ticks, boss.position(), brain.facing());
                Vec3 ground = new Vec3(tip.x, boss.getY(), tip.z);
                Blows.shock(brain, ground, 5.6, 1.00f, technique);
                Blows.flatten(brain, ground, 5.6, 4, 110);
                Blows.crater(brain, ground, 3.2, 12);
                brain.ring(ground, 5.6f, 0.70f, 11.5f, 0.55f, technique);
                Blows.shake(brain, 1.5f);
                brain.sound(ModSounds.MAHORAGA_SLAM.get(), 3.0f, 0.9f);
            }

            if (ticks > 30) {
                brain.still();
            }
            return ticks < move.ticks;
        }

        /**
         * Turns flight off so an act that is cut short never leaves the boss flying.
         */
        @Override
        public void stop(MahoragaBrain brain) {
            brain.flying(false);
        }
    }

    /**
     * Projectiles leave from 2.2 blocks ahead of the boss and 2.0 up.
     */
    private static Vec3 muzzle(MahoragaBrain brain) {
        return MahoragaTracks.place(new Vec3(2.2, 0, 0), brain.boss.position().add(0, 2.0, 0), brain.facing());
    }

    /**
     * Aims a wave along the boss's heading and tilts it vertically toward the target's chest.
     * Extra waves go to bystanders with the tilt mirrored and 0.8 of the power.
     */
    private static void loose(MahoragaBrain brain, float tilt, float power) {
        Vec3 from = muzzle(brain);
        LivingEntity target = brain.target();
        Vec3 flat = MahoragaTracks.place(new Vec3(1, 0, 0), Vec3.ZERO, brain.facing());
        double rise = 0.0;
        if (target != null) {
            Vec3 chest = target.position().add(0, target.getBbHeight() * 0.5, 0);
            // The distance is floored at 1.0 so a target right beside the muzzle cannot produce a
            // huge slope.
            double far = Math.max(1.0, brain.flat(chest));
            // Worked slope: a chest 6 above the muzzle and 10 away gives 0.6; at 20 away it gives
            // 0.3; 6 above at 5 away would give 1.2 and is clamped to 0.6.
            rise = Mth.clamp((chest.y - from.y) / far, -0.6, 0.6);
        }
        // Normalising after adding the rise keeps the direction at unit length whatever the slope.
        Vec3 way = new Vec3(flat.x, rise, flat.z).normalize();
        Shots.wave(brain, from, way, tilt, power);
        brain.sound(ModSounds.MAHORAGA_WAVE.get(), 2.6f, 0.95f + brain.level.random.nextFloat() * 0.1f);
        brain.visuals(BossVisuals.WAVE, from, way);
        for (LivingEntity other : brain.bystanders(46.0, 3)) {
            Vec3 chest = other.position().add(0, other.getBbHeight() * 0.5, 0);
            Vec3 line = chest.subtract(from);
            // Bystanders within 3 blocks of the muzzle (squared length 9) are skipped, which also
            // avoids normalising a near-zero vector.
            if (line.lengthSqr() > 9.0) {
                Shots.wave(brain, from, line.normalize(), -tilt, power * 0.8f);
            }
        }
    }

    private static final class Wave extends Act {

        Wave() {
            super("wave", Technique.WAVE, MahoragaMove.ATTACK_WAVE);
            // Wave is a long-range attack, with a lower bound of 7 blocks.
            range(7.0, 46.0).every(140).likes(0.50f, 1.0f, 1.2f).closing();
        }

        @Override
        public boolean fits(MahoragaBrain brain, LivingEntity target, double flat, double up, float bearing) {
            // Ignores bearing and allows up to 16 blocks of height difference either way.
            return flat >= near && flat <= far && Math.abs(up) < 16.0;
        }

        @Override
        public boolean tick(MahoragaBrain brain, int ticks) {
            brain.still();
            if (ticks <= 17 && brain.target() != null) {
                brain.face(brain.target().position(), 12);
            }
            // Fires once, on the first tick after the facing phase ends.
            if (ticks == 18) {
                loose(brain, 0f, 1.25f);
            }
            return ticks < move.ticks;
        }
    }

    private static final class CrossedWaves extends Act {

        CrossedWaves() {
            super("crossed", Technique.CROSSED, MahoragaMove.ATTACK_WAVE_CROSS);
            range(7.0, 46.0).every(230).likes(0.0f, 0.9f, 1.3f).closing();
        }

        @Override
        public boolean fits(MahoragaBrain brain, LivingEntity target, double flat, double up, float bearing) {
            return flat >= near && flat <= far && Math.abs(up) < 16.0;
        }

        @Override
        public boolean tick(MahoragaBrain brain, int ticks) {
            brain.still();
            // Facing stops for tick 16, the first release, and resumes from 17 to 26 so the second
            // wave is re-aimed.
            if (brain.target() != null && (ticks <= 15 || (ticks >= 17 && ticks <= 26))) {
                brain.face(brain.target().position(), 12);
            }
            // The two waves use opposite tilts of 40 degrees, so together they form a cross.
            if (ticks == 16) {
                loose(brain, 40f, 1.0f);
            }
            if (ticks == 27) {
                loose(brain, -40f, 1.0f);
            }
            return ticks < move.ticks;
        }
    }

    private static final class Rubble extends Act {

        Rubble() {
            super("rubble", Technique.RUBBLE, MahoragaMove.ATTACK_RUBBLE);
            range(9.0, 46.0).every(210).likes(0.0f, 1.0f, 1.2f).closing();
        }

        @Override
        public boolean fits(MahoragaBrain brain, LivingEntity target, double flat, double up, float bearing) {
            // Allows targets up to 10 below and 20 above, wider than the other ranged acts.
            return flat >= near && flat <= far && up > -10.0 && up < 20.0;
        }

        @Override
        public boolean tick(MahoragaBrain brain, int ticks) {
            MahoragaEntity boss = brain.boss;
            brain.still();
            LivingEntity target = brain.target();

            if (ticks == 12) {
                // Reads the block just below the boss's feet beneath track 2 of the move. Its
                // state id is stored on the boss, and air stores 0.
                Vec3 hand = MahoragaTracks.world(move, MahoragaTracks.LEFT_PALM, ticks, boss.position(), brain.facing());
                BlockPos under = BlockPos.containing(hand.x, boss.getY() - 0.5, hand.z);
                BlockState state = brain.level.getBlockState(under);
                boss.setCarried(state.isAir() ? 0 : Block.getId(state));
                // The block is smashed only when brain.breaks allows it; the stored id is kept
                // either way.
                if (brain.breaks(under, state)) {
                    CityMender.smash(brain.level, under, true);
                }
                brain.soundAt(hand, ModSounds.MAHORAGA_SMASH.get(), 1.6f, 0.8f);
            }

            if (ticks >= 13 && ticks <= 27 && target != null) {
                brain.face(target.position(), 10);
            }

            if (ticks == 28) {
                Vec3 hand = MahoragaTracks.world(move, MahoragaTracks.LEFT_PALM, ticks, boss.position(), brain.facing());
                // With no target, the rubble is thrown at a point 14 blocks ahead. A target is
                // aimed at 40 percent of its height.
                Vec3 at = target != null
                        ? target.position().add(0, target.getBbHeight() * 0.4, 0)
                        : MahoragaTracks.place(new Vec3(14, 0, 0), boss.position(), brain.facing());
                // The same stored block id is used for the main throw and every bystander throw,
                // and it is cleared afterwards.
                Shots.rubble(brain, hand, at, boss.carried(), 1.5f);
                for (LivingEntity other : brain.bystanders(46.0, 3)) {
                    Shots.rubble(brain, hand, other.position().add(0, other.getBbHeight() * 0.4, 0),
                            boss.carried(), 1.1f);
                }
                boss.setCarried(0);
                brain.sound(ModSounds.MAHORAGA_SWING.get(), 2.0f, 0.6f);
            }

            return ticks < move.ticks;
        }

        /**
         * Clears the stored block so an interrupted throw never leaves the boss carrying one.
         */
        @Override
        public void stop(MahoragaBrain brain) {
            brain.boss.setCarried(0);
        }
    }

    private static final class Seize extends Act {

        Seize() {
            super("seize", Technique.SEIZE, MahoragaMove.ATTACK_GRAB);
            range(2.6, 4.9).every(260).likes(0.80f, 1.0f, 1.1f);
        }

        @Override
        public boolean tick(MahoragaBrain brain, int ticks) {
            brain.still();
            LivingEntity target = brain.target();

            // Stage 0 is the reach: the boss faces the target until tick 9, then tests a palm hit
            // on ticks 11 to 14.
            if (brain.stage() == 0) {
                if (ticks <= 9 && target != null) {
                    brain.face(target.position(), 12);
                }
                if (ticks >= 11 && ticks <= 14) {
                    LivingEntity caught = Blows.palm(brain, move, ticks, 1.35);
                    if (caught != null && catches(brain, caught)) {
                        // Sixty percent of successful grabs go to stage 1, the slam; the rest go
                        // to stage 2, the throw. The returned true skips the end check for this
                        // tick.
                        brain.stage(brain.level.random.nextFloat() < 0.6f ? 1 : 2);
                        brain.play(brain.stage() == 1 ? MahoragaMove.GRAB_SLAM : MahoragaMove.GRAB_THROW);
                        brain.sound(ModSounds.MAHORAGA_GRAB.get(), 2.0f, 1.0f);
                        return true;
                    }
                }
                return ticks < move.ticks;
            }

            if (brain.stage() == 1) {
                if (ticks == 19) {
                    // The victim is read before drop, because drop releases the held entity.
                    LivingEntity victim = brain.held() instanceof LivingEntity living ? living : null;
                    brain.drop();
                    if (victim != null) {
                        brain.forgetStruck();
                        brain.markStruck(victim);
                        // The struck set is cleared and the victim marked before the strike, and
                        // the area shock follows at the victim's position.
                        brain.strike(victim, 1.80f, new Vec3(0, 0.3, 0), technique, true);
                        Blows.shock(brain, victim.position(), 4.2, 0.60f, technique);
                        Blows.flatten(brain, victim.position(), 4.2, 3, 50);
                        Blows.crater(brain, victim.position(), 2.4, 8);
                        brain.ring(victim.position(), 4.2f, 0.70f, 8f, 0.35f, technique);
                    }
                    Blows.shake(brain, 1.5f);
                    brain.sound(ModSounds.MAHORAGA_SLAM.get(), 2.8f, 1.0f);
                }
                // Compares against the slam move's own length, since play has switched the move.
                return ticks < MahoragaMove.GRAB_SLAM.ticks;
            }

            // Any stage other than 0 or 1 is the throw.
            if (ticks == 16) {
                LivingEntity victim = brain.held() instanceof LivingEntity living ? living : null;
                brain.drop();
                if (victim != null) {
                    // The throw vector is 1.55 forward in the facing frame plus 0.72 up.
                    Vec3 way = MahoragaTracks.place(new Vec3(1.55, 0, 0), Vec3.ZERO, brain.facing())
                            .add(0, 0.72, 0);
                    brain.strike(victim, 0.70f, way, technique, true);
                    // The velocity is set after the strike, so the throw vector replaces whatever
                    // motion the strike gave.
                    victim.setDeltaMovement(way);
                    victim.hasImpulse = true;
                    victim.hurtMarked = true;
                }
                brain.sound(ModSounds.MAHORAGA_SWING.get(), 2.0f, 0.6f);
            }
            return ticks < MahoragaMove.GRAB_THROW.ticks;
        }

        /**
         * Refuses anything wider than 2.4 or taller than 4.0. Players for whom InfinityLogic.of
         * returns a value and whom the brain cannot reach through get a zero-power strike instead
         * of a grab. Otherwise the result of brain.grab decides.
         */
        private boolean catches(MahoragaBrain brain, LivingEntity caught) {
            if (caught.getBbWidth() > 2.4f || caught.getBbHeight() > 4.0f) {
                return false;
            }
            if (caught instanceof Player player && InfinityLogic.of(player) != null
                    && !brain.reachesThrough(player)) {
                brain.strike(caught, 0f, Vec3.ZERO, technique, false);
                return false;
            }
            return brain.grab(caught);
        }

        /**
         * Releases any held entity when the act ends.
         */
        @Override
        public void stop(MahoragaBrain brain) {
            brain.drop();
        }

        /**
         * Returns true whenever nothing is held, including the stage 0 reach before any grab.
         */
        @Override
        public boolean breaks(MahoragaBrain brain) {
            return brain.held() == null;
        }
    }

    private static final class Rush extends Act {

        /**
         * Distance moved per tick during the charge.
         */
        private static final double SPEED = 1.15;

        Rush() {
            super("rush", Technique.RUSH, MahoragaMove.CHARGE_WINDUP);
            range(9.0, 32.0).every(240).likes(0.50f, 1.0f, 1.2f).closing();
        }

        @Override
        public boolean fits(MahoragaBrain brain, LivingEntity target, double flat, double up, float bearing) {
            return flat >= near && flat <= far && up > -2.5 && up < 3.0;
        }

        @Override
        public boolean tick(MahoragaBrain brain, int ticks) {
            MahoragaEntity boss = brain.boss;
            LivingEntity target = brain.target();

            // Stage 0 windup: the boss stands and tracks the target with limit 9 until the windup
            // move's length is reached.
            if (brain.stage() == 0) {
                brain.still();
                if (target != null) {
                    brain.face(target.position(), 9);
                }
                if (ticks >= MahoragaMove.CHARGE_WINDUP.ticks) {
                    double flat = target != null ? brain.flat(target.position()) : 14.0;
                    // The run length is fixed at the switch. Worked case: a target 10 away gives
                    // clamp(14.5, 8, 32) = 14.5; no target uses 14.0 and gives 18.5.
                    brain.keep(Mth.clamp(flat + 4.5, 8.0, 32.0));
                    brain.stage(1);
                    brain.play(MahoragaMove.CHARGE_LOOP);
                    brain.sound(ModSounds.MAHORAGA_RUSH.get(), 3.0f, 1.0f);
                }
                return true;
            }

            if (brain.stage() == 1) {
                Vec3 way = MahoragaTracks.place(new Vec3(1, 0, 0), Vec3.ZERO, brain.facing());
                Vec3 before = boss.position();
                // Blocks are smashed in a box pushed SPEED + 0.4 ahead before the boss moves, so
                // the path is cleared ahead of the body.
                int broken = Blows.smash(brain, boss.getBoundingBox()
                        .move(way.scale(SPEED + 0.4)).inflate(0.9, 0.4, 0.9), 150, 30f, true);
                if (broken > 0 && ticks % 2 == 0) {
                    brain.sound(ModSounds.MAHORAGA_SMASH.get(), 2.2f, 0.8f + brain.level.random.nextFloat() * 0.3f);
                }

                brain.carry(way.scale(SPEED));
                brain.holdFacing();

                // Entities inside a slightly widened box 0.8 ahead are hit once each per charge,
                // since markStruck keeps them out of later ticks' filter.
                for (LivingEntity other : brain.level.getEntitiesOfClass(LivingEntity.class,
                        boss.getBoundingBox().inflate(0.5, 0.1, 0.5).move(way.scale(0.8)),
                        one -> brain.canHit(one) && !brain.struck(one))) {
                    brain.markStruck(other);
                    // The sideways push uses the position from before this tick's move. A victim
                    // dead centre has no side component and is thrown straight forward.
                    Vec3 side = other.position().subtract(before).multiply(1, 0, 1);
                    // Knockback is 1.1 forward plus 0.5 sideways plus 0.5 up.
                    Vec3 thrown = way.scale(1.1)
                            .add(side.lengthSqr() > 0.001 ? side.normalize().scale(0.5) : Vec3.ZERO)
                            .add(0, 0.5, 0);
                    brain.strike(other, 1.35f, thrown, technique, true);
                }

                // Distance covered is measured from brain.from(), which the charge reads as its
                // start point.
                double gone = brain.flat(brain.from());
                // The charge counts as stuck only after tick 3, when the boss hits a wall and
                // breaks nothing that tick.
                boolean stuck = ticks > 3 && boss.horizontalCollision && broken == 0;
                if (stuck) {
                    brain.stopped(false);
                }
                boolean edge = !brain.arena().holds(before.add(way.scale(3.5)));
                // The charge ends on whichever comes first: the stored run length is reached, the
                // boss is stuck, the arena edge is within 3.5 blocks, or tick 34 passes.
                if (gone >= brain.kept() || stuck || edge || ticks > 34) {
                    brain.stage(2);
                    brain.play(MahoragaMove.CHARGE_END);
                }
                return true;
            }

            if (ticks < 4) {
                Vec3 way = MahoragaTracks.place(new Vec3(1, 0, 0), Vec3.ZERO, brain.facing());
                // Glide-out speed falls each tick: 0.69, 0.5175, 0.345, then 0.1725 at tick 3,
                // after which the boss stands still.
                brain.carry(way.scale(SPEED * (1.0 - ticks / 4.0) * 0.6));
            } else {
                brain.still();
            }
            if (ticks == 2) {
                brain.forgetStruck();
                brain.sound(ModSounds.MAHORAGA_SWING.get(), 1.8f, 0.8f);
            }
            // The closing swing uses the end move's own track for its blade positions.
            if (ticks >= 2 && ticks <= 10) {
                Blows.blade(brain, MahoragaMove.CHARGE_END, ticks, 1.10f, 1.00f, technique);
            }
            return ticks < MahoragaMove.CHARGE_END.ticks;
        }
    }

    private static final class Rising extends Act {

        Rising() {
            super("rising", Technique.RISING, MahoragaMove.ATTACK_RISING);
            range(0.0, 9.0).every(150).likes(2.5f, 2.5f, 2.5f).closing();
        }

        @Override
        public boolean fits(MahoragaBrain brain, LivingEntity target, double flat, double up, float bearing) {
            // Only for targets well above the boss: 3.2 to 15 up and within far.
            return flat <= far && up >= 3.2 && up <= 15.0;
        }

        @Override
        public boolean tick(MahoragaBrain brain, int ticks) {
            MahoragaEntity boss = brain.boss;
            LivingEntity target = brain.target();

            if (brain.stage() == 0) {
                if (ticks < 9) {
                    brain.still();
                    if (target != null) {
                        // During the windup the boss faces a point rotated 52 degrees from the
                        // target.
                        brain.face(beside(brain, target.position(), 52f), 16);
                    }
                    return true;
                }
                if (ticks == 9) {
                    Vec3 spot = target != null ? target.position() : boss.position().add(0, 6, 0);
                    // The aim point is offset back by 1.4 forward and 1.9 up from the target, in
                    // the facing frame.
                    Vec3 beside = spot.subtract(MahoragaTracks.place(new Vec3(1.4, 1.9, 0), Vec3.ZERO, brain.facing()));
                    // The climb height is at least 1.5. Worked case: a target 10 above gives (10 +
                    // 0.9 - 4.5) / 0.68 ≈ 9.41.
                    double rise = Math.max(1.5, (spot.y + 0.9 - boss.getY() - 4.5) / 0.68);
                    brain.aim(brain.arena().keep(new Vec3(beside.x, boss.getY() + rise, beside.z), 2.0));
                    brain.flying(true);
                    brain.forgetStruck();
                    brain.visuals(BossVisuals.LEAP, boss.position(), Vec3.ZERO);
                    brain.sound(ModSounds.MAHORAGA_LEAP.get(), 2.0f, 1.2f);
                }
                // Progress runs from 0.125 at tick 9 to 1 at tick 16. The quadratic ease-out makes
                // the rise fastest at the start: eased is 0.234 at tick 9.
                float progress = Mth.clamp((ticks - 8) / 8f, 0f, 1f);
                float eased = 1f - (1f - progress) * (1f - progress);
                boss.setDeltaMovement(brain.from().lerp(brain.aim(), eased).subtract(boss.position()));
                boss.hasImpulse = true;
                // The blade is active on every rising tick from 9 through 16, and tick 9 has
                // already cleared the struck set.
                Blows.blade(brain, move, ticks, 1.35f, 0.50f, technique);
                // At the top, flight and motion stop and the boss falls under normal physics while
                // the air move plays.
                if (ticks >= 16) {
                    brain.stage(1);
                    brain.flying(false);
                    boss.setDeltaMovement(Vec3.ZERO);
                    brain.play(MahoragaMove.LEAP_AIR);
                }
                return true;
            }

            if (brain.stage() == 1) {
                // Fall distance is reset each airborne tick, so the drop never builds fall damage.
                boss.fallDistance = 0f;
                // Landing is detected on ground contact, with a 60-tick cap so the act cannot hang
                // in the air.
                if (boss.onGround() || ticks > 60) {
                    brain.stage(2);
                    brain.play(MahoragaMove.LEAP_LAND);
                    Blows.land(brain, 4.6, 0.80f);
                }
                return true;
            }
            brain.still();
            return ticks < MahoragaMove.LEAP_LAND.ticks;
        }

        /**
         * Turns flight off so an interrupted act never leaves the boss flying.
         */
        @Override
        public void stop(MahoragaBrain brain) {
            brain.flying(false);
        }
    }

    private static final class WorldCut extends Act {

        private static final WorldCutShape SHAPE = WorldCutShape.of(
                0.80, 0.70, 0.90, 0.50, 4.0, 1.50, 2.00,
                80.0, 10.0, 2.60, 30.0, 64.0, 48.0, 0.70, 9.0, 4.0);
        /**
         * SPIN is the length of the charging stage; LETS_GO is the tick of the release stage on
         * which the cut is let go.
         */
        private static final int SPIN = 40;
        private static final int LETS_GO = 18;

        WorldCut() {
            super("world_cut", Technique.WORLD, MahoragaMove.ROAR);
            // These weights give this act no chance in the first two slots of likes.
            range(3.0, 60.0).every(760).likes(0f, 0f, 2.4f);
        }

        @Override
        public boolean fits(MahoragaBrain brain, LivingEntity target, double flat, double up, float bearing) {
            // Only on the DIVINE_GENERAL difficulty, from phase 3, after more than 200 ticks in
            // the current phase, and within range.
            return brain.difficulty() == Difficulty.DIVINE_GENERAL && brain.phase() >= 3
                    && brain.phaseTicks() > 200 && flat >= near && flat <= far;
        }

        @Override
        public void begin(MahoragaBrain brain) {
            MahoragaEntity boss = brain.boss;
            brain.play(MahoragaMove.ADAPT_COMPLETE);
            brain.sound(ModSounds.MAHORAGA_ADAPTING.get(), 4.0f, 1.15f);
            brain.visuals(BossVisuals.ROAR, boss.position().add(0, 3.6, 0), Vec3.ZERO);

            // If creation returns null the act still runs, but it has no prop, so release finds
            // nothing and returns.
            WorldCutEntity cut = ModEntities.WORLD_CUT.get().create(brain.level);
            if (cut == null) {
                return;
            }
            // The entity starts charging at the point WorldCutLogic.focus gives for the boss. It
            // is registered as the brain's prop, which release and stop both read.
            cut.kept = true;
            cut.beginCharge(boss, SHAPE, WorldCutShape.Tuning.DEFAULT);
            Vec3 focus = WorldCutLogic.focus(boss);
            cut.moveTo(focus.x, focus.y, focus.z, boss.getYRot(), 0f);
            brain.level.addFreshEntity(cut);
            brain.prop(cut);
        }

        @Override
        public boolean tick(MahoragaBrain brain, int ticks) {
            brain.still();
            LivingEntity target = brain.target();

            // Stage 0 is the charge: the boss turns slowly, with limit 4, and after SPIN ticks it
            // switches to the wave move.
            if (brain.stage() == 0) {
                if (target != null) {
                    brain.face(target.position(), 4);
                }
                if (ticks >= SPIN) {
                    brain.stage(1);
                    brain.play(MahoragaMove.ATTACK_WAVE);
                }
                return true;
            }

            if (ticks == LETS_GO) {
                release(brain);
            }
            return ticks < MahoragaMove.ATTACK_WAVE.ticks;
        }

        /**
         * Launches the charged cut along the boss's heading, sized to the room the arena leaves in
         * front of it.
         */
        private void release(MahoragaBrain brain) {
            MahoragaEntity boss = brain.boss;
            // Does nothing if the prop is gone or already removed.
            if (!(brain.prop() instanceof WorldCutEntity cut) || cut.isRemoved()) {
                return;
            }
            // The prop is cleared before release, so a later stop never discards the cut that was
            // just let go.
            brain.prop(null);
            Vec3 look = MahoragaTracks.place(new Vec3(1, 0, 0), Vec3.ZERO, brain.facing());
            Arena arena = brain.arena();
            double far = 12.0;
            // Grows the reach by 2 while the point 2 beyond it is still inside the arena, stopping
            // before 64. Worked case: if the arena holds to 20 ahead, far reaches 20, since the
            // test at 22 fails.
            while (far < 64.0 && arena.holds(boss.position().add(look.scale(far + 2.0)))) {
                far += 2.0;
            }
            Vec3 point = boss.position().add(look.scale(far)).add(0, 1.5, 0);
            double half = 40.0;
            // The curve is far minus 6, kept between 0 and 30; with far 20 it is 14.
            double curve = Math.min(30.0, Math.max(0.0, far - 6.0));
            Vec3[] slash = WorldCutAim.slash(point, look, half, curve);
            // The second value comes from the config key WORLD_CUT. The remaining flags and
            // numbers are passed as they stand.
            WorldCutShape.Tuning tuning = new WorldCutShape.Tuning(
                    1.0f, (float) BossConfig.number(BossKey.WORLD_CUT),
                    true, true, false, false, true, true, true,
                    64, 3.0f, 0.35f, false);
            cut.release(boss, slash[0], slash[1], 0f, tuning, (float) curve);
            Blows.shake(brain, 1.6f);
            // Every player within 96 blocks is recorded as having seen this technique.
            for (ServerPlayer player : brain.near(96.0)) {
                brain.witness(player, Technique.WORLD);
            }
        }

        /**
         * Discards the cut only if it is still charging, so an interrupted charge vanishes but a
         * released cut keeps going. The prop is always cleared.
         */
        @Override
        public void stop(MahoragaBrain brain) {
            if (brain.prop() instanceof WorldCutEntity cut && cut.isCharging()) {
                cut.discard();
            }
            brain.prop(null);
        }

        /**
         * Always false, whatever the brain holds.
         */
        @Override
        public boolean breaks(MahoragaBrain brain) {
            return false;
        }
    }

    private static final class Leap extends Act {

        Leap() {
            // No technique is given, so this movement act passes null.
            super("leap", null, MahoragaMove.LEAP_START);
            range(6.0, 46.0).every(110).likes(1f, 1f, 1f).closing();
        }

        @Override
        public boolean fits(MahoragaBrain brain, LivingEntity target, double flat, double up, float bearing) {
            // Closer than near, a leap is only chosen for a height gap of at least 5 either way.
            // Farther out, it needs 2.6 up, 4 down, or more than 17 of flat distance. Worked case:
            // flat 10, up 3 passes; flat 4, up 3 fails; flat 20, up 0 passes.
            if (flat > far) {
                return false;
            }
            return flat < near ? (up >= 5.0 || up <= -5.0)
                    : (up >= 2.6 || up <= -4.0 || flat > 17.0);
        }

        @Override
        public boolean tick(MahoragaBrain brain, int ticks) {
            MahoragaEntity boss = brain.boss;
            LivingEntity target = brain.target();

            if (brain.stage() == 0) {
                brain.still();
                if (target != null) {
                    brain.face(target.position(), 14);
                }
                // After 9 ticks of facing, the landing point is chosen and the boss goes airborne.
                if (ticks >= 9) {
                    Vec3 spot = target != null ? target.position() : boss.position();
                    Vec3 line = spot.subtract(boss.position()).multiply(1, 0, 1);
                    double flat = line.length();
                    // When the target is out of reach or at least 2.6 above, the boss lands on the
                    // target's spot; otherwise it lands short.
                    boolean onto = brain.outOfReach() || spot.y - boss.getY() >= 2.6;
                    // Landing short moves back 3 along the flat line. A target 12 away gives a
                    // landing 9 from the boss. Targets within 3.4 are landed on directly, which
                    // also avoids dividing by a tiny length.
                    Vec3 land = flat > 3.4 && !onto ? spot.subtract(line.scale(3.0 / flat)) : spot;
                    // The landing is kept inside the arena with margin 2.0.
                    brain.aim(brain.arena().keep(land, 2.0));
                    brain.flying(true);
                    brain.stage(1);
                    brain.play(MahoragaMove.LEAP_AIR);
                    brain.visuals(BossVisuals.LEAP, boss.position(), Vec3.ZERO);
                    brain.sound(ModSounds.MAHORAGA_LEAP.get(), 2.2f, 0.9f);
                }
                return true;
            }

            if (brain.stage() == 1) {
                Vec3 from = brain.from();
                Vec3 to = brain.aim();
                double flat = to.subtract(from).multiply(1, 0, 1).length();
                // Air time scales with distance: 20 blocks gives 16 ticks, and 10 gives 8, raised
                // to the 12-tick minimum.
                int air = (int) Mth.clamp(flat / 1.25, 12.0, 30.0);
                float progress = Math.min(1f, (float) (ticks + 1) / air);
                // The arc height is the larger of 3.5 and 0.22 × distance, plus a quarter of any
                // climb. With 20 flat and no climb it is 4.4.
                double high = Math.max(3.5, flat * 0.22) + Math.max(0, to.y - from.y) * 0.25;
                Vec3 want = from.lerp(to, progress).add(0, Math.sin(progress * Math.PI) * high, 0);
                Vec3 step = want.subtract(boss.position());
                boss.setDeltaMovement(step);
                boss.hasImpulse = true;
                boss.fallDistance = 0f;
                // Collisions only count after the first 15 percent of the arc, so take-off contact
                // is ignored.
                if (progress > 0.15f && (boss.horizontalCollision || boss.verticalCollision)) {
                    // lands is true when the boss is descending and within 1.2 of the landing
                    // height; it is handed to Blows.smash.
                    boolean lands = step.y <= 0 && boss.getY() < to.y + 1.2;
                    int broken = Blows.smash(brain, boss.getBoundingBox().move(step).inflate(0.5, 0.3, 0.5),
                            110, 30f, lands);
                    // stopped(false) is called at most every fourth tick, when nothing broke and
                    // the boss hits a wall or meets something while not landing.
                    if (broken == 0 && ticks % 4 == 0 && (boss.horizontalCollision || !lands)) {
                        brain.stopped(false);
                    }
                }
                // The flight ends when air time runs out, or earlier once past 60 percent when the
                // boss is on the ground near the landing height.
                if (ticks >= air || (progress > 0.6f && boss.onGround() && boss.getY() < to.y + 1.2)) {
                    brain.flying(false);
                    boss.setDeltaMovement(Vec3.ZERO);
                    brain.stage(2);
                    brain.play(MahoragaMove.LEAP_LAND);
                    Blows.land(brain, 5.2, 0.90f);
                }
                return true;
            }

            // After landing, the boss stands for the length of the landing move.
            brain.still();
            return ticks < MahoragaMove.LEAP_LAND.ticks;
        }

        /**
         * Turns flight off so a leap that is cut short never leaves the boss flying.
         */
        @Override
        public void stop(MahoragaBrain brain) {
            brain.flying(false);
        }
    }
}
