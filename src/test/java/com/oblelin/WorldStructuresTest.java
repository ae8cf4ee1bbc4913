/*
 * Generates each structure on its own x column over a laid floor and inspects the blocks, block
 * entities and entities it places. generate, find, grow, inside and table are shared helpers that
 * the Flora scenarios also use. The city is generated once and cached, and both city scenarios
 * work in it. Those scenarios go on to test the altar recorded in the boss store, the chest loot
 * that starts a ritual, and the mending of broken or blasted blocks.
 */
package com.oblelin;

import static org.junit.jupiter.api.Assertions.*;

import com.oblelin.block.PropBlock;
import com.oblelin.boss.Altars;
import com.oblelin.boss.BossData;
import com.oblelin.boss.BossMessage;
import com.oblelin.boss.Rituals;
import com.oblelin.item.SwordStone;
import com.oblelin.registry.ModBlocks;
import com.oblelin.registry.ModItems;
import com.oblelin.workshop.WorkshopPiece;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Jobs 39 to 42 (43 in WorldFloraTest): the four structures generate from their worldgen files on laid ground. */
class WorldStructuresTest {
    /**
     * The columns are 800 blocks apart in x and all sit at z 0, so each structure gets its own
     * ground.
     */
    static final int CITY_X = 8000, SHRINE_X = 8800, WORKSHOP_X = 9600, TREE_X = 10400;

    /** Lays a stone floor and generates the structure as its start is tried at the chunk of (x, 0). */
    static StructureStart generate(String id, int x, int floor) {
        ServerLevel level = Host.level();
        // The floor is laid at z 0 and the given height before the start is tried.
        Host.floor(x, 0, floor);
        // The chunk is x >> 4; for example, CITY_X 8000 gives chunk x 500 at chunk z 0. The seed
        // argument is fixed at 7.
        StructureStart start = level.structureManager().generateStandIn(level.registryAccess()
                .registryOrThrow(Registries.STRUCTURE).get(ObleLinCommon.id(id)), new ChunkPos(x >> 4, 0), 7L);
        // An invalid start means no placement was found, and the failure names the structure id.
        assertTrue(start.isValid(), id + " found no place");
        return start;
    }

    static List<BlockPos> find(BoundingBox box, java.util.function.Predicate<BlockState> wanted) {
        List<BlockPos> out = new ArrayList<>();
        // Walks every position in the box with both corners inclusive. immutable is needed because
        // betweenClosed reuses one mutable position throughout the loop.
        for (BlockPos p : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()))
            if (wanted.test(Host.level().getBlockState(p))) out.add(p.immutable());
        return out;
    }

    static BoundingBox grow(BoundingBox b, int by) {
        // Grows the box on all six sides; for example, a single-block box grown by 1 becomes 3 by
        // 3 by 3.
        return new BoundingBox(b.minX() - by, b.minY() - by, b.minZ() - by, b.maxX() + by, b.maxY() + by, b.maxZ() + by);
    }

    static <T extends Entity> List<T> inside(Class<T> type, BoundingBox box) {
        // BoundingBox maxima are inclusive block coordinates, while an AABB maximum is an
        // exclusive point. Adding 1 covers the far blocks in full.
        return Host.level().getEntitiesOfClass(type, new AABB(box.minX(), box.minY(), box.minZ(), box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1), e -> true);
    }

    static String table(BlockPos chest) {
        ChestBlockEntity be = (ChestBlockEntity) Host.level().getBlockEntity(chest);
        // Returns only the loot table's path, such as chests/shibuya, or null when no table is
        // set.
        return be.getLootTable() == null ? null : be.getLootTable().location().getPath();
    }

    static BossData.Site city(BoundingBox box) {
        // Returns the first stored altar site inside the box, or null when none lies inside it.
        for (BossData.Site site : BossStore.of(Host.server()).altars())
            if (box.isInside(site.altar())) return site;
        return null;
    }

    /**
     * Shared by both city scenarios, so the city is generated only once.
     */
    private static BoundingBox city;

    static synchronized BoundingBox city() {
        if (city == null) city = generate("shibuya", CITY_X, 60).getBoundingBox();
        return city;
    }

    @Test
    void cityStandsWithPropsAltarAndChests() {
        BoundingBox box = city();
        BossData.Site site = city(box);
        assertNotNull(site, "the city's altar was not recorded");
        assertTrue(Altars.is(Host.level(), site.altar()));
        // The altar's single-block box grown by 1 gives a cube of 27 positions, and exactly 8 of
        // them must be altar parts.
        assertEquals(8, find(grow(new BoundingBox(site.altar().getX(), site.altar().getY(), site.altar().getZ(), site.altar().getX(), site.altar().getY(), site.altar().getZ()), 1), s -> s.is(ModBlocks.ALTAR_PART.get())).size());
        assertTrue(find(box, s -> s.getBlock() instanceof PropBlock).size() > 100, "few props");
        List<BlockPos> chests = find(box, s -> s.is(net.minecraft.world.level.block.Blocks.CHEST));
        assertFalse(chests.isEmpty());
        for (BlockPos chest : chests) assertEquals("chests/shibuya", table(chest));

        // A survivor opens a chest, takes the scroll it holds and begins the ritual at the city's altar with it.
        ServerPlayer finder = Host.server().login("CityFinder");
        finder.moveTo(site.altar().getX() + 0.5, site.altar().getY() + 1, site.altar().getZ() + 3.5, 0, 0);
        ChestBlockEntity chest = (ChestBlockEntity) Host.level().getBlockEntity(chests.get(0));
        // Unpacking the loot table for the finder fills the chest. The loop then stops at the
        // first non-empty slot, which must hold the scroll.
        chest.unpackLootTable(finder);
        ItemStack scroll = ItemStack.EMPTY;
        for (int i = 0; i < chest.getContainerSize() && scroll.isEmpty(); i++) scroll = chest.getItem(i);
        assertTrue(scroll.is(ModItems.TEN_SHADOWS_SCROLL.get()), "the chest held no scroll");
        // The finder gets a copy, so the chest's own stack stays as it was.
        finder.getInventory().add(scroll.copy());
        Rituals.handle(finder, BossMessage.begin(site.altar(), 1));
        assertNotNull(BossStore.of(Host.server()).ritual(site), "the ritual did not begin");
        // Ending the ritual right after the check leaves the city altar free for the other
        // scenario.
        Rituals.end(Host.level(), site, false);
        Host.logout(finder);
    }

    @Test
    void shrineHoldsTheSwordInTheStone() {
        BoundingBox box = generate("sword_shrine", SHRINE_X, 24).getBoundingBox();
        List<BlockPos> stones = find(box, s -> s.is(ModBlocks.SWORD_STONE.get()));
        assertEquals(1, stones.size());
        // The single sword stone must have its SWORD property set to true.
        assertTrue(Host.level().getBlockState(stones.get(0)).getValue(SwordStone.SWORD));
    }

    @Test
    void workshopStandsWithItsChest() {
        StructureStart start = generate("crescent_rose_workshop", WORKSHOP_X, 40);
        // The first piece is cast to WorkshopPiece; its chest position must hold a chest with the
        // workshop's LOOT table.
        WorkshopPiece piece = (WorkshopPiece) start.getPieces().get(0);
        assertTrue(Host.level().getBlockState(piece.chest()).is(net.minecraft.world.level.block.Blocks.CHEST));
        assertEquals(WorkshopPiece.LOOT, table(piece.chest()));
        assertFalse(find(start.getBoundingBox(), s -> s.is(net.minecraft.world.level.block.Blocks.COBBLESTONE)).isEmpty());
    }

    /** Job 40: a survivor's break is refused, a creative break regrows from the plan, a blast takes no planned block. */
    @Test
    void cityMends() {
        BoundingBox box = city();
        ServerLevel level = Host.level();
        BlockPos brick = find(box, s -> s.is(net.minecraft.world.level.block.Blocks.BRICKS)).get(0);
        ServerPlayer survivor = Host.server().login("CitySurvivor"), builder = Host.server().login("CityBuilder");
        survivor.moveTo(brick.getX() + 0.5, brick.getY() + 1, brick.getZ() + 2.5, 0, 0);
        builder.moveTo(brick.getX() + 0.5, brick.getY() + 1, brick.getZ() + 2.5, 0, 0);
        builder.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        // destroyBlock returns false for the survival player, and the brick stays in place.
        assertFalse(survivor.gameMode.destroyBlock(brick));
        assertTrue(level.getBlockState(brick).is(net.minecraft.world.level.block.Blocks.BRICKS));

        assertTrue(builder.gameMode.destroyBlock(brick));
        assertTrue(level.getBlockState(brick).isAir());
        // Waits up to 1500 ticks and stops as soon as the spot is no longer air.
        for (int i = 0; i < 1500 && level.getBlockState(brick).isAir(); i++) Host.tick(1);
        assertTrue(level.getBlockState(brick).is(net.minecraft.world.level.block.Blocks.BRICKS), "the brick did not grow back");

        // A blast of power 3 with no source entity, centred on the brick. The brick must still be
        // there afterwards.
        level.explode(null, brick.getX() + 0.5, brick.getY() + 0.5, brick.getZ() + 0.5, 3f, net.minecraft.world.level.Level.ExplosionInteraction.TNT);
        assertTrue(level.getBlockState(brick).is(net.minecraft.world.level.block.Blocks.BRICKS));
        Host.logout(survivor);
        Host.logout(builder);
    }
}
