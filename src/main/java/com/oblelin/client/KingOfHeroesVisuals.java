/*
 * Turns the King of Heroes messages from the server into what the client sees and hears. handle()
 * keeps one piece of state per event: a Gate holds the same GateOfBabylon.Plan the server built
 * (rebuilt from the message's inputs, so portals and weapons meet the server's hits), the Aegis is
 * kept per wearer and Enkidu's chains per bound target. tick() advances a local clock, plays the
 * sounds and sparks that fall due, drifts motes round whole-set wearers and drops what has ended.
 * render() draws everything relative to the camera through KingPaint, with the weapon meshes of
 * KingWeapons, in one batch. All state is dropped when the client level object changes.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.client.render.KingPaint;
import com.oblelin.client.render.KingWeapons;
import com.oblelin.item.GateOfBabylon;
import com.oblelin.item.GoldenAegis;
import com.oblelin.item.KingMessage;
import com.oblelin.item.KingOfHeroes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Client-side effects of the King of Heroes set: the Gate of Babylon, the Golden Aegis and Enkidu. */
public final class KingOfHeroesVisuals {
    /** Sound slots, in the order of ClientConfig's kingOfHeroes volumes. */
    private static final int PORTAL_OPEN = 0, WEAPON_LAUNCH = 1, WEAPON_IMPACT = 2, AEGIS_UP = 3,
            AEGIS_BLOCK = 4, AEGIS_END = 5, CHAINS_OUT = 6, CHAINS_BIND = 7, CHAINS_BREAK = 8;
    /** Ticks a portal or the Aegis takes to open, and chains to reach their target. */
    private static final float GROW = 4f;
    /** Ticks the Aegis, chains and landing stars take to fade. */
    private static final float FADE = 8f;
    /** Most gates kept at once; the oldest are dropped first. */
    private static final int MOST = 16;
    /** Per quality LOW, MEDIUM, HIGH: portals, weapons and strands drawn at once, Aegis plates
     *  round the wearer and the length of one chain link. */
    private static final int[] PORTALS = {1, 2, 4}, WEAPONS = {3, 6, 12}, STRANDS = {6, 12, 24}, PLATES = {8, 12, 18};
    private static final float[] LINK = {0.9f, 0.6f, 0.4f};
    private static final KingPaint.Sheet[] HEXES = {KingPaint.Sheet.HEX_BOLD, KingPaint.Sheet.HEX, KingPaint.Sheet.HEX_FINE};
    private static final int LIGHT = 0xF000F0;

    /** One volley, timed from the local clock at which it arrived. */
    private record Gate(GateOfBabylon.Plan plan, long at) {}

    /** A ward on one wearer; hitAt and endAt stay negative until a block or the end arrives. */
    private static final class Aegis {
        int left, ticks;
        long at, hitAt = -100, endAt = -1;
        Vec3 hit = Vec3.ZERO;
    }

    /** Chains on one target; end moves earlier when the target dies or leaves. */
    private static final class Chain {
        int strands, seed;
        boolean still;
        Vec3 way;
        long at, end;
    }

    private static final List<Gate> GATES = new ArrayList<>();
    private static final Map<Integer, Aegis> AEGIS = new HashMap<>();
    private static final Map<Integer, Chain> CHAINS = new HashMap<>();
    private static final KingPaint PAINT = new KingPaint();
    private static ClientLevel world;
    /** Unpaused client ticks; every effect's age is counted on it. */
    private static long clock;

    private KingOfHeroesVisuals() {
    }

    /** Applies one server message on the client thread. */
    public static void handle(KingMessage message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        fresh(minecraft.level);
        Entity who = minecraft.level.getEntity(message.entityId);
        switch (message.type) {
            case KingMessage.GATE -> {
                Gate gate = new Gate(new GateOfBabylon.Plan(message.place(), message.way(), message.amount,
                        message.extra, message.seed, message.gap, message.stays, message.speed), clock);
                GATES.add(gate);
                while (GATES.size() > MOST) {
                    GATES.remove(0);
                }
                due(minecraft, gate, 0);
            }
            case KingMessage.AEGIS_UP -> {
                Aegis aegis = new Aegis();
                aegis.left = message.detail;
                aegis.ticks = message.amount;
                aegis.at = clock;
                AEGIS.put(message.entityId, aegis);
                // A late watcher gets the ward as it stands, with no raise to show.
                if (message.extra == 1 && who != null) {
                    aegis.hit = message.way();
                    aegis.hitAt = clock;
                    play(AEGIS_UP, SoundEvents.BEACON_POWER_SELECT, ExcaliburVisuals.middle(who), 1f, 1.2f);
                }
            }
            case KingMessage.AEGIS_BLOCK -> {
                Aegis aegis = AEGIS.get(message.entityId);
                if (aegis != null) {
                    aegis.left = message.detail;
                    aegis.hit = message.way();
                    aegis.hitAt = clock;
                }
                if (who != null) {
                    Vec3 side = ExcaliburVisuals.middle(who).add(message.way().scale(radius(who)));
                    play(AEGIS_BLOCK, SoundEvents.BELL_BLOCK.value(), side, 0.8f, 1.4f);
                    sparks(minecraft, side, message.way(), 8, 0.25f);
                }
            }
            case KingMessage.AEGIS_END -> {
                Aegis aegis = AEGIS.get(message.entityId);
                if (aegis != null && aegis.endAt < 0) {
                    aegis.endAt = clock;
                }
                // A ward torn down with its wearer's form goes quietly.
                if (who != null && message.detail != GoldenAegis.GONE) {
                    play(AEGIS_END, SoundEvents.BEACON_DEACTIVATE, ExcaliburVisuals.middle(who), 0.8f, 1.3f);
                    if (message.detail == GoldenAegis.SPENT) {
                        sparks(minecraft, ExcaliburVisuals.middle(who), null, 14, 0.3f);
                    }
                }
            }
            case KingMessage.ENKIDU -> {
                Chain chain = new Chain();
                chain.strands = message.extra;
                chain.seed = message.seed;
                chain.still = message.gap == 1;
                chain.way = message.way();
                chain.at = clock;
                chain.end = clock + Math.max(1, message.amount);
                CHAINS.put(message.entityId, chain);
                if (who != null) {
                    play(CHAINS_OUT, SoundEvents.CHAIN_PLACE, ExcaliburVisuals.middle(who), 1f, 0.8f);
                }
            }
            default -> { }
        }
    }

    /** Drops all state when the level object changes; entity ids of a new level mean other entities. */
    private static void fresh(ClientLevel level) {
        if (level != world) {
            world = level;
            clearForNewSession();
        }
    }

    /** Forgets every gate, ward and chain, for a new session. */
    public static void clearForNewSession() {
        GATES.clear();
        AEGIS.clear();
        CHAINS.clear();
    }

    /** How many pieces of the set the local player wears, for the tooltip. */
    public static int wornByViewer() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? 0 : KingOfHeroes.worn(player);
    }

    /** Once per client tick: sounds and sparks that fall due, expiry, and the motes. */
    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            fresh(null);
            return;
        }
        fresh(minecraft.level);
        if (minecraft.isPaused()) {
            return;
        }
        clock++;

        for (Iterator<Gate> it = GATES.iterator(); it.hasNext(); ) {
            Gate gate = it.next();
            long t = clock - gate.at;
            int last = gate.plan.ends;
            for (int land : gate.plan.lands) {
                last = Math.max(last, land);
            }
            // Kept until the last gate has closed and the last landing star has faded.
            if (t > last + FADE) {
                it.remove();
            } else {
                due(minecraft, gate, t);
            }
        }

        for (Iterator<Map.Entry<Integer, Aegis>> it = AEGIS.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Aegis> entry = it.next();
            Aegis aegis = entry.getValue();
            // A ward whose end never arrived, or whose wearer is gone, fades on its own.
            if (aegis.endAt < 0 && (minecraft.level.getEntity(entry.getKey()) == null
                    || aegis.ticks > 0 && clock - aegis.at > aegis.ticks + 40)) {
                aegis.endAt = clock;
            }
            if (aegis.endAt >= 0 && clock - aegis.endAt > FADE) {
                it.remove();
            }
        }

        for (Iterator<Map.Entry<Integer, Chain>> it = CHAINS.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Chain> entry = it.next();
            Chain chain = entry.getValue();
            Entity target = minecraft.level.getEntity(entry.getKey());
            if (clock < chain.end && (target == null || !target.isAlive())) {
                chain.end = clock;
            }
            Vec3 at = target != null ? ExcaliburVisuals.middle(target) : null;
            if (at != null && clock - chain.at == (long) GROW && clock < chain.end) {
                play(CHAINS_BIND, SoundEvents.CHAIN_HIT, at, 1f, 0.7f);
            }
            if (at != null && clock == chain.end) {
                play(CHAINS_BREAK, SoundEvents.CHAIN_BREAK, at, 1f, 0.9f);
                sparks(minecraft, at, null, 10, 0.25f);
            }
            if (clock > chain.end + FADE) {
                it.remove();
            }
        }

        double motes = ClientConfig.kingOfHeroesMotes() * ClientConfig.particleDensity();
        if (motes > 0) {
            RandomSource random = minecraft.level.random;
            for (Player player : minecraft.level.players()) {
                if (player.isAlive() && !player.isInvisible() && KingOfHeroes.whole(player)
                        && random.nextFloat() < 0.06f * motes) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    double out = 0.4 + random.nextDouble() * 0.4;
                    ExcaliburVisuals.mote(minecraft, player.getX() + Math.cos(angle) * out,
                            player.getY() + 0.1 + random.nextDouble() * player.getBbHeight(),
                            player.getZ() + Math.sin(angle) * out, 0.01 + random.nextDouble() * 0.01);
                }
            }
        }
    }

    /** The sounds and sparks of a volley that fall on tick t after its opening. */
    private static void due(Minecraft minecraft, Gate gate, long t) {
        GateOfBabylon.Plan plan = gate.plan;
        RandomSource random = minecraft.level.random;
        for (int i = 0; i < plan.portals.length; i++) {
            if (t == plan.opens[i]) {
                play(PORTAL_OPEN, SoundEvents.BEACON_ACTIVATE, plan.portals[i], 0.7f, 1.4f + random.nextFloat() * 0.2f);
                sparks(minecraft, plan.portals[i], plan.faces[i], 6, 0.15f);
            }
        }
        for (int j = 0; j < plan.lands.length; j++) {
            if (t == plan.leaves[j]) {
                play(WEAPON_LAUNCH, SoundEvents.ARROW_SHOOT, plan.portals[plan.from[j]], 0.9f, 0.6f + random.nextFloat() * 0.2f);
            }
            if (t == plan.lands[j]) {
                play(WEAPON_IMPACT, SoundEvents.ANVIL_LAND, plan.aim, 0.4f, 1.5f + random.nextFloat() * 0.2f);
                sparks(minecraft, plan.aim, null, 9, 0.3f);
            }
        }
    }

    /** Holds the local player still while chains that freeze are on it. */
    public static void onInput(LocalPlayer player, Input input) {
        Chain chain = CHAINS.get(player.getId());
        if (chain != null && chain.still && clock < chain.end) {
            input.jumping = input.up = input.down = input.left = input.right = false;
            input.forwardImpulse = input.leftImpulse = 0;
        }
    }

    /** Draws every gate, ward and chain relative to the camera in one batch. */
    public static void render(PoseStack pose, Camera camera, float partial) {
        Minecraft minecraft = Minecraft.getInstance();
        float effects = (float) ClientConfig.kingOfHeroesEffects();
        if (minecraft.level == null || effects <= 0 || ShaderCompat.isShadowPass()
                || GATES.isEmpty() && AEGIS.isEmpty() && CHAINS.isEmpty()) {
            return;
        }
        Vec3 eye = camera.getPosition();
        float time = clock + partial;
        int quality = switch (ClientConfig.kingOfHeroesQuality()) {
            case "LOW" -> 0;
            case "MEDIUM" -> 1;
            default -> 2;
        };
        PAINT.begin(camera.getLeftVector(), camera.getUpVector());
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        KingWeapons weapons = KingWeapons.get();
        VertexConsumer blades = null;

        int portalsLeft = PORTALS[quality];
        int weaponsLeft = WEAPONS[quality];
        for (int g = GATES.size() - 1; g >= 0; g--) {
            GateOfBabylon.Plan plan = GATES.get(g).plan;
            float t = time - GATES.get(g).at;
            int shown = Math.min(plan.portals.length, portalsLeft);
            for (int i = 0; i < shown; i++) {
                float open = Mth.clamp((t - plan.opens[i]) / GROW, 0, 1) * Mth.clamp((plan.closes[i] - t) / GROW, 0, 1);
                if (open > 0) {
                    portalsLeft--;
                    portal(plan.portals[i].subtract(eye), plan.faces[i], open, t, effects);
                }
            }
            for (int j = 0; j < plan.lands.length && shown > 0 && weaponsLeft > 0; j++) {
                int p = plan.from[j] % shown;
                Vec3 start = plan.portals[p];
                Vec3 face = plan.faces[p];
                float out = plan.opens[p] + GROW;
                if (t >= plan.lands[j]) {
                    // A star where the weapon struck, fading.
                    float fade = 1 - (t - plan.lands[j]) / FADE;
                    Vec3 at = plan.aim.subtract(eye);
                    PAINT.billboard(KingPaint.Sheet.STAR, (float) at.x, (float) at.y, (float) at.z,
                            0.3f + 0.6f * fade, t * 0.2f, 1f, 0.9f, 0.6f, effects * fade);
                    continue;
                }
                if (t < out) {
                    continue;
                }
                weaponsLeft--;
                float length = weapons != null ? weapons.length(plan.kinds[j]) : 1.2f;
                float peek = length * 0.45f;
                double reach = plan.aim.distanceTo(start);
                // The tip peeks out of its portal until the weapon leaves, then the tip flies to the aim.
                double ahead = t < plan.leaves[j]
                        ? peek * Mth.clamp((t - out) / Math.max(1f, plan.leaves[j] - out), 0, 1)
                        : Mth.lerp((t - plan.leaves[j]) / (float) (plan.lands[j] - plan.leaves[j]), peek, reach);
                Vec3 tip = start.add(face.scale(ahead)).subtract(eye);
                Vector3f[] axes = axes(face);
                if (weapons != null) {
                    if (blades == null) {
                        blades = buffers.getBuffer(RenderType.entityCutoutNoCull(KingWeapons.TEXTURE));
                    }
                    // The part still behind the portal is clipped away.
                    weapons.draw(blades, pose.last(), plan.kinds[j],
                            (float) (tip.x - face.x * length), (float) (tip.y - face.y * length), (float) (tip.z - face.z * length),
                            (float) face.x, (float) face.y, (float) face.z,
                            axes[0].x, axes[0].y, axes[0].z, axes[1].x, axes[1].y, axes[1].z,
                            (float) (length - ahead), 1f, LIGHT);
                }
                PAINT.billboard(KingPaint.Sheet.GLOW, (float) tip.x, (float) tip.y, (float) tip.z,
                        0.25f, 0, 1f, 0.85f, 0.45f, effects * 0.8f);
                if (t >= plan.leaves[j]) {
                    Vec3 tail = start.add(face.scale(Math.max(0, ahead - 3))).subtract(eye);
                    PAINT.streak(KingPaint.Sheet.TRAIL, (float) tail.x, (float) tail.y, (float) tail.z,
                            (float) tip.x, (float) tip.y, (float) tip.z, 0.08f, 0, 1, 1f, 0.8f, 0.35f, effects * 0.7f);
                }
            }
        }

        for (Map.Entry<Integer, Aegis> entry : AEGIS.entrySet()) {
            Entity wearer = minecraft.level.getEntity(entry.getKey());
            if (wearer != null) {
                aegis(entry.getValue(), wearer, eye, time, partial, effects, quality);
            }
        }

        int strandsLeft = STRANDS[quality];
        for (Map.Entry<Integer, Chain> entry : CHAINS.entrySet()) {
            Entity target = minecraft.level.getEntity(entry.getKey());
            if (target != null && strandsLeft > 0) {
                strandsLeft -= chains(entry.getValue(), target, eye, time, partial, effects, quality, strandsLeft);
            }
        }

        if (!PAINT.empty()) {
            PAINT.flush(pose.last(), buffers);
        }
        buffers.endBatch();
    }

    /** One open portal: layered discs facing the aim, turning against each other. */
    private static void portal(Vec3 at, Vec3 face, float open, float t, float effects) {
        Vector3f[] axes = axes(face);
        float x = (float) at.x, y = (float) at.y, z = (float) at.z;
        float size = GateOfBabylon.PORTAL_RADIUS * open;
        float spin = t * 0.05f;
        PAINT.plate(KingPaint.Sheet.DISC, x, y, z, axes[0], axes[1], size * 0.8f, -spin, 1f, 0.85f, 0.45f, effects * open * 0.9f);
        PAINT.plate(KingPaint.Sheet.MIDDLE, x, y, z, axes[0], axes[1], size, spin * 1.5f, 1f, 0.78f, 0.3f, effects * open);
        PAINT.plate(KingPaint.Sheet.OUTER, x, y, z, axes[0], axes[1], size * 1.25f, spin * 0.7f, 1f, 0.7f, 0.25f, effects * open * 0.7f);
        PAINT.plate(KingPaint.Sheet.RING, x, y, z, axes[0], axes[1], size * 1.4f, -spin * 2, 1f, 0.9f, 0.6f, effects * open * 0.5f);
    }

    /** The ward: a turning shell of hex plates round the wearer, a band at its feet, and a star and
     *  crack where it was last struck. */
    private static void aegis(Aegis aegis, Entity wearer, Vec3 eye, float time, float partial, float effects, int quality) {
        float fade = aegis.endAt < 0 ? Mth.clamp((time - aegis.at) / GROW, 0, 1)
                : Mth.clamp(1 - (time - aegis.endAt) / FADE, 0, 1);
        if (fade <= 0) {
            return;
        }
        float x = (float) (Mth.lerp(partial, wearer.xo, wearer.getX()) - eye.x);
        float y = (float) (Mth.lerp(partial, wearer.yo, wearer.getY()) - eye.y);
        float z = (float) (Mth.lerp(partial, wearer.zo, wearer.getZ()) - eye.z);
        float tall = wearer.getBbHeight();
        float around = radius(wearer);
        // The shell round the camera's own first-person wearer is kept faint.
        float alpha = effects * fade * (ExcaliburVisuals.firstPerson(wearer) ? 0.3f : 1f);
        int plates = PLATES[quality];
        float half = Mth.PI * around / plates;
        int rows = Math.max(1, Mth.ceil(tall / (2 * half)));
        Vector3f up = new Vector3f(0, 1, 0);
        for (int i = 0; i < plates; i++) {
            float angle = i * Mth.TWO_PI / plates + time * 0.02f;
            float nx = Mth.cos(angle), nz = Mth.sin(angle);
            Vector3f side = new Vector3f(-nz, 0, nx);
            // Rows of plates, as tall as they are wide, stacked to the wearer's height.
            for (int row = 0; row < rows; row++) {
                PAINT.plate(HEXES[quality], x + nx * around, y + half * (1 + 2 * row), z + nz * around,
                        side, up, half, 0, 1f, 0.82f, 0.4f, alpha * 0.5f);
            }
            PAINT.plate(KingPaint.Sheet.BAND, x + nx * around, y + 0.1f, z + nz * around,
                    side, up, half, 0, 1f, 0.75f, 0.3f, alpha * 0.4f);
        }
        float since = time - aegis.hitAt;
        if (since < 10) {
            float flash = 1 - since / 10;
            Vec3 hit = aegis.hit;
            float hx = x + (float) hit.x * around, hy = y + tall * 0.5f + (float) hit.y * around, hz = z + (float) hit.z * around;
            PAINT.billboard(KingPaint.Sheet.STAR, hx, hy, hz, 0.4f + 0.6f * flash, 0.3f, 1f, 0.95f, 0.8f, alpha * flash);
            if (hit.lengthSqr() > 1.0e-4) {
                Vector3f[] axes = axes(hit);
                PAINT.plate(KingPaint.Sheet.CRACK, hx, hy, hz, axes[0], axes[1], 0.6f, 0, 1f, 0.9f, 0.6f, alpha * flash);
            }
        }
    }

    /** Enkidu's strands: from anchors on the wearer's side they reach into the target, stay while it is
     *  bound and fade once it breaks free. Returns how many strands were drawn. */
    private static int chains(Chain chain, Entity target, Vec3 eye, float time, float partial, float effects,
                              int quality, int most) {
        float age = time - chain.at;
        float fade = time <= chain.end ? 1 : Mth.clamp(1 - (time - chain.end) / FADE, 0, 1);
        if (fade <= 0) {
            return 0;
        }
        float reach = Mth.clamp(age / GROW, 0, 1);
        float alpha = effects * fade;
        float x = (float) (Mth.lerp(partial, target.xo, target.getX()) - eye.x);
        float y = (float) (Mth.lerp(partial, target.yo, target.getY()) - eye.y);
        float z = (float) (Mth.lerp(partial, target.zo, target.getZ()) - eye.z);
        float tall = target.getBbHeight();
        // The anchors fan out on the side the wearer struck from.
        float toward = (float) Mth.atan2(-chain.way.z, -chain.way.x);
        int strands = Math.min(chain.strands, most);
        for (int s = 0; s < strands; s++) {
            float angle = toward + ((s + 0.5f) / strands - 0.5f) * 3.5f + (noise(chain.seed, s * 2) - 0.5f) * 0.4f;
            float ax = x + Mth.cos(angle) * 3f, ay = y + 0.2f + 1.8f * noise(chain.seed, s * 2 + 1), az = z + Mth.sin(angle) * 3f;
            float bx = x, by = y + tall * (0.3f + 0.4f * noise(chain.seed + 7, s)), bz = z;
            float tx = Mth.lerp(reach, ax, bx), ty = Mth.lerp(reach, ay, by), tz = Mth.lerp(reach, az, bz);
            float length = Mth.sqrt((tx - ax) * (tx - ax) + (ty - ay) * (ty - ay) + (tz - az) * (tz - az));
            int links = Math.max(1, Mth.ceil(length / LINK[quality]));
            for (int k = 0; k < links; k++) {
                float from = (float) k / links, to = (float) (k + 1) / links;
                float fx = Mth.lerp(from, ax, tx), fy = Mth.lerp(from, ay, ty), fz = Mth.lerp(from, az, tz);
                float ex = Mth.lerp(to, ax, tx), ey = Mth.lerp(to, ay, ty), ez = Mth.lerp(to, az, tz);
                PAINT.streak(KingPaint.Sheet.CHAIN_LIT, fx, fy, fz, ex, ey, ez, 0.07f, 0, 1, 1f, 0.85f, 0.5f, alpha);
                PAINT.streak(KingPaint.Sheet.CHAIN_GLOW, fx, fy, fz, ex, ey, ez, 0.14f, 0, 1, 1f, 0.8f, 0.4f, alpha * 0.7f);
            }
            Vector3f[] axes = axes(new Vec3(bx - ax, by - ay, bz - az));
            PAINT.plate(KingPaint.Sheet.RING, ax, ay, az, axes[0], axes[1], 0.3f, age * 0.1f, 1f, 0.85f, 0.45f, alpha * 0.8f);
        }
        if (chain.still) {
            PAINT.plate(KingPaint.Sheet.RING, x, y + tall * 0.5f, z, new Vector3f(1, 0, 0), new Vector3f(0, 0, 1),
                    target.getBbWidth() * 0.9f + 0.3f, age * 0.08f, 1f, 0.85f, 0.45f, alpha * reach * 0.7f);
        }
        return strands;
    }

    /** A right and an up axis square to the given way; straight up or down falls back to x. */
    private static Vector3f[] axes(Vec3 way) {
        Vector3f forward = new Vector3f((float) way.x, (float) way.y, (float) way.z).normalize();
        Vector3f right = new Vector3f(forward).cross(0, 1, 0);
        if (right.lengthSquared() < 1.0e-6f) {
            right.set(1, 0, 0);
        }
        right.normalize();
        return new Vector3f[] {right, new Vector3f(right).cross(forward)};
    }

    /** A hash of seed and step in [0, 1), so every watcher lays the chains out alike. */
    private static float noise(int seed, int step) {
        int h = seed * 0x9E3779B1 + step * 0x85EBCA77;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        return (h & 0xFFFF) / 65536f;
    }

    private static float radius(Entity entity) {
        return Math.max(0.8f, entity.getBbWidth() * 1.4f);
    }

    /** Plays at the configured volume of its slot, carried as far as the sound range says. */
    private static void play(int slot, SoundEvent sound, Vec3 at, float volume, float pitch) {
        float scaled = volume * (float) (ClientConfig.kingOfHeroesVolume(slot) * ClientConfig.kingOfHeroesSoundRange());
        if (scaled > 0.01f) {
            Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, SoundSource.PLAYERS,
                    scaled, pitch, RandomSource.create(), at.x, at.y, at.z));
        }
    }

    /** A spray of sparks, leaning along way when given, scaled by the King of Heroes particle settings. */
    private static void sparks(Minecraft minecraft, Vec3 at, Vec3 way, int count, float speed) {
        ExcaliburVisuals.spray(minecraft.level, at, way,
                (float) (count * ClientConfig.kingOfHeroesParticles() * ClientConfig.particleDensity()), speed, 0f);
    }
}
