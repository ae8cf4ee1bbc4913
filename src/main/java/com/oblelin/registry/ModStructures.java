/*
 * Registers the mod's four structures, each as a structure type paired with a piece type, under
 * one namespace through two deferred registers. Each structure type's factory only hands back that
 * structure's codec. Each piece type's factory rebuilds a saved piece from its tag. The holders
 * resolve only after the registers have run, which is why pieces and structures call get() when
 * they are built rather than when their class loads.
 */
package com.oblelin.registry;

import com.oblelin.city.CityPiece;
import com.oblelin.city.ShibuyaStructure;
import com.oblelin.flora.FloraTreePiece;
import com.oblelin.flora.FloraTreeStructure;
import com.oblelin.shrine.SwordShrinePiece;
import com.oblelin.shrine.SwordShrineStructure;
import com.oblelin.workshop.WorkshopPiece;
import com.oblelin.workshop.WorkshopStructure;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The deferred registers and registrations for Hyper N-Hieis Shenanigans.
 */
public class ModStructures {
    /**
     * Holds the structure types; every structure's type() returns one of these holders' values.
     */
    public static final DeferredRegister<StructureType<?>> TYPES = DeferredRegister.create(
            Registries.STRUCTURE_TYPE, "hyper_n_hieis_shenanigans");

    /**
     * Holds the piece types; every piece passes one of these to its superclass constructor so that
     * saved pieces can be matched back to a type.
     */
    public static final DeferredRegister<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "hyper_n_hieis_shenanigans");

    // The Shibuya city
    public static final DeferredHolder<StructureType<?>, StructureType<ShibuyaStructure>> CITY =
            TYPES.register("shibuya", () -> () -> ShibuyaStructure.CODEC);
    /**
     * The cast selects the contextless piece-type form, so CityPiece::new must resolve to a
     * constructor taking only a CompoundTag. The same pattern repeats for the other three pieces.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType,
            net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType> CITY_PIECE =
            PIECES.register("shibuya", () -> (StructurePieceType.ContextlessType) CityPiece::new);

    // The sword shrine
    public static final DeferredHolder<StructureType<?>, StructureType<SwordShrineStructure>> SHRINE =
            TYPES.register("sword_shrine", () -> () -> SwordShrineStructure.CODEC);
    public static final DeferredHolder<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType,
            net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType> SHRINE_PIECE =
            PIECES.register("sword_shrine", () -> (StructurePieceType.ContextlessType) SwordShrinePiece::new);

    // The flora tree
    public static final DeferredHolder<StructureType<?>, StructureType<FloraTreeStructure>> FLORA_TREE =
            TYPES.register("flora_tree", () -> () -> FloraTreeStructure.CODEC);
    public static final DeferredHolder<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType,
            net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType> FLORA_TREE_PIECE =
            PIECES.register("flora_tree", () -> (StructurePieceType.ContextlessType) FloraTreePiece::new);

    // The Crescent Rose workshop
    public static final DeferredHolder<StructureType<?>, StructureType<WorkshopStructure>> WORKSHOP =
            TYPES.register("crescent_rose_workshop", () -> () -> WorkshopStructure.CODEC);
    public static final DeferredHolder<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType,
            net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType> WORKSHOP_PIECE =
            PIECES.register("crescent_rose_workshop", () -> (StructurePieceType.ContextlessType) WorkshopPiece::new);
}
