/*
 * Checks that the mod's renderers send vertices in a frame: spell entities cast by the viewer, six
 * creatures, the altar and sword stone block entities, and worn armour and a curio. Counts come
 * either from frame(), which reads the buffer source's drawnVertices counter before and after one
 * host tick, or from Client2FrameClientTest.drawn for a given render type. home and clean are also
 * called by the other client test classes. clean discards non-player entities within 200 blocks on
 * x, so each case starts from an empty stage.
 */
package com.oblelin.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelin.Host;
import com.oblelin.ObleLinCommon;
import com.oblelin.item.KingOfHeroesItem;
import com.oblelin.registry.ModBlocks;
import com.oblelin.registry.ModEntities;
import com.oblelin.registry.ModItems;
import io.redspace.ironsspellbooks.IronsSpellbooksStandIn;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.CuriosStandIn;

/** Job 47: the mod's renderers draw what the level holds in a frame. */
class ClientRenderClientTest {
    /** The layer the item renderer draws baked item models with. */
    static final RenderType ITEMS = RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);

    /** The viewer at its spot facing south. */
    static ServerPlayer home() {
        ServerPlayer viewer = Host.viewer();
        viewer.connection.teleport(0.5, 64, 0.5, 0, 0);
        return viewer;
    }

    static void clean() {
        // Players are kept so the viewer and casters survive. Only entities with |x| < 200 go,
        // which leaves far sites such as x = 3000 and above untouched.
        for (Entity e : Host.level().entitiesStandIn())
            if (!(e instanceof Player) && Math.abs(e.getX()) < 200) e.discard();
        // Two ticks follow so the next measurement starts after the removals have gone through.
        Host.tick(2);
    }

    /** One tick and frame; the vertices it sent. */
    static long frame() {
        var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // The counter is cumulative, so the difference isolates what this single tick sent.
        // Callers compare against a bare frame because the world itself is drawn every frame.
        long before = buffers.drawnVertices;
        Host.tick(1);
        return buffers.drawnVertices - before;
    }

    static void cast(ServerPlayer player, String spell) {
        // Mana is filled to 10 000 before casting, so a failed cast points at the spell and not at
        // an empty pool.
        MagicData.getPlayerMagicData(player).setMana(10_000);
        assertTrue(Host.cast(player, spell, 5), spell);
    }

    @Test
    void spellEntitiesCreaturesAndBlockEntitiesDraw() {
        ServerPlayer caster = home();
        var mc = Minecraft.getInstance();
        Map<String, EntityType<?>> spells = new java.util.LinkedHashMap<>(Map.ofEntries(Map.entry("disintegration", ModEntities.DISINTEGRATION.get()),
                Map.entry("hell_flare", ModEntities.HELL_FLARE.get()), Map.entry("hollow_purple", ModEntities.HOLLOW_PURPLE.get()),
                Map.entry("field_of_flowers", ModEntities.FLOWER_FIELD.get()), Map.entry("kamehameha", ModEntities.KAMEHAMEHA.get()),
                Map.entry("gaster_blaster", ModEntities.GASTER_BLASTER.get()), Map.entry("rasengan", ModEntities.RASENGAN.get()),
                Map.entry("cruel_sun", ModEntities.CRUEL_SUN.get()), Map.entry("infinity", ModEntities.INFINITY.get()),
                Map.entry("hollow_mask", ModEntities.HOLLOW_MASK.get()), Map.entry("world_cutting_slash", ModEntities.WORLD_CUT.get())));
        // A third-person camera behind the caster brings entities at or near its body into the
        // frame.
        mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
        try {
            // bare is the vertex count of a frame with no spell entity. Each spell must beat it in
            // at least one frame.
            long bare = frame();
            for (var spell : spells.entrySet()) {
                // Back to the home spot and facing before every cast, so each spell is measured
                // from the same place.
                caster.connection.teleport(0.5, 64, 0.5, 0, 0);
                cast(caster, spell.getKey());
                long most = 0;
                // Up to 40 frames, stopping at the first frame that beats the baseline. Mana is
                // refilled each round so the cast does not stop for lack of it.
                for (int i = 0; i < 40 && most <= bare; i++) {
                    MagicData.getPlayerMagicData(caster).setMana(10_000);
                    most = Math.max(most, frame());
                }
                assertTrue(most > bare, spell.getKey() + " drawn");
                // Cancelling the cast and cleaning removes the spell's entities before the next
                // spell's baseline comparison.
                IronsSpellbooksStandIn.cancelCast(caster);
                clean();
            }
            for (EntityType<?> type : new EntityType<?>[] {ModEntities.MAHORAGA.get(), ModEntities.FLORA.get(), ModEntities.RESTING_ARMOR.get(),
                    ModEntities.BERSERK_SPIRIT.get(), ModEntities.BERSERK_FIEND.get(), ModEntities.BERSERK_APOSTLE.get()}) {
                @SuppressWarnings({"rawtypes", "unchecked"})
                EntityRenderer renderer = mc.getEntityRenderDispatcher().renderers.get(type);
                Entity entity = type.create(Host.level());
                // Placed six blocks south of the viewer with yaw 180, so the creature faces back
                // toward the camera.
                entity.moveTo(0.5, 64, 6.5, 180, 0);
                Host.level().addFreshEntity(entity);
                @SuppressWarnings("unchecked")
                RenderType own = RenderType.entityCutoutNoCull(renderer.getTextureLocation(entity));
                assertTrue(Client2FrameClientTest.drawn(own, 2), type + " sent vertices");
                clean();
            }
            // The altar is 2 blocks west and the stone 2 blocks east of x = 0, both 5 blocks
            // south, in view of the camera.
            BlockPos altar = new BlockPos(-2, 64, 5), stone = new BlockPos(2, 64, 5);
            Host.level().setBlock(altar, ModBlocks.ALTAR.get().defaultBlockState(), 3);
            assertTrue(Client2FrameClientTest.drawn(RenderType.entityCutoutNoCull(ObleLinCommon.id("textures/entity/shibuya_altar.png")), 2),
                    "altar sent vertices");
            Host.level().setBlock(stone, ModBlocks.SWORD_STONE.get().defaultBlockState(), 3);
            // The sword stone is checked on the ITEMS layer, not on a texture of its own.
            assertTrue(Client2FrameClientTest.drawn(ITEMS, 2), "sword stone sent vertices");
            assertTrue(mc.renderedBlockEntities >= 2, "altar and sword stone drawn");
            Host.level().removeBlock(altar, false);
            Host.level().removeBlock(stone, false);

            // Helmet, chestplate and wheel are put on together. Each one is then checked through
            // its own render type while the third-person camera keeps the caster's body in frame.
            caster.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.KING_OF_HEROES_HELMET.get()));
            caster.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.BERSERKER_CHESTPLATE.get()));
            assertTrue(CuriosStandIn.equip(caster, new ItemStack(ModItems.MAHORAGA_WHEEL.get())));
            assertTrue(Client2FrameClientTest.drawn(RenderType.entityCutoutNoCull(KingOfHeroesItem.TEXTURE), 2),
                    "worn King of Heroes armour sent vertices");
            assertTrue(Client2FrameClientTest.drawn(RenderType.entityCutoutNoCull(ObleLinCommon.id("textures/armor/berserker_armor.png")), 1),
                    "worn Berserker armour sent vertices");
            assertTrue(Client2FrameClientTest.drawn(ITEMS, 1), "worn wheel sent vertices");
        } finally {
            // Runs on failure too, so later tests get a caster with bare head and chest slots and
            // an empty stage.
            for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST}) caster.setItemSlot(slot, ItemStack.EMPTY);
            Client2InputClientTest.back(caster);
            clean();
        }
    }
}
