// Stand-in for GeckoLib: an animated block entity; its clock is the level's game time.
package software.bernie.geckolib.animatable;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface GeoBlockEntity extends GeoAnimatable {
    @Override
    default double getTick(Object blockEntity) {
        BlockEntity self = (BlockEntity) this;
        return self.getLevel() == null ? 0 : self.getLevel().getGameTime();
    }
}
