// Stand-in for Minecraft: one state of a block, holding its property values.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        this.owner = owner;
        this.values = values;
        this.definition = definition;
        Block.registerStateId(this);
    }

    public Block getBlock() { return owner; }

    public boolean is(Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) { return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag); }

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (values.get(property).equals(value)) return this;
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        BlockState state = definition.with(changed);
        if (state == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        return state;
    }

    public boolean isAir() { return owner.properties().air; }

    public boolean canBeReplaced() { return owner.properties().replaceable; }

    public boolean canOcclude() { return owner.properties().canOcclude; }

    public boolean liquid() { return owner instanceof LiquidBlock; }

    public boolean blocksMotion() { return owner.properties().hasCollision && !liquid(); }

    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

    public FluidState getFluidState() { return owner instanceof LiquidBlock liquid ? liquid.fluid() : FluidState.EMPTY; }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }

    public int getLightEmission() { return owner.properties().lightEmission.applyAsInt(this); }

    public SoundType getSoundType() { return owner.properties().soundType; }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties().mapColor; }

    public boolean isFlammable(BlockGetter level, BlockPos pos, Direction face) { return owner.properties().flammable; }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    /** Solid for drawing: occludes and fills the whole block. */
    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        // Needs one box equal to the whole unit cube, so a full block built from several boxes is
        // not solid here; Minecraft tests whether the occlusion shape as a whole fills the block.
        return canOcclude() && getShape(level, pos).toAabbs().stream().anyMatch(b -> b.equals(new AABB(0, 0, 0, 1, 1, 1)));
    }

    /** Whether a part of the collision shape covers the whole face. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // Needs a single box that spans the face; Minecraft compares the whole face of the block's
        // support shape, so boxes that cover the face together count there.
        for (AABB b : getCollisionShape(level, pos).toAabbs()) {
            boolean touches = switch (face) {
                case DOWN -> b.minY <= 0; case UP -> b.maxY >= 1; case NORTH -> b.minZ <= 0;
                case SOUTH -> b.maxZ >= 1; case WEST -> b.minX <= 0; case EAST -> b.maxX >= 1;
            };
            boolean covers = face.getAxis() == Direction.Axis.X || b.minX <= 0 && b.maxX >= 1;
            covers &= face.getAxis() == Direction.Axis.Y || b.minY <= 0 && b.maxY >= 1;
            covers &= face.getAxis() == Direction.Axis.Z || b.minZ <= 0 && b.maxZ >= 1;
            if (touches && covers) return true;
        }
        return false;
    }

    /** Lets each neighbour reshape itself against this block. */
    public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {
        for (Direction side : Direction.values()) {
            BlockPos next = pos.relative(side);
            BlockState there = level.getBlockState(next);
            if (there.isAir()) continue;
            BlockState shaped = there.updateShape(side.getOpposite(), this, level, next, pos);
            if (shaped != there) level.setBlock(next, shaped, flags & ~Block.UPDATE_SUPPRESS_DROPS);
        }
    }

    public RenderShape getRenderShape() { return owner.getRenderShape(this); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(this, level, pos, context); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public BlockState rotate(Rotation rotation) { return owner.rotate(this, rotation); }

    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moving) { owner.onPlace(this, level, pos, old, moving); }

    public void onRemove(Level level, BlockPos pos, BlockState replacement, boolean moving) {
        owner.onRemove(this, level, pos, replacement, moving);
    }

    public BlockState updateShape(Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return owner.updateShape(this, direction, neighbour, level, pos, neighbourPos);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public void attack(Level level, BlockPos pos, Player player) { owner.attack(this, level, pos, player); }

    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(this, player, level, pos); }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) { return property.getName((T) value); }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("Block{" + BuiltInRegistries.BLOCK.getKey(owner) + "}");
        if (!values.isEmpty()) {
            out.append('[');
            values.forEach((p, v) -> out.append(p.getName()).append('=').append(name(p, v)).append(','));
            out.setCharAt(out.length() - 1, ']');
        }
        return out.toString();
    }
}
