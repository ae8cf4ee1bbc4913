/*
 * Checks the client's particles against a live host. Every particle type registered in the mod's
 * namespace must spawn, send vertices within a few frames and die after its lifetime. Titan
 * corpses must not spill replayed steam when the viewer comes back after a long absence. A Hollow
 * Purple whose tracking starts in flight must have its flight sound. Each test first puts the
 * viewer at its home spot through ClientRenderClientTest.home, and the last two undo their setup
 * in finally blocks so the next test starts from an empty area.
 */
package com.oblelin.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelin.Host;
import com.oblelin.entity.HollowPurpleEntity;
import com.oblelin.registry.ModEntities;
import com.oblelin.titan.TitanPhase;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Job 48: every particle type of the mod makes a particle that is drawn, ticks and ends. */
class ClientParticleClientTest {

    @Test
    void everyProviderMakesAParticleThatRendersTicksAndDies() {
        ClientRenderClientTest.home();
        var mc = Minecraft.getInstance();
        int types = 0;
        for (ParticleType<?> type : BuiltInRegistries.PARTICLE_TYPE) {
            var id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
            if (!id.getNamespace().equals("hyper_n_hieis_shenanigans")) continue;
            types++;
            // Clearing first leaves the new particle as the only one, so index 0 is the particle
            // just added and not one left over from the previous type.
            mc.particleEngine.particles.clear();
            // The cast only works for types that are themselves ParticleOptions; any other type
            // throws ClassCastException here. The particle spawns near the home spot with a small
            // x and y velocity.
            mc.level.addParticle((ParticleOptions) type, 0.5, 65.5, 4.5, 0.02, 0.02, 0.0);
            Particle particle = mc.particleEngine.particles.isEmpty() ? null : mc.particleEngine.particles.get(0);
            assertNotNull(particle, id + " made");
            int vertices = 0;
            // At most four rounds of frame then tick. The loop stops once a frame has recorded
            // vertices for the particle's render type, or once the particle has died, in which
            // case vertices stays 0 and the assertion fails.
            for (int i = 0; i < 4 && vertices == 0 && particle.isAlive(); i++) {
                mc.frameStandIn(0.5F);
                vertices = mc.particleEngine.lastVertices.getOrDefault(particle.getRenderType(), 0);
                mc.tickStandIn();
            }
            assertTrue(vertices > 0, id + " rendered");
            // The bound i <= lifetime + 1 allows lifetime + 2 ticks, for example 22 for a lifetime
            // of 20, beyond those spent above. The loop ends as soon as the particle is dead.
            for (int i = 0; i <= particle.getLifetime() + 1 && particle.isAlive(); i++) mc.tickStandIn();
            assertFalse(particle.isAlive(), id + " ends after its lifetime");
        }
        // The exact count pins how many particle types the namespace registers, so adding or
        // removing a type means changing 54.
        assertTrue(types == 54, "54 particle types, found " + types);
    }

    /** A titan's steam, seen again after the viewer was away, goes on as before: the ticks it was away are not replayed. */
    @Test
    void titanCorpsesBackInViewDoNotReplayTheTicksTheyWereAway() {
        ServerPlayer viewer = ClientRenderClientTest.home();
        var particles = Minecraft.getInstance().particleEngine.particles;
        List<Entity> corpses = new ArrayList<>();
        for (var type : List.of(ModEntities.ATTACK_TITAN.get(), ModEntities.COLOSSAL_TITAN.get(), ModEntities.ARMORED_TITAN.get())) {
            Entity corpse = type.create(Host.level());
            // Saving, editing and reloading the tag puts each titan straight into the corpse phase
            // at phase age 0, without its living phases.
            CompoundTag tag = corpse.saveWithoutId(new CompoundTag());
            tag.putInt("Phase", TitanPhase.CORPSE.ordinal());
            tag.putLong("PhaseAge", 0);
            corpse.load(tag);
            // x = size * 11 - 10.5 gives -10.5, 0.5 and 11.5: three corpses 11 blocks apart on the
            // row z = 10.5, in front of the viewer.
            corpse.moveTo(corpses.size() * 11 - 10.5, 64, 10.5, 0, 0);
            Host.level().addFreshEntity(corpse);
            corpses.add(corpse);
        }
        try {
            // Two ticks to settle, then the particles made in two more ticks become the steady
            // baseline.
            Host.tick(2);
            particles.clear();
            Host.tick(2);
            int steady = particles.size();
            Host.floor(0, 1000, 2);
            viewer.connection.teleport(0.5, 64, 1000.5, 0, 0);
            // A hundred ticks at z ≈ 1000, far from the corpses at z = 10.5. The javadoc requires
            // that these ticks are not replayed on return.
            Host.tick(100);
            viewer.connection.teleport(0.5, 64, 0.5, 0, 0);
            particles.clear();
            Host.tick(2);
            // Passes when the baseline is non-zero and two ticks after coming back make at most
            // twice as many. For example, a baseline of 30 allows up to 60.
            assertTrue(steady > 0 && particles.size() <= 2 * steady, steady + " in two ticks before, " + particles.size() + " on coming back");
        } finally {
            // Runs on failure too, so neither the corpses nor the far position carries over into
            // later tests.
            corpses.forEach(Entity::discard);
            viewer.connection.teleport(0.5, 64, 0.5, 0, 0);
            Host.tick(2);
        }
    }

    /** A Hollow Purple the viewer first sees in flight is shown flying, not as if still held before its launch. */
    @Test
    void aHollowPurpleFirstSeenInFlightIsShownFlying() {
        ClientRenderClientTest.home();
        // The caster stands 3000 blocks east of the viewer's home spot.
        ServerPlayer caster = Host.player("LatePurple", 3000, 0);
        assertTrue(Host.cast(caster, "hollow_purple", 1));
        Host.server().tickServer();
        // Searches a 20-block box around the caster. get(0) throws if the cast made no ball.
        HollowPurpleEntity ball = Host.level().getEntitiesOfClass(HollowPurpleEntity.class, new AABB(2990, 54, -10, 3010, 74, 10)).get(0);
        try {
            // The server alone runs the charge and the launch: the viewer's client starts tracking the ball in flight.
            for (int i = 0; i < 400 && (ball.isCharging() || ball.getTravelled() < 4); i++) Host.server().tickServer();
            Host.tick(2);
            // The ball is looked up in the client level by its server id. seen is null if the
            // client never received it, and the next line then throws instead of failing the
            // assertion.
            var seen = (HollowPurpleEntity) Minecraft.getInstance().level.getEntity(ball.getId());
            assertNotNull(seen.view().flightSound, "its flight sound plays");
        } finally {
            ball.discard();
            Host.logout(caster);
            Host.tick(2);
        }
    }
}
