/*
 * Keeps a table from caster entity id to that caster's mask, hides the caster's head-slot item
 * while the mask is worn, and captures or estimates the head matrix the mask is drawn on. MASKS is
 * filled by tick, pruned lazily in maskOf and emptied by clearForNewSession. HIDDEN is keyed by
 * object identity. hideHelmet empties the head slot, and only showHelmet and restoreHelmets put
 * the stored item back.
 */
package com.oblelin.client;

import com.oblelin.entity.HollowMaskEntity;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Маска на лице хозяина: учёт масок по хозяевам, прятанье шлема на время
 * маски и матрица головы, на которой маска рисуется.
 */
public final class HollowMaskVisuals {

    /** Соответствие «id хозяина → его маска». */
    private static final Map<Integer, HollowMaskEntity> MASKS = new HashMap<>();
    /** Шлемы, спрятанные на время маски. */
    private static final Map<LivingEntity, ItemStack> HIDDEN = new IdentityHashMap<>();

    private HollowMaskVisuals() {}

    /** Маска хозяина прямо сейчас, если она ещё жива и принадлежит ему. */
    @Nullable
    public static HollowMaskEntity maskOf(Entity entity) {
        HollowMaskEntity mask = MASKS.get(entity.getId());
        if (mask == null) {
            return null;
        }
        // Устаревшая запись вычищается при первом же обращении.
        if (mask.isRemoved() || mask.getCaster() != entity) {
            MASKS.remove(entity.getId());
            return null;
        }
        return mask;
    }

    /** Убирает маску из таблицы. */
    public static void forget(HollowMaskEntity mask) {
        // This removes one entry whose value equals the mask, whatever caster id it was filed
        // under.
        MASKS.values().remove(mask);
    }

    public static void tick(HollowMaskEntity mask, @Nullable LivingEntity caster) {
        // A null caster leaves the table unchanged, and a later mask for the same id replaces the
        // earlier one.
        if (caster != null) {
            MASKS.put(caster.getId(), mask);
        }
    }

    public static void hideHelmet(LivingEntity entity) {
        HollowMaskEntity mask = maskOf(entity);
        if (mask == null) {
            return;
        }
        // После раскола маски шлем снова виден.
        if (helmetBack(mask)) {
            return;
        }
        ItemStack worn = entity.getItemBySlot(EquipmentSlot.HEAD);
        // An empty slot stores nothing. A second hide before a show therefore finds the slot empty
        // and does not overwrite the helmet already saved.
        if (!worn.isEmpty()) {
            HIDDEN.put(entity, worn);
            entity.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        }
    }

    /** Возвращает спрятанный шлем сущности, если он был. */
    public static void showHelmet(LivingEntity entity) {
        ItemStack worn = HIDDEN.remove(entity);
        if (worn != null) {
            entity.setItemSlot(EquipmentSlot.HEAD, worn);
        }
    }

    /** Возвращает все спрятанные шлемы на места. */
    public static void restoreHelmets() {
        if (HIDDEN.isEmpty()) {
            return;
        }
        for (Map.Entry<LivingEntity, ItemStack> entry : HIDDEN.entrySet()) {
            entry.getKey().setItemSlot(EquipmentSlot.HEAD, entry.getValue());
        }
        HIDDEN.clear();
    }

    /** Через 10 тиков после раскола маски шлем показывается снова. */
    private static boolean helmetBack(HollowMaskEntity mask) {
        float shatter = mask.shatterAge();
        // A negative shatterAge means the mask has not shattered. A shatter at age 20 brings the
        // helmet back from age 30.
        return shatter >= 0.0F && mask.age(0.0F) >= shatter + 10.0F;
    }

    /**
     * Переводит матрицу головы из пространства камеры в мировое и
     * запоминает её вместе с игровым временем.
     */
    public static void rememberHead(HollowMaskEntity mask, Matrix4f head) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 at = camera.getPosition();
        // The head matrix is relative to the camera. Applying the inverted view and then
        // translating by the camera position turns it into a world-space frame.
        mask.headFrame =
                new Matrix4f()
                        .translation((float) at.x, (float) at.y, (float) at.z)
                        .mul(CameraSpace.undoView(camera))
                        .mul(head);
        // The game time is stored alongside the frame so readers can tell when it was captured.
        mask.headFrameAt = mask.level().getGameTime();
    }

    /** Оценка матрицы головы по интерполированной позе сущности. */
    public static Matrix4f estimateHead(LivingEntity entity, float partial) {
        double feetX = Mth.lerp(partial, entity.xo, entity.getX());
        double feetY = Mth.lerp(partial, entity.yo, entity.getY());
        double feetZ = Mth.lerp(partial, entity.zo, entity.getZ());
        float headYaw = Mth.rotLerp(partial, entity.yHeadRotO, entity.yHeadRot);
        float bodyYaw = Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);
        float pitch = Mth.lerp(partial, entity.xRotO, entity.getXRot());
        // The head pivot sits 1.25 above the feet when crouching and 1.501 otherwise. The body yaw
        // is applied as 180 - yaw, X and Y are flipped, then the head yaw relative to the body and
        // the pitch are added.
        float head = entity.isCrouching() ? 1.25F : 1.501F;
        return new Matrix4f()
                .translation((float) feetX, (float) feetY + head, (float) feetZ)
                .rotateY((float) Math.toRadians(180.0F - bodyYaw))
                .scale(-1.0F, -1.0F, 1.0F)
                .rotateY((float) Math.toRadians(headYaw - bodyYaw))
                .rotateX((float) Math.toRadians(pitch));
    }

    /** Новый мир — прежние маски уже ни на что не годятся. */
    public static void clearForNewSession() {
        // HIDDEN is not touched here; helmets come back only through showHelmet or restoreHelmets.
        MASKS.clear();
    }
}
