/*
 * Keeps the client-side state of the Crescent Rose's visual effects and paints them in world space
 * every frame. Server messages enter through handle. It updates a per-entity Wielder record and
 * appends short-lived effect records to static lists. tick advances a shared tick clock, reads the
 * local attack key, spawns and moves petals, and expires every record by its age against that
 * clock. Because every stored time is a clock tick, the draw code adds the frame's partial tick to
 * get smooth motion. render batches everything into one ExcaliburPaint relative to the camera, and
 * other renderers read wielder state back through cut, cutTime, spin, carry, recoil and charge.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.CrescentRoseConfig;
import com.oblelin.CrescentRoseNet;
import com.oblelin.client.render.ExcaliburPaint;
import com.oblelin.item.CrescentRose;
import com.oblelin.item.CrescentRoseItem;
import com.oblelin.item.CrescentRoseKey;
import com.oblelin.item.CrescentRoseLogic;
import com.oblelin.item.CrescentRoseMessage;
import com.oblelin.registry.ModSounds;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoItem;

/**
 * Client side of the Crescent Rose: swing arcs, shots, beams, the requiem, petals and the
 * silver eye effects, all painted in world space once per frame.
 */
public final class CrescentRoseVisuals {
    /**
     * Holds only static state and is never instantiated.
     */
    private CrescentRoseVisuals() {}

    /**
     * DARK and DEEP are passed as green and blue after a red of 1 in the glow and beam calls,
     * which gives the deep red tint used throughout.
     */
    private static final float RED = 1.0F, DARK = 0.10F, DEEP = 0.16F;
    /**
     * The pale pink of the thin bright lines on crescents and tornado bands; its alpha is further
     * scaled by pale, which drops under some shader packs.
     */
    private static final float PALE_R = 1.0F, PALE_G = 0.72F, PALE_B = 0.76F;

    // swing plane of each third person arc: sideways share and upward share
    private static final float[][] PLANE = {{0.64F, 0.77F}, {0.96F, 0.28F}, {0.64F, 0.77F}, {0.08F, 0.997F}};
    // start and end angle of each third person arc, in degrees
    private static final float[][] TURN = {{105.0F, -100.0F}, {-110.0F, 110.0F}, {-100.0F, 105.0F}, {125.0F, -60.0F}};
    /**
     * Share of the outer radius used for the inner edge of a third person arc. The cleave also
     * places its band there: with a cut reach of 4 it sits at 1.375 + 2.625 * 0.55, about 2.82.
     */
    private static final float ARC_BAND = 0.55F;
    /**
     * Outer radius of a third person arc before scaling by size, and how many ticks an arc keeps
     * fading after its lit part ends; tick also uses ARC_LIFE to decide when non-combo arcs are
     * removed.
     */
    private static final float ARC_OUT = 2.4F, ARC_LIFE = 6.0F;

    // start and end angle of each first person arc around the camera
    private static final float[][] SCREEN = {{35, 215}, {190, -10}, {215, 35}, {100, -80}};
    // how much of the camera's up axis each first person arc keeps
    private static final float[] SCREEN_FLAT = {1.0F, 0.38F, 1.0F, 1.0F};
    /**
     * A first person arc is centred SCREEN_FAR ahead of the camera, with inner and outer radii
     * scaled by 0.6 + 0.4 * size, so a size 1 arc spans 1.5 to 2.9.
     */
    private static final float SCREEN_FAR = 2.4F, SCREEN_IN = 1.5F, SCREEN_OUT = 2.9F;
    /**
     * Shot tracers are pruned, and fully faded, four ticks after they are born.
     */
    private static final float TRACER_LIFE = 4.0F;
    /**
     * Beams are pruned after 14 ticks, the same age at which beam() thins them to zero width; a
     * flash fades over seven ticks counted from its due tick.
     */
    private static final float BEAM_LIFE = 14.0F, FLASH_LIFE = 7.0F;
    /**
     * Hard cap on live petals shared by every spawner; once reached, new bursts are cut short
     * rather than evicting older petals.
     */
    private static final int MOST_PETALS = 400;
    /**
     * Base hit stop in ticks, multiplied by the HIT_STOP config number when a hit freezes the
     * swing pose.
     */
    private static final float HIT_STOP = 3.0F;

    private static final float TORNADO_TICKS = 16.0F;
    /**
     * CLEAVE_IN is the inner radius of a combo cleave and of the requiem crescents; BLADE_TIP is
     * how far from the hands the wind up glint sits along the blade.
     */
    private static final float DRAW = 5f, CLEAVE_IN = 1.375F, BLADE_TIP = 2.5F;
    /**
     * These are in seconds, because crescent sample ages are ticks divided by 20: a point vanishes
     * after 0.32 s, its alpha falls by a factor of e every 0.11 s, and its width eases down to a
     * quarter over 0.3 s.
     */
    private static final float CLEAVE_LIFE = 0.32F, CLEAVE_FADE = 0.11F, CLEAVE_THIN = 0.30F;
    // where the hands hold the blade, relative to the body and to the first person camera
    private static final Vector3f HANDS = new Vector3f(0.3125F, 0.9375F, -0.125F);
    /**
     * In first person the hands are measured from the camera, not the feet, which is why the
     * height is negative.
     */
    private static final Vector3f OWN_HANDS = new Vector3f(0.3125F, -0.6875F, -0.125F);

    /**
     * A hit mark lives 5.6 ticks after its due tick, and its arms reach MARK_SIZE scaled by 0.6 up
     * to 1.1.
     */
    private static final float MARK_LIFE = 5.6F, MARK_SIZE = 0.28F;
    /**
     * Ground rings, from the requiem finisher and from the heavy cut, grow and fade over nine
     * ticks.
     */
    private static final float RING_LIFE = 9f;

    /**
     * A bloom lasts eight ticks and finishes opening in its first 1.2 ticks.
     */
    private static final float BLOOM_LIFE = 8f, BLOOM_OPEN = 1.2F;
    /**
     * A charged round's line and spiral are drawn for 18 ticks.
     */
    private static final float ROUND_LIFE = 18f;
    private static final float EYE_SWELL = 2.4F, EYE_GONE = 6f;
    /**
     * A silver eye flash is pruned after 3 + 10 + 18 = 31 ticks; silver() and roseReaches() use
     * the same 3, 10, 18 and 31 as literals, so these must change together with them.
     */
    private static final float ROSE_FROM = 3.0F, ROSE_OUT = 10f, ROSE_FADE = 18f;
    /**
     * Number of light petals in the silver rose spread on the ground.
     */
    private static final int ROSE_PETALS = 5;
    /**
     * A petrification pillar lasts 12 ticks and rises to 2.5 blocks.
     */
    private static final float COLUMN_LIFE = 12f, COLUMN_HIGH = 2.5F;

    /**
     * Lilac tint shared by every silver eye sheet.
     */
    private static final float LILAC_R = 0.66F, LILAC_G = 0.62F, LILAC_B = 0.92F;

    /**
     * Trail points are recorded for eight ticks after a dash, the streak then fades over nine
     * more, and DASH_WIDE is its widest half width, at the newest point.
     */
    private static final float DASH_TRAIL = 8f, DASH_FADE = 9f, DASH_WIDE = 0.4F;

    private static final float SLASH_U = 0.05F, SLASH_U2 = 0.07F;

    private static final float BODY_R = 1.00F, BODY_G = 0.55F, BODY_B = 0.60F;
    /**
     * Dark red used for the ROSE_BODY underlayer of crescents, tornado walls and bands.
     */
    private static final float DEEP_R = 0.62F, DEEP_G = 0.05F, DEEP_B = 0.11F;

    /** per wielder state read by the hand pose. */
    private static final class Wielder {
        /**
         * Tick the current swing started; -1e6 means none yet, and cut() tests for above -1e5 to
         * tell a real swing from that default.
         */
        float cutAt = -1e6f;
        /**
         * Index of the current move; 0 to 3 are the combo cuts, and only those chain.
         */
        int cut;
        int before = -1;        // the move chained into this one, or -1
        /**
         * Tick the requiem started; render draws the tornado and the requiem crescents while less
         * than 80 ticks have passed since it.
         */
        float requiemFrom = -1e6f;
        /**
         * Chest positions during a dash, newest first, capped at twelve by tick.
         */
        final ArrayDeque<Vec3> trail = new ArrayDeque<>();
        /**
         * Ticks of the last plain shot and last charged beam, read by recoil().
         */
        float shotAt = -1e6f, beamAt = -1e6f;
        /**
         * Tick of the last dash, shared by plain and requiem dashes.
         */
        float dashAt = -1e6f;
        /**
         * Tick a charge began, or negative when none is running; chargeFull is the tick count
         * needed to fill it.
         */
        float chargeAt = -1f;
        int chargeFull;
        /**
         * Current requiem stage, or -1 outside the requiem; any value of 0 or more marks the hand
         * as owned by the requiem.
         */
        int stage = -1;
        /**
         * Tick the current requiem stage began; the whirl's sound timing counts from it.
         */
        float stageAt;
        long shifted = Long.MIN_VALUE;  // last seen shift stamp of the item
        float lockAt = -1f;             // when the lock sound of a form change plays
        /**
         * Last tick this wielder held the weapon or got a message; tick drops wielders not seen
         * for 200 ticks.
         */
        float seen;
        /**
         * Index of the next combo cut for the local player's own clicks, kept in 0 to 3.
         */
        int next;
        /**
         * Ticks of the last own cut and shot, used by click to throttle presses.
         */
        float lastCut = -1e6f, lastShot = -1e6f;
        // hit stop: the cut time at which the pose freezes, and for how long
        float holdAt, holdFor;
        /**
         * Last tick the weapon was in use; carry() eases the pose toward carried only after this
         * goes stale.
         */
        float busyAt;
        /**
         * GeckoLib id of the held stack, refreshed each tick and used as the key in CARRIED.
         */
        long geo;
        // muzzle offset from the feet, as last reported for this wielder
        Vec3 muzzle;
        /**
         * Tick the muzzle offset was last reported; offsets older than three ticks are ignored.
         */
        float muzzleAt = -1e6f;
    }

    /**
     * Entity id to wielder state. Only wielder() creates entries; the public read methods use get
     * and return defaults for unknown ids, so reading never creates state.
     */
    private static final Map<Integer, Wielder> WIELDERS = new HashMap<>();

    /**
     * left mirrors the swing for left handed players, and before is the move it chained from, or
     * -1.
     */
    private record Arc(int wielder, int cut, float born, float size, boolean left, int before) {}
    /**
     * A mark's age is counted from its due tick, so a mark can be queued to appear when the blade
     * lands.
     */
    private record Mark(Vec3 at, float due) {}
    private record Bloom(Vec3 at, Vec3 way, float born, float size) {}
    private record GroundRing(Vec3 at, float born, float reach) {}
    private record Tracer(Vec3 from, Vec3 to, float born) {}
    private record Beam(Vec3 from, Vec3 to, float wide, float born) {}
    private record Round(Vec3 from, Vec3 to, float wide, float born) {}
    /**
     * Range and arc are copied from the config when the flash arrives, so the spread already
     * running keeps its shape if the config changes.
     */
    private record Silver(int wielder, Vec3 eyes, Vec3 feet, Vec3 ahead, float born, float range, float arc) {}
    /**
     * due is the tick the roses reach the entity; the pillar stays hidden until then.
     */
    private record Column(Vec3 feet, float due, float wide) {}
    private record Flash(Vec3 at, float due, float size) {}

    /**
     * A petal in blocks and blocks per tick. With owner at -1 its position is in the world;
     * otherwise it is an offset from that entity's muzzle, added in render.
     */
    private static final class Petal {
        double x;
        double y;
        double z;
        double velocityX;
        double velocityY;
        double velocityZ;
        /**
         * spin is the start angle of the petal's in-plane rotation and also the phase of its
         * sideways drift in tick; turn is the rotation per tick.
         */
        float spin;
        float turn;
        float born;
        float life;
        float size;
        /**
         * flip is the start phase and flips the rate, in radians per tick, of the petal turning
         * edge on.
         */
        float flip;
        float flips;
        /**
         * Brightness, 0.7 to 1, applied to all three colour channels.
         */
        float shade;
        int owner = -1;
    }

    /**
     * Each effect list is appended to by handle, requiem or cut, and pruned by age in tick; render
     * only reads them.
     */
    private static final List<Arc> ARCS = new ArrayList<>();
    private static final List<Tracer> TRACERS = new ArrayList<>();
    private static final List<Beam> BEAMS = new ArrayList<>();
    private static final List<Flash> FLASHES = new ArrayList<>();
    private static final List<Mark> MARKS = new ArrayList<>();
    private static final List<Bloom> BLOOMS = new ArrayList<>();
    private static final List<GroundRing> RINGS = new ArrayList<>();
    private static final List<Round> ROUNDS = new ArrayList<>();
    private static final List<Silver> SILVERS = new ArrayList<>();
    private static final List<Column> COLUMNS = new ArrayList<>();
    // entity id -> tick the petrification ends
    private static final Map<Integer, Float> PETRIFIED = new HashMap<>();
    // entity id -> tick the roses reach the entity, from when it shows as petrified
    private static final Map<Integer, Float> PETRIFIED_FROM = new HashMap<>();
    /**
     * Every live petal, whether world placed or tied to an owner, in one list under the
     * MOST_PETALS cap.
     */
    private static final List<Petal> PETALS = new ArrayList<>();

    /**
     * One batch for the whole frame: render begins it with the camera axes, every effect appends
     * to it, and it is flushed once at the end of render.
     */
    private static final ExcaliburPaint PAINT = new ExcaliburPaint();
    /**
     * Shared source for every random spread, jitter and pitch on this side.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Ticks counted only while a level is loaded and the game is not paused; every stored time on
     * this side is on this clock.
     */
    private static float clock;
    /**
     * The attack key state at the previous tick, so click acts only on the press edge.
     */
    private static boolean attackDown;
    /**
     * Whether shaders were on at the last render; the tornado reads it for brighter layers.
     */
    private static boolean packed;
    /**
     * How many times the glowing ROSE_SLASH and ROSE_STREAK sheets are repeated, set per frame
     * from the shader pack name.
     */
    private static int glowLayers = 1;
    /**
     * Alpha multiplier for the thin pale lines, lowered under one shader pack.
     */
    private static float pale = 1.0F;

    /**
     * The level seen at the last tick, used to notice a level change.
     */
    private static ClientLevel world;

    /**
     * A new wielder starts with busyAt at the current clock, so carry() reads 0 for it until it
     * has been idle for the configured time.
     */
    private static Wielder wielder(int id) {
        return WIELDERS.computeIfAbsent(id, k -> {
            Wielder w = new Wielder();
            w.busyAt = clock;
            return w;
        });
    }
    /**
     * Master strength of every effect; render draws nothing at 0 or below.
     */
    private static float effects() { return (float) CrescentRoseConfig.number(CrescentRoseKey.EFFECTS); }
    /**
     * Multiplier for every particle count. Callers round the product, so small bursts can vanish:
     * 7 petals at 0.1 give round(0.7) = 1, and at 0.05 they give 0.
     */
    private static float particles() {
        return (float) (CrescentRoseConfig.number(CrescentRoseKey.PARTICLES) * ClientConfig.particleDensity());
    }
    /**
     * Scale for the camera shake and kick on the own player.
     */
    private static float kick() { return (float) CrescentRoseConfig.number(CrescentRoseKey.SCREEN_KICK); }

    /** Whether the entity is this client's own player. */
    private static boolean own(Entity e) {
        // Only the player this client controls counts; other players and mobs are never own.
        return e != null && e == Minecraft.getInstance().player;
    }

    /**
     * Compares with the camera entity, not the own player, so while spectating another entity in
     * first person that entity takes the first person paths.
     */
    private static boolean firstPerson(Entity e) {
        Minecraft mc = Minecraft.getInstance();
        return e == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    /**
     * Volume is scaled by the VOLUME config and skipped at 0.01 or below; the negated test also
     * skips a NaN volume.
     */
    private static void play(SoundEvent sfx, Vec3 at, float vol, float pitch) {
        float v = vol * (float) CrescentRoseConfig.number(CrescentRoseKey.VOLUME);
        if (!(v > 0.01F)) return;
        Minecraft.getInstance().getSoundManager().play(
                new SimpleSoundInstance(sfx, SoundSource.PLAYERS, v, pitch,
                        RandomSource.create(), at.x, at.y, at.z));
    }

    /**
     * Horizontal right hand direction of way: facing +z gives -x. A vertical way has no horizontal
     * part, so the result falls back to +x.
     */
    private static Vec3 right(Vec3 way) {
        Vec3 r = new Vec3(-way.z, 0, way.x);
        return r.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : r.normalize();
    }

    /**
     * Where this wielder's shot leaves from: the posed first person muzzle, a recently reported
     * muzzle offset, or an estimate from the eye.
     */
    private static Vec3 muzzle(Entity e, Vec3 eye, Vec3 way) {
        // In first person the hand renderer's posed muzzle wins when it has one.
        if (firstPerson(e) && CrescentRoseHand.muzzle() != null) return CrescentRoseHand.muzzle();
        Wielder w = WIELDERS.get(e.getId());
        // a reported offset older than three ticks falls back to the estimate
        if (w != null && w.muzzle != null && clock - w.muzzleAt < 3f && !firstPerson(e))
            return e.position().add(w.muzzle);
        // The estimate sits 1.25 blocks along the look, 0.24 to the weapon side and 0.2 down. From
        // an eye at (0, 65, 0) looking along +z with the right arm, that is (-0.24, 64.8, 1.25).
        float side = e instanceof Player p && p.getMainArm() == HumanoidArm.LEFT ? -1 : 1;
        return eye.add(way.scale(1.25)).add(right(way).scale(0.24 * side)).add(0, -0.2, 0);
    }

    /** The muzzle interpolated to this frame. */
    private static Vec3 muzzleNow(Entity e, Wielder w, float partial) {
        // Same priority as muzzle(); a reported offset is added to the feet interpolated to this
        // frame, so the muzzle follows the body smoothly between ticks.
        if (firstPerson(e) && CrescentRoseHand.muzzle() != null) return CrescentRoseHand.muzzle();
        if (w != null && w.muzzle != null && clock - w.muzzleAt < 3f && !firstPerson(e)) {
            return new Vec3(Mth.lerp(partial, e.xo, e.getX()),
                    Mth.lerp(partial, e.yo, e.getY()), Mth.lerp(partial, e.zo, e.getZ()))
                    .add(w.muzzle);
        }
        return muzzle(e, e.getEyePosition(partial), e.getViewVector(partial));
    }

    /** Records a wielder's muzzle offset from the feet. */
    public static void muzzleAt(int entity, Vec3 fromFeet) {
        // Reports for entities with no wielder state are dropped rather than creating one.
        Wielder w = WIELDERS.get(entity);
        if (w != null) {
            w.muzzle = fromFeet;
            w.muzzleAt = clock;
        }
    }

    /** A small rose held at the muzzle while a shot charges; it pulses once fully charged. */
    static void gathering(ExcaliburPaint paint,
            float x, float y, float z, Vector3f facing, float full, float time, float size) {
        // The held rose opens to a quarter as the charge fills and grows from 0.15 to 0.45 of
        // size; once full, hold pulses size between 0.7 and 1.0.
        float e = effects();
        float hold = full >= 1f ? 0.85F + 0.15F * Mth.sin(time * 1.3F) : 1f;
        rose(paint, x, y, z, facing, 0.25F * full,
                (0.15F + 0.30F * full) * hold * size,
                e * (0.60F + 0.40F * full), time);
        paint.billboard(ExcaliburPaint.Sheet.GLOW, x, y, z,
                (0.30F + 0.60F * full) * hold * size, 0, 1, DARK, DEEP, e * 0.6F * full);
    }

    /**
     * The clock as a fractional tick for this frame.
     */
    static float clock(float partial) { return clock + partial; }

    // §packets (from the server)

    public static void handle(CrescentRoseMessage m) {
        // Ignored until a level exists and the entity is known here. Any message refreshes seen
        // and busyAt before the switch on type, so even an empty message keeps the wielder alive
        // and marks it busy.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity e = mc.level.getEntity(m.first);
        if (e == null) return;
        Wielder w = wielder(m.first);
        w.seen = clock;
        w.busyAt = clock;
        boolean own = own(e);
        // Chest height, 60% of the bounding box, used as the origin of sounds, petals and shakes.
        Vec3 chest = e.position().add(0, e.getBbHeight() * 0.6, 0);
        switch (m.type) {
            case CrescentRoseMessage.CUT -> {
                // the own swing already started locally on click
                if (!own || clock - w.cutAt > 6f) cut(e, w, m.second, 1f);
                if (own) {
                    // The server's m.second resyncs the own combo, so the next local click follows
                    // it: m.second of 3 makes the next cut 0.
                    w.next = (m.second + 1) % CrescentRoseMoves.CUTS;
                    w.lastCut = clock;
                }
                Entity tgt = m.cut >= 0 ? mc.level.getEntity(m.cut) : null;
                if (tgt != null) {
                    // lands is the absolute tick the blade connects, so the mark waits for it;
                    // Math.max keeps a late message from scheduling it in the past.
                    float lands = w.cutAt + CrescentRoseMoves.lands(m.second);
                    // holdAt is stored as an offset into the move, not an absolute tick, because
                    // cutTime compares it with the time since cutAt.
                    if (m.second == CrescentRoseMoves.HEAVY || m.extra == 1) {
                        w.holdAt = CrescentRoseMoves.lands(m.second);
                        w.holdFor = HIT_STOP * (float) CrescentRoseConfig.number(CrescentRoseKey.HIT_STOP);
                    }
                    MARKS.add(new Mark(tgt.getBoundingBox().getCenter(), Math.max(clock, lands)));
                    play(ModSounds.CRESCENT_ROSE_HIT.get(), tgt.position(),
                            m.second == CrescentRoseMoves.HEAVY ? 1f : 0.8F, m.second == CrescentRoseMoves.HEAVY ? 0.85F : 1f + RANDOM.nextFloat() * 0.1F);
                    // The petal burst and sound play on arrival; only the mark waits for the
                    // landing.
                    petals(tgt.getBoundingBox().getCenter(), null, m.second == CrescentRoseMoves.HEAVY ? 14 : 7, 0.16F, 0.4F);
                    if (own && (m.second == CrescentRoseMoves.HEAVY || m.extra == 1))
                        CameraVisuals.shake(chest, 0.35F * kick(), 6f, 5);
                }
            }
            // A plain shot: the tracer and bloom start at the muzzle, not at the reported eye
            // point.
            case CrescentRoseMessage.SHOT -> {
                Vec3 eye = m.place(), hit = m.end();
                Vec3 way = hit.subtract(eye);
                // A zero length shot would normalize to NaN, so the look direction is used
                // instead.
                way = way.lengthSqr() < 1.0E-6 ? e.getLookAngle() : way.normalize();
                w.shotAt = clock;
                Vec3 from = muzzle(e, eye, way);
                TRACERS.add(new Tracer(from, hit, clock));
                BLOOMS.add(new Bloom(from, way, clock, 0.5F));
                play(ModSounds.CRESCENT_ROSE_SHOT.get(), from, 1f, 0.96F + RANDOM.nextFloat() * 0.08F);
                // An m.second above 0 adds sparks and a hit sound at the end point; an m.second of
                // 2 also adds a mark and petals, with fewer sparks.
                if (m.second > 0) {
                    if (m.second == 2) MARKS.add(new Mark(hit, clock));
                    sparks(hit, way.scale(-1), m.second == 2 ? 6 : 10);
                    play(ModSounds.CRESCENT_ROSE_SHOT_HIT.get(), hit, 0.7F, 0.95F + RANDOM.nextFloat() * 0.1F);
                    if (m.second == 2) petals(hit, null, 4, 0.12F, 0.2F);
                }
                if (own) {
                    // Recoil pushes the own player backward by m.scale along the shot.
                    push(e, way.scale(-m.scale), false);
                    CameraVisuals.kick(1.6F * kick(), 4);
                }
            }
            // m.second above 0 starts a charge that fills in m.second ticks; 0 or less cancels it.
            case CrescentRoseMessage.CHARGE -> {
                if (m.second > 0) {
                    w.chargeAt = clock;
                    w.chargeFull = m.second;
                    play(ModSounds.CRESCENT_ROSE_CHARGE.get(), chest, 0.9F, 1f);
                } else {
                    w.chargeAt = -1f;
                    // A cancelled charge also ends the local item use so the use pose does not
                    // linger.
                    if (own && e instanceof LocalPlayer lp && lp.isUsingItem()) lp.stopUsingItem();
                }
            }
            // A charged beam ends the charge and adds a round, a large bloom, a mark, petals and
            // sparks together.
            case CrescentRoseMessage.BEAM -> {
                Vec3 eye = m.place(), hit = m.end();
                Vec3 way = hit.subtract(eye);
                way = way.lengthSqr() < 1.0E-6 ? e.getLookAngle() : way.normalize();
                w.chargeAt = -1f;
                w.beamAt = clock;
                Vec3 from = muzzle(e, eye, way);
                ROUNDS.add(new Round(from, hit, m.scale, clock));
                BLOOMS.add(new Bloom(from, way, clock, 1.4F));
                MARKS.add(new Mark(hit, clock));
                play(ModSounds.CRESCENT_ROSE_BEAM.get(), from, 1.2F, 1f);
                petals(from, way, 16, 0.3F, 0.3F);
                sparks(hit, way.scale(-1), 18);
                if (own) {
                    // m.extra is divided by 1000 for the recoil strength of the push.
                    push(e, way.scale(-m.extra / 1000.0), false);
                    CameraVisuals.shake(chest, 0.7F * kick(), 8f, 9);
                    CameraVisuals.kick(3.2F * kick(), 7);
                } else CameraVisuals.shake(from, 0.4F, 14f, 7);
            }
            // end() is read as a direction here, not a point; a zero vector falls back to the look
            // direction.
            case CrescentRoseMessage.DASH -> {
                w.dashAt = clock;
                Vec3 way = m.end();
                Vec3 back = way.lengthSqr() < 1.0E-6 ? e.getLookAngle().scale(-1) : way.normalize().scale(-1);
                play(ModSounds.CRESCENT_ROSE_DASH.get(), chest, 1f, 1f);
                BLOOMS.add(new Bloom(chest.add(back.scale(0.8)), back, clock, 0.9F));
                // The trail restarts so the streak begins at this dash instead of joining the last
                // one.
                w.trail.clear();
                petals(chest, back, 28, 0.35F, 0.6F);
                if (own) {
                    // up = true keeps only 30% of the current velocity before adding the dash, so
                    // the dash replaces most momentum.
                    push(e, way, true);
                    CameraVisuals.kick(4f * kick(), 8);
                }
            }
            case CrescentRoseMessage.REQUIEM -> requiem(e, w, m, chest, own);
            case CrescentRoseMessage.STRUCK -> {
                Entity tgt = mc.level.getEntity(m.cut);
                if (tgt != null) {
                    Vec3 at = tgt.getBoundingBox().getCenter();
                    // The mark appears one tick later, or two with m.second of 1.
                    MARKS.add(new Mark(at, clock + (m.second == 1 ? 2f : 1f)));
                    // a kill holds longer than a plain hit
                    if (m.second == 1 && w.holdFor <= 0f) {
                        // The hold point is the heavy cut's landing offset whatever the current
                        // cut is, and is only set when no hold is already running.
                        w.holdAt = CrescentRoseMoves.lands(CrescentRoseMoves.HEAVY);
                        w.holdFor = 4f * (float) CrescentRoseConfig.number(CrescentRoseKey.HIT_STOP);
                    }
                    petals(at, null, m.second == 1 ? 20 : 9, 0.2F, 0.5F);
                    play(ModSounds.CRESCENT_ROSE_HIT.get(), at, 0.9F, m.second == 1 ? 0.75F : 0.95F);
                }
            }
            case CrescentRoseMessage.CLEFT -> {
                Entity tgt = mc.level.getEntity(m.cut);
                if (tgt != null) {
                    Vec3 at = tgt.getBoundingBox().getCenter();
                    // Like a hit on a cut, but quieter and with fewer petals; the mark waits for
                    // the landing of cut m.second.
                    MARKS.add(new Mark(at, Math.max(clock, w.cutAt + CrescentRoseMoves.lands(m.second))));
                    petals(at, null, m.second == CrescentRoseMoves.HEAVY ? 8 : 5, 0.14F, 0.4F);
                    play(ModSounds.CRESCENT_ROSE_HIT.get(), tgt.position(), 0.55F, 1.02F + RANDOM.nextFloat() * 0.12F);
                }
            }
            // Stores the flash with the entity's feet as the centre of the ground rose and end()
            // as the spread direction.
            case CrescentRoseMessage.SILVER -> {
                SILVERS.add(new Silver(e.getId(), m.place(), e.position(), m.end(), clock,
                        (float) CrescentRoseConfig.number(CrescentRoseKey.SE_RANGE),
                        (float) CrescentRoseConfig.number(CrescentRoseKey.SE_ARC)));
                play(ModSounds.CRESCENT_ROSE_SILVER_FLASH.get(), m.place(), 1.1F, 1f);
                if (own) CameraVisuals.shake(chest, 0.25F * kick(), 6f, 6);
            }
            case CrescentRoseMessage.PETRIFY -> {
                // the entity shows as petrified once the latest rose spread reaches it
                float from = clock;
                // Only the latest flash is used, with horizontal distance from its feet. With
                // range 10 and distance 5.5, the share is 0.5 and the roses arrive at born + 3 +
                // 10 * (1 - sqrt 0.5), about 5.9 ticks later. With no flash the entity shows at
                // once.
                if (!SILVERS.isEmpty()) {
                    Silver se = SILVERS.get(SILVERS.size() - 1);
                    double dx = e.getX() - se.feet.x, dz = e.getZ() - se.feet.z;
                    from = se.born + roseReaches(se, (float) Math.sqrt(dx * dx + dz * dz));
                }
                // The end tick counts from arrival, not from when the roses reach it, so entities
                // reached later show petrified for less time.
                PETRIFIED.put(m.first, clock + m.second);
                PETRIFIED_FROM.put(m.first, from);
                // The pillar is due when the roses arrive and is sized by the entity's width.
                COLUMNS.add(new Column(e.position(), from, e.getBbWidth()));
                play(ModSounds.CRESCENT_ROSE_PETRIFY.get(), e.position(), 0.8F, 0.9F + RANDOM.nextFloat() * 0.2F);
            }
            // Unknown types only refresh seen and busyAt.
            default -> { }
        }
    }

    private static void requiem(Entity e, Wielder w, CrescentRoseMessage m, Vec3 chest, boolean own) {
        // Stages 7 and 8 end the requiem state by resetting stage to -1; every other value becomes
        // the stage and restarts stageAt.
        w.stage = m.second != 7 && m.second != 8 ? m.second : -1;
        w.stageAt = clock;
        switch (m.second) {
            case 0 -> {
                // Every later requiem age is measured from this tick, so a cut stage arriving
                // without a start uses the previous requiem's time.
                w.requiemFrom = clock;
                play(ModSounds.CRESCENT_ROSE_REQUIEM_START.get(), chest, 1f, 1f);
            }
            case 1, 3, 5 -> requiemCut(e, chest);
            case 6 -> {
                // The ring is born three ticks ahead; its age is negative until then, so render
                // skips it.
                RINGS.add(new GroundRing(e.position(), clock + 3f,
                        (float) CrescentRoseConfig.number(CrescentRoseKey.ULT_FINISHER_RANGE)));
                play(ModSounds.CRESCENT_ROSE_REQUIEM_FINISH.get(), chest, 1.2F, 1f);
                petals(chest, e.getLookAngle(), 70, 0.5F, 1.4F);
                CameraVisuals.shake(chest, own ? 0.9F * kick() : 0.5F, 12f, 12);
            }
            case 2, 4 -> {
                w.dashAt = clock;
                Vec3 way = m.end();
                Vec3 back = way.lengthSqr() < 1.0E-6 ? e.getLookAngle().scale(-1) : way.normalize().scale(-1);
                play(ModSounds.CRESCENT_ROSE_DASH.get(), chest, 1f, m.second == 2 ? 0.9F : 1.1F);
                // The beam is born six ticks in the past to skip beam()'s two tick swell: at age 6
                // swell is 1 and thin is (14 - 6) / 9, about 0.89, so it appears at full width and
                // thins over the next eight ticks.
                BEAMS.add(new Beam(chest, chest.add(back.scale(6)), 0.8F, clock - 6f));
                BLOOMS.add(new Bloom(chest.add(back.scale(0.8)), back, clock, 1.6F));
                petals(chest, back, 55, 0.45F, 0.7F);
                if (own) {
                    // Stage 2 dashes replace most momentum like a plain dash; stage 4 adds to it.
                    push(e, way, m.second == 2);
                    CameraVisuals.kick(4f * kick(), 8);
                }
            }
            case CrescentRoseLogic.TORNADO -> {
                // Starting eight ticks back makes the requiem time continue from the wind up's 7.9
                // hold, and makes the tornado's age, which is the requiem time minus 8, start at 0
                // with the whirl.
                w.requiemFrom = clock - 8f;
                play(ModSounds.CRESCENT_ROSE_DASH.get(), chest, 0.9F, 0.7F);
                play(ModSounds.CRESCENT_ROSE_REQUIEM_CUT.get(), chest, 1f, 0.7F);
                petals(chest, null, 40, 0.4F, 1.2F);
                if (own) push(e, m.end(), false);
            }
            default -> { }
        }
    }

    /**
     * Sound and a burst of petals toward the look, for each requiem cut stage.
     */
    private static void requiemCut(Entity e, Vec3 chest) {
        play(ModSounds.CRESCENT_ROSE_REQUIEM_CUT.get(), chest, 1f, 0.95F + RANDOM.nextFloat() * 0.1F);
        petals(chest, e.getLookAngle(), 14, 0.3F, 0.8F);
    }

    /** Starts a swing, chaining it to the previous one if that is still playing. */
    private static void cut(Entity e, Wielder w, int n, float size) {
        // A new cut chains only when both it and the current move are combo cuts, a swing has
        // happened, and the current one started less than its length plus any hold plus three
        // ticks ago. With a length of 10 and no hold, a cut within 13 ticks chains.
        boolean chained = n < CrescentRoseMoves.CUTS && w.cut < CrescentRoseMoves.CUTS && w.cutAt > -1e5f
                && clock - w.cutAt < CrescentRoseMoves.length(w.cut) + w.holdFor + 3f;
        w.before = chained ? w.cut : -1;
        w.cutAt = clock;
        w.cut = n;
        // The hold is cleared so a hit stop never carries into the next swing; a later hit message
        // sets it again.
        w.holdFor = 0f;
        w.busyAt = clock;
        boolean left = e instanceof Player p && p.getMainArm() == HumanoidArm.LEFT;
        ARCS.add(new Arc(e.getId(), n, clock, size, left, w.before));
        // The swing sound rises with the cut, 0.94 + 0.05 * n plus up to 0.04 of jitter, while the
        // heavy cut plays its own sound at a fixed pitch.
        if (size <= 1f) {
            Vec3 chest = e.position().add(0, e.getBbHeight() * 0.6, 0);
            play(n == CrescentRoseMoves.HEAVY ? ModSounds.CRESCENT_ROSE_HEAVY.get() : ModSounds.CRESCENT_ROSE_SWING.get(), chest, 0.85F,
                    n == CrescentRoseMoves.HEAVY ? 1f : 0.94F + n * 0.05F + RANDOM.nextFloat() * 0.04F);
        }
    }

    /**
     * Only the locally controlled player is moved here; for any other entity this does nothing.
     */
    private static void push(Entity e, Vec3 way, boolean up) {
        if (e instanceof LocalPlayer lp) {
            Vec3 vel = lp.getDeltaMovement();
            lp.setDeltaMovement(up ? vel.scale(0.3).add(way) : vel.add(way));
        }
    }

    // §particle budget

    /** A burst of petals, capped by the shared petal budget. */
    private static void petals(Vec3 at, Vec3 way, int n, float speed, float spread) {
        // The count is scaled by the particle setting before the loop, and the loop also stops at
        // the shared cap.
        n = Math.round(n * particles());
        for (int i = 0; i < n && PETALS.size() < MOST_PETALS; i++) {
            Vec3 d = new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian());
            // A normalized Gaussian vector is a uniform random direction; a near zero draw falls
            // back to straight up.
            d = d.lengthSqr() > 1.0E-4 ? d.normalize() : new Vec3(0, 1, 0);
            // With a unit way, adding it to 0.75 of the random direction keeps every petal within
            // about 49 degrees of way.
            if (way != null) d = d.scale(0.75).add(way).normalize();

            Petal p = new Petal();
            // Petals start anywhere up to spread blocks from the point, along their own direction.
            double r = spread * RANDOM.nextDouble();
            p.x = at.x + d.x * r;
            p.y = at.y + d.y * r;
            p.z = at.z + d.z * r;
            // Speed is 0.35 to 1.35 times speed, plus a 0.03 lift so bursts drift up before
            // gravity takes over.
            double v = speed * (0.35 + RANDOM.nextDouble());
            p.velocityX = d.x * v;
            p.velocityY = d.y * v + 0.03;
            p.velocityZ = d.z * v;
            p.spin = RANDOM.nextFloat() * Mth.TWO_PI;
            p.turn = (RANDOM.nextFloat() - 0.5F) * 0.5F;
            p.born = clock;
            // Lives of 16 to 34 ticks, so petals from one burst do not vanish together.
            p.life = 16f + RANDOM.nextFloat() * 18f;
            p.size = 0.05F + RANDOM.nextFloat() * 0.045F;
            p.flip = RANDOM.nextFloat() * Mth.TWO_PI;
            p.flips = 0.25F + RANDOM.nextFloat() * 0.35F;
            p.shade = 0.70F + RANDOM.nextFloat() * 0.30F;
            PETALS.add(p);
        }
    }

    /** Petals swirling up around a wielder's feet during the whirl. */
    private static void whirlPetals(Vec3 feet, float age) {
        // Seven petals a tick before density scaling. The radius widens with height by the same
        // 0.55 slope as the tornado's base, and the velocity is tangent to the circle, so petals
        // circle the wielder while rising.
        int n = Math.round(7f * particles());
        for (int i = 0; i < n && PETALS.size() < MOST_PETALS; i++) {
            float angle = RANDOM.nextFloat() * Mth.TWO_PI;
            float high = RANDOM.nextFloat() * 2.6F;
            float far = 0.8F + high * 0.55F + RANDOM.nextFloat() * 0.4F;
            Petal p = new Petal();
            p.x = feet.x + Mth.cos(angle) * far;
            p.y = feet.y + high;
            p.z = feet.z + Mth.sin(angle) * far;
            p.velocityX = -Mth.sin(angle) * 0.42;
            p.velocityY = 0.07 + RANDOM.nextFloat() * 0.08;
            p.velocityZ = Mth.cos(angle) * 0.42;
            p.spin = RANDOM.nextFloat() * Mth.TWO_PI;
            p.turn = (RANDOM.nextFloat() - 0.5F) * 0.6F;
            p.born = clock;
            p.life = 12f + RANDOM.nextFloat() * 14f;
            p.size = 0.05F + RANDOM.nextFloat() * 0.05F;
            p.flip = RANDOM.nextFloat() * Mth.TWO_PI;
            p.flips = 0.3F + RANDOM.nextFloat() * 0.4F;
            p.shade = 0.70F + RANDOM.nextFloat() * 0.30F;
            PETALS.add(p);
        }
    }

    private static void gather(int owner, int n, float from) {
        // Owned petals start from zero, so their coordinates stay pure offsets that render adds to
        // the owner's muzzle.
        gather(owner, Vec3.ZERO, n, from);
    }

    private static void gather(Vec3 to, int n, float from) {
        // Petals gathering on a fixed world point.
        gather(-1, to, n, from);
    }

    /**
     * Petals drawn in toward a point.
     *
     * @param owner an entity whose muzzle the petals follow, or -1 for the fixed point {@code to}
     */
    private static void gather(int owner, Vec3 to, int n, float from) {
        // Start offsets are 0.6 to 1 times from, squashed vertically before normalizing. Velocity
        // is the offset over the life times 1.6, so under the 0.93 drag a 9 tick petal covers
        // about 1.22 of its offset and a 14 tick one about 1.04, and each ends near the centre.
        n = Math.round(n * particles());
        for (int i = 0; i < n && PETALS.size() < MOST_PETALS; i++) {
            Vec3 d = new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian() * 0.6, RANDOM.nextGaussian());
            d = d.lengthSqr() > 1.0E-4 ? d.normalize().scale(from * (0.6 + RANDOM.nextDouble() * 0.4))
                    : new Vec3(from, 0, 0);
            Petal p = new Petal();
            p.owner = owner;
            p.x = to.x + d.x;
            p.y = to.y + d.y;
            p.z = to.z + d.z;
            p.life = 9f + RANDOM.nextFloat() * 5f;
            p.velocityX = -d.x / p.life * 1.6;
            // Fixed point petals get a small lift against gravity; owned ones do not.
            p.velocityY = -d.y / p.life * 1.6 + (owner < 0 ? 0.02 : 0);
            p.velocityZ = -d.z / p.life * 1.6;
            p.spin = RANDOM.nextFloat() * Mth.TWO_PI;
            p.turn = (RANDOM.nextFloat() - 0.5F) * 0.6F;
            p.born = clock;
            p.size = 0.05F + RANDOM.nextFloat() * 0.045F;
            p.flip = RANDOM.nextFloat() * Mth.TWO_PI;
            p.flips = 0.25F + RANDOM.nextFloat() * 0.35F;
            p.shade = 0.70F + RANDOM.nextFloat() * 0.30F;
            PETALS.add(p);
        }
    }

    // §sparks

    private static void sparks(Vec3 at, Vec3 way, int n) {
        // Sparks use the game's own dust particles, so they ignore the petal cap, though they
        // still scale with density. Every third one is pale, and velocities are a quarter of way
        // plus half strength noise.
        ClientLevel cl = Minecraft.getInstance().level;
        n = Math.round(n * particles());
        DustParticleOptions red = new DustParticleOptions(new Vector3f(0.95F, 0.12F, 0.18F), 0.8F);
        DustParticleOptions pale = new DustParticleOptions(new Vector3f(1F, 0.7F, 0.74F), 0.5F);
        for (int i = 0; cl != null && i < n; i++) {
            Vec3 v = new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian())
                    .scale(0.5).add(way).scale(0.25);
            cl.addParticle(i % 3 == 0 ? pale : red, at.x, at.y, at.z, v.x, v.y, v.z);
        }
    }

    // §simulation

    public static void tick() {
        // Runs once per client tick. Order matters: wielder updates and spawns come first, then
        // the own click, then petal motion, then arc petals, and expiry last, so effects added
        // this tick survive it.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            // With no level or player every effect and wielder is dropped, and the attack edge
            // resets so a key held through loading does not count as a fresh press.
            WIELDERS.clear();
            ARCS.clear();
            TRACERS.clear();
            BEAMS.clear();
            FLASHES.clear();
            MARKS.clear();
            BLOOMS.clear();
            RINGS.clear();
            ROUNDS.clear();
            SILVERS.clear();
            COLUMNS.clear();
            PETRIFIED.clear();
            PETRIFIED_FROM.clear();
            PETALS.clear();
            world = null;
            attackDown = false;
            return;
        }
        // a paused game keeps every clock still
        if (mc.isPaused()) return;

        // a new level drops every wielder and petal of the old one
        if (world != mc.level) {
            // Only wielders and petals are dropped on a level change; the other effect lists keep
            // running and expire by age.
            world = mc.level;
            WIELDERS.clear();
            PETALS.clear();
        }

        // Advanced before anything is spawned, so everything added this tick carries the new clock
        // value.
        clock += 1f;

        // Only players holding the weapon in the main hand are refreshed here; other wielders live
        // on messages alone.
        for (Player p : mc.level.players()) {
            ItemStack main = p.getMainHandItem();
            if (!(main.getItem() instanceof CrescentRoseItem)) continue;
            Wielder w = wielder(p.getId());
            w.seen = clock;
            // Must run every tick so the form change lock sound can fire on its due tick.
            changing(p, main, w);
            Vec3 chest = p.position().add(0, p.getBbHeight() * 0.6, 0);
            // requiem wind up: petals gather around the wielder
            if (w.stage == 0) gather(chest, 3, 2.6F);
            // requiem whirl
            if (w.stage == CrescentRoseLogic.TORNADO) {
                // The whirl adds rising petals every tick it lasts.
                whirlPetals(p.position(), clock - w.stageAt);
                // A swing sound plays every four ticks into the whirl, at ticks 2, 6, 10 and so
                // on.
                if ((int) (clock - w.stageAt) % 4 == 2)
                    play(ModSounds.CRESCENT_ROSE_SWING.get(), chest, 0.8F, 0.8F + RANDOM.nextFloat() * 0.3F);
            }
            // A swing, item use, requiem or charge keeps the weapon ready.
            if (p.swinging || p.isUsingItem() || w.stage >= 0 || w.chargeAt >= 0f) w.busyAt = clock;
            w.geo = GeoItem.getId(main);
            // CARRIED is rebuilt per stack from carry at the start of the tick.
            if (carry(p.getId(), 0f) > 0.5f) CARRIED.add(w.geo);
            else CARRIED.remove(w.geo);
            // One gathering petal per tick while charging, two once full; the owner id makes them
            // follow the muzzle.
            if (w.chargeAt >= 0f)
                gather(p.getId(), clock - w.chargeAt >= w.chargeFull ? 2 : 1, 1.1F);
            // Petals trail behind for seven ticks after a dash, opposite the current velocity.
            if (clock - w.dashAt < 7f)
                petals(chest, p.getDeltaMovement().scale(-1), 3, 0.08F, 0.5F);
            if (clock - w.dashAt <= DASH_TRAIL) {
                w.trail.addFirst(chest);
                while (w.trail.size() > 12) w.trail.removeLast();
            }
        }

        // Runs after the wielder refresh, so a swing started here is already in ARCS for the arc
        // petal pass below.
        click(mc);

        // Expired petals are removed before they move.
        Iterator<Petal> it = PETALS.iterator();
        while (it.hasNext()) {
            Petal p = it.next();
            if (clock - p.born > p.life) { it.remove(); continue; }
            // Position moves before the velocity is damped; render extrapolates by velocity times
            // partial to match. The 0.93 drag with 0.004 gravity gives a terminal fall of about
            // 0.057 blocks per tick.
            p.x += p.velocityX; p.y += p.velocityY; p.z += p.velocityZ;
            // drag, gravity and a slight sideways drift
            p.velocityX = p.velocityX * 0.93 + Mth.sin(clock * 0.3F + p.spin) * 0.002;
            p.velocityY = p.velocityY * 0.93 - 0.004;
            p.velocityZ = p.velocityZ * 0.93 + Mth.cos(clock * 0.27F + p.spin) * 0.002;
        }

        // Combo cuts shed petals along their cleave while striking; other arcs shed them along the
        // third person arc.
        for (Arc a : ARCS) {
            Entity who = mc.level.getEntity(a.wielder);
            if (who != null && combo(a)) {
                // petals shed along the sweep while the cut strikes
                if (CrescentRoseMoves.striking(a.cut, clock - a.born) >= 0f) {
                    // The frame is taken in world coordinates at partial 0 because petals live in
                    // the world, not relative to the camera.
                    float[] f = cleaveFrame(a, who, mc.gameRenderer.getMainCamera(), 0f, true);
                    float s = CrescentRoseMoves.travel(a.cut);
                    for (int k = 0; k < 2; k++) {
                        // The petal angle is the blade angle moved 2.5 to 14.5 degrees along the
                        // sweep, the same 14.5 offset the cleave draws with.
                        float angle = (CrescentRoseMoves.angle(a.cut, clock - a.born, a.before)
                                + (14.5F - RANDOM.nextFloat() * 12f) * s) * Mth.DEG_TO_RAD;
                        // Spread from 2 blocks out to 95% of the cut reach.
                        float r = Mth.lerp(RANDOM.nextFloat(), 2f, cutReach() * 0.95F);
                        Vec3 ax = new Vec3(f[3] * Mth.cos(angle) + f[6] * Mth.sin(angle),
                                f[4] * Mth.cos(angle) + f[7] * Mth.sin(angle),
                                f[5] * Mth.cos(angle) + f[8] * Mth.sin(angle));
                        petals(new Vec3(f[0], f[1], f[2]).add(ax.scale(r)), ax, 1, 0.05F, 0.25F);
                    }
                }
                continue;
            }
            // impact runs 0 to 1 across the lit part of the arc.
            float impact = (clock - a.born - CrescentRoseMoves.lightFrom(a.cut)) / CrescentRoseMoves.lightLasts(a.cut);
            // First person arcs shed no petals here.
            if (who == null || impact < 0 || impact > 1 || firstPerson(who)) continue;
            // petals along a third person arc, placed by the body's facing
            float yaw = (who instanceof Player pl ? pl.yBodyRot : who.getYRot()) * Mth.DEG_TO_RAD;
            // fx, fz face the body's yaw. The point uses the same plane and turn tables as arc()'s
            // third person frame, at 0.9 of the 2.4 radius times size.
            float fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
            float rx = PLANE[a.cut][0] * (a.left ? -1f : 1f);
            float turn = Mth.lerp(impact, TURN[a.cut][0], TURN[a.cut][1]) * Mth.DEG_TO_RAD;
            float ahead = Mth.cos(turn) * 2.4F * a.size * 0.9F;
            float out = Mth.sin(turn) * 2.4F * a.size * 0.9F;
            Vec3 at = who.position().add(fx * 0.15F + fx * ahead - fz * rx * out,
                    who.getBbHeight() * 0.72F + PLANE[a.cut][1] * out,
                    fz * 0.15F + fz * ahead + fx * rx * out);
            petals(at, null, a.size > 1 ? 4 : 2, 0.05F, 0.25F);
        }

        // Combo arcs live their move length plus nine ticks; other arcs live through their lit
        // part and ARC_LIFE, each with one extra tick.
        ARCS.removeIf(a -> clock - a.born > (combo(a)
                ? CrescentRoseMoves.length(a.cut) + 9f
                : CrescentRoseMoves.lightFrom(a.cut) + CrescentRoseMoves.lightLasts(a.cut) + ARC_LIFE)
                + 1f);
        // Marks age from their due tick, so queued ones are kept until they have shown.
        MARKS.removeIf(m -> clock - m.due > MARK_LIFE);
        BLOOMS.removeIf(b -> clock - b.born > BLOOM_LIFE);
        ROUNDS.removeIf(r -> clock - r.born > ROUND_LIFE);
        SILVERS.removeIf(s -> clock - s.born > ROSE_FROM + ROSE_OUT + ROSE_FADE);
        COLUMNS.removeIf(c -> clock - c.due > COLUMN_LIFE);
        // Ended petrifications are dropped first, and the start map then follows the end map.
        PETRIFIED.values().removeIf(until -> clock > until);
        PETRIFIED_FROM.keySet().removeIf(id -> !PETRIFIED.containsKey(id));
        RINGS.removeIf(r -> clock - r.born > RING_LIFE);
        TRACERS.removeIf(t -> clock - t.born > TRACER_LIFE);
        BEAMS.removeIf(b -> clock - b.born > BEAM_LIFE);
        FLASHES.removeIf(f -> clock - f.due > FLASH_LIFE);
        // Wielders not seen for 200 ticks are forgotten, which also resets their combo and timers.
        WIELDERS.values().removeIf(w -> clock - w.seen > 200f);
    }

    /** Watches the item's shift stamp and plays the form change and its lock. */
    private static void changing(Player p, ItemStack main, Wielder w) {
        // The first sight of a stack only records its stamp, so joining or picking up the weapon
        // plays no change sound.
        long shifted = CrescentRoseItem.shifted(main);
        if (w.shifted == Long.MIN_VALUE) { w.shifted = shifted; return; }
        Vec3 at = p.position().add(0, p.getBbHeight() * 0.6, 0);
        if (shifted != w.shifted) {
            w.shifted = shifted;
            w.busyAt = clock;
            // The lock lands three ticks before the change ends: 19.5 ticks into rifle form or
            // 21.5 out of it, divided by the speed. At speed 1 into rifle form, lockAt is clock +
            // 16.5.
            double ticks = (CrescentRoseItem.rifle(main) ? 19.5 : 21.5) / CrescentRose.speed();
            w.lockAt = clock + (float) ticks - 3f;
            play(ModSounds.CRESCENT_ROSE_SHIFT.get(), at, 0.9F,
                    CrescentRoseItem.rifle(main) ? 1.06F : 0.96F);
        }
        // Fires on the first tick at or after lockAt, then disarms with -1.
        if (w.lockAt >= 0f && clock >= w.lockAt) {
            w.lockAt = -1f;
            play(ModSounds.CRESCENT_ROSE_LOCK.get(), at, 0.9F, 1f);
            Vec3 way = p.getLookAngle();
            sparks(at.add(way.scale(0.7)), new Vec3(0, 0.4, 0), 5);
        }
    }

    /** A fresh attack press: fires in rifle form, starts the next combo swing otherwise. */
    private static void click(Minecraft mc) {
        // A fresh press is the rising edge of the attack key with no screen open.
        boolean down = mc.options.keyAttack.isDown() && mc.screen == null;
        boolean fresh = down && !attackDown;
        attackDown = down;
        ItemStack main = mc.player.getMainHandItem();
        // Presses with another item, in spectator mode or during a form change do nothing here.
        if (!fresh || !(main.getItem() instanceof CrescentRoseItem)
                || mc.player.isSpectator() || CrescentRose.changing(main, mc.level.getGameTime())) return;
        Wielder w = wielder(mc.player.getId());
        w.busyAt = clock;
        // During the requiem a press only keeps the weapon ready.
        if (w.stage >= 0) return;
        if (CrescentRoseItem.rifle(main)) {
            // No shot while a charge runs, and presses closer than SHOT_TICKS apart are dropped;
            // the shot is drawn only when the server answers with a type 1 message.
            if (w.chargeAt < 0f
                    && clock - w.lastShot >= (float) CrescentRoseConfig.number(CrescentRoseKey.SHOT_TICKS)) {
                w.lastShot = clock;
                CrescentRoseNet.fire();
            }
        } else if (clock - w.lastCut >= 8f) {
            if (clock - w.lastCut > (float) CrescentRoseConfig.number(CrescentRoseKey.TIMEOUT)) w.next = 0;
            cut(mc.player, w, w.next, 1f);
            w.next = (w.next + 1) % CrescentRoseMoves.CUTS;
            w.lastCut = clock;
        }
    }

    // §reads (from the renderer)

    /** Whether an attack press by this player is taken by the weapon instead of vanilla. */
    public static boolean eatsAttack(Player p) {
        // Also true when the wielder has no state yet, as long as the weapon is in rifle form or
        // changing.
        ItemStack main = p.getMainHandItem();
        if (!(main.getItem() instanceof CrescentRoseItem)) return false;
        Wielder w = WIELDERS.get(p.getId());
        return CrescentRoseItem.rifle(main) || CrescentRose.changing(main, p.level().getGameTime())
                || w != null && w.stage >= 0;
    }

    /** which move owns the hand this tick: 6 for the requiem, 4 for a dash, or -1. */
    public static int cut(int entity) {
        // Priority is requiem, then a dash newer than the last cut, then the cut while its length
        // plus hold lasts.
        Wielder w = WIELDERS.get(entity);
        if (w == null) return -1;
        if (w.stage >= 0) return CrescentRoseMoves.REQUIEM;
        // A dash only owns the hand if it is newer than the last cut, so a cut right after a dash
        // takes over.
        if (clock - w.dashAt < CrescentRoseMoves.length(CrescentRoseMoves.TRAIL) && w.dashAt > w.cutAt) return CrescentRoseMoves.TRAIL;
        // The hit stop lengthens the window, so a held swing still counts as playing.
        return clock - w.cutAt < CrescentRoseMoves.length(w.cut) + w.holdFor ? w.cut : -1;
    }

    /** time into the current move, with any hit stop taken out. */
    public static float cutTime(int entity, float partial) {
        // Makes the same choice as cut(int), so the time always belongs to the move reported
        // there.
        Wielder w = WIELDERS.get(entity);
        if (w == null) return 0f;
        if (w.stage >= 0) return requiemTime(w, partial);
        if (clock - w.dashAt < CrescentRoseMoves.length(CrescentRoseMoves.TRAIL) && w.dashAt > w.cutAt)
            return clock + partial - w.dashAt;
        // With holdAt 5 and holdFor 3, time 4 stays 4, times 5 to 8 read 5, and time 9 reads 6.
        float at = clock + partial - w.cutAt;
        // during the hold the pose stays on the hold frame, afterwards the hold is skipped
        if (w.holdFor > 0f && at > w.holdAt) at = at < w.holdAt + w.holdFor ? w.holdAt : at - w.holdFor;
        return at;
    }

    /** the move that preceded the current one, or -1. */
    public static int before(int entity) {
        Wielder w = WIELDERS.get(entity);
        return w == null ? -1 : w.before;
    }

    /** body turn of the heavy cut or the requiem, mirrored for left handed players. */
    public static float spin(int entity, float partial) {
        // The heavy cut's spin reads cutTime, so it freezes with the hit stop and restarts after
        // it.
        Wielder w = WIELDERS.get(entity);
        if (w == null) return 0f;
        if (w.stage < 0 && w.cut == CrescentRoseMoves.HEAVY) {
            Entity e = Minecraft.getInstance().level == null ? null : Minecraft.getInstance().level.getEntity(entity);
            float left = e instanceof Player pp && pp.getMainArm() == HumanoidArm.LEFT ? -1 : 1;
            return left * CrescentRoseMoves.spinTurn(CrescentRoseMoves.HEAVY, cutTime(entity, partial), w.before);
        }
        if (w.stage < 0) return 0f;
        // The requiem fills a five value pose, and index 3 holds the body turn.
        float[] pose = new float[5];
        CrescentRoseMoves.requiem(requiemTime(w, partial), pose);
        Entity e = Minecraft.getInstance().level == null ? null : Minecraft.getInstance().level.getEntity(entity);
        return (e instanceof Player pp && pp.getMainArm() == HumanoidArm.LEFT ? -1f : 1f) * pose[3];
    }

    /** time into the requiem; the wind up stage holds just before the first cut. */
    private static float requiemTime(Wielder w, float partial) {
        // The wind up stops just short of 8, so it waits at its last pose until the next stage
        // message arrives.
        float at = clock + partial - w.requiemFrom;
        return w.stage == 0 ? Math.min(at, 7.9F) : at;
    }

    /** 0 while the weapon is in use, easing to 1 once it has been idle for the configured time. */
    public static float carry(int entity, float partial) {
        Wielder w = WIELDERS.get(entity);
        // The config is read as seconds and turned into ticks. With CARRY at 3, carry eases from 0
        // to 1 between 60 and 65 idle ticks and reads 0.5 at 62.5.
        float hold = (float) CrescentRoseConfig.number(CrescentRoseKey.CARRY) * 20f;
        if (w == null || hold <= 0f) return 0f;
        float t = Mth.clamp((clock + partial - w.busyAt - hold) / 5f, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** Geo ids of the weapons currently carried rather than held ready. */
    private static final Set<Long> CARRIED = new HashSet<>();

    public static boolean carried(long geo) { return CARRIED.contains(geo); }

    /** how much of the recoil is still owed to the muzzle this instant. */
    public static float recoil(int entity, float partial) {
        Wielder w = WIELDERS.get(entity);
        if (w == null) return 0f;
        // A shot's recoil falls off quadratically over five ticks: two ticks after it, k is 0.6,
        // giving 0.36. A beam's lasts ten ticks and starts 2.6 times as strong, and the larger of
        // the two is used.
        float k = Mth.clamp(1f - (clock + partial - w.shotAt) / 5f, 0f, 1f);
        float beam = Mth.clamp(1f - (clock + partial - w.beamAt) / 10f, 0f, 1f);
        return Math.max(k * k, 2.6F * beam * beam);
    }

    /** 0..1 fill of a shot being charged, or -1 when none is. */
    public static float charge(int entity, float partial) {
        Wielder w = WIELDERS.get(entity);
        if (w == null || w.chargeAt < 0f) return -1f;
        // Math.max keeps a zero fill time from dividing by zero.
        return Mth.clamp((clock + partial - w.chargeAt) / Math.max(1, w.chargeFull), 0f, 1f);
    }

    /**
     * A one line summary of a wielder and the list sizes; the shot age is capped at 999 so the
     * default -1e6 does not print.
     */
    public static String state(int entity) {
        Wielder w = WIELDERS.get(entity);
        if (w == null) return "nothing";
        return "cut " + w.cut + " " + (int) (clock - w.cutAt) + " ticks ago, shot "
                + (int) Math.min(999f, clock - w.shotAt) + " ticks ago, stage " + w.stage
                + ", arcs " + ARCS.size() + ", tracers " + TRACERS.size()
                + ", beams " + BEAMS.size() + ", petals " + PETALS.size();
    }

    // §renderer

    public static void render(PoseStack pose, Camera camera, float partial) {
        // Called per frame after the level, with the camera and partial tick of that frame.
        Minecraft mc = Minecraft.getInstance();
        float e = effects();
        // Nothing is drawn during a shader shadow pass.
        if (mc.level == null || e <= 0f || ShaderCompat.isShadowPass()) return;
        // Skips the frame's work when no arcs, tracers, beams, flashes, marks, petals or wielders
        // are live.
        if (ARCS.isEmpty() && TRACERS.isEmpty() && BEAMS.isEmpty() && FLASHES.isEmpty()
                && MARKS.isEmpty() && PETALS.isEmpty() && WIELDERS.isEmpty()) return;

        Vec3 cam = camera.getPosition();
        float t = clock + partial;
        // shader packs get extra layers on the glowing sheets, and photon a paler white line
        boolean p = ShaderCompat.shadersOn();
        packed = p;
        // Known shader packs, matched by name, get six or three layers on the glowing sheets;
        // everything else gets one.
        glowLayers = !p ? 1 : ShaderCompat.packNameHas("complementary") ? 6 : ShaderCompat.packNameHas("voxels") ? 3 : 1;
        pale = p && ShaderCompat.packNameHas("photon") ? 0.5F : 1f;
        // The camera axes are handed to the batch for its camera facing sheets.
        PAINT.begin(camera.getLeftVector(), camera.getUpVector());
        // Effects are appended in a fixed order: arcs, requiem, blooms, dash streaks, rings,
        // tracers, beams, rounds, silver, pillars, marks, flashes, charges, then petals.
        for (Arc a : ARCS) {
            Entity who = mc.level.getEntity(a.wielder);
            if (who != null) arc(a, who, camera, partial, t, e, p);
        }
        for (Map.Entry<Integer, Wielder> en : WIELDERS.entrySet()) {
            Wielder w = en.getValue();
            // The requiem is drawn for 80 ticks from its start.
            float rq = t - w.requiemFrom;
            Entity who = rq >= 0 && rq < 80f ? mc.level.getEntity(en.getKey()) : null;
            if (who == null) continue;
            // The wind up is clamped like requiemTime, and the tornado gets the age past 8, so it
            // only appears once the whirl begins.
            float age = w.stage == 0 ? Math.min(rq, 7.9F) : rq;
            tornado(who, age - 8f, cam, partial, t, e, p);
            requiemLight(who, w, camera, partial, age, t, e, p);
        }
        for (Bloom b : BLOOMS) bloom(b, cam, t, e);
        for (Map.Entry<Integer, Wielder> en : WIELDERS.entrySet()) {
            Wielder w = en.getValue();
            // A streak needs at least two trail points and stops once the trail and fade windows
            // have passed.
            if (t - w.dashAt >= DASH_TRAIL + DASH_FADE || w.trail.size() < 2) continue;
            Entity who = mc.level.getEntity(en.getKey());
            if (who == null || firstPerson(who)) continue;
            dashStreak(who, w, cam, partial, t, e);
        }
        for (GroundRing r : RINGS) {
            // Rings ease out from radius 0.5: at age 0.5 they have covered 1 - 0.25 = 0.75 of the
            // way to their reach.
            float age = (t - r.born) / RING_LIFE;
            if (age < 0 || age >= 1) continue;
            float reach = 0.5F + (r.reach - 0.5F) * (1 - (1 - age) * (1 - age));
            ring((float) (r.at.x - cam.x), (float) (r.at.y - cam.y) + 0.03F, (float) (r.at.z - cam.z),
                    reach, 0.24F * (1 - age) + 0.05F, e * (1 - age));
        }
        for (Tracer tr : TRACERS) {
            float age = (t - tr.born) / TRACER_LIFE;
            // With shaders the tracer holds at 0.9 and cuts off at 70% of its life; without them
            // it fades quadratically. Most effects below follow the same pattern.
            float str = e * (p ? (age < 0.7F ? 0.9F : 0f) : (1 - age) * (1 - age));
            float fx = (float) (tr.from.x - cam.x), fy = (float) (tr.from.y - cam.y), fz = (float) (tr.from.z - cam.z);
            float tx = (float) (tr.to.x - cam.x), ty = (float) (tr.to.y - cam.y), tz = (float) (tr.to.z - cam.z);
            // A wide dark red beam under a thin pale line.
            PAINT.streak(ExcaliburPaint.Sheet.BEAM, fx, fy, fz, tx, ty, tz, 0.09F, 0, 1, 1, 0.1F, 0.16F, str);
            PAINT.streak(ExcaliburPaint.Sheet.LINE, fx, fy, fz, tx, ty, tz, 0.035F, 0, 1, 1, 0.72F, 0.76F, str);
        }
        for (Beam b : BEAMS) beam(b, cam, t, e, p);
        for (Round r : ROUNDS) round(r, cam, t, e, p);
        for (Silver s : SILVERS) silver(s, camera, t, e);
        for (Column c : COLUMNS) column(c, cam, t, e);
        for (Mark m : MARKS) mark(m, camera, t, e, p);
        for (Flash f : FLASHES) {
            float age = (t - f.due) / FLASH_LIFE;
            if (age < 0 || age > 1) continue;
            float fx = (float) (f.at.x - cam.x), fy = (float) (f.at.y - cam.y), fz = (float) (f.at.z - cam.z);
            float fade = p ? (age < 0.7F ? 1f : 0f) : (1 - age) * (1 - age);
            // Each flash is a growing, turning star, an expanding ring and a glow.
            PAINT.billboard(ExcaliburPaint.Sheet.STAR, fx, fy, fz, f.size * (0.45F + age * 0.5F),
                    age * 1.4F, 1, 0.45F, 0.50F, e * fade);
            PAINT.billboard(ExcaliburPaint.Sheet.RING, fx, fy, fz, f.size * (0.25F + age * 1.1F),
                    0, 1, 0.10F, 0.16F, e * fade * 0.8F);
            PAINT.billboard(ExcaliburPaint.Sheet.GLOW, fx, fy, fz, f.size * 1.3F,
                    0, 1, 0.10F, 0.16F, e * fade * 0.55F);
        }
        // charging roses at the muzzle; the own first person hand draws its own
        for (Map.Entry<Integer, Wielder> en : WIELDERS.entrySet()) {
            // Charge roses are drawn here for every wielder except the own first person one when
            // the hand renderer supplies a muzzle.
            Wielder w = en.getValue();
            if (w.chargeAt < 0f) continue;
            Entity who = mc.level.getEntity(en.getKey());
            if (who == null || firstPerson(who) && CrescentRoseHand.muzzle() != null) continue;
            // Same 0 to 1 fill as charge(), taken at this frame's time.
            float full = Mth.clamp((t - w.chargeAt) / Math.max(1, w.chargeFull), 0f, 1f);
            Vec3 hand = muzzleNow(who, w, partial);
            Vec3 look = who.getViewVector(partial);
            gathering(PAINT, (float) (hand.x - cam.x), (float) (hand.y - cam.y), (float) (hand.z - cam.z),
                    new Vector3f((float) look.x, (float) look.y, (float) look.z), full, t, 1f);
        }
        Vector3f left = camera.getLeftVector(), up = camera.getUpVector();
        // Petals are drawn last, as flat plates facing the camera.
        for (Petal pt : PETALS) {
            float age = (t - pt.born) / pt.life;
            if (age >= 1) continue;
            // Moved forward by the partial tick along the current velocity to match tick's update
            // order.
            float px = (float) (pt.x + pt.velocityX * partial - cam.x);
            float py = (float) (pt.y + pt.velocityY * partial - cam.y);
            float pz = (float) (pt.z + pt.velocityZ * partial - cam.z);
            if (pt.owner >= 0) {
                // owned petals are stored relative to the owner's muzzle
                Entity who = mc.level.getEntity(pt.owner);
                // A petal whose owner is gone is skipped but kept until its life runs out.
                if (who == null) continue;
                Vec3 at = muzzleNow(who, WIELDERS.get(pt.owner), partial);
                px += (float) at.x; py += (float) at.y; pz += (float) at.z;
            }
            // skip petals right in front of the camera
            if (px * px + py * py + pz * pz < 1.2F) continue;
            // Without shaders a petal fades in over the first eighth of its life and out over the
            // last 40%: at age 0.9 it is at 0.25. With shaders it holds at 0.9 and cuts off at
            // 85%.
            float alpha = p ? (age < 0.85F ? 0.90F : 0f) : Math.min(1f, age * 8f) * Math.min(1f, (1f - age) * 2.5F);
            // the petal flips about its own axis, narrowing and darkening edge on
            float flip = Mth.cos(pt.flip + pt.flips * (t - pt.born));
            // Edge on a petal keeps 18% of its width and 65% of its brightness.
            float open = 0.18F + 0.82F * Math.abs(flip);
            float lum = pt.shade * (0.65F + 0.35F * Math.abs(flip));
            PAINT.plate(ExcaliburPaint.Sheet.PETAL, px,
                    py, pz, left.x() * open, left.y() * open, left.z() * open,
                    up.x(), up.y(), up.z(), pt.size,
                    pt.spin + pt.turn * (t - pt.born), lum, lum, lum, e * alpha);
        }

        // The buffer is ended at once, so these sheets are drawn within this call.
        if (PAINT.empty()) return;
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        PAINT.flush(pose.last(), buf);
        buf.endBatch();
    }

    /** the four combo swings are drawn as a cleave; anything else as an arc. */
    private static boolean combo(Arc a) { return a.size <= 1f && a.cut < CrescentRoseMoves.CUTS; }
    /**
     * A cleave reaches 3 blocks plus the REACH config.
     */
    private static float cutReach() { return 3f + (float) CrescentRoseConfig.number(CrescentRoseKey.REACH); }

    /**
     * The swing frame of a combo cut.
     *
     * @return {hand x, y, z, sweep x, y, z, side x, y, z}, relative to the camera unless {@code world}
     */
    private static float[] cleaveFrame(Arc a, Entity who, Camera camera, float partial, boolean world) {
        // Builds right, up and forward axes, from the camera in first person or from the head yaw
        // otherwise, then maps the swing plane and hand offset into them.
        Vector3f face = new Vector3f(), across = new Vector3f();
        CrescentRoseMoves.plane(CrescentRoseMoves.tilt(a.cut), CrescentRoseMoves.pitch(a.cut), face, across);
        Vector3f hand = new Vector3f(firstPerson(who) ? OWN_HANDS : HANDS);
        // Left handed swings mirror across the right axis.
        if (a.left) {
            face.x = -face.x;
            across.x = -across.x;
            hand.x = -hand.x;
        }
        Vec3 cam = camera.getPosition();
        float rx, ry, rz, ux, uy, uz, fx, fy, fz;
        double x, y, z;
        if (firstPerson(who)) {
            Vector3f forward = camera.getLookVector(), up = camera.getUpVector(), side = camera.getLeftVector();
            // the first person frame is tilted back slightly about the right axis
            float back = 0.14835298F, cb = Mth.cos(back), sb = Mth.sin(back);
            // Right is the negated left vector.
            rx = -side.x();
            ry = -side.y();
            rz = -side.z();
            // Up and forward are turned back together about the right axis, which keeps them
            // perpendicular.
            ux = up.x() * cb - forward.x() * sb;
            uy = up.y() * cb - forward.y() * sb;
            uz = up.z() * cb - forward.z() * sb;
            fx = forward.x() * cb + up.x() * sb;
            fy = forward.y() * cb + up.y() * sb;
            fz = forward.z() * cb + up.z() * sb;
            x = cam.x;
            y = cam.y;
            z = cam.z;
        } else {
            // Third person frames use a level basis from the interpolated head yaw, with world up.
            float yaw = (who instanceof Player pl ? Mth.lerp(partial, pl.yHeadRotO, pl.yHeadRot)
                    : who.getViewYRot(partial)) * Mth.DEG_TO_RAD;
            fx = -Mth.sin(yaw); fy = 0; fz = Mth.cos(yaw);
            rx = -Mth.cos(yaw); ry = 0; rz = -Mth.sin(yaw);
            ux = 0; uy = 1; uz = 0;
            x = Mth.lerp(partial, who.xo, who.getX());
            y = Mth.lerp(partial, who.yo, who.getY());
            z = Mth.lerp(partial, who.zo, who.getZ());
        }
        // Local offsets are x right, y up and z backward, so the hands' -0.125 is an eighth of a
        // block forward.
        x += rx * hand.x + ux * hand.y - fx * hand.z;
        y += ry * hand.x + uy * hand.y - fy * hand.z;
        z += rz * hand.x + uz * hand.y - fz * hand.z;
        // Callers drawing this frame get positions relative to the camera; the world flag keeps
        // world coordinates for placing petals.
        if (!world) { x -= cam.x; y -= cam.y; z -= cam.z; }
        return new float[]{(float) x, (float) y, (float) z,
                rx * face.x + ux * face.y - fx * face.z,
                ry * face.x + uy * face.y - fy * face.z,
                rz * face.x + uz * face.y - fz * face.z,
                rx * across.x + ux * across.y - fx * across.z,
                ry * across.x + uy * across.y - fy * across.z,
                rz * across.x + uz * across.y - fz * across.z};
    }

    /** A combo cut: a glint at the blade tip during the wind up, then the crescent along the sweep. */
    private static void cleave(Arc a, Entity who, Camera camera, float partial, float t, float e, boolean p) {
        // Times are ticks since the arc was born; the wind up glint shows first, then the crescent
        // grows along the sweep.
        int n = a.cut;
        float age = t - a.born;
        float wind = CrescentRoseMoves.windTicks(n);
        float sweep = CrescentRoseMoves.strikeTicks(n);
        // The sweep direction flips for left handed players, as does the 14.5 degree lead of the
        // blade angle.
        float s = CrescentRoseMoves.travel(n) * (a.left ? -1f : 1f);
        float[] f = cleaveFrame(a, who, camera, partial, false);
        float str = e * (p ? 0.85F : 1f) * (firstPerson(who) ? 0.9F : 1f);

        // band is the crescent's middle radius and cord its widest half width, half the span from
        // CLEAVE_IN to the reach.
        float in = CLEAVE_IN, out = cutReach(), band = in + (out - in) * ARC_BAND;
        float cord = (out - in) * 0.5f;
        if (age < wind) {
            // The glint swells and fades with a sine, brightest halfway through the wind up.
            float rise = Mth.sin(Mth.PI * Mth.clamp(age / wind, 0f, 1f));
            float ang = (CrescentRoseMoves.angle(n, age, a.before) + 14.5f * s) * Mth.DEG_TO_RAD;
            float wx = f[0] + (f[3] * Mth.cos(ang) + f[6] * Mth.sin(ang)) * BLADE_TIP;
            float wy = f[1] + (f[4] * Mth.cos(ang) + f[7] * Mth.sin(ang)) * BLADE_TIP;
            float wz = f[2] + (f[5] * Mth.cos(ang) + f[8] * Mth.sin(ang)) * BLADE_TIP;
            PAINT.billboard(ExcaliburPaint.Sheet.STAR, wx, wy, wz,
                    0.3F, t * 0.6F, 1, 0.72F, 0.76F, str * rise);
        }

        // The crescent covers the sweep up to now, and stops growing once the strike ends.
        float peak = Math.min(age, wind + sweep);
        if (peak > wind) {
            // About one sample per quarter tick, and never fewer than two: 1.6 ticks into the
            // strike gives 7 steps, or 8 samples.
            int steps = Math.max(2, (int) ((peak - wind) / 0.25f) + 1);
            float[][] samples = new float[steps + 1][];
            float from = CrescentRoseMoves.from(n), to = CrescentRoseMoves.to(n);
            for (int i = 0; i <= steps; i++) {
                float at = wind + (peak - wind) * i / steps;
                float ang = CrescentRoseMoves.angle(n, at, a.before);
                float th = (ang + 14.5f * s) * Mth.DEG_TO_RAD;
                // Each sample records how far along the full sweep it lies and how many seconds
                // ago the blade passed it, which drive its width and fade.
                samples[i] = sample(f[0], f[1], f[2],
                        f[3] * Mth.cos(th) + f[6] * Mth.sin(th),
                        f[4] * Mth.cos(th) + f[7] * Mth.sin(th),
                        f[5] * Mth.cos(th) + f[8] * Mth.sin(th),
                        (ang - from) / (to - from), (age - at) / 20f, cord);
            }
            drawCrescent(samples, band, str, t, p);
        }

        // the heavy cut leaves a ground ring
        if (n == CrescentRoseMoves.HEAVY) {
            // The heavy cut's ring starts when its strike ends and lasts RING_LIFE.
            float shock = (age - wind - sweep) / RING_LIFE;
            if (shock >= 0 && shock < 1) {
                Vec3 cam = camera.getPosition();
                float dx = (float) (Mth.lerp(partial, who.xo, who.getX()) - cam.x);
                float dy = (float) (Mth.lerp(partial, who.yo, who.getY()) - cam.y) + 0.03F;
                float dz = (float) (Mth.lerp(partial, who.zo, who.getZ()) - cam.z);
                // Eases out from 0.5 to the cut reach while the width narrows from 0.23 to 0.04.
                float r = 0.5F + (out - 0.5F) * (1 - (1 - shock) * (1 - shock));
                float wid = 0.19F * (1 - shock) + 0.04F;
                ring(dx, dy, dz, r, wid, str * (1 - shock));
            }
        }
    }

    /**
     * The wielder's frame: {origin x, y, z, right x, y, z, up x, y, z, front x, y, z}, origin
     * relative to the camera.
     */
    private static float[] base(Entity who, Camera camera, float partial) {
        // Same axes as cleaveFrame, tilted back in first person by the same 0.148 radians, with
        // the origin at the camera.
        Vec3 cam = camera.getPosition();
        if (firstPerson(who)) {
            Vector3f fwd = camera.getLookVector(), up = camera.getUpVector(), side = camera.getLeftVector();
            float c = 0.14835298F, s = Mth.sin(c);
            c = Mth.cos(c);
            return new float[]{0, 0, 0, -side.x(), -side.y(), -side.z(),
                    up.x() * c - fwd.x() * s, up.y() * c - fwd.y() * s, up.z() * c - fwd.z() * s,
                    fwd.x() * c + up.x() * s, fwd.y() * c + up.y() * s, fwd.z() * c + up.z() * s};
        }
        float yaw = (who instanceof Player pl ? Mth.lerp(partial, pl.yHeadRotO, pl.yHeadRot)
                : who.getViewYRot(partial)) * Mth.DEG_TO_RAD;
        return new float[]{(float) (Mth.lerp(partial, who.xo, who.getX()) - cam.x),
                (float) (Mth.lerp(partial, who.yo, who.getY()) - cam.y),
                (float) (Mth.lerp(partial, who.zo, who.getZ()) - cam.z),
                -Mth.cos(yaw), 0, -Mth.sin(yaw), 0, 1, 0, -Mth.sin(yaw), 0, Mth.cos(yaw)};
    }

    /**
     * Maps a local vector in the frame from base(), with z negated against the front axis to match
     * cleaveFrame.
     */
    private static Vector3f world(float[] b, Vector3f v) {
        return new Vector3f(b[3] * v.x + b[6] * v.y - b[9] * v.z,
                b[4] * v.x + b[7] * v.y - b[10] * v.z,
                b[5] * v.x + b[8] * v.y - b[11] * v.z);
    }

    /** a vector turned about the up axis. */
    private static Vector3f turned(Vector3f v, float deg) {
        // Rotation about the vertical axis by deg degrees.
        float c = Mth.cos(deg * Mth.DEG_TO_RAD), s = Mth.sin(deg * Mth.DEG_TO_RAD);
        return new Vector3f(v.x * c + v.z * s, v.y, -v.x * s + v.z * c);
    }

    /** The crescents of every requiem cut that has started and not yet faded. */
    private static void requiemLight(Entity who, Wielder w, Camera camera, float partial, float age,
            float t, float e, boolean p) {
        // age is the time into the requiem. Each requiem cut is drawn from its start until
        // eight ticks after its end, so finished crescents linger and fade.
        boolean left = who instanceof Player pl && pl.getMainArm() == HumanoidArm.LEFT;
        boolean own = firstPerson(who);
        float[] b = base(who, camera, partial);
        float range = (float) CrescentRoseConfig.number(CrescentRoseKey.ULT_RANGE);
        float finisher = (float) CrescentRoseConfig.number(CrescentRoseKey.ULT_FINISHER_RANGE);
        float str = e * (p ? 0.85F : 1f) * (own ? 0.9F : 1f);
        float[] at = new float[5];
        // Each entry gives a start, an end, and a third value above 1 that selects the finisher
        // range.
        for (float[] cut : CrescentRoseMoves.REQUIEM_CUTS) {
            float from = cut[0], to = cut[1];
            if (age < from || age > to + 8f) continue;
            float head = Math.min(age, to);
            // Sampled every quarter tick, as in cleave.
            int steps = Math.max(2, (int) ((head - from) / 0.25f) + 1);
            float outer = cut[2] > 1f ? finisher : range;
            float mid = CLEAVE_IN + (outer - CLEAVE_IN) * ARC_BAND;
            float most = (outer - CLEAVE_IN) * 0.5f;
            float[][] samples = new float[steps + 1][];
            for (int i = 0; i <= steps; i++) {
                float when = from + (head - from) * i / steps;
                // Each sample reads the requiem pose at its own time, so the crescent follows the
                // body's turn through the cut.
                CrescentRoseMoves.requiem(when, at);
                Vector3f ahead = new Vector3f(), side = new Vector3f();
                CrescentRoseMoves.plane(at[1], at[2], ahead, side);
                Vector3f hand = new Vector3f(own ? OWN_HANDS : HANDS);
                if (left) {
                    ahead.x = -ahead.x;
                    side.x = -side.x;
                    hand.x = -hand.x;
                }
                // The body turn is mirrored for left handed players and applied to the swing
                // plane.
                float spin = (left ? -1f : 1f) * at[3];
                ahead = turned(ahead, spin);
                side = turned(side, spin);
                // In first person the hands stay fixed to the camera, so only the plane turns with
                // the body.
                if (!own) hand = turned(hand, spin);
                Vector3f hp = world(b, hand), ap = world(b, ahead), sp = world(b, side);
                // The blade leads the pose angle by 14.5 degrees scaled by the cosine of the fifth
                // pose value.
                float a = (at[0] - 14.5F * Mth.cos(at[4])) * Mth.DEG_TO_RAD;
                samples[i] = sample(b[0] + hp.x, b[1] + hp.y, b[2] + hp.z,
                        ap.x * Mth.cos(a) + sp.x * Mth.sin(a),
                        ap.y * Mth.cos(a) + sp.y * Mth.sin(a),
                        ap.z * Mth.cos(a) + sp.z * Mth.sin(a), (when - from) / (to - from),
                        (age - when) / 20f, most);
            }
            drawCrescent(samples, mid, str, t, p);
        }
    }

    /** The requiem's rose tornado around the wielder. */
    private static void tornado(Entity who, float age, Vec3 cam, float partial, float t, float e, boolean p) {
        // Fades in over three ticks and out between ages 15 and 20: at age 17 the gain is 0.6.
        float g = Mth.clamp(age / 3f, 0f, 1f) * Mth.clamp((20f - age) / 5f, 0f, 1f);
        if (g <= 0) return;
        boolean own = firstPerson(who);
        float fx = (float) (Mth.lerp(partial, who.xo, who.getX()) - cam.x);
        float fy = (float) (Mth.lerp(partial, who.yo, who.getY()) - cam.y);
        float fz = (float) (Mth.lerp(partial, who.zo, who.getZ()) - cam.z);
        // The tornado is drawn much fainter when seen from inside, in first person.
        float str = e * g * (p ? 0.8F : 1f) * (own ? 0.45F : 1f);

        // Nine walls, each cycling from low to high about every 18 ticks, spread evenly in phase.
        int n = 9;
        for (int k = 0; k < n; k++) {
            float u = (t * 0.055F + (float) k / n) % 1f;
            // Walls near the bottom turn faster than those near the top.
            float y0 = -0.2F + 2.6F * u, phi = t * (1.5F - 0.5F * u) + k * 2.4F;
            float sw = Mth.sin(u * Mth.PI);
            wall(ExcaliburPaint.Sheet.ROSE_BODY, fx, fy, fz, phi, 4.2F, y0, 1.1F, 0.55F + 0.5F * u, g, own,
                    DEEP_R, DEEP_G, DEEP_B, str * 0.8F * (0.35F + 0.65F * sw));
            wall(ExcaliburPaint.Sheet.ROSE_SLASH, fx, fy, fz, phi, 4.2F, y0, 1.1F, 0.55F + 0.5F * u, g, own,
                    1f, 0.9F, 0.92F, str * (packed ? 1f : 0.6F) * (0.35F + 0.65F * sw));
            wall(ExcaliburPaint.Sheet.ROSE_STREAK, fx, fy, fz, phi + 0.5F, 3.4F, y0 + 0.1F, 1f, 0.4F + 0.4F * u,
                    g * 1.04F, own, 1f, 0.82F, 0.86F, str * 0.8F * sw);
        }

        // Five thinner streaks, cycling more slowly than the walls.
        for (int k = 0; k < 5; k++) {
            float u = (t * 0.04F + k / 5f) % 1f;
            wall(ExcaliburPaint.Sheet.ROSE_STREAK, fx, fy, fz,
                    t * 0.8F + k * 1.9F, 3f, -0.1F + 2.8F * u, 0.8F, 0.5F,
                    g * 1.28F, own, packed ? 1f : 0.85F, packed ? 0.6F : 0.2F, packed ? 0.66F : 0.3F,
                    str * 0.5F * Mth.sin(u * Mth.PI));
        }

        // three flat bands circling at different heights
        for (int k = 0; k < 3; k++) {
            float fr = k / 2f, height = 0.5F + 2.2F * fr;
            // Each band sits at the tornado's radius for its height, grown with the gain.
            float radius = reach(height) * g * 1.15F + 0.25F;
            // in first person, bands too close to the camera are skipped
            if (own && radius < 1.3F) continue;
            // A flat frame with x and z as its axes and its origin at the band's height above the
            // feet.
            float[] f = {1, 0, 0, 0, 0, 1, fx, fy + height, fz};
            float head = t * (1.1F - 0.25F * fr) + k * 2.1F;
            band(ExcaliburPaint.Sheet.ROSE_BODY, f, head, 1.8F, radius, 0.4F + 0.2F * fr,
                    DEEP_R, DEEP_G, DEEP_B, str * 0.8F);
            band(ExcaliburPaint.Sheet.ROSE_SLASH, f, head, 1.8F, radius, 0.4F + 0.2F * fr,
                    1f, 0.9F, 0.92F, str * (packed ? 0.9F : 0.55F));
            band(ExcaliburPaint.Sheet.LINE, f, head, 1.6F, radius, 0.08F,
                    PALE_R, PALE_G, PALE_B, str * pale);
        }

        // The glows at the wielder's body are left out in first person.
        if (!own) {
            PAINT.billboard(ExcaliburPaint.Sheet.GLOW, fx, fy + 1.3F, fz, 3f * g, 0, 1,
                    DARK, DEEP, e * 0.55F * g);
            PAINT.billboard(ExcaliburPaint.Sheet.GLOW, fx, fy + 0.3F, fz, 1.8F * g, 0,
                    1, DARK, DEEP, e * 0.5F * g);
        }
    }

    /** how many times a sheet is layered; the glowing sheets get more under shader packs. */
    private static int layerCount(ExcaliburPaint.Sheet sheet) {
        // Only ROSE_SLASH and ROSE_STREAK are repeated; every other sheet is drawn once.
        return sheet == ExcaliburPaint.Sheet.ROSE_SLASH
                || sheet == ExcaliburPaint.Sheet.ROSE_STREAK ? glowLayers : 1;
    }

    /** the tornado's radius at a height. */
    private static float reach(float y) {
        // The radius widens with height: 0.75 at the feet, about 2.03 at 2 blocks, and about 3.46
        // at the 3.6 cap.
        float u = Mth.clamp(y, 0f, 3.6F);
        return 0.75F + 0.5F * u + 0.07F * u * u;
    }

    /** One curved rising wall of the tornado. */
    private static void wall(ExcaliburPaint.Sheet sheet, float fx, float fy, float fz, float head, float sweep,
                             float base, float rise, float tall, float grow, boolean own,
                             float r, float g, float b, float alpha) {
        // Skips walls too faint to see.
        if (alpha <= 0.004F) return;
        int segs = 36;
        float px = 0, py = 0, pz = 0, qx = 0, qy = 0, qz = 0;
        for (int i = 0; i <= segs; i++) {
            float u = (float) i / segs;
            float th = head - sweep * (1 - u);
            float low = base + rise * u;
            // The wall's height grows from 10% at its tail to full at its head, on a 0.7 power
            // curve.
            float top = low + tall * (0.1F + 0.9F * (float) Math.pow(u, 0.7));
            float ct = Mth.cos(th), st = Mth.sin(th);
            float lowReach = reach(low) * grow;
            float highReach = reach(top) * grow;
            float gx = fx + ct * lowReach, gy = fy + low, gz = fz + st * lowReach;
            float hx = fx + ct * highReach, hy = fy + top, hz = fz + st * highReach;
            // In first person any segment closer than 1.2 blocks is skipped so the wall does not
            // cover the view.
            if (i > 0 && (!own || !(Math.min(lowReach, highReach) < 1.2F)))
                for (int layer = layerCount(sheet); layer > 0; layer--)
                    PAINT.quad(sheet, px, py, pz, gx, gy, gz, hx, hy, hz, qx, qy, qz,
                            1f - (float) (i - 1) / segs, 0, 1f - u, 1, r, g, b, alpha);
            // Each segment joins the previous edge to this one.
            px = gx;
            py = gy;
            pz = gz;
            qx = hx;
            qy = hy;
            qz = hz;
        }
    }

    /** A flat band swept around the frame's origin, tapering toward its tail. */
    private static void band(ExcaliburPaint.Sheet sheet, float[] f, float head, float sweep, float out, float wide,
                             float r, float g, float b, float alpha) {
        // Forty segments, sweeping from head - sweep to head.
        int segs = 40;
        float lastC = 0, lastS = 0, lastIn = 0;
        for (int i = 0; i <= segs; i++) {
            float u = (float) i / segs;
            float th = head - sweep * (1 - u);
            float ct = Mth.cos(th), st = Mth.sin(th);
            // The band's inner edge tapers, so its width grows from 10% at the tail to full at the
            // head.
            float in = out - wide * (0.1F + 0.9F * (float) Math.pow(u, 0.7));
            if (i > 0) {
                float lx = f[0] * lastC + f[3] * lastS;
                float ly = f[1] * lastC + f[4] * lastS;
                float lz = f[2] * lastC + f[5] * lastS;
                float nx = f[0] * ct + f[3] * st;
                float ny = f[1] * ct + f[4] * st;
                float nz = f[2] * ct + f[5] * st;
                for (int layer = layerCount(sheet); layer > 0; layer--)
                    PAINT.quad(sheet, f[6] + lx * lastIn, f[7] + ly * lastIn, f[8] + lz * lastIn,
                            f[6] + nx * in, f[7] + ny * in, f[8] + nz * in,
                            f[6] + nx * out, f[7] + ny * out, f[8] + nz * out,
                            f[6] + lx * out, f[7] + ly * out, f[8] + lz * out,
                            1f - (float) (i - 1) / segs, 0, 1f - u, 1, r, g, b, alpha);
            }
            lastC = ct;
            lastS = st;
            lastIn = in;
        }
    }

    private static void ribbon(ExcaliburPaint.Sheet sheet, float[] f, float age, float from, float lasts,
                               float life, float turnFrom, float turnTo, float out, float wide,
                               float lift, float r, float g, float b, float alpha, float flow) {
        // Passes the layer count for the sheet along to the batch's own ribbon.
        PAINT.ribbon(sheet, f, age, from, lasts, life, turnFrom, turnTo, out, wide, lift, r, g, b, alpha, flow,
                layerCount(sheet));
    }

    private static void round(Round r, Vec3 cam, float t, float e, boolean p) {
        // Rounds are drawn by roseLight's counterpart, roundLight.
        roundLight(r, cam, t, e, p);
    }

    /** A charged round: its line, and a spiral winding along its first twenty blocks. */
    private static void roundLight(Round r, Vec3 cam, float t, float e, boolean p) {
        float age = t - r.born;
        if (age < 0f || age > ROUND_LIFE) return;
        // The line holds for five ticks, then fades out by age 18. Its width shrinks from 1.4
        // toward 0.2 of its base over 12 ticks.
        float line = 1f - smoothstep((age - 5f) / 13f);
        float thin = 1.2F * (1f - smoothstep(age / 12f)) + 0.2F;
        float str = e * (p ? 0.9F : line);
        float fx = (float) (r.from.x - cam.x), fy = (float) (r.from.y - cam.y),
                fz = (float) (r.from.z - cam.z);
        float tx = (float) (r.to.x - cam.x), ty = (float) (r.to.y - cam.y),
                tz = (float) (r.to.z - cam.z);
        float w = r.wide * 0.18F * thin;
        PAINT.streak(ExcaliburPaint.Sheet.ROSE_BODY, fx, fy, fz, tx, ty, tz, w * 3f, SLASH_U, SLASH_U2, DEEP_R, DEEP_G, DEEP_B, str * 0.8F);
        PAINT.streak(ExcaliburPaint.Sheet.BEAM, fx, fy, fz, tx, ty, tz, w * 2.2F, 0, 1, 1, 0.1F, 0.16F, str * 0.6F);
        PAINT.streak(ExcaliburPaint.Sheet.LINE, fx, fy, fz, tx, ty, tz, w * 0.6F + 0.03F, 0, 1, 1, 0.72F, 0.76F, str);

        Vector3f d = new Vector3f(tx - fx, ty - fy, tz - fz);
        float len = d.length();
        // Shorter than 0.1 blocks, the spiral is skipped; the line is still drawn.
        if (len < 0.1F) return;
        d.div(len);
        // Axes perpendicular to the round, using +x when it runs straight up or down.
        Vector3f right = new Vector3f(d).cross(0, 1, 0);
        if (right.lengthSquared() < 1.0E-4F) right.set(1, 0, 0);
        right.normalize();
        Vector3f up = new Vector3f(right).cross(d).normalize();

        int steps = 42;
        // The spiral covers at most the first 20 blocks in 42 steps, turning 0.55 radians per step
        // and slowly twisting over time.
        float span = Math.min(len, 20f);
        // The spiral's radius shrinks from 0.16 to 0.07 of the round's width over its life.
        float radius = (0.16F - 0.09F * Mth.clamp(age / ROUND_LIFE, 0f, 1f)) * r.wide;
        float twist = age * 0.9F;
        float bx = 0, by = 0, bz = 0;
        for (int i = 0; i <= steps; i++) {
            float u = span * i / steps;
            float a = i * 0.55F + twist;
            float cx = fx + d.x * u + (right.x * Mth.cos(a) + up.x * Mth.sin(a)) * radius;
            float cy = fy + d.y * u + (right.y * Mth.cos(a) + up.y * Mth.sin(a)) * radius;
            float cz = fz + d.z * u + (right.z * Mth.cos(a) + up.z * Mth.sin(a)) * radius;
            if (i > 0) {
                // Strength falls along the spiral to about 0.16 at its far end, not zero.
                float fade = str * (1 - (float) i / (steps + 8));
                PAINT.streak(ExcaliburPaint.Sheet.BEAM, bx, by, bz, cx, cy, cz, 0.05F, 0, 1, 1, 0.1F, 0.16F, fade);
            }
            bx = cx;
            by = cy;
            bz = cz;
        }
    }

    /** A hit mark: a small cross facing the camera, pulled slightly toward it. */
    private static void mark(Mark m, Camera camera, float t, float e, boolean p) {
        // Queued marks are skipped until their due tick.
        float age = (t - m.due) / MARK_LIFE;
        if (age < 0f || age > 1f) return;
        Vec3 cam = camera.getPosition();
        Vector3f fwd = camera.getLookVector(), up = camera.getUpVector(), side = camera.getLeftVector();
        // Pulled 0.4 blocks toward the camera so the cross is not buried inside the target.
        float fx = (float) (m.at.x - cam.x) - fwd.x() * 0.4F;
        float fy = (float) (m.at.y - cam.y) - fwd.y() * 0.4F;
        float fz = (float) (m.at.z - cam.z) - fwd.z() * 0.4F;
        // Grows over the first 1.2 ticks, since age times MARK_LIFE is in ticks.
        float grow = MARK_SIZE * (0.6F + 0.5F * smoothstep(age * MARK_LIFE / 1.2F));
        float fade = e * (p ? (age < 0.75F ? 0.9F : 0f) : 1f - age);

        // The two arms point along left plus up and left minus up over root two, giving an X on
        // screen.
        for (int sign = -1; sign <= 1; sign += 2) {
            float ax = (-side.x() + sign * up.x()) * 0.7071F * grow;
            float ay = (-side.y() + sign * up.y()) * 0.7071F * grow;
            float az = (-side.z() + sign * up.z()) * 0.7071F * grow;
            PAINT.streak(ExcaliburPaint.Sheet.BEAM, fx - ax, fy - ay, fz - az, fx + ax, fy + ay, fz + az, 0.13F * (1f - age * 0.6F), 0, 1, 1, 0.10F, 0.16F, fade * 0.8F);
            PAINT.streak(ExcaliburPaint.Sheet.LINE, fx - ax, fy - ay, fz - az, fx + ax, fy + ay, fz + az, 0.035F, 0, 1, 1, 0.72F, 0.76F, fade * 0.6F * pale);
        }
    }

    /** A swing arc: a cleave for combo cuts, otherwise ribbons around the camera or the body. */
    private static void arc(Arc a, Entity who, Camera camera, float partial, float t, float e, boolean p) {
        // Combo cuts become cleaves; everything else here is drawn as ribbons from the lit part.
        if (combo(a)) { cleave(a, who, camera, partial, t, e, p); return; }
        Vec3 cam = camera.getPosition();
        int n = a.cut;
        float age = t - a.born;
        float from = CrescentRoseMoves.lightFrom(n), lasts = CrescentRoseMoves.lightLasts(n);
        // Larger arcs fade 40% longer.
        float life = ARC_LIFE * (a.size > 1 ? 1.4F : 1f);
        if (age < from || age > from + lasts + life) return;
        float mirror = a.left ? -1f : 1f;
        // Full strength during the lit part, then a linear fade over life.
        float str = e * (p ? 0.8F : Mth.clamp(1f - (age - from - lasts) / life, 0f, 1f));

        float sx, sy, sz, ux, uy, uz, in, out, turnFrom, turnTo, cx, cy, cz;
        // First person arcs live in the camera's side and up plane; SCREEN_FLAT squashes the up
        // axis for some cuts.
        if (firstPerson(who)) {
            Vector3f fwd = camera.getLookVector(), up = camera.getUpVector(), side = camera.getLeftVector();
            float lay = SCREEN_FLAT[n];
            sx = -side.x() * mirror;
            sy = -side.y() * mirror;
            sz = -side.z() * mirror;
            ux = up.x() * lay;
            uy = up.y() * lay;
            uz = up.z() * lay;
            in = SCREEN_IN * (0.6F + 0.4F * a.size);
            out = SCREEN_OUT * (0.6F + 0.4F * a.size);
            turnFrom = SCREEN[n][0];
            turnTo = SCREEN[n][1];
            // centered ahead of the camera so the middle of the arc sits in view
            float half = (turnFrom + turnTo) * 0.5F * Mth.DEG_TO_RAD;
            // The centre is moved back along the arc's middle angle, so that point lands 2.4 ahead
            // and 0.3 below the camera: for cut 0, 35 to 215 degrees, the middle is 125 degrees at
            // the mean radius of 2.2.
            float mid = (in + out) * 0.5F;
            float cos = Mth.cos(half) * mid, sin = Mth.sin(half) * mid;
            cx = fwd.x() * SCREEN_FAR - up.x() * 0.3F - sx * cos - ux * sin;
            cy = fwd.y() * SCREEN_FAR - up.y() * 0.3F - sy * cos - uy * sin;
            cz = fwd.z() * SCREEN_FAR - up.z() * 0.3F - sz * cos - uz * sin;
            str *= 0.85F;
        } else {
            // Third person arcs turn with the body, not the head, from just in front of the body
            // at 72% of its height.
            float yaw = (who instanceof Player pl ? Mth.lerp(partial, pl.yBodyRotO, pl.yBodyRot)
                    : who.getViewYRot(partial)) * Mth.DEG_TO_RAD;
            sx = -Mth.sin(yaw); sy = 0; sz = Mth.cos(yaw);
            float px = PLANE[n][0] * mirror;
            // The arc plane's second axis mixes the sideways share across the body with the upward
            // share, mirrored for left handed players.
            ux = -sz * px; uy = PLANE[n][1]; uz = sx * px;
            cx = (float) (Mth.lerp(partial, who.xo, who.getX()) - cam.x) + sx * 0.15F;
            cy = (float) (Mth.lerp(partial, who.yo, who.getY()) - cam.y) + who.getBbHeight() * 0.72F;
            cz = (float) (Mth.lerp(partial, who.zo, who.getZ()) - cam.z) + sz * 0.15F;
            out = ARC_OUT * a.size;
            in = out * ARC_BAND;
            turnFrom = TURN[n][0];
            turnTo = TURN[n][1];
        }
        // Axes first, centre last, in the order ribbon() expects.
        float[] f = {sx, sy, sz, ux, uy, uz, cx, cy, cz};
        float band = out - in;
        // Without shaders a wider dark underlay is added outside the arc.
        if (!p)
            ribbon(ExcaliburPaint.Sheet.ROSE_SLASH, f, age, from, lasts, life, turnFrom, turnTo,
                    out + band * 0.18F, band * 1.5F, 0, 0.7F, 0.05F, 0.12F, str * 0.4F, 0);
        ribbon(ExcaliburPaint.Sheet.ROSE_SLASH, f, age, from, lasts, life, turnFrom, turnTo,
                out, band, 0, 1, 1, 1, str, 0);
        ribbon(ExcaliburPaint.Sheet.ROSE_STREAK, f, age, from, lasts, life * 0.7F, turnFrom, turnTo,
                out * 0.99F, band * 0.8F, 0, 1, 0.85F, 0.88F, str * 0.8F, t * 0.11F);
        ribbon(ExcaliburPaint.Sheet.ROSE_STREAK, f, age - 1.1F, from, lasts, life * 0.55F, turnFrom, turnTo,
                out * 1.07F, band * 0.3F, 0, 1, p ? 0.7F : 0.45F, p ? 0.75F : 0.55F, str * 0.55F * pale, t * 0.07F);
        ribbon(ExcaliburPaint.Sheet.LINE, f, age, from, lasts, life * 0.45F, turnFrom, turnTo,
                out, 0.2F * a.size, 0, 1, 0.72F, 0.76F, str * pale, 0);

        // a glint riding the tip of the arc while it is drawn
        float frac = (age - from) / lasts;
        // The glint shows only while the lit part is drawn, brightest halfway, just inside the
        // outer edge.
        if (frac >= 0 && frac <= 1) {
            float th = Mth.lerp(frac, turnFrom, turnTo) * Mth.DEG_TO_RAD;
            float cos = Mth.cos(th) * out * 0.97F;
            float sin = Mth.sin(th) * out * 0.97F;
            float wx = cx + sx * cos + ux * sin;
            float wy = cy + sy * cos + uy * sin;
            float wz = cz + sz * cos + uz * sin;
            float edge = e * Mth.sin(frac * Mth.PI);
            PAINT.billboard(ExcaliburPaint.Sheet.STAR, wx, wy, wz, 0.42F * a.size, t * 0.9F, 1, 0.72F, 0.76F, edge);
            PAINT.billboard(ExcaliburPaint.Sheet.GLOW, wx, wy, wz, 0.8F * a.size, 0, 1, DARK, DEEP, edge * 0.7F);
        }
    }

    /** A flat ring on the ground. */
    private static void ring(float x, float y, float z, float r, float w, float alpha) {
        // Three layers per segment: dark body, glowing slash, and a thin pale rim on the outer
        // edge.
        int segs = 48;
        for (int i = 0; i < segs; i++) {
            float a0 = Mth.TWO_PI * i / segs, a1 = Mth.TWO_PI * (i + 1) / segs;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // w is the half width, so the ring spans r - w to r + w.
            float ri = r - w, ro = r + w;
            PAINT.quad(ExcaliburPaint.Sheet.ROSE_BODY, x + c0 * ri, y, z + s0 * ri, x + c1 * ri, y, z + s1 * ri, x + c1 * ro, y, z + s1 * ro, x + c0 * ro, y, z + s0 * ro, 0.05F, 0, 0.07F, 1, 0.62F, 0.05F, 0.11F, alpha * 0.8F);
            for (int layer = layerCount(ExcaliburPaint.Sheet.ROSE_SLASH); layer > 0; layer--)
                PAINT.quad(ExcaliburPaint.Sheet.ROSE_SLASH, x + c0 * ri, y, z + s0 * ri, x + c1 * ri, y, z + s1 * ri, x + c1 * ro, y, z + s1 * ro, x + c0 * ro, y, z + s0 * ro, 0.05F, 0, 0.07F, 1, 1, 0.55F, 0.6F, alpha * 0.9F);
            PAINT.quad(ExcaliburPaint.Sheet.LINE, x + c0 * (ro - 0.05F), y, z + s0 * (ro - 0.05F), x + c1 * (ro - 0.05F), y, z + s1 * (ro - 0.05F), x + c1 * ro, y, z + s1 * ro, x + c0 * ro, y, z + s0 * ro, 0, 0, 1, 1, 1, 0.72F, 0.76F, alpha * pale);
        }
    }

    // §bloom

    /** A rose opening at a muzzle or behind a dash; shrunk when it is right at the camera. */
    private static void bloom(Bloom b, Vec3 cam, float t, float e) {
        // Blooms not yet born or already past their life are skipped.
        float age = t - b.born;
        if (age < 0f || age > BLOOM_LIFE) return;
        float open = smoothstep(age / BLOOM_OPEN);
        float fade = 1f - age / BLOOM_LIFE;
        float size = b.size;
        float x = (float) (b.at.x - cam.x);
        float y = (float) (b.at.y - cam.y);
        float z = (float) (b.at.z - cam.z);
        // Within 1.5 blocks of the camera the rose shrinks to 35% so it does not fill the view.
        if (x * x + y * y + z * z < 2.25F) size *= 0.35F;
        rose(PAINT, x, y, z, new Vector3f((float) b.way.x, (float) b.way.y, (float) b.way.z), open,
                size, e * fade, t);
    }

    /** Five petals around a facing axis, with a glow and a star at the heart. */
    static void rose(ExcaliburPaint paint, float x, float y, float z, Vector3f facing, float open, float size,
            float strength, float time) {
        // Axes around the facing direction, using +x when it points straight up or down.
        Vector3f way = new Vector3f(facing).normalize();
        Vector3f side = new Vector3f(way).cross(0, 1, 0);
        if (side.lengthSquared() < 0.0001F) side.set(1, 0, 0);
        side.normalize();
        Vector3f up = new Vector3f(side).cross(way).normalize();
        for (int k = 0; k < 5; k++) {
            // Five petals 72 degrees apart, twisted 0.6 radians more while closed.
            float angle = Mth.TWO_PI * k / 5f + 0.3F + (1f - open) * 0.6F;
            Vector3f dir = new Vector3f(side).mul(Mth.cos(angle)).add(new Vector3f(up).mul(Mth.sin(angle)));
            Vector3f wide = new Vector3f(dir).cross(way).mul(0.36F * size * open);
            // Petals reach 35% of size when closed and full size when open.
            float reach = size * (0.35F + 0.65F * open);
            float bx = x + way.x * 0.08F * size;
            float by = y + way.y * 0.08F * size;
            float bz = z + way.z * 0.08F * size;
            float mx = x + dir.x * reach * 0.5F + way.x * 0.18F * size;
            float my = y + dir.y * reach * 0.5F + way.y * 0.18F * size;
            float mz = z + dir.z * reach * 0.5F + way.z * 0.18F * size;
            float tx = x + dir.x * reach + way.x * 0.35F * size;
            float ty = y + dir.y * reach + way.y * 0.35F * size;
            float tz = z + dir.z * reach + way.z * 0.35F * size;
            // Each petal is a kite from a base just ahead of the heart, through two side points at
            // mid length, to its tip.
            paint.quad(ExcaliburPaint.Sheet.ROSE_BODY, bx, by, bz, mx + wide.x, my + wide.y, mz + wide.z,
                    tx, ty, tz, mx - wide.x, my - wide.y, mz - wide.z,
                    0.05F, 0, 0.07F, 1, 0.62F, 0.05F, 0.11F, strength * 0.75F);
            paint.quad(ExcaliburPaint.Sheet.ROSE_SLASH, bx, by, bz, mx + wide.x, my + wide.y, mz + wide.z,
                    tx, ty, tz, mx - wide.x, my - wide.y, mz - wide.z,
                    0.05F, 0, 0.07F, 1, 1, 0.55F, 0.6F, strength * 0.55F);
        }
        // A glow and a turning star sit a quarter of size ahead of the heart; the star scales with
        // opening.
        paint.billboard(ExcaliburPaint.Sheet.GLOW, x + way.x * 0.25F * size, y + way.y * 0.25F * size,
                z + way.z * 0.25F * size, size * 0.6F, 0, 1, 0.72F, 0.76F, strength * 0.9F);
        paint.billboard(ExcaliburPaint.Sheet.STAR, x + way.x * 0.25F * size, y + way.y * 0.25F * size,
                z + way.z * 0.25F * size, size * 0.3F * open, time * 0.3F, 1, 0.72F, 0.76F, strength);
    }

    /**
     * Clamps to 0 to 1, then eases in and out.
     */
    private static float smoothstep(float u) {
        u = Mth.clamp(u, 0f, 1f);
        return u * u * (3f - 2f * u);
    }

    /**
     * One point of a crescent: position, sweep direction, half width, strength and age.
     *
     * @param along 0..1 along the sweep
     * @param seconds how long ago this point was swept
     * @param most the widest half width
     */
    private static float[] sample(float x, float y, float z, float ax, float ay, float az,
                                  float along, float seconds, float most) {
        // Width is a sine over the sweep raised to 0.6, kept off the exact ends, so the tips taper
        // but never reach zero: at along 0, sin(0.05 pi) is 0.156, giving about 0.33.
        float width = (float) Math.pow(Mth.sin(Mth.PI * Mth.clamp(along * 0.9F + 0.05F, 0f, 1f)), 0.6);
        float thin = 1f - 0.75F * smoothstep(seconds / CLEAVE_THIN);
        // At 0.11 s alpha is 1/e, about 0.37, and after 0.32 s it is zero.
        float alpha = (float) Math.exp(-seconds / CLEAVE_FADE) * width * (seconds > CLEAVE_LIFE ? 0f : 1f);
        return new float[]{x, y, z, ax, ay, az, most * width * thin, alpha, seconds};
    }

    /** One quad per adjacent pair of samples, in several layered bands. */
    private static void drawCrescent(float[][] s, float mid, float str, float t, boolean p) {
        // Pairs whose averaged fade is too small are skipped.
        for (int i = 1; i < s.length; i++) {
            float[] a = s[i - 1], b = s[i];
            float fade = str * 0.5F * (a[7] + b[7]);
            if (fade <= 0.004F) continue;

            // The streak's texture coordinates scroll with time, so it seems to flow along the
            // crescent.
            float f0 = t * 0.11F + (float) (i - 1) / s.length, f1 = t * 0.11F + (float) i / s.length;
            // Offsets are in half widths from the middle radius: -1 to 1 fills the crescent, 0.8
            // to 0.94 is the bright line near the outer edge, and 1.04 to 1.1 the lingering trail
            // outside it.
            band(ExcaliburPaint.Sheet.ROSE_BODY, a, b, mid, -1f, 1f, SLASH_U, SLASH_U2, DEEP_R, DEEP_G, DEEP_B, fade * 0.9F, 1);
            band(ExcaliburPaint.Sheet.ROSE_SLASH, a, b, mid, -1f, 1f, SLASH_U, SLASH_U2, 1f, 0.55F, 0.6F, fade * (p ? 1f : 0.6F), layerCount(ExcaliburPaint.Sheet.ROSE_SLASH));
            band(ExcaliburPaint.Sheet.ROSE_STREAK, a, b, mid, -1f, 1f, f0, f1, 1f, 0.6F, 0.65F, fade * 0.7F, 1);
            band(ExcaliburPaint.Sheet.LINE, a, b, mid, 0.8F, 0.94F, SLASH_U, SLASH_U2, PALE_R, PALE_G, PALE_B, fade * pale, 1);
            // a thin outer trail that lingers once the cut has passed
            float smear = b[8] > 0.04F ? (float) Math.exp(-Math.max(0f, b[8] - 0.05f) / 0.12f) : 0f;
            band(ExcaliburPaint.Sheet.ROSE_STREAK, a, b, mid, 1.04F, 1.1F, SLASH_U, SLASH_U2, 1f, p ? 0.7F : 0.45F, p ? 0.75F : 0.55F, fade * smear * 0.6F * pale, 1);
        }
    }

    /** The quad between two samples, from {@code r0} to {@code r1} of their half width off the middle. */
    private static void band(ExcaliburPaint.Sheet sheet, float[] a, float[] b, float mid,
                             float r0, float r1, float u0, float u1,
                             float r, float g, float bl, float fade, int layers) {
        // Inner and outer distances along each sample's sweep direction, from the middle radius
        // plus r0 or r1 of that sample's half width.
        float ai = mid + a[6] * r0, ao = mid + a[6] * r1;
        float bi = mid + b[6] * r0, bo = mid + b[6] * r1;
        for (int layer = layers; layer > 0; layer--)
        PAINT.quad(sheet,
                a[0] + a[3] * ai, a[1] + a[4] * ai, a[2] + a[5] * ai,
                b[0] + b[3] * bi, b[1] + b[4] * bi, b[2] + b[5] * bi,
                b[0] + b[3] * bo, b[1] + b[4] * bo, b[2] + b[5] * bo,
                a[0] + a[3] * ao, a[1] + a[4] * ao, a[2] + a[5] * ao,
                u0, 0, u1, 1, r, g, bl, fade);
    }

    // §silver eyes

    /** The silver flash at the eyes, then the rose of light spreading on the ground. */
    private static void silver(Silver s, Camera camera, float t, float e) {
        // Flash and spread share one record and the age since the flash.
        float age = t - s.born;
        Vec3 cam = camera.getPosition();
        float x = (float) (s.eyes.x - cam.x);
        float y = (float) (s.eyes.y - cam.y);
        float z = (float) (s.eyes.z - cam.z);
        Vector3f left = camera.getLeftVector();
        // The flash rises over 2.4 ticks and falls over the next 3.6, so it is gone by tick 6.
        float lit = smoothstep(age / 2.4F) * (1f - smoothstep((age - 2.4F) / 3.6F));
        // the flash is not drawn from inside the wielder's own eyes
        boolean own = x * x + y * y + z * z < 0.5F;
        // The beams reach sideways along the camera's left axis, so they always read as horizontal
        // on screen.
        if (lit > 0.01F && !own) {
            PAINT.billboard(ExcaliburPaint.Sheet.SILVER_GLOW, x, y, z, 0.25F + 0.5F * lit, 0, LILAC_R, LILAC_G, LILAC_B,
                    e * 0.9F * lit);
            PAINT.billboard(ExcaliburPaint.Sheet.SILVER_GLOW, x, y, z, 1.2F * lit, 0, LILAC_R, LILAC_G, LILAC_B,
                    e * 0.4F * lit);
            for (int side = -1; side <= 1; side += 2) {
                for (int layer = 0; layer < 3; layer++) {
                    // Three layers, the longest thinnest and brightest.
                    float reach = (2.8F - 0.5F * layer) * lit;
                    float wide = (0.12F + 0.2F * layer) * lit;
                    float tx = x + left.x() * side * reach;
                    float ty = y + left.y() * side * reach + 0.08F * layer;
                    float tz = z + left.z() * side * reach;
                    PAINT.streak(ExcaliburPaint.Sheet.SILVER_BEAM, x, y, z, tx, ty, tz, wide, 0, 1,
                            LILAC_R, LILAC_G, LILAC_B, e * (0.55F - 0.15F * layer) * lit);
                }
                PAINT.streak(ExcaliburPaint.Sheet.SILVER_LINE, x, y, z, x + left.x() * side * 1.4F * lit,
                        y + left.y() * side * 1.4F * lit, z + left.z() * side * 1.4F * lit, 0.04F, 0, 1, 1,
                        1, 1, e * 0.6F * lit);
            }
        }
        // The rose starts spreading three ticks after the flash and reaches its full radius ten
        // ticks later.
        float out = (age - 3f) / 10f;
        // Drawn until tick 31, after its 18 tick fade.
        if (out <= 0f || age > 31f) return;
        // The radius eases out from 1 to the range, the curve roseReaches inverts.
        float radius = roseRadius(s, Math.min(1f, out));
        float opened = smoothstep(out);
        float fade = 1f - smoothstep((age - 3f - 10f) / 18f);
        float footX = (float) (s.feet.x - cam.x);
        float footY = (float) (s.feet.y - cam.y) + 0.08F;
        float footZ = (float) (s.feet.z - cam.z);
        float aheadX = (float) s.ahead.x;
        float aheadZ = (float) s.ahead.z;
        // Petals divide the arc evenly, each at the centre of its share: an arc of 90 degrees puts
        // them at -36, -18, 0, 18 and 36.
        float half = s.arc * 0.5F * Mth.DEG_TO_RAD;
        int parts = 12;
        for (int petal = 0; petal < ROSE_PETALS; petal++) {
            float a = -half + 2f * half * (petal + 0.5F) / 5f;
            // The spread direction is turned by the petal's angle within the ground plane.
            float dx = aheadX * Mth.cos(a) - aheadZ * Mth.sin(a);
            float dz = aheadZ * Mth.cos(a) + aheadX * Mth.sin(a);
            float acrossX = -dz;
            float acrossZ = dx;
            // Each petal's length varies between 70% and 100% of the radius.
            float length = radius * (0.85F + 0.15F * Mth.cos(petal * 1.7F));
            float wide = length * 0.24F;
            // Narrower petals under two shader packs checked by the batch, and fainter under one.
            boolean photon = ExcaliburPaint.photon();
            if (photon || ExcaliburPaint.voxels()) wide *= 0.6F;
            for (int i = 0; i < parts; i++) {
                float u0 = (float) i / parts;
                float u1 = (float) (i + 1) / parts;
                // Width along the petal rises and falls with a skewed sine, widest a little past
                // the middle.
                float w0 = (float) Math.pow(Mth.sin(Mth.PI * (float) Math.pow(u0, 0.8)), 0.7) * wide;
                float w1 = (float) Math.pow(Mth.sin(Mth.PI * (float) Math.pow(u1, 0.8)), 0.7) * wide;
                // Petals start 0.25 blocks out from the feet.
                float sx = footX + dx * (0.25F + length * u0);
                float sz = footZ + dz * (0.25F + length * u0);
                float ex = footX + dx * (0.25F + length * u1);
                float ez = footZ + dz * (0.25F + length * u1);
                float str = e * fade * (0.3F + 0.7F * u1) * (0.6F + 0.4F * opened);
                if (ExcaliburPaint.voxels()) str *= 0.4F;
                PAINT.quad(ExcaliburPaint.Sheet.SILVER_BODY, sx - acrossX * w0, footY, sz - acrossZ * w0,
                        ex - acrossX * w1, footY, ez - acrossZ * w1, ex + acrossX * w1, footY, ez + acrossZ * w1,
                        sx + acrossX * w0, footY, sz + acrossZ * w0, 0.45F, 0.15F, 0.55F, 0.85F,
                        LILAC_R, LILAC_G, LILAC_B, str * 0.55F);
                PAINT.quad(ExcaliburPaint.Sheet.SILVER_BEAM, sx - acrossX * w0, footY, sz - acrossZ * w0,
                        ex - acrossX * w1, footY, ez - acrossZ * w1, ex + acrossX * w1, footY, ez + acrossZ * w1,
                        sx + acrossX * w0, footY, sz + acrossZ * w0, 0.45F, 0.15F, 0.55F, 0.85F,
                        photon ? 0.52F : 0.66F, photon ? 0.56F : 0.62F, photon ? 1f : 0.92F, str * 0.3F);
            }
            // A thin vein runs down each petal's middle to 92% of its length.
            float veinX = footX + dx * (0.25F + length * 0.92F);
            float veinZ = footZ + dz * (0.25F + length * 0.92F);
            float vein = 0.025F;
            PAINT.quad(ExcaliburPaint.Sheet.SILVER_LINE, footX + dx * 0.25F - acrossX * vein, footY + 0.01F,
                    footZ + dz * 0.25F - acrossZ * vein, veinX - acrossX * vein, footY + 0.01F,
                    veinZ - acrossZ * vein, veinX + acrossX * vein, footY + 0.01F, veinZ + acrossZ * vein,
                    footX + dx * 0.25F + acrossX * vein, footY + 0.01F,
                    footZ + dz * 0.25F + acrossZ * vein, 0, 0, 1, 1, 1, 1, 1,
                    e * fade * 0.55F);
        }
    }

    /**
     * An ease out from 1 to the range: at out 0.5 the radius has covered 0.75 of the way.
     */
    private static float roseRadius(Silver s, float out) {
        return 1f + (s.range - 1f) * (1f - (1f - out) * (1f - out));
    }

    /** ticks since the latest silver eye flash, or -1 when there is none. */
    public static float silverAge() {
        // Counts from the newest flash only.
        return SILVERS.isEmpty() ? -1f : clock - SILVERS.get(SILVERS.size() - 1).born;
    }

    /** ticks after the flash at which the spreading rose reaches a distance from the wielder. */
    private static float roseReaches(Silver s, float distance) {
        // Inverts roseRadius: a share of the spread needs out = 1 - sqrt(1 - share), three ticks
        // after the flash plus ten times that. Distances under 1 read as reached at tick 3.
        float share = Mth.clamp((distance - 1f) / Math.max(0.01F, s.range - 1f), 0f, 1f);
        return 3f + 10f * (1f - (float) Math.sqrt(1f - share));
    }

    /** The silver pillar rising over a petrified entity. */
    private static void column(Column c, Vec3 cam, float t, float e) {
        // Queued pillars wait for their due tick.
        float age = t - c.due;
        if (age < 0f || age > COLUMN_LIFE) return;
        // Strength rises over the first tick and fades out over the pillar's life.
        float str = e * (1f - smoothstep(age / COLUMN_LIFE)) * smoothstep(age);
        // The pillar reaches full height in six ticks.
        float rise = COLUMN_HIGH * smoothstep(age / 6f);
        float x = (float) (c.feet.x - cam.x);
        float y = (float) (c.feet.y - cam.y);
        float z = (float) (c.feet.z - cam.z);
        float[][] layers = {{0.9F, 0.18F}, {0.55F, 0.3F}, {0.2F, 0.5F}};
        for (float[] layer : layers) {
            PAINT.streak(ExcaliburPaint.Sheet.SILVER_BEAM, x, y + 0.05F, z, x, y + 0.05F + rise, z,
                    layer[0] * Math.max(0.6F, c.wide), 0, 1, LILAC_R, LILAC_G, LILAC_B, str * layer[1]);
        }
        silverRing(x, y + 0.08F, z, (0.6F + 0.6F * smoothstep(age / 8.4F)) * Math.max(0.6F, c.wide), 0.06F,
                str * 0.7F);
    }

    /**
     * A thin silver ring drawn as 32 flat segments of body and line.
     */
    private static void silverRing(float x, float y, float z, float r, float w, float alpha) {
        int segs = 32;
        for (int i = 0; i < segs; i++) {
            float a0 = Mth.TWO_PI * i / segs, a1 = Mth.TWO_PI * (i + 1) / segs;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            float ri = r - w, ro = r + w;
            PAINT.quad(ExcaliburPaint.Sheet.SILVER_BODY, x + c0 * ri, y, z + s0 * ri, x + c1 * ri, y, z + s1 * ri,
                    x + c1 * ro, y, z + s1 * ro, x + c0 * ro, y, z + s0 * ro, 0.45F, 0, 0.55F, 1,
                    LILAC_R, LILAC_G, LILAC_B, alpha * 0.6F);
            PAINT.quad(ExcaliburPaint.Sheet.SILVER_LINE, x + c0 * ri, y, z + s0 * ri, x + c1 * ri, y, z + s1 * ri,
                    x + c1 * ro, y, z + s1 * ro, x + c0 * ro, y, z + s0 * ro, 0, 0, 1, 1, 1, 1, 1, alpha);
        }
    }

    /** Whether the entity currently shows as petrified. */
    public static boolean petrified(int entity) {
        // Shows from the start tick until the end tick; with no start recorded it shows at once.
        Float until = PETRIFIED.get(entity);
        Float from = PETRIFIED_FROM.get(entity);
        return until != null && clock < until && (from == null || clock >= from);
    }

    /** The streak a dash leaves along the wielder's recent positions. */
    private static void dashStreak(Entity who, Wielder w, Vec3 cam, float partial, float t, float e) {
        // The streak starts at the current chest and walks back through the trail, newest point
        // first.
        float fade = 1f - smoothstep((t - w.dashAt - DASH_TRAIL) / DASH_FADE);
        Vec3 head = new Vec3(Mth.lerp(partial, who.xo, who.getX()),
                Mth.lerp(partial, who.yo, who.getY()) + who.getBbHeight() * 0.6,
                Mth.lerp(partial, who.zo, who.getZ()));
        Vec3 last = head;
        int count = w.trail.size();
        int i = 0;
        for (Vec3 point : w.trail) {
            i++;
            // back runs from 1/count to 1, so the tail narrows to 15% of the width and dims to
            // 20%.
            float back = (float) i / count;
            float wide = DASH_WIDE * (1f - back * 0.85F) * (0.6F + 0.4F * fade);
            float str = e * fade * (1f - back * 0.8F);
            float lx = (float) (last.x - cam.x), ly = (float) (last.y - cam.y), lz = (float) (last.z - cam.z);
            float px = (float) (point.x - cam.x), py = (float) (point.y - cam.y), pz = (float) (point.z - cam.z);
            PAINT.streak(ExcaliburPaint.Sheet.ROSE_BODY, lx, ly, lz, px, py, pz, wide * 2f, SLASH_U, SLASH_U2,
                    0.62F, 0.05F, 0.11F, str * 0.8F);
            PAINT.streak(ExcaliburPaint.Sheet.ROSE_SLASH, lx, ly, lz, px, py, pz, wide * 1.4F, SLASH_U, SLASH_U2,
                    1, 0.55F, 0.6F, str * 0.5F);
            PAINT.streak(ExcaliburPaint.Sheet.LINE, lx, ly, lz, px, py, pz, wide * 0.35F, 0, 1, 1, 0.72F, 0.76F,
                    str * 0.8F * pale);
            last = point;
        }
    }

    /** A requiem dash beam, with glows along it and stars at both ends. */
    private static void beam(Beam b, Vec3 cam, float t, float e, boolean p) {
        // The width swells in over two ticks and thins from age 5, reaching zero at age 14.
        float age = t - b.born;
        float swell = Mth.clamp(age / 2f, 0f, 1f);
        float thin = Mth.clamp((14f - age) / 9f, 0f, 1f);
        float wide = b.wide * 0.85F * swell * thin * thin;
        if (wide <= 0.004F) return;
        float fx = (float) (b.from.x - cam.x), fy = (float) (b.from.y - cam.y), fz = (float) (b.from.z - cam.z);
        float tx = (float) (b.to.x - cam.x), ty = (float) (b.to.y - cam.y), tz = (float) (b.to.z - cam.z);
        float str = e * (p ? 0.9F : Math.min(1f, thin * 1.5F));
        PAINT.streak(ExcaliburPaint.Sheet.BEAM, fx, fy, fz, tx, ty, tz, wide * 1.7F, 0, 1, 0.75F, 0.04F, 0.1F, str * 0.7F);
        PAINT.streak(ExcaliburPaint.Sheet.BEAM, fx, fy, fz, tx, ty, tz, wide, 0, 1, 1, 0.1F, 0.16F, str);
        PAINT.streak(ExcaliburPaint.Sheet.LINE, fx, fy, fz, tx, ty, tz, wide * 0.42F, 0, 1, 1, 0.86F, 0.88F, str);
        float length = Mth.sqrt((tx - fx) * (tx - fx) + (ty - fy) * (ty - fy) + (tz - fz) * (tz - fz));
        // One glow per three blocks, between 2 and 24: a six block requiem beam gets 2 spans, or 3
        // glows.
        int lights = Mth.clamp((int) (length / 3f), 2, 24);
        for (int i = 0; i <= lights; i++) {
            float u = (float) i / lights;
            PAINT.billboard(ExcaliburPaint.Sheet.GLOW, Mth.lerp(u, fx, tx), Mth.lerp(u, fy, ty), Mth.lerp(u, fz, tz),
                    wide * 3.2F, 0, 1, 0.1F, 0.16F, str * 0.4F);
        }
        // smaller when the start is right at the camera
        float near = fx * fx + fy * fy + fz * fz < 6.25F ? 0.3F : 1f;
        // The start star and ring shrink to 30% when the start is within 2.5 blocks of the camera.
        PAINT.billboard(ExcaliburPaint.Sheet.STAR, fx, fy, fz, (wide * 3.4F + 0.3F) * near, t * 0.4F, 1, 0.5F, 0.55F, str);
        PAINT.billboard(ExcaliburPaint.Sheet.RING, fx, fy, fz, (0.4F + age * 0.22F) * near, 0, 1, 0.1F, 0.16F, str * 0.7F);
        PAINT.billboard(ExcaliburPaint.Sheet.STAR, tx, ty, tz, wide * 4.5F + 0.4F, -t * 0.3F, 1, 0.5F, 0.55F, str);
    }

    /**
     * Clears only wielders and petrification; the other lists are cleared by tick once no level is
     * loaded.
     */
    public static void clearForNewSession() {
        WIELDERS.clear();
        PETRIFIED.clear();
        PETRIFIED_FROM.clear();
    }
}
