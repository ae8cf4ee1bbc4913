/*
 * Runs once per client tick to fill ClientMagicData's targeting data with the living entity under
 * the crosshair, as a preview for a Bad Time or Gaster Blaster spell. A qualifying spell on a
 * scroll in either hand wins over the selected spell. The range each spell reports both qualifies
 * it and bounds the raycast. previewShowing records that this class wrote the targeting data, so
 * clearPreview only resets data it set itself.
 */
package com.oblelin.client;

import com.oblelin.ClientConfig;
import com.oblelin.spells.BadTimeSpell;
import com.oblelin.spells.GasterBlasterSpell;

import io.redspace.ironsspellbooks.api.magic.SpellSelectionManager;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.capabilities.magic.ClientSpellTargetingData;
import io.redspace.ironsspellbooks.item.Scroll;
import io.redspace.ironsspellbooks.player.ClientMagicData;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * While a Bad Time or Gaster Blaster spell is held on a scroll or selected, the living entity
 * under the crosshair is shown as the spell's target before casting.
 */
public final class UndertaleTargetPreview {

    /**
     * True only while the current targeting data was set here; it guards resetTargetingData so
     * targeting set elsewhere is not wiped.
     */
    private static boolean previewShowing;

    private UndertaleTargetPreview() {}

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // A missing player or level, or the preview turned off in the client config, removes any
        // preview this class left behind.
        if (player == null || mc.level == null || !ClientConfig.gasterTargetPreview()) {
            clearPreview();
            return;
        }
        // The flag is dropped without calling resetTargetingData, so after the cast clearPreview
        // leaves the cast's data alone until a new preview is set.
        if (ClientMagicData.isCasting()) {
            // A cast in progress owns the targeting data; never overwrite or reset it.
            previewShowing = false;
            return;
        }

        AbstractSpell spell = findHeldScrollSpell(player);
        // A scroll counts only if it holds one of the two spells; otherwise the selected spell is
        // tried, which may itself be null.
        if (findTargetRange(spell) <= 0.0F) {
            spell = findSelectedSpell();
        }

        // findTargetRange maps null and every other spell to 0, so this single check rules out
        // both before spell is dereferenced below.
        float range = findTargetRange(spell);
        if (range <= 0.0F) {
            clearPreview();
            return;
        }

        // The reach is the spell's own target range, so entities beyond the range it reports are
        // never previewed.
        HitResult hit = Utils.raycastForEntity(mc.level, player, range, true, 0.35F);
        if (hit instanceof EntityHitResult entityHit
                && entityHit.getEntity() instanceof LivingEntity living
                && living.isAlive()) {
            // Rewritten on every tick an entity is hit, replacing whatever target was there
            // before.
            ClientMagicData.setTargetingData(
                    new ClientSpellTargetingData(spell.getSpellId(), new UUID[]{living.getUUID()}));
            previewShowing = true;
        } else {
            // Losing a living target clears the preview at once instead of keeping the last one.
            clearPreview();
        }
    }

    /**
     * Checks hands in InteractionHand order and returns the first scroll whose first spell slot
     * holds a spell with a positive range, or null.
     */
    private static AbstractSpell findHeldScrollSpell(LocalPlayer player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof Scroll && ISpellContainer.isSpellContainer(stack)) {
                AbstractSpell spell = ISpellContainer.get(stack).getSpellAtIndex(0).getSpell();
                if (findTargetRange(spell) > 0.0F) {
                    return spell;
                }
            }
        }
        return null;
    }

    private static AbstractSpell findSelectedSpell() {
        SpellSelectionManager manager = ClientMagicData.getSpellSelectionManager();
        if (manager != null && manager.getSelectedSpellData() != null) {
            return manager.getSelectedSpellData().getSpell();
        }
        return null;
    }

    /**
     * Zero doubles as "not a preview spell"; null and all other spells end here.
     */
    private static float findTargetRange(AbstractSpell spell) {
        if (spell instanceof BadTimeSpell bad) return bad.findTargetRange();
        if (spell instanceof GasterBlasterSpell gb) return gb.findTargetRange();
        return 0.0F;
    }

    /**
     * Calling this every tick is harmless, since nothing happens once the flag is false.
     */
    private static void clearPreview() {
        if (previewShowing) {
            ClientMagicData.resetTargetingData();
            previewShowing = false;
        }
    }
}
