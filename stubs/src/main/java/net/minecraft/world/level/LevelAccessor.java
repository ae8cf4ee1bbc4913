// Stand-in for Minecraft: read and write access to a level's blocks and entities.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean removeBlock(BlockPos pos, boolean moving);

    boolean destroyBlock(BlockPos pos, boolean drop);

    boolean addFreshEntity(Entity entity);

    RandomSource getRandom();

    long getGameTime();

    List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter);

    /**
     * Keeps spectators, unlike vanilla, which passes EntitySelector.NO_SPECTATORS here.
     */
    default List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter);

    /**
     * Also keeps spectators, which vanilla's version drops.
     */
    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    void levelEvent(Player except, int type, BlockPos pos, int data);
}
