/*
 * Shell block for the vault, made unbreakable and immovable by sealedProperties, with a LOOK
 * property that picks one of four textures. Every placement gives the default dark oak look, so
 * any other look has to be set on the state directly. FloraVault.refusesBreaking counts this
 * block, together with the bars, as shell that nothing may remove.
 */
package com.oblelin.flora;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** A block of the vault's shell: unbreakable, blast proof and not pushable. */
public class VaultRootBlock extends Block {
  /** Which texture the block shows. */
  public static final EnumProperty<Look> LOOK = EnumProperty.create("look", Look.class);

  /** Destroy time that makes the block unbreakable. */
  public static final float UNBREAKABLE = -1.0f;
  /** Explosion resistance high enough that no blast breaks it. */
  public static final float BLAST_PROOF = 3600000.0f;

  public VaultRootBlock(BlockBehaviour.Properties properties) {
    super(properties);
    // The default look is DARK_OAK_WOOD, and getStateForPlacement returns this same state.
    registerDefaultState(stateDefinition.any().setValue(LOOK, Look.DARK_OAK_WOOD));
  }

  /** The properties of one shell block: unbreakable, without loot, not pushable,
      no mob spawns on it, and not occluding its neighbours. */
  public static BlockBehaviour.Properties sealedProperties() {
    // PushReaction.BLOCK makes pistons treat it as immovable, and noOcclusion stops it from hiding
    // the faces of neighbouring blocks.
    return BlockBehaviour.Properties.of()
        .mapColor(MapColor.PODZOL)
        .strength(UNBREAKABLE, BLAST_PROOF)
        .noLootTable()
        .pushReaction(PushReaction.BLOCK)
        .isValidSpawn((state, level, position, type) -> false)
        .sound(SoundType.MANGROVE_ROOTS)
        .noOcclusion();
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    // LOOK must be registered here because the constructor sets it on the default state, and
    // setValue fails on a property the state definition lacks.
    builder.add(LOOK);
  }

  @Override
  public BlockState getStateForPlacement(BlockPlaceContext context) {
    return defaultBlockState();
  }

  /** The textures a shell block can show. */
  public enum Look implements StringRepresentable {
    MANGROVE_ROOTS("mangrove_roots"),
    MUDDY_MANGROVE_ROOTS("muddy_mangrove_roots"),
    DARK_OAK_WOOD("dark_oak_wood"),
    MUD("mud");

    /**
     * Block states are saved and matched by this serialized name, so changing one of the strings
     * breaks states that use the old value.
     */
    private final String name;

    Look(String name) {
      this.name = name;
    }

    @Override
    public String getSerializedName() {
      return name;
    }
  }
}
