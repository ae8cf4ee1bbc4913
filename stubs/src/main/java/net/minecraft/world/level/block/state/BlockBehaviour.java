// Stand-in for Minecraft: what a block does; the hooks a block type overrides and its properties.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.air ? Shapes.empty() : Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? getShape(state, level, pos, context) : Shapes.empty();
    }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {}

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {}

    /** Drops the block entity when the block type changes. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        if (state.hasBlockEntity() && !state.is(replacement.getBlock())) level.removeBlockEntity(pos);
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        return state;
    }

    /** The share of the block broken per tick: the player's digging speed over the hardness; nothing when unbreakable. */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness < 0) return 0;
        // Always divides by 30; Minecraft divides by 30 only when the player has the right tool
        // for drops, and by 100 otherwise.
        return hardness == 0 ? 1 : player.getDigSpeed(state, pos) / hardness / 30f;
    }

    /** Turns the block's facing property, when it has one. */
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Minecraft's default returns the state unchanged and leaves turning to each block; this
        // stub turns every direction property that can take the turned value.
        for (var property : state.getProperties()) {
            if (property.getValueClass() == Direction.class) {
                @SuppressWarnings("unchecked")
                var facing = (net.minecraft.world.level.block.state.properties.Property<Direction>) property;
                Direction turned = rotation.rotate(state.getValue(facing));
                if (facing.getPossibleValues().contains(turned)) state = state.setValue(facing, turned);
            }
        }
        return state;
    }

    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }

    public float getExplosionResistance() { return properties.explosionResistance; }

    public static class Properties {
        public MapColor mapColor = MapColor.NONE;
        public float destroyTime, explosionResistance;
        public boolean hasCollision = true, canOcclude = true, air, replaceable, flammable, noLoot;
        public PushReaction pushReaction = PushReaction.NORMAL;
        public SoundType soundType = SoundType.STONE;
        public ToIntFunction<BlockState> lightEmission = state -> 0;
        public StateArgumentPredicate<EntityType<?>> isValidSpawn = (state, level, pos, type) -> true;

        public static Properties of() { return new Properties(); }

        public Properties mapColor(MapColor color) { mapColor = color; return this; }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0, explosionResistance);
            return this;
        }

        public Properties strength(float both) { return strength(both, both); }

        public Properties noOcclusion() { canOcclude = false; return this; }

        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }

        public Properties noLootTable() { noLoot = true; return this; }

        public Properties pushReaction(PushReaction reaction) { pushReaction = reaction; return this; }

        public Properties sound(SoundType sound) { soundType = sound; return this; }

        public Properties lightLevel(ToIntFunction<BlockState> light) { lightEmission = light; return this; }

        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> predicate) { isValidSpawn = predicate; return this; }

        public Properties replaceable() { replaceable = true; return this; }

        public Properties ignitedByLava() { flammable = true; return this; }

        public Properties air() { air = true; return this; }
    }

    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A argument);
    }
}
