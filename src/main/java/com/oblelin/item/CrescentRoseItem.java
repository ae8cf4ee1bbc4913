/*
 * Defines a netherite-tier sword that switches between a scythe form and a rifle form, animates
 * each with GeckoLib, and comes preloaded with three spells as an Iron's Spellbooks spell
 * container. The form and the game time of the last switch are kept in the stack's custom data:
 * shift writes both, and rifle and shifted read them back. On the server, right-click use and
 * release are handed to CrescentRoseLogic, while the client only predicts whether use can start.
 * The animation controller reads the same custom data every frame to choose between a fold or
 * unfold clip and a looping idle clip. The static helpers for attribute modifiers, reach and blood
 * stats are called from outside this class.
 */
package com.oblelin.item;

import com.oblelin.CrescentRoseConfig;
import com.oblelin.ObleLinCommon;
import com.oblelin.client.CrescentRoseHold;
import com.oblelin.client.CrescentRoseVisuals;
import com.oblelin.client.TooltipScroll;
import com.oblelin.client.render.CrescentRoseRenderer;
import com.oblelin.registry.AnimeSpells;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.IPresetSpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.ISpellContainerMutable;
import io.redspace.ironsspellbooks.damage.DamageSources;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.util.GeckoLibUtil;

public class CrescentRoseItem extends SwordItem implements GeoItem, IPresetSpellContainer {

    /**
     * Custom-data keys: a boolean holding the current form and a long holding the game time of the
     * last form change.
     */
    private static final String RIFLE_KEY = "rifle";
    private static final String SHIFTED_KEY = "shifted";

    private static final String RIFLE = "animation.crescent_rose.rifle";
    private static final String SCYTHE = "animation.crescent_rose.scythe";

    /**
     * Idle loops; the fold and unfold sequences below end in the same rifle and scythe loops, so a
     * finished change leads straight into the idle clip.
     */
    private static final RawAnimation AS_RIFLE = RawAnimation.begin().thenLoop(RIFLE);
    private static final RawAnimation AS_SCYTHE = RawAnimation.begin().thenLoop(SCYTHE);

    private static final RawAnimation AS_COMPACT = RawAnimation.begin().thenLoop("animation.crescent_rose.compact");

    private static final RawAnimation TO_RIFLE = RawAnimation.begin()
            .thenPlay("animation.crescent_rose.fold")
            .thenLoop(RIFLE);

    private static final RawAnimation TO_SCYTHE = RawAnimation.begin()
            .thenPlay("animation.crescent_rose.unfold")
            .thenLoop(SCYTHE);

    /**
     * A fixed id lets reach find and remove its own earlier modifier before adding a new one.
     */
    private static final ResourceLocation REACH = ObleLinCommon.id("crescent_rose_reach");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public CrescentRoseItem() {
        // These sword attributes are only the registered base, because modifiers replaces the
        // damage and speed entries with configured values.
        super(Tiers.NETHERITE, new Item.Properties().stacksTo(1)
                .rarity(ModRarity.legendary())
                .fireResistant()
                .component(DataComponents.UNBREAKABLE, new Unbreakable(false))
                .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f)));
        // Registers this singleton item with GeckoLib so that its per-stack animations can be
        // synced.
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    /**
     * Returns the component's tag directly, not a copy, so callers here only read from it; it
     * returns null when the stack has no custom data.
     */
    private static CompoundTag data(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? null : data.getUnsafe();
    }

    /**
     * A stack with no custom data counts as scythe form.
     */
    public static boolean rifle(ItemStack stack) {
        CompoundTag tag = data(stack);
        return tag != null && tag.getBoolean(RIFLE_KEY);
    }

    /**
     * Returns -1 when no change has ever been recorded, so callers can tell a stack that was never
     * shifted from one shifted at time 0.
     */
    public static long shifted(ItemStack stack) {
        CompoundTag tag = data(stack);
        return tag != null && tag.contains(SHIFTED_KEY) ? tag.getLong(SHIFTED_KEY) : -1L;
    }

    /**
     * Both keys are written in one update so the form and its timestamp always agree; for example
     * shift(stack, true, 1200) stores rifle=true and shifted=1200.
     */
    public static void shift(ItemStack stack, boolean rifle, long now) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putBoolean(RIFLE_KEY, rifle);
            tag.putLong(SHIFTED_KEY, now);
        });
    }

    private static final int SPELLS = 3;

    @Override
    public void initializeSpellContainer(ItemStack stack) {
        // A stack that already holds a container with at least three slots is left alone, so its
        // existing spells are not overwritten.
        if (stack == null) return;

        if (ISpellContainer.isSpellContainer(stack) && ISpellContainer.get(stack).getMaxSpellCount() >= SPELLS) return;

        // Builds a fresh three-slot container holding the three Anime spells, each at level 1.
        ISpellContainerMutable spells = ISpellContainer.create(SPELLS, true, false).mutableCopy();
        spells.addSpell(AnimeSpells.CRESCENT_SHIFT.get(), 1, true);
        spells.addSpell(AnimeSpells.CRIMSON_REQUIEM.get(), 1, true);
        spells.addSpell(AnimeSpells.SILVER_EYES.get(), 1, true);
        ISpellContainer.set(stack, spells.toImmutable());
    }

    // Vanilla sword sweeping is disabled for this weapon.
    @Override
    public boolean canPerformAction(ItemStack stack, ItemAbility ability) {
        return ability != ItemAbilities.SWORD_SWEEP && super.canPerformAction(stack, ability);
    }

    @Override
    public Component getName(ItemStack stack) {
        return CrescentRoseTooltip.name(super.getName(stack));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the main hand can start the ability; off-hand use passes on to the normal handling.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResultHolder.pass(stack);

        // The server decides through CrescentRoseLogic.begin. The client predicts that use can
        // start only when the stack is in rifle form and not in the middle of a change, so its
        // hold state matches the server's in the common case.
        boolean begun = player instanceof ServerPlayer wielder ? CrescentRoseLogic.begin(wielder)
                : rifle(stack) && !CrescentRose.changing(stack, level.getGameTime());
        if (begun) {
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(stack);
        }
        return InteractionResultHolder.fail(stack);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int left) {
        // Only the server acts on release, and the remaining ticks are ignored;
        // CrescentRoseLogic.release ends whatever begin started.
        if (entity instanceof ServerPlayer wielder) CrescentRoseLogic.release(wielder);
    }

    // No vanilla use pose; the item's own animations handle the visuals.
    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 72000 ticks (one hour at 20 ticks per second), so in practice use lasts until the player
        // lets go.
        return 72000;
    }

    // Replaces the sword's base attack damage and speed with the configured values.
    public static void modifiers(ItemAttributeModifierEvent event) {
        // The event fires for every item, so other items are skipped here.
        if (!(event.getItemStack().getItem() instanceof CrescentRoseItem)) return;

        // The value is reduced by 1 to offset the player's base attack damage of 1; a configured
        // DAMAGE of 20 gives a +19 modifier and a final value of 20.
        event.replaceModifier(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                        Item.BASE_ATTACK_DAMAGE_ID, CrescentRoseConfig.number(CrescentRoseKey.DAMAGE) - 1, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);

        // The value is reduced by 4 to offset the base attack speed of 4; a configured 1.6 gives a
        // -2.4 modifier.
        event.replaceModifier(Attributes.ATTACK_SPEED, new AttributeModifier(
                        Item.BASE_ATTACK_SPEED_ID, CrescentRoseConfig.number(CrescentRoseKey.ATTACK_SPEED) - 4, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND);
    }

    // Replaces the extra interaction range; a non-positive value only removes it.
    public static void reach(Player player, double blocks) {
        AttributeInstance instance = player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
        if (instance == null) return;
        // The modifier is removed first so that repeated calls replace the bonus instead of
        // stacking it. Transient modifiers are not saved with the player.
        instance.removeModifier(REACH);
        if (blocks > 0) instance.addTransientModifier(
                new AttributeModifier(REACH, blocks, AttributeModifier.Operation.ADD_VALUE));
    }

    // Blood spell power, or 1 when the entity lacks the attribute.
    public static double bloodPower(LivingEntity entity) {
        return entity.getAttributes().hasAttribute(AttributeRegistry.BLOOD_SPELL_POWER)
                ? entity.getAttributeValue(AttributeRegistry.BLOOD_SPELL_POWER) : 1.0;
    }

    /**
     * Blood resistance from Iron's Spellbooks damage sources, or 1 when the entity lacks the blood
     * resist attribute.
     */
    public static float bloodResist(LivingEntity entity) {
        return entity.getAttributes().hasAttribute(AttributeRegistry.BLOOD_MAGIC_RESIST)
                ? DamageSources.getResist(entity, SchoolRegistry.BLOOD.get()) : 1.0F;
    }

    @Override
    public boolean isEnchantable(ItemStack stack) {
        return true;
    }

    @Override
    public boolean supportsEnchantment(ItemStack stack, Holder<Enchantment> enchantment) {
        // Unbreaking and Mending are refused because the stack is unbreakable, so neither would
        // have any effect.
        return !enchantment.is(Enchantments.UNBREAKING) && !enchantment.is(Enchantments.MENDING)
                && super.supportsEnchantment(stack, enchantment);
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack stack, ItemStack newStack, boolean slotChanged) {
        // Changes to the custom data in the same slot, such as a form shift, keep the item steady
        // in hand; only a slot change or a different item replays the re-equip motion.
        return slotChanged || stack.getItem() != newStack.getItem();
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Assigns the GeckoLib stack id on the server; the controller later reads it through
        // GeoItem.getId to ask CrescentRoseVisuals about this particular stack.
        if (level instanceof ServerLevel server) GeoItem.getOrAssignId(stack, server);
        super.inventoryTick(stack, level, entity, slot, selected);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // Details show only on the client while shift is held.
        boolean details = FMLEnvironment.dist.isClient() && Screen.hasShiftDown();
        // The body of the tooltip is built by CrescentRoseTooltip from the current form and the
        // details flag, and TooltipScroll handles how it is shown.
        TooltipScroll.append(lines, details, 2,
                built -> CrescentRoseTooltip.add(built, rifle(stack), details));
        super.appendHoverText(stack, context, lines, flag);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            // The renderer is created on the first request and then reused, so no client renderer
            // class is built until it is needed.
            private CrescentRoseRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                if (renderer == null) renderer = new CrescentRoseRenderer();
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "form", 0, state -> {
            ItemStack stack = state.getData(DataTickets.ITEMSTACK);
            // When no stack is available, such as a render with no item attached, the controller
            // falls back to the scythe loop.
            if (stack == null) return state.setAndContinue(AS_SCYTHE);

            boolean rifle = rifle(stack);
            // Uses CrescentRoseHold's clock rather than a level, so the check also works during
            // client-only rendering.
            boolean changing = CrescentRose.changing(stack, CrescentRoseHold.time());

            // While a change is in progress blending is turned off so the fold or unfold clip
            // starts at once; otherwise the idle loops blend over 6 ticks.
            state.getController().transitionLength(changing ? 0 : 6);

            // Order matters: a change in progress wins first, then the compact rifle pose for a
            // carried stack, then the plain idle loop.
            if (changing) return state.setAndContinue(rifle ? TO_RIFLE : TO_SCYTHE);
            if (rifle && CrescentRoseVisuals.carried(GeoItem.getId(stack))) return state.setAndContinue(AS_COMPACT);
            // Playback speed for every clip comes from CrescentRose.speed.
            return state.setAndContinue(rifle ? AS_RIFLE : AS_SCYTHE);
        }).setAnimationSpeedHandler(item -> CrescentRose.speed()));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
