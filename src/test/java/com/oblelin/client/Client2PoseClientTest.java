/*
 * Checks that spells and held items play the right clips on the local player's animation layers,
 * and that PoseLock fixes the right arm against another layer. playing() follows a named layer
 * through any nested ModifierLayers to its keyframe player and returns that player's clip; clip()
 * fetches the registered clip, and assertSame compares the two by identity. Turn is a test layer
 * that adds 1 to the right arm's X rotation while on. rightArm() reads the combined right-arm
 * rotation from the player's whole layer stack. The test runs four phases in order: poses from
 * spells, the Black form, the titan bite and the held weapons, with back() and at() between them.
 */
package com.oblelin.client;

import static com.oblelin.client.Client2InputClientTest.at;
import static com.oblelin.client.Client2InputClientTest.back;
import static com.oblelin.client.Client2InputClientTest.hold;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelin.Host;
import com.oblelin.ObleLinCommon;
import com.oblelin.entity.BlackAstaLogic;
import com.oblelin.registry.ModItems;
import com.oblelin.titan.RiddenTitan;
import com.oblelin.titan.TitanPhase;
import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;
import io.redspace.ironsspellbooks.IronsSpellbooksStandIn;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.CuriosStandIn;

/** Job 54: the poses play their clips on the local player's animation layers; PoseLock holds the arms. */
class Client2PoseClientTest {

    /** The clip the named layer of the local player plays, through its modifier layers. */
    static KeyframeAnimation playing(String layer) {
        // The layer is looked up in the player's associated data under the mod's id for the given
        // name.
        IAnimation animation = PlayerAnimationAccess.getPlayerAssociatedData(Minecraft.getInstance().player).get(ObleLinCommon.id(layer));
        while (animation instanceof ModifierLayer<?> modifiers) animation = modifiers.getAnimation();
        // Null when the layer is missing or does not end in a keyframe player, so callers can wait
        // until it becomes non-null.
        return animation instanceof KeyframeAnimationPlayer player ? player.getData() : null;
    }

    static KeyframeAnimation clip(String name) {
        return PlayerAnimationRegistry.getAnimation(ObleLinCommon.id(name));
    }

    static void until(BooleanSupplier done, int ticks) {
        // Stops as soon as done is true, so it waits anything from zero ticks up to the given
        // number.
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) Host.tick(1);
    }

    static void cast(ServerPlayer viewer, String spell) {
        // Mana is set to 10,000 before each cast, so repeated casts in one test never run short.
        MagicData.getPlayerMagicData(viewer).setMana(10_000);
        assertTrue(Host.cast(viewer, spell, 1), spell);
    }

    /** Another layer, between the lock's two, that turns the right arm while on. */
    static final class Turn implements IAnimation {
        boolean on;

        @Override
        public boolean isActive() {
            return on;
        }

        @Override
        public Vec3f get3DTransform(String part, TransformType type, float delta, Vec3f value) {
            // Only the right arm's rotation changes, X plus 1; every other part and transform type
            // passes through unchanged.
            return part.equals("rightArm") && type == TransformType.ROTATION ? new Vec3f(value.getX() + 1, value.getY(), value.getZ()) : value;
        }

        @Override
        public void setupAnim(float delta) {}
    }

    static float rightArm() {
        // The input is a zero vector at delta 0, so the result is just what the active layers add;
        // with only Turn on it is 1.
        return PlayerAnimationAccess.getPlayerAnimLayer(Minecraft.getInstance().player)
                .get3DTransform("rightArm", TransformType.ROTATION, 0, new Vec3f(0, 0, 0)).getX();
    }

    @Test
    void posesPlayTheirClipsAndPoseLockHoldsTheArms() {
        ServerPlayer viewer = at(16400);
        var mc = Minecraft.getInstance();
        Turn turn = new Turn();
        try {
            cast(viewer, "geppo");
            // The Geppo cast must finish before the jump, so the kick comes from the jump and not
            // from the cast.
            until(() -> !MagicData.getPlayerMagicData(viewer).isCasting(), 40);
            Host.tick(1);
            Client2InputClientTest.press(mc.options.keyJump);
            KeyframeAnimation kick = playing("geppo_kicks");
            // Either of the two forward clips passes.
            assertTrue(kick != null && (kick == clip("geppo_forward_a") || kick == clip("geppo_forward_b")), "Geppo kick");

            cast(viewer, "rasengan");
            until(() -> playing("rasengan_hold") != null, 80);
            assertSame(clip("rasengan_hold"), playing("rasengan_hold"), "Rasengan hold");
            // The Rasengan cast is cancelled so it does not carry over into the Black form check.
            IronsSpellbooksStandIn.cancelCast(viewer);

            assertTrue(CuriosStandIn.equip(viewer, new ItemStack(ModItems.ANTI_MAGIC_GRIMOIRE.get())));
            cast(viewer, "black_asta");
            until(() -> playing("black_asta_form") != null, 120);
            // Right after the form starts, its layer plays the cast clip; the next wait expects it
            // to move on to the idle clip.
            assertSame(clip("black_asta_cast"), playing("black_asta_form"), "Black form cast");
            until(() -> playing("black_asta_form") == clip("black_asta_idle"), 120);
            assertSame(clip("black_asta_idle"), playing("black_asta_form"), "Black form idle");
            BlackAstaLogic.cancel(viewer);
            // back() before the titan phase clears the grimoire, the form and the mobs, and resets
            // the viewer.
            back(viewer);

            at(16400);
            assertTrue(CuriosStandIn.equip(viewer, new ItemStack(ModItems.ATTACK_TITAN_SERUM.get())));
            cast(viewer, "titan_transformation");
            RiddenTitan titan = (RiddenTitan) viewer.getVehicle();
            until(() -> playing("attack_titan_pose") != null, 40);
            // While the pose layer first plays, the titan must still be in the BITING phase,
            // matching the bite clip.
            assertEquals(TitanPhase.BITING, titan.phase());
            assertSame(clip("attack_titan_bite"), playing("attack_titan_pose"), "titan bite");
            until(() -> titan.phase() == TitanPhase.ALIVE, 400);
            Client2InputClientTest.leave(viewer, titan);
            back(viewer);

            at(16400);
            hold(viewer, new ItemStack(ModItems.EXCALIBUR.get()));
            until(() -> playing("excalibur_hold") != null, 20);
            assertSame(clip("excalibur_hold"), playing("excalibur_hold"), "Excalibur ready");

            // Added at priority 0, then switched on, so rightArm() reads 1 while only Turn changes
            // the arm.
            PlayerAnimationAccess.getPlayerAnimLayer(mc.player).addAnimLayer(0, turn);
            turn.on = true;
            assertEquals(1, rightArm(), 1e-6, "the other layer turns the arm");
            hold(viewer, new ItemStack(ModItems.CRESCENT_ROSE.get()));
            Client2InputClientTest.press(mc.options.keyAttack);
            // Once the rose is held and attack is pressed, Turn's +1 no longer shows in the
            // result.
            assertEquals(0.0001, rightArm(), 1e-6, "held at the pose from under the other layers");
        } finally {
            // The layer stays in the player's stack after the test, so switching it off keeps it
            // from affecting later tests.
            turn.on = false;
            back(viewer);
        }
    }
}
