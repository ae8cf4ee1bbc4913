/*
 * Declares every custom entity type in one DeferredRegister. Each field registers a supplier that
 * builds its EntityType only when the registry is populated, so the builder lambdas run after
 * class loading and the holders resolve only after that. Each entry pairs a constructor reference
 * with a mob category, a hitbox width and height in blocks, a client tracking range in chunks and
 * usually a position update interval in ticks, and all but one are fire immune. The class keeps no
 * state beyond these holders.
 */
package com.oblelin.registry;

import com.oblelin.ObleLinCommon;
import com.oblelin.entity.ApostleEntity;
import com.oblelin.entity.ArmoredTitanEntity;
import com.oblelin.entity.AttackTitanEntity;
import com.oblelin.entity.BlackAstaFormEntity;
import com.oblelin.entity.BlackDividerWallEntity;
import com.oblelin.entity.BlackSlashEntity;
import com.oblelin.entity.ColossalTitanEntity;
import com.oblelin.entity.CruelSunEntity;
import com.oblelin.entity.DisintegrationEntity;
import com.oblelin.entity.FiendEntity;
import com.oblelin.entity.FloraEntity;
import com.oblelin.entity.FlowerFieldEntity;
import com.oblelin.entity.GasterBlasterEntity;
import com.oblelin.entity.HellFlareEntity;
import com.oblelin.entity.HollowMaskEntity;
import com.oblelin.entity.HollowPurpleEntity;
import com.oblelin.entity.InfinityEntity;
import com.oblelin.entity.KamehamehaEntity;
import com.oblelin.entity.MahoragaEntity;
import com.oblelin.entity.MahoragaShotEntity;
import com.oblelin.entity.RasenganEntity;
import com.oblelin.entity.RestingArmorEntity;
import com.oblelin.entity.SpiritEntity;
import com.oblelin.entity.WorldCutEntity;
import com.oblelin.titan.TitanShape;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModEntities {
    /**
     * The namespace literal is repeated in ModEffects. A DeferredRegister does nothing until it is
     * attached to the mod event bus.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "hyper_n_hieis_shenanigans");

    /**
     * Disintegration has a one-block cube hitbox, is tracked by clients within 16 chunks and syncs
     * every 2 ticks. In every entry the path given to register matches the one given to
     * ObleLinCommon.id, so rename both together.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DisintegrationEntity>> DISINTEGRATION =
            ENTITIES.register("disintegration", () -> EntityType.Builder.<DisintegrationEntity>of(
                            DisintegrationEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(16)
                    .updateInterval(2)
                    .fireImmune()
                    .build(ObleLinCommon.id("disintegration").toString()));

    /**
     * Hell flare matches disintegration except that it syncs every tick, the finest interval used
     * here, which costs one update per tick for each tracking client.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HellFlareEntity>> HELL_FLARE =
            ENTITIES.register("hell_flare", () -> EntityType.Builder.<HellFlareEntity>of(
                            HellFlareEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ObleLinCommon.id("hell_flare").toString()));

    /**
     * Hollow purple syncs every tick and is tracked out to 24 chunks, the same as world cut and
     * second only to the colossal titan.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HollowPurpleEntity>> HOLLOW_PURPLE =
            ENTITIES.register("hollow_purple", () -> EntityType.Builder.<HollowPurpleEntity>of(
                            HollowPurpleEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(24)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ObleLinCommon.id("hollow_purple").toString()));

    /**
     * Flower field sends positions only once per 20 ticks, so any motion shows on clients in
     * coarse steps. Its 12-chunk range is the narrowest of the one-block entries.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FlowerFieldEntity>> FLOWER_FIELD =
            ENTITIES.register("flower_field", () -> EntityType.Builder.<FlowerFieldEntity>of(
                            FlowerFieldEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(12)
                    .updateInterval(20)
                    .fireImmune()
                    .build(ObleLinCommon.id("flower_field").toString()));

    /**
     * Kamehameha syncs every tick with a 20-chunk range, between the 16 of most one-block entries
     * and the 24 of hollow purple and world cut.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KamehamehaEntity>> KAMEHAMEHA =
            ENTITIES.register("kamehameha", () -> EntityType.Builder.<KamehamehaEntity>of(
                            KamehamehaEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(20)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ObleLinCommon.id("kamehameha").toString()));

    /**
     * Gaster blaster uses the same size, range and 2-tick interval as disintegration and black
     * divider wall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GasterBlasterEntity>> GASTER_BLASTER =
            ENTITIES.register("gaster_blaster", () -> EntityType.Builder.<GasterBlasterEntity>of(
                            GasterBlasterEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(16)
                    .updateInterval(2)
                    .fireImmune()
                    .build(ObleLinCommon.id("gaster_blaster").toString()));

    /**
     * Rasengan has a 0.7-block box and a 10-chunk range, so clients farther away never receive it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RasenganEntity>> RASENGAN =
            ENTITIES.register("rasengan", () -> EntityType.Builder.<RasenganEntity>of(
                            RasenganEntity::new, MobCategory.MISC)
                    .sized(0.7F, 0.7F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ObleLinCommon.id("rasengan").toString()));

    /**
     * Cruel sun, infinity, hollow mask, black asta form and black slash share the smallest box
     * here, 0.5 by 0.5, with per-tick sync, and they differ only in range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CruelSunEntity>> CRUEL_SUN =
            ENTITIES.register("cruel_sun", () -> EntityType.Builder.<CruelSunEntity>of(
                            CruelSunEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ObleLinCommon.id("cruel_sun").toString()));

    /**
     * Infinity shares its path with ModEffects.INFINITY, but the two sit in different registries,
     * so the equal names do not clash.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<InfinityEntity>> INFINITY =
            ENTITIES.register("infinity", () -> EntityType.Builder.<InfinityEntity>of(
                            InfinityEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ObleLinCommon.id("infinity").toString()));

    /**
     * Hollow mask likewise shares its path with a mob effect without conflict. Its 8-chunk range
     * is the minimum used here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HollowMaskEntity>> HOLLOW_MASK =
            ENTITIES.register("hollow_mask", () -> EntityType.Builder.<HollowMaskEntity>of(
                            HollowMaskEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ObleLinCommon.id("hollow_mask").toString()));

    /**
     * World cut repeats hollow purple's settings: a one-block box, per-tick updates and a 24-chunk
     * range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WorldCutEntity>> WORLD_CUT =
            ENTITIES.register("world_cut", () -> EntityType.Builder.<WorldCutEntity>of(
                            WorldCutEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(24)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ObleLinCommon.id("world_cut").toString()));

    /**
     * Mahoraga is one of four MONSTER types, so it counts against the hostile spawn cap instead of
     * falling under MISC. Its 2.4 by 4.3 box sets an explicit eye height of 3.9, 0.4 below the
     * top, instead of the builder's default.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MahoragaEntity>> MAHORAGA =
            ENTITIES.register("mahoraga", () -> EntityType.Builder.<MahoragaEntity>of(
                            MahoragaEntity::new, MobCategory.MONSTER)
                    .sized(2.4F, 4.3F)
                    .eyeHeight(3.9F)
                    .clientTrackingRange(12)
                    .updateInterval(2)
                    .fireImmune()
                    .build(ObleLinCommon.id("mahoraga").toString()));

    /**
     * The titans are MISC despite their size. The attack titan is 3.6 wide and 16 tall and keeps
     * the default eye height.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AttackTitanEntity>> ATTACK_TITAN =
            ENTITIES.register("attack_titan", () -> EntityType.Builder.<AttackTitanEntity>of(
                            AttackTitanEntity::new, MobCategory.MISC)
                    .sized(TitanShape.WIDTH, TitanShape.HEIGHT)
                    .clientTrackingRange(16)
                    .updateInterval(2)
                    .fireImmune()
                    .build(ObleLinCommon.id("attack_titan").toString()));

    /**
     * Colossal titan has the largest box, 10 by 48 blocks, and the longest tracking range, 32
     * chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ColossalTitanEntity>> COLOSSAL_TITAN =
            ENTITIES.register("colossal_titan", () -> EntityType.Builder.<ColossalTitanEntity>of(
                            ColossalTitanEntity::new, MobCategory.MISC)
                    .sized(10.0F, 48.0F)
                    .clientTrackingRange(32)
                    .updateInterval(2)
                    .fireImmune()
                    .build(ObleLinCommon.id("colossal_titan").toString()));

    /**
     * Armored titan is 5 by 18 blocks, with a 20-chunk range and the 2-tick interval shared by all
     * three titans.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArmoredTitanEntity>> ARMORED_TITAN =
            ENTITIES.register("armored_titan", () -> EntityType.Builder.<ArmoredTitanEntity>of(
                            ArmoredTitanEntity::new, MobCategory.MISC)
                    .sized(5.0F, 18.0F)
                    .clientTrackingRange(20)
                    .updateInterval(2)
                    .fireImmune()
                    .build(ObleLinCommon.id("armored_titan").toString()));

    /**
     * Mahoraga shot has a 0.9-block box and syncs every tick within 10 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MahoragaShotEntity>> MAHORAGA_SHOT =
            ENTITIES.register("mahoraga_shot", () -> EntityType.Builder.<MahoragaShotEntity>of(
                            MahoragaShotEntity::new, MobCategory.MISC)
                    .sized(0.9F, 0.9F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ObleLinCommon.id("mahoraga_shot").toString()));

    /**
     * Flora has a narrow upright box, 0.6 wide and 1.75 tall, and syncs every 2 ticks within 10
     * chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FloraEntity>> FLORA =
            ENTITIES.register("flora", () -> EntityType.Builder.<FloraEntity>of(
                            FloraEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.75F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .fireImmune()
                    .build(ObleLinCommon.id("flora").toString()));

    /**
     * Resting armor shares flower field's 20-tick interval and has the 8-chunk minimum range, so
     * its updates are both rare and short-range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RestingArmorEntity>> RESTING_ARMOR =
            ENTITIES.register("resting_armor", () -> EntityType.Builder.<RestingArmorEntity>of(
                            RestingArmorEntity::new, MobCategory.MISC)
                    .sized(0.9F, 1.4F)
                    .clientTrackingRange(8)
                    .updateInterval(20)
                    .fireImmune()
                    .build(ObleLinCommon.id("resting_armor").toString()));

    /**
     * The three berserk types omit updateInterval and keep the builder's default. The spirit is a
     * fire-immune MONSTER with a 0.7 by 1.1 box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SpiritEntity>> BERSERK_SPIRIT =
            ENTITIES.register("berserk_spirit", () -> EntityType.Builder.<SpiritEntity>of(
                            SpiritEntity::new, MobCategory.MONSTER)
                    .sized(0.7F, 1.1F)
                    .clientTrackingRange(10)
                    .fireImmune()
                    .build(ObleLinCommon.id("berserk_spirit").toString()));

    /**
     * Berserk fiend is the only type here without fireImmune, so fire and lava can damage it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FiendEntity>> BERSERK_FIEND =
            ENTITIES.register("berserk_fiend", () -> EntityType.Builder.<FiendEntity>of(
                            FiendEntity::new, MobCategory.MONSTER)
                    .sized(1.4F, 2.4F)
                    .clientTrackingRange(10)
                    .build(ObleLinCommon.id("berserk_fiend").toString()));

    /**
     * Berserk apostle is wider than it is tall, 6.6 by 6.0, and like the spirit it is fire immune.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ApostleEntity>> BERSERK_APOSTLE =
            ENTITIES.register("berserk_apostle", () -> EntityType.Builder.<ApostleEntity>of(
                            ApostleEntity::new, MobCategory.MONSTER)
                    .sized(6.6F, 6.0F)
                    .clientTrackingRange(10)
                    .fireImmune()
                    .build(ObleLinCommon.id("berserk_apostle").toString()));

    /**
     * Black asta form uses the small 0.5 box with per-tick sync and a 10-chunk range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BlackAstaFormEntity>> BLACK_ASTA_FORM =
            ENTITIES.register("black_asta_form", () -> EntityType.Builder.<BlackAstaFormEntity>of(
                            BlackAstaFormEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ObleLinCommon.id("black_asta_form").toString()));

    /**
     * Black divider wall has the same settings as disintegration and gaster blaster.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BlackDividerWallEntity>> BLACK_DIVIDER_WALL =
            ENTITIES.register("black_divider_wall", () -> EntityType.Builder.<BlackDividerWallEntity>of(
                            BlackDividerWallEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(16)
                    .updateInterval(2)
                    .fireImmune()
                    .build(ObleLinCommon.id("black_divider_wall").toString()));

    /**
     * Black slash has the small 0.5 box, per-tick sync and a 12-chunk range, the same as cruel
     * sun.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BlackSlashEntity>> BLACK_SLASH =
            ENTITIES.register("black_slash", () -> EntityType.Builder.<BlackSlashEntity>of(
                            BlackSlashEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .fireImmune()
                    .build(ObleLinCommon.id("black_slash").toString()));
}
