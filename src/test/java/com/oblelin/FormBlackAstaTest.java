/*
 * Drives the Black Asta form through a test host, where Host.player makes a server player,
 * Host.tick advances the server and Host.cast reports whether a spell went off. inForm prepares
 * every test: it equips the grimoire, checks that a move is refused before the form exists, casts
 * black_asta and waits out its cast. The tests then check the spell bar swap and release, that
 * each move hurts a dummy placed in front, and the third-hit bonus. Each test stands at its own x
 * coordinate (4000, 4200, 4400).
 */
package com.oblelin;

import static org.junit.jupiter.api.Assertions.*;

import com.oblelin.entity.BlackAstaFormEntity;
import com.oblelin.entity.BlackAstaLogic;
import com.oblelin.entity.BlackDividerWallEntity;
import com.oblelin.registry.ModItems;
import io.redspace.ironsspellbooks.api.magic.SpellSelectionManager;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.CuriosStandIn;

class FormBlackAstaTest {
    /** A player wearing the grimoire who has cast the form and waited out its cast. */
    private static ServerPlayer inForm(String name, int x) {
        ServerPlayer player = Host.player(name, x, 0);
        // The equip must succeed, or every later assertion would be testing a player without the
        // grimoire.
        assertTrue(CuriosStandIn.equip(player, new ItemStack(ModItems.ANTI_MAGIC_GRIMOIRE.get())));
        // One tick passes after equipping and before any cast.
        Host.tick(1);
        assertFalse(Host.cast(player, "black_slash", 1), "moves need the form");
        assertTrue(Host.cast(player, "black_asta", 1));
        Host.tick(80);
        // A non-null active form is the precondition every test relies on.
        assertNotNull(BlackAstaLogic.activeFormOf(player));
        return player;
    }

    @Test
    void formReplacesTheBarAndReleaseLeavesTired() {
        ServerPlayer player = inForm("FormAsta1", 4000);
        BlackAstaFormEntity form = BlackAstaLogic.activeFormOf(player);
        // Vanilla player attack damage is 1.0, so anything higher shows the form added to it.
        assertTrue(player.getAttributeValue(Attributes.ATTACK_DAMAGE) > 1.0);
        List<String> bar = new SpellSelectionManager(player).getAllSpells().stream()
                .map(option -> option.spellData.getSpell().getSpellResource().getPath()).toList();
        // The bar must hold exactly these five moves in this order, with the player's other spells
        // gone.
        assertEquals(List.of("black_divider", "black_meteorite", "bull_thrust", "black_slash", "black_asta_release"), bar);
        assertFalse(Host.cast(player, "hollow_purple", 1), "only moves in the form");
        assertTrue(Host.cast(player, "black_asta_release", 1));
        // Release leaves the form in place in a releasing phase rather than removing it at once.
        assertTrue(form.isReleasing());
        Host.tick(200);
        // After 200 ticks even formOf, not just activeFormOf, is null, and the slowness left
        // behind is the tiredness.
        assertNull(BlackAstaLogic.formOf(player));
        assertTrue(player.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        Host.logout(player);
    }

    /** Casts a move and ticks until it is done; true if the dummy placed {@code ahead} blocks in front was hurt. */
    private static boolean hurtsAhead(ServerPlayer player, String move, double ahead, int ticks) {
        // The move name goes into the login name, so each call in one test gets a distinct dummy.
        ServerPlayer dummy = Host.server().login("FormDummy" + move);
        // With yaw 0 a player faces +z, so a positive ahead puts the dummy straight in front at y
        // 64.
        dummy.moveTo(player.getX(), 64, player.getZ() + ahead, 0, 0);
        float full = dummy.getHealth();
        assertTrue(Host.cast(player, move, 1), move);
        Host.tick(ticks);
        Host.logout(dummy);
        // Health is read after logout from the same object, compared with the value taken before
        // the cast.
        return dummy.getHealth() < full;
    }

    @Test
    void movesHitWhatIsInFront() {
        ServerPlayer player = inForm("FormAsta2", 4200);
        assertTrue(hurtsAhead(player, "black_divider", 3, 70), "divider cut");
        assertFalse(Host.level().getEntitiesOfClass(BlackDividerWallEntity.class, player.getBoundingBox().inflate(20)).isEmpty());
        assertTrue(hurtsAhead(player, "black_slash", 8, 30), "slash");
        // Pitch 15 tilts the view slightly down before the meteorite; starting at z 0.5, the later
        // z > 3 check shows a forward leap.
        player.moveTo(4200.5, 64, 0.5, 0, 15);
        assertTrue(hurtsAhead(player, "black_meteorite", 6, 40), "meteorite");
        assertTrue(player.position().z > 3, "leapt");
        // Yaw 180 faces -z, which is why the thrust dummy sits at -4.
        player.setYRot(180);
        assertTrue(hurtsAhead(player, "bull_thrust", -4, 60), "thrust");
        Host.logout(player);
    }

    @Test
    void thirdHitSmashesAndSplashesAndLeapsTakeNoFall() {
        ServerPlayer player = inForm("FormAsta3", 4400);
        ServerPlayer target = Host.server().login("FormAsta3Target");
        target.moveTo(4400.5, 64, 2, 0, 0);
        // 100 health keeps the target alive through three hits so each loss can be measured.
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        target.setHealth(100);
        ServerPlayer near = Host.server().login("FormAsta3Near");
        float[] taken = new float[3];
        for (int i = 0; i < 3; i++) {
            // Twelve ticks before every swing; the first two swings must deal equal damage, so the
            // wait has to leave each swing equally charged.
            Host.tick(12);
            float before = target.getHealth();
            near.moveTo(target.getX() + 1, 64, target.getZ(), 0, 0);
            player.attack(target);
            taken[i] = before - target.getHealth();
        }
        assertEquals(taken[0], taken[1], 0.01f);
        // The third hit deals 1.6 times the first: a first hit of 5 means 8 on the third.
        assertEquals(taken[0] * 1.6f, taken[2], 0.01f);
        assertTrue(near.getHealth() < near.getMaxHealth(), "splash");
        assertTrue(Host.cast(player, "black_meteorite", 1));
        Host.tick(2);
        float health = player.getHealth();
        // A 20-block fall with multiplier 1 must cost nothing two ticks after the meteorite leap.
        player.causeFallDamage(20, 1, player.damageSources().fall());
        assertEquals(health, player.getHealth());
        Host.logout(target);
        Host.logout(near);
        Host.logout(player);
    }
}
