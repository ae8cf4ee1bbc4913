/*
 * Handles a wearable wheel curio that learns the kinds of damage its wearer takes and then cuts
 * later damage of those kinds, and also renders the item's animated name and tooltip. Incoming
 * damage flows through reduce: typeOf classifies the source, worn finds the wheel, and cached
 * turns the item's stored text into a WheelAdaptation. That state is decayed, read for the
 * reduction, exposed to the hit to advance learning, and written back only if it changed. CACHE
 * and HEALS are static maps keyed by player UUID, shared by reduce, the query methods, died and
 * tick. tick must run every server tick: it pays out heal pulses each tick and, every tenth tick,
 * prunes offline players and decays every worn wheel.
 */
package com.oblelin.item;

import com.oblelin.ObleLinCommon;
import com.oblelin.WheelConfig;
import com.oblelin.registry.ModItems;
import com.oblelin.registry.ModParticles;
import com.oblelin.registry.ModSounds;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.damage.SpellDamageSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;

public final class WheelLogic {
    private WheelLogic() {}

    /**
     * Keeps the last item text that was parsed, together with its parsed state, so a wheel is
     * re-parsed only when its text changes; awareAt starts at half of Long.MIN_VALUE so that now
     * minus awareAt cannot overflow and the first cue always fires.
     */
    private static final class Cached  { String text = ""; WheelAdaptation state = new WheelAdaptation(); long awareAt = Long.MIN_VALUE / 2; }
    /**
     * until is the last game tick of the heal window, nextAt is the tick of the next pulse, each
     * is the health given per pulse, and readyAt is the earliest tick at which a new heal may
     * start.
     */
    private static final class Heal    { long until, nextAt; float each; long readyAt; }
    private static final Map<UUID, Cached> CACHE = new HashMap<>();
    private static final Map<UUID, Heal>   HEALS = new HashMap<>();

    /**
     * Converts a configured number of seconds into game ticks at 20 per second, rounded and never
     * negative; for example, 1.5 becomes 30 and -2 becomes 0.
     */
    private static long ticks(WheelKey key) { return Math.max(0, Math.round(WheelConfig.number(key) * 20D)); }

    /**
     * Rules are rebuilt from config on every call, so config edits apply at once; the maximum is
     * clamped to 0–90 and the decay interval is kept at one tick or more, while the gap is cast
     * directly without a tick conversion.
     */
    private static WheelAdaptation.Rules rules() {
        return new WheelAdaptation.Rules(
                (float) Mth.clamp(WheelConfig.number(WheelKey.WHEEL_MOST), 0D, 90D),
                (float) WheelConfig.number(WheelKey.WHEEL_STEP),
                (int) WheelConfig.number(WheelKey.WHEEL_SLOTS),
                ticks(WheelKey.WHEEL_DELAY),
                (float) WheelConfig.number(WheelKey.WHEEL_DECAY),
                Math.max(1L, ticks(WheelKey.WHEEL_DECAY_EVERY)),
                (long) WheelConfig.number(WheelKey.WHEEL_GAP),
                WheelConfig.flag(WheelKey.WHEEL_RECENT));
    }

    /**
     * Each word takes its colour from these arrays by index, cycling, so a fourth word reuses the
     * first word's colours; GLINT_MILLIS is the length of one glint sweep in milliseconds.
     */
    private static final int[] NAME_COLOURS  = {0xFFC21A, 0xFFFFFF, 0x8A8A9A};
    private static final int[] GLINT_COLOURS = {0xFFF4C0, 0xFFD966, 0xFFFFFF};
    private static final long  GLINT_MILLIS  = 2600;

    public static Component name(Component plain) {
        String text = plain.getString();
        String[] words = text.split(" ");
        int letters = text.replace(" ", "").length();
        // The glint head moves from -5 to letters+5 over one period, so it starts and ends off the
        // text; for example, with 10 letters, 1300 ms into the period gives 0.5*20-5 = 5.
        float head = ((Util.getMillis() % GLINT_MILLIS) / (float) GLINT_MILLIS) * (letters + 10) - 5F;
        MutableComponent name = Component.empty();
        int at = 0;
        for (int word = 0; word < words.length; word++) {
            int base  = NAME_COLOURS[word % NAME_COLOURS.length];
            int glint = GLINT_COLOURS[word % GLINT_COLOURS.length];
            if (word > 0) name.append(Component.literal(" "));
            for (char character : words[word].toCharArray()) {
                // Brightness falls linearly to zero within 3.5 letters of the head and is then
                // smoothstepped; a slow sine shimmer between 0 and 0.36 sets a floor, so no letter
                // is ever fully base-coloured for long. Note that at counts letters only, skipping
                // spaces.
                float shine = Math.max(0F, 1F - Math.abs(at - head) / 3.5F);
                shine = shine * shine * (3F - 2F * shine);
                shine = Math.max(shine, 0.18F + 0.18F * Mth.sin(Util.getMillis() / 260F - at * 0.9F));
                int rgb = mix(base, glint, shine);
                name.append(Component.literal(String.valueOf(character))
                        .withStyle(style -> style.withColor(TextColor.fromRgb(rgb))));
                at++;
            }
        }
        return name;
    }

    /**
     * Blends each channel linearly and floors the result, so an amount of 0 gives from and 1 gives
     * to; for example, 0xFFC21A to 0xFFF4C0 at 0.5 gives red 255, green 219 and blue 109.
     */
    private static int mix(int from, int to, float amount) {
        int r = Mth.floor(Mth.lerp(amount, (from >> 16) & 0xFF, (to >> 16) & 0xFF));
        int g = Mth.floor(Mth.lerp(amount, (from >> 8) & 0xFF, (to >> 8) & 0xFF));
        int b = Mth.floor(Mth.lerp(amount, from & 0xFF, to & 0xFF));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * World Cutting Slash gains the configured extra levels,
     * only while the wheel is worn by the caster.
     */
    public static int extraLevels(AbstractSpell spell, LivingEntity caster) {
        if (caster == null) return 0;
        // Matches by the spell's resource id, and the configured level count is truncated to an
        // int.
        if (!spell.getSpellResource().equals(ObleLinCommon.id("world_cutting_slash"))) return 0;
        return worn(caster).isEmpty() ? 0 : (int) WheelConfig.number(WheelKey.WHEEL_SLASH_LEVELS);
    }

    /**
     * Formats whole numbers without a trailing ".0", so 30.0 prints as "30" while 2.5 stays "2.5".
     */
    private static String plain(double value) { return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value); }

    /**
     * These type ids are stored in the wheel's state; SPELL and TYPE are prefixes that are
     * followed by a resource location.
     */
    public static final String PHYSICAL = "physical", PROJECTILE = "projectile", FIRE = "fire", LIGHTNING = "lightning",
            EXPLOSION = "explosion", MAGIC = "magic", FROST = "frost", WITHER = "wither", SPELL = "spell:", TYPE = "type:";

    /**
     * The same magic tag is checked under three namespaces, so a damage type tagged under any of
     * them counts as magic.
     */
    private static final TagKey<DamageType> MAGIC_C      = TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.tryParse("c:is_magic"));
    private static final TagKey<DamageType> MAGIC_FORGE  = TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.tryParse("forge:is_magic"));
    private static final TagKey<DamageType> MAGIC_NEOFORGE = TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.tryParse("neoforge:is_magic"));

    /** What kind of damage this is, or null when no entity caused it and no other kind fits. */
    public static String typeOf(DamageSource source) {
        // Order decides the result: a spell comes first, then any damage type outside the
        // minecraft namespace keeps its own id, and only then are vanilla tags tried in a fixed
        // priority, so a source matching several tags takes the first one listed.
        if (source instanceof SpellDamageSource spell && spell.spell() != null)
            return SPELL + spell.spell().getSpellResource();

        var key = source.typeHolder().unwrapKey();
        if (key.isPresent() && !"minecraft".equals(key.get().location().getNamespace()))
            return TYPE + key.get().location();

        if (source.is(DamageTypeTags.IS_EXPLOSION))  return EXPLOSION;
        if (source.is(DamageTypeTags.IS_LIGHTNING))  return LIGHTNING;
        if (source.is(DamageTypeTags.IS_FREEZING))   return FROST;
        if (source.is(DamageTypeTags.IS_FIRE))       return FIRE;
        if (source.is(DamageTypes.WITHER))           return WITHER;
        if (source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC) || source.is(DamageTypes.SONIC_BOOM)
                || source.is(MAGIC_C) || source.is(MAGIC_FORGE) || source.is(MAGIC_NEOFORGE)) return MAGIC;
        if (source.is(DamageTypeTags.IS_PROJECTILE) || source.getDirectEntity() instanceof Projectile) return PROJECTILE;
        // Anything left over is physical only if some entity took part; a vanilla type with no
        // entity and none of the tags above returns null, and reduce then leaves that damage
        // alone.
        if (source.getEntity() != null || source.getDirectEntity() != null) return PHYSICAL;
        return null;
    }

    /**
     * A spell id becomes the translation key "spell.<namespace>.<path>"; a type id keeps only its
     * path, with underscores turned into spaces and the first letter capitalised, so
     * "type:example:void_burn" shows as "Void burn"; plain kinds use a translation key suffix.
     */
    public static Component typeName(String type) {
        if (type.startsWith(SPELL)) {
            var id = ResourceLocation.tryParse(type.substring(SPELL.length()));
            return id == null ? Component.literal(type)
                    : Component.translatable("spell." + id.getNamespace() + "." + id.getPath());
        }
        if (type.startsWith(TYPE)) {
            String path = type.substring(TYPE.length());
            // When there is no colon, indexOf gives -1, so the +1 keeps the whole string.
            path = path.substring(path.indexOf(':') + 1).replace('_', ' ');
            return Component.literal(path.isEmpty() ? path : Character.toUpperCase(path.charAt(0)) + path.substring(1));
        }
        return Component.translatable("wheel.hyper_n_hieis_shenanigans.type." + type);
    }

    /**
     * Spell and type ids never match a case here, so they all take the default.
     */
    private static ChatFormatting colour(String type) {
        return switch (type) {
            case PHYSICAL   -> ChatFormatting.WHITE;
            case FIRE       -> ChatFormatting.GOLD;
            case LIGHTNING  -> ChatFormatting.YELLOW;
            case FROST      -> ChatFormatting.AQUA;
            case MAGIC      -> ChatFormatting.LIGHT_PURPLE;
            case EXPLOSION  -> ChatFormatting.RED;
            case PROJECTILE -> ChatFormatting.GREEN;
            case WITHER     -> ChatFormatting.DARK_GRAY;
            default         -> ChatFormatting.LIGHT_PURPLE;
        };
    }

    /**
     * As with colour, any prefixed id falls through to the default particle.
     */
    private static ParticleOptions particle(String type) {
        return switch (type) {
            case PHYSICAL   -> ModParticles.SPARK.get();
            case FIRE       -> ModParticles.TITAN_SPARK.get();
            case LIGHTNING  -> ParticleTypes.ELECTRIC_SPARK;
            case FROST      -> ParticleTypes.SNOWFLAKE;
            case MAGIC      -> ModParticles.PLASMA_VIOLET.get();
            case EXPLOSION  -> ModParticles.DUST.get();
            case PROJECTILE -> ParticleTypes.ENCHANTED_HIT;
            case WITHER     -> ParticleTypes.SOUL;
            default         -> ParticleTypes.END_ROD;
        };
    }

    /**
     * Appends lines in a fixed order; the detailed section, including learned resistances, appears
     * only when the tooltip flag is on, while the resist and slash lines always show.
     */
    public static void tooltip(ItemStack stack, List<Component> lines) {
        lines.add(Component.translatable("tooltip.hyper_n_hieis_shenanigans.mahoraga_wheel.adaptation")
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal(" ").append(Component.translatable(
                "tooltip.hyper_n_hieis_shenanigans.mahoraga_wheel.resist",
                plain(WheelConfig.number(WheelKey.WHEEL_MOST)))).withStyle(ChatFormatting.BLUE));

        if (WheelConfig.flag(WheelKey.WHEEL_TOOLTIP)) {
            lines.add(Component.literal(" ").append(Component.translatable(
                    "tooltip.hyper_n_hieis_shenanigans.mahoraga_wheel.turns",
                    plain(WheelConfig.number(WheelKey.WHEEL_SLOTS)),
                    plain(WheelConfig.number(WheelKey.WHEEL_STEP)),
                    plain(WheelConfig.number(WheelKey.WHEEL_DELAY)))).withStyle(ChatFormatting.DARK_GRAY));
            if (WheelConfig.number(WheelKey.WHEEL_HEAL) > 0)
                lines.add(Component.literal(" ").append(Component.translatable(
                        "tooltip.hyper_n_hieis_shenanigans.mahoraga_wheel.recovery",
                        plain(WheelConfig.number(WheelKey.WHEEL_HEAL)),
                        plain(WheelConfig.number(WheelKey.WHEEL_HEAL_TIME)),
                        plain(WheelConfig.number(WheelKey.WHEEL_HEAL_COOLDOWN)))).withStyle(ChatFormatting.DARK_GRAY));
            // Reads the state straight from the stack's data rather than from CACHE, so this works
            // for any stack, worn or not.
            var state = WheelAdaptation.read(WheelItem.data(stack));
            float most = (float) WheelConfig.number(WheelKey.WHEEL_MOST);
            if (state.entries().isEmpty()) {
                lines.add(Component.literal(" ").append(Component.translatable(
                        "tooltip.hyper_n_hieis_shenanigans.mahoraga_wheel.none")).withStyle(ChatFormatting.DARK_GRAY));
            } else {
                lines.add(Component.translatable("tooltip.hyper_n_hieis_shenanigans.mahoraga_wheel.adapted")
                        .withStyle(ChatFormatting.GRAY));
                for (var entry : state.entries()) {
                    // Rounds the percent to one decimal place; for example, 33.333 becomes 333.33,
                    // then 333, then 33.3.
                    var line = Component.literal(" ").append(typeName(entry.id))
                            .append(Component.literal(" " + plain(Math.round(entry.percent * 10F) / 10D) + "%"))
                            .withStyle(colour(entry.id));
                    // A 0.01 tolerance lets a float that lands just below the cap still be marked
                    // full.
                    if (entry.percent >= most - 0.01F)
                        line.append(Component.literal(" ")).append(Component.translatable(
                                "tooltip.hyper_n_hieis_shenanigans.mahoraga_wheel.full").withStyle(ChatFormatting.GOLD));
                    lines.add(line);
                }
            }
        }
        lines.add(Component.translatable("tooltip.hyper_n_hieis_shenanigans.mahoraga_wheel.slash")
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.literal(" ").append(Component.translatable(
                "tooltip.hyper_n_hieis_shenanigans.mahoraga_wheel.slash_level",
                plain(WheelConfig.number(WheelKey.WHEEL_SLASH_LEVELS)))).withStyle(ChatFormatting.BLUE));
        lines.add(Component.literal(" ").append(Component.translatable(
                "tooltip.hyper_n_hieis_shenanigans.mahoraga_wheel.slash_only"))
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    // --- Caches & turning ---------------------------------------------------

    public static ItemStack worn(LivingEntity entity) {
        // A one-element array lets the lambda set the result; it stays EMPTY when the entity has
        // no curio inventory or no wheel, and only the first wheel found is used.
        ItemStack[] found = {ItemStack.EMPTY};
        CuriosApi.getCuriosInventory(entity).ifPresent(inventory ->
                inventory.findFirstCurio(ModItems.MAHORAGA_WHEEL.get())
                        .ifPresent(result -> found[0] = result.stack()));
        return found[0];
    }

    /**
     * Re-parses only when the item's text differs from what was last seen, so changes made through
     * the item directly, such as died clearing it, are picked up on the next call.
     */
    private static Cached cached(Player player, ItemStack wheel) {
        Cached one = CACHE.computeIfAbsent(player.getUUID(), id -> new Cached());
        String text = WheelItem.data(wheel);
        if (!text.equals(one.text)) { one.state = WheelAdaptation.read(text); one.text = text; }
        return one;
    }

    /**
     * Writes to the item only when the serialized text really changed, and records that text so
     * cached will not re-parse it.
     */
    private static void store(Cached one, ItemStack wheel) {
        String text = one.state.write();
        if (!text.equals(one.text)) { WheelItem.setData(wheel, text); one.text = text; }
    }

    /**
     * Returns how much damage is left after the wheel's reduction; landing tells whether this hit
     * should also count toward learning and heals.
     */
    public static float reduce(Player player, DamageSource source, float amount, boolean landing) {
        // Client players, non-positive amounts, damage that bypasses invulnerability and
        // self-inflicted damage all pass through unchanged.
        if (!(player instanceof ServerPlayer who) || amount <= 0 || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || source.getEntity() == player) return amount;
        WheelAdaptation.Rules rules = rules();
        // A maximum of zero turns the whole mechanic off.
        if (rules.most() <= 0) return amount;
        if (WheelConfig.flag(WheelKey.WHEEL_TRUE) && source.is(DamageTypeTags.BYPASSES_RESISTANCE)) return amount;

        String type = typeOf(source);
        // The curio lookup is skipped when the damage has no type, because untyped damage is never
        // reduced.
        ItemStack wheel = type == null ? ItemStack.EMPTY : worn(player);
        if (wheel.isEmpty()) return amount;

        long now = player.level().getGameTime();
        Cached one = cached(player, wheel);
        var state = one.state;
        // Decay is applied before reading, so the reduction uses the value as it stands at this
        // tick.
        boolean changed = state.decay(now, rules);
        var known = state.find(type);
        // The reduction uses the percent from before this hit is exposed, so the hit that teaches
        // a type gets no benefit from it; for example, 30% against 10 damage leaves 7.
        float before   = known == null ? 0F : Math.min(known.percent, rules.most());
        boolean wasFull = known != null && state.full(known, rules);
        float left     = amount * (1F - before / 100F);

        boolean attacker = source.getEntity() != null || source.getDirectEntity() != null;
        boolean blocked  = who.isBlocking();
        // Learning needs a landed hit that is not blocked, a raw amount at or above the configured
        // minimum, and either an attacker or the environment flag.
        if (landing && !blocked && amount >= WheelConfig.number(WheelKey.WHEEL_MIN_DAMAGE)
                && (attacker || WheelConfig.flag(WheelKey.WHEEL_ENVIRONMENT))) {
            var result = state.expose(type, now, rules);
            if (result != WheelAdaptation.Result.IGNORED) changed = true;
            react(who, type, result, state.percent(type), rules.most());
        }
        // The awareness cue plays only for types that already had some resistance, and is
        // throttled by cueDue.
        if (before > 0 && cueDue(one, now)) aware(who, type);
        // A heal starts only when the type was already full before this hit, not on the hit that
        // fills it.
        if (wasFull && landing && !blocked) recover(who, now);

        if (changed) store(one, wheel);
        return left;
    }

    /**
     * Allows at most one cue per 10 game ticks per player, and updates the timestamp only when it
     * fires.
     */
    private static boolean cueDue(Cached one, long now) {
        if (!WheelConfig.flag(WheelKey.WHEEL_AWARE) || now - one.awareAt < 10) return false;
        one.awareAt = now;
        return true;
    }

    private static void aware(ServerPlayer player, String type) {
        if (WheelConfig.flag(WheelKey.WHEEL_FX)) halo(player, particle(type), 2, 0.02);
        if (WheelConfig.flag(WheelKey.WHEEL_SFX)) sound(player, 0.12F, 1.7F);
    }

    /**
     * LEARNED and GREW give a small halo and a sound whose pitch rises from 0.9 to 1.1 with
     * progress, so 45 of 90 gives 1.0; FULL gives a large burst, two sounds and an action-bar
     * message; any other result does nothing.
     */
    private static void react(ServerPlayer player, String type, WheelAdaptation.Result result, float percent, float most) {
        if (result == WheelAdaptation.Result.LEARNED || result == WheelAdaptation.Result.GREW) {
            if (WheelConfig.flag(WheelKey.WHEEL_FX)) halo(player, particle(type), 5, 0.03);
            if (WheelConfig.flag(WheelKey.WHEEL_SFX)) sound(player, 0.5F, 0.9F + 0.2F * percent / Math.max(1F, most));
            return;
        }
        if (result == WheelAdaptation.Result.FULL) {
            if (WheelConfig.flag(WheelKey.WHEEL_FX)) { halo(player, particle(type), 22, 0.14); halo(player, ParticleTypes.END_ROD, 6, 0.08); }
            if (WheelConfig.flag(WheelKey.WHEEL_SFX)) {
                sound(player, 0.7F, 1.35F);
                player.level().playSound(null, player.getX(), player.getY() + player.getBbHeight(), player.getZ(),
                        SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.5F, 1.4F);
            }
            if (WheelConfig.flag(WheelKey.WHEEL_MESSAGE))
                player.displayClientMessage(Component.translatable(
                        "wheel.hyper_n_hieis_shenanigans.full", typeName(type)).withStyle(colour(type)), true);
        }
    }

    /**
     * Particles appear 0.4 blocks above the head and spread 0.35 horizontally; they are sent only
     * from a server level.
     */
    private static void halo(ServerPlayer player, ParticleOptions kind, int count, double speed) {
        if (player.level() instanceof ServerLevel level)
            level.sendParticles(kind, player.getX(), player.getY() + player.getBbHeight() + 0.4, player.getZ(),
                    count, 0.35, 0.08, 0.35, speed);
    }

    /**
     * Passing null as the player makes the sound audible to everyone nearby, the wearer included.
     */
    private static void sound(ServerPlayer player, float volume, float pitch) {
        player.level().playSound(null, player.getX(), player.getY() + player.getBbHeight(), player.getZ(),
                ModSounds.MAHORAGA_WHEEL.get(), SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Starts a heal split into pulses five ticks apart; for example, a total of 6 over 40 ticks
     * gives 8 pulses of 0.75, at now+5 through now+40. readyAt is never earlier than until, so a
     * new heal cannot start while one is still running.
     */
    private static void recover(ServerPlayer player, long now) {
        float total = (float) WheelConfig.number(WheelKey.WHEEL_HEAL);
        if (total <= 0) return;
        Heal heal = HEALS.computeIfAbsent(player.getUUID(), id -> new Heal());
        if (now < heal.readyAt) return;
        long span = Math.max(5, ticks(WheelKey.WHEEL_HEAL_TIME));
        heal.each  = total / Math.max(1, span / 5);
        heal.until = now + span;
        heal.nextAt = now + 5;
        heal.readyAt = now + Math.max(span, ticks(WheelKey.WHEEL_HEAL_COOLDOWN));
    }

    // --- Queries for other systems -----------------------------------------

    public static int turnedFor(ServerPlayer player) {
        ItemStack wheel = worn(player);
        // Returns 0 when no wheel is worn; otherwise turns comes from the cached state.
        return wheel.isEmpty() ? 0 : cached(player, wheel).state.turns;
    }

    public static float resisted(ServerPlayer player, String type) {
        ItemStack wheel = worn(player);
        if (wheel.isEmpty()) return 0F;
        Cached one = cached(player, wheel);
        // The result is a fraction between 0 and 1, so 45% becomes 0.45.
        one.state.decay(player.level().getGameTime(), rules()); // read through the decay
        return one.state.percent(type) / 100F;
    }

    // --- Lifecycle ----------------------------------------------------------

    public static void died(ServerPlayer player) {
        // Pending heals always end on death; with the keep flag set, the adaptation survives.
        HEALS.remove(player.getUUID());
        if (WheelConfig.flag(WheelKey.WHEEL_KEEP)) return;
        // Dropping the cache entry and blanking the item text makes the next read start from an
        // empty state.
        CACHE.remove(player.getUUID());
        ItemStack wheel = worn(player);
        if (!wheel.isEmpty()) WheelItem.setData(wheel, "");
    }

    public static void tick(MinecraftServer server) {
        if (!HEALS.isEmpty()) {
            // Heal timing uses the overworld's game time, read once per tick.
            long now = server.overworld().getGameTime();
            HEALS.entrySet().removeIf(entry -> {
                Heal heal = entry.getValue();
                // A pulse is paid only when it is due and inside the window; a player who is
                // offline or has taken off the wheel gets the window closed by setting until to 0,
                // but the entry stays until readyAt, so the cooldown still holds.
                if (now >= heal.nextAt && now <= heal.until) {
                    ServerPlayer online = server.getPlayerList().getPlayer(entry.getKey());
                    if (online != null && !worn(online).isEmpty()) {
                        online.heal(heal.each);
                        heal.nextAt += 5;
                    } else {
                        heal.until = 0;
                    }
                }
                // An entry is removed only when its window is over and its cooldown has passed.
                return now > heal.until && now >= heal.readyAt;
            });
        }
        // The work below runs only on every tenth server tick.
        if (server.getTickCount() % 10 != 0) return;
        // Forgets cached states for players who are no longer online.
        CACHE.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
        WheelAdaptation.Rules rules = rules();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ItemStack wheel = worn(player);
            if (wheel.isEmpty()) continue;
            Cached one = cached(player, wheel);
            // Decays every worn wheel so resistance fades even without new hits, and persists the
            // state only when decay changed something.
            if (one.state.decay(player.level().getGameTime(), rules)) store(one, wheel);
        }
    }

    /** Drops all cached wheel states and pending heals. */
    public static void clear() { CACHE.clear(); HEALS.clear(); }
}
