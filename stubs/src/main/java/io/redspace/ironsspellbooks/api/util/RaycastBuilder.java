// Stand-in for Iron's Spells 'n Spellbooks: a look-ray query from an entity.
package io.redspace.ironsspellbooks.api.util;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class RaycastBuilder {
    private final Level level;
    private final LivingEntity origin;
    private float range = 32;
    private boolean checkForBlocks;

    private RaycastBuilder(Level level, LivingEntity origin) {
        this.level = level;
        this.origin = origin;
    }

    public static RaycastBuilder begin(Level level, LivingEntity origin) { return new RaycastBuilder(level, origin); }

    public RaycastBuilder range(float range) { this.range = range; return this; }

    public RaycastBuilder checkForBlocks(boolean check) { this.checkForBlocks = check; return this; }

    public HitResult build() { return Utils.raycastForEntity(level, origin, range, checkForBlocks, 0); }
}
