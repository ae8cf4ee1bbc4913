// Stand-in for Iron's Spells 'n Spellbooks: the id of the player animation layer casts play on.
package io.redspace.ironsspellbooks.api.spells;

import net.minecraft.resources.ResourceLocation;

public class SpellAnimations {
    public static final ResourceLocation ANIMATION_RESOURCE = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "animation");
}
