// Stand-in for Iron's Spells 'n Spellbooks: a cast animation by id.
package io.redspace.ironsspellbooks.api.util;

import net.minecraft.resources.ResourceLocation;

public class AnimationHolder {
    private static final AnimationHolder NONE = new AnimationHolder(null, true, false);
    public final ResourceLocation id;
    public final boolean playOnce;
    public final boolean animatesLegs;

    public AnimationHolder(ResourceLocation id, boolean playOnce, boolean animatesLegs) {
        this.id = id;
        this.playOnce = playOnce;
        this.animatesLegs = animatesLegs;
    }

    public static AnimationHolder none() { return NONE; }
}
