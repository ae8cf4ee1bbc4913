/*
 * A hitbox the Titan moves each tick through follow, which picks the standing layout, the fallen
 * layout or none from the Titan's phase and the ticks since that phase began. It marks the part
 * solid, resizes it only when the chosen layout changes, and places it at that layout's offset, or
 * at the Titan's own position while no layout applies. hurt forwards damage to the parent and is
 * treats the parent as this part. No data is synced or saved.
 */
package com.oblelin.entity;

import com.oblelin.titan.RiddenTitan;
import com.oblelin.titan.TitanShape;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * An invisible hitbox stuck to one part of the Titan.
 *
 * <p>It keeps no health of its own: every hit is handed to the Titan.
 * <p>Its size and position follow the Titan's phase; while no layout applies it is not solid.
 */
public class TitanPart<T extends Entity & RiddenTitan> extends PartEntity<T> {

    /**
     * The size of one part and where it hangs: {@code left}, {@code up} and {@code back} of the
     * Titan's position, in blocks.
     */
    public record Layout(float width, float height, double left, double up, double back) {}

    /** Used while the part is not solid: a tiny box at the Titan's own position. */
    private static final Layout NONE = new Layout(0.1F, 0.1F, 0.0, 0.0, 0.0);

    /**
     * Tick counts measured from the phase start: the fallen layout applies from fallenFrom while
     * DYING, no layout from releasedFrom on, and the standing layout from standsFrom on while
     * FORMING.
     */
    private final long fallenFrom;
    private final long releasedFrom;
    private final long standsFrom;

    private final Layout standing;
    private final Layout fallen;

    private EntityDimensions size = EntityDimensions.scalable(NONE.width(), NONE.height());
    private Layout current = NONE;
    private boolean solid;

    public TitanPart(T parent, long fallenFrom, long releasedFrom, long standsFrom, Layout standing, Layout fallen) {
        super(parent);
        this.fallenFrom = fallenFrom;
        this.releasedFrom = releasedFrom;
        this.standsFrom = standsFrom;
        this.standing = standing;
        this.fallen = fallen;
        // Applies the initial tiny NONE box, since follow has not yet chosen a layout.
        refreshDimensions();
    }

    public void follow(T titan) {
        // Ticks since the current phase began; it is used for every phase, not just DYING.
        // Example: game time 1200 and phaseAt 1150 give 50.
        long phaseAge = titan.level().getGameTime() - titan.phaseAt();
        Layout wanted = switch (titan.phase()) {
            case FORMING -> phaseAge >= standsFrom ? standing : null;
            case ALIVE -> standing;
            case DYING -> {
                // With fallenFrom 20 and releasedFrom 80, ticks 0 to 19 give no layout, 20 to 79
                // give fallen, and 80 onward give none again.
                if (phaseAge >= releasedFrom) {
                    yield null;
                } else {
                    yield phaseAge >= fallenFrom ? fallen : null;
                }
            }
            case BITING, CORPSE -> null;
        };

        solid = wanted != null;
        // A reference comparison, so the size is rebuilt and refreshDimensions runs only on a
        // switch of layout; when the part stops being solid, current and size keep their last
        // values.
        if (solid && wanted != current) {
            current = wanted;
            size = EntityDimensions.scalable(wanted.width(), wanted.height());
            refreshDimensions();
        }
        Layout at = solid ? current : NONE;
        Vec3 spot = TitanShape.pointAt(titan.position(), titan.getYRot(), at.left(), at.up(), at.back());
        setPos(spot.x, spot.y, spot.z);
        // Setting the previous-tick positions equal to the new spot means the part shows no motion
        // between ticks and jumps along with the Titan.
        this.xo = this.xOld = spot.x;
        this.yo = this.yOld = spot.y;
        this.zo = this.zOld = spot.z;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return size;
    }

    @Override
    public boolean canBeCollidedWith() {
        // A part that is not solid never collides.
        return solid && getParent().canBeCollidedWith();
    }

    @Override
    public boolean isPickable() {
        // Always pickable, even while not solid, so ray picks can still find it.
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The part's own invulnerability is checked before the hit is handed to the Titan.
        if (isInvulnerableTo(source)) {
            return false;
        }
        return getParent().hurt(source, amount);
    }

    @Override
    public boolean is(Entity entity) {
        return this == entity || getParent() == entity;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) { }

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) { }
}
