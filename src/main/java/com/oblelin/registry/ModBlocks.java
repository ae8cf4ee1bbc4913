/*
 * Declares the mod's blocks and block entity types through two deferred registers. They cover
 * vault blocks on shared sealed properties, an unbreakable lit altar with a secondary part and a
 * block entity, a sword stone whose light follows its SWORD state, and one prop block per Prop
 * entry kept in a name-keyed map. Block entity types fetch their block inside the supplier, so
 * they depend on the blocks having registered first.
 */
package com.oblelin.registry;

import com.oblelin.block.AltarBlock;
import com.oblelin.block.AltarBlockEntity;
import com.oblelin.block.AltarPartBlock;
import com.oblelin.block.Prop;
import com.oblelin.block.PropBlock;
import com.oblelin.block.SwordStoneBlock;
import com.oblelin.block.SwordStoneEntity;
import com.oblelin.flora.VaultBarsBlock;
import com.oblelin.flora.VaultRootBlock;
import com.oblelin.item.SwordStone;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlocks {

    /**
     * Both registers use the mod namespace, and nothing registers until they are attached to the
     * mod event bus.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("hyper_n_hieis_shenanigans");
    public static final DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE,
                    "hyper_n_hieis_shenanigans");

    /** Vault blocks, built on the sealed properties. */
    public static final DeferredBlock<VaultRootBlock> VAULT_ROOTS =
            BLOCKS.register("vault_roots", () -> new VaultRootBlock(VaultRootBlock.sealedProperties()));
    /**
     * Starts from the same sealed properties as the roots and only swaps the sound to metal.
     */
    public static final DeferredBlock<VaultBarsBlock> VAULT_BARS =
            BLOCKS.register("vault_bars", () -> new VaultBarsBlock(
                    VaultRootBlock.sealedProperties().sound(net.minecraft.world.level.block.SoundType.METAL)));

    // ===== SHIBUYA =====

    /** The altar — unbreakable stone with light level 7. */
    public static final DeferredBlock<AltarBlock> ALTAR = BLOCKS.register("shibuya_altar",
            () -> new AltarBlock(altarStone().lightLevel(state -> 7)));

    /** Secondary part of the altar, on the same stone properties. */
    public static final DeferredBlock<AltarPartBlock> ALTAR_PART = BLOCKS.register("shibuya_altar_part",
            () -> new AltarPartBlock(altarStone()));

    /** Block entity type of the altar. */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.block.entity.BlockEntityType<?>,
            net.minecraft.world.level.block.entity.BlockEntityType<AltarBlockEntity>>
            ALTAR_ENTITY = BLOCK_ENTITIES.register("shibuya_altar",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder
                    .of(AltarBlockEntity::new, ALTAR.get())
                    .build(null));

    // ===== SWORD STONE — glows while it holds a sword =====
    public static final DeferredBlock<SwordStoneBlock> SWORD_STONE =
            BLOCKS.register("sword_stone", () -> new SwordStoneBlock(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                            .mapColor(net.minecraft.world.level.material.MapColor.STONE)
                            .sound(net.minecraft.world.level.block.SoundType.STONE)
                            .strength(2.5f, 3600000.0f)
                            .noLootTable()
                            .noOcclusion()
                            .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK)
                            .lightLevel(state -> state.getValue(SwordStone.SWORD) ? 10 : 0)));

    /**
     * build(null) passes no data-fixer type. SWORD_STONE.get() runs only when this supplier does,
     * at block entity type registration, after the blocks exist.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.block.entity.BlockEntityType<?>,
            net.minecraft.world.level.block.entity.BlockEntityType<SwordStoneEntity>>
            SWORD_STONE_ENTITY = BLOCK_ENTITIES.register("sword_stone",
            () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder
                    .of(SwordStoneEntity::new, SWORD_STONE.get())
                    .build(null));

    // Prop blocks keyed by prop name, in declaration order.
    public static final Map<String, DeferredBlock<PropBlock>> PROPS = new LinkedHashMap<>();
    static {
        // Each supplier captures its own p. The LinkedHashMap keeps Prop.ALL order, and each block
        // id is the prop name prefixed with shibuya_.
        for (Prop p : Prop.ALL) {
            PROPS.put(p.name, BLOCKS.register("shibuya_" + p.name, () -> PropBlock.make(p)));
        }
    }

    /**
     * Looks up a registered prop block by prop name. An unknown name yields a null map entry and a
     * NullPointerException, and the lookup only works after registration.
     */
    public static PropBlock prop(String name) { return PROPS.get(name).get(); }

    private static net.minecraft.world.level.block.state.BlockBehaviour.Properties altarStone() {
        // Builds a fresh Properties object per call, so the light level added for ALTAR never
        // reaches ALTAR_PART. Hardness −1 makes the block unbreakable, unlike the sword stone's
        // 2.5, and 3.6E6 blast resistance stops explosions from removing it.
        return net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                .mapColor(net.minecraft.world.level.material.MapColor.STONE)
                .sound(net.minecraft.world.level.block.SoundType.STONE)
                .strength(-1.0F, 3.6E6F)
                .noLootTable()
                .noOcclusion()
                .pushReaction(net.minecraft.world.level.material.PushReaction.BLOCK);
    }
}
