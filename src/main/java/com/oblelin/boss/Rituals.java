/*
 * Runs the Mahoraga ritual at an Altar from request to reward, using static helpers driven by the
 * summon screen and a per-server tick. open sends the screen's state; handle checks a request and
 * calls begin, which writes a Ritual to the BossData ledger under its Site and queues a Rising in
 * memory. tick raises queued Risings when their game time comes and, once a second, watch ends
 * rituals whose arena stayed empty or whose Mahoraga vanished. The brain calls won on victory to
 * fill OWED, then spoils to drop pouches; end is where every ledger entry is closed.
 */
package com.oblelin.boss;

import com.oblelin.BossConfig;
import com.oblelin.BossHooks;
import com.oblelin.BossNet;
import com.oblelin.BossStore;
import com.oblelin.ObleLinCommon;
import com.oblelin.entity.MahoragaEntity;
import com.oblelin.registry.AnimeSpells;
import com.oblelin.registry.ModEntities;
import com.oblelin.registry.ModItems;
import com.oblelin.registry.ModSounds;

import io.redspace.ironsspellbooks.api.item.IScroll;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The Mahoraga ritual at an Altar: opening the summon screen, starting a ritual
 * with the Ten Shadows Scroll (creative needs none), raising the Mahoraga after a
 * short wind-up, watching the arena, and handing out the pouches when he falls.
 *
 * Runs on the server thread.
 */
public final class Rituals {

    /**
     * Only a holder of static helpers; it is never instantiated.
     */
    private Rituals() {}

    // The reasons a summon request can be refused.
    /** the player carries no Ten Shadows Scroll */
    public static final int NEEDS_SCROLL = 1;
    /** a ritual is already running at this Altar */
    public static final int UNDER_WAY = 2;
    /** no Altar in reach, or the request was invalid */
    public static final int NO_ALTAR = 3;
    /** ticks between the start of the ritual and the Mahoraga rising */
    private static final int RISES_AFTER = 52;
    /** Altar state: at rest */
    public static final int DORMANT = 0;
    /** Altar state: awakened by a ritual */
    public static final int AWAKEN = 1;
    /** Altar state: empty */
    public static final int EMPTY = 2;
    /** Altar state: returning after a ritual */
    public static final int RETURN = 3;
    /** Altar state: refusing a request */
    public static final int REJECT = 4;

    /** a Mahoraga waiting to rise at a site once the game time reaches when */
    private record Rising(ServerLevel level, BossData.Site site, long when, float yaw) {}
    /**
     * Pending risings are held only in memory, and because the list is static it is shared by
     * every server the process runs. begin appends to it, and tick removes each entry either when
     * it is due or when its level belongs to another server. The ritual itself lives in the
     * ledger, so rise looks it up again.
     */
    private static final List<Rising> RISING = new ArrayList<>();
    /** per boss, the players owed a pouch, from the victory until the drop */
    private static final Map<UUID, List<UUID>> OWED = new HashMap<>();

    /** The Site for a position. */
    static BossData.Site site(ServerLevel level, BlockPos altar) {
        // The dimension id string and the Altar position together key the ledger's ritual map.
        // level(server, site) later matches the same string to find the level again.
        return new BossData.Site(level.dimension().location().toString(), altar);
    }

    /** Opens the summon screen for a player at an Altar: his clears, whether he
     *  has the scroll, whether a ritual is running, and the names of the players
     *  in the arena. */
    public static void open(ServerPlayer player, BlockPos altar) {
        ServerLevel level = player.serverLevel();
        // Spectators get no screen at all.
        if (player.isSpectator()) {
            return;
        }
        BossData data = BossStore.of(level.getServer());
        BossData.Site site = site(level, altar);
        // Merely opening the screen registers the Altar with the ledger.
        data.addAltar(site);
        SummonInfo info = SummonInfo.fromConfig();
        BossData.Record record = data.record(player.getUUID());
        // Copies as many clear counts as the screen holds. They are indexed by Difficulty ordinal,
        // the same way won increments them.
        System.arraycopy(record.clears, 0, info.clears, 0, info.clears.length);
        info.seen = record.seen;
        // Creative players count as holding the scroll, which matches handle, where they spend
        // none.
        info.scroll = player.getAbilities().instabuild || holds(player);
        info.running = data.ritual(site) != null;
        // The opener is always listed first, whether or not he stands in the arena.
        info.bound.add(player.getGameProfile().getName());
        // The other names shown are the players standing in the arena.
        Arena arena = Arena.around(altar);
        for (ServerPlayer other : level.players()) {
            if (other != player && !other.isSpectator() && arena.holds(other.position())) {
                info.bound.add(other.getGameProfile().getName());
            }
        }
        BossNet.toPlayer(player, BossMessage.open(altar, info));
    }

    /** Whether the player carries the Ten Shadows Scroll anywhere in his inventory. */
    private static boolean holds(ServerPlayer player) {
        Item scroll = ModItems.TEN_SHADOWS_SCROLL.get();
        // Walks every slot of the inventory container, so armour and offhand slots count as well
        // as the main inventory.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(scroll)) {
                return true;
            }
        }
        return false;
    }

    /** Spends one Ten Shadows Scroll from the inventory. */
    private static void burnScroll(ServerPlayer player) {
        Item scroll = ModItems.TEN_SHADOWS_SCROLL.get();
        // Takes one from the first slot, in slot order, that holds the scroll. handle checks holds
        // first; a call made with no scroll present changes nothing.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(scroll)) {
                stack.shrink(1);
                return;
            }
        }
    }

    /** A summon request from the screen: refused with a reason, or the scroll is
     *  spent and the ritual begins. */
    public static void handle(ServerPlayer player, BossMessage message) {
        // Only type 1, the summon request, is handled; any other type is ignored without a reply.
        if (message.type != BossMessage.BEGIN) {
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockPos altar = message.position;
        // message.a carries the chosen number of seals. A count that names no difficulty gives
        // null and is refused as NO_ALTAR, just like an unloaded chunk, a missing Altar or a
        // player more than 12 blocks from the Altar centre (compared squared, against 144).
        Difficulty difficulty = Difficulty.bySeals(message.a);
        if (difficulty == null || !level.isLoaded(altar) || !Altars.is(level, altar)
                || player.distanceToSqr(Vec3.atCenterOf(altar)) > 12 * 12) {
            BossNet.toPlayer(player, BossMessage.refuse(NO_ALTAR));
            return;
        }
        // A request at a busy Altar is refused before any scroll is looked at or spent.
        if (BossStore.of(level.getServer()).ritual(site(level, altar)) != null) {
            BossNet.toPlayer(player, BossMessage.refuse(UNDER_WAY));
            return;
        }
        boolean free = player.getAbilities().instabuild;
        if (!free && !holds(player)) {
            BossNet.toPlayer(player, BossMessage.refuse(NEEDS_SCROLL));
            // Only this refusal shows the REJECT state and plays a sound at the Altar; the other
            // two refusals answer the player alone.
            Altars.show(level, altar, REJECT);
            Vec3 centre = Vec3.atCenterOf(altar);
            level.playSound(null, centre.x, centre.y, centre.z, ModSounds.ALTAR_REJECT.get(), SoundSource.BLOCKS, 1.5F, 1.0F);
            return;
        }
        // The scroll is spent only after every check has passed, and never for a creative player.
        if (!free) {
            burnScroll(player);
        }
        begin(level, altar, difficulty, player);
    }

    // ---- the summoning ----

    /** The ritual begins: the ledger opened, the Altar awakened, and the
     *  Mahoraga rises after RISES_AFTER ticks. Bound are the players in the
     *  arena, and the starter. */
    public static void begin(ServerLevel level, BlockPos altar, Difficulty difficulty,
                              @Nullable ServerPlayer starter) {
        BossData data = BossStore.of(level.getServer());
        BossData.Site site = site(level, altar);
        data.addAltar(site);
        long now = level.getGameTime();
        BossData.Ritual ritual = new BossData.Ritual();
        ritual.difficulty = difficulty;
        // began, present and seenWhen all start at now. watch later measures the empty arena from
        // present and the vanished boss from seenWhen.
        ritual.began = now;
        ritual.present = now;
        ritual.seenAt = altar;
        ritual.seenWhen = now;
        // Every player standing in the arena is bound, except spectators and
        // invulnerable ones; the starter always is, unless a spectator.
        Arena arena = Arena.around(altar);
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && !player.getAbilities().invulnerable && arena.holds(player.position())) {
                ritual.bound.add(player.getUUID());
            }
        }
        // The starter is added even from outside the arena or while invulnerable. A creative
        // starter, skipped by the scan above because he is invulnerable, is therefore still bound.
        if (starter != null && !starter.isSpectator()) {
            ritual.bound.add(starter.getUUID());
        }
        // The summon advancement goes to each bound player found among this level's players.
        for (ServerPlayer player : level.players()) {
            if (ritual.bound.contains(player.getUUID())) {
                BossHooks.award(player, "mahoraga/summon");
            }
        }
        // The ritual enters the ledger now, so open and handle report this Altar as busy during
        // the wind-up.
        data.rituals().put(site, ritual);
        data.dirty = true;
        Altars.show(level, altar, AWAKEN);
        Vec3 centre = Vec3.atCenterOf(altar);
        level.playSound(null, centre.x, centre.y, centre.z, ModSounds.ALTAR_AWAKEN.get(),
                SoundSource.HOSTILE, 4.0F, 1.0F);
        // Every player near the Altar is told of the ritual.
        BossNet.toNear(level, centre, 128.0, BossMessage.ritual(altar, difficulty, now));
        // The Mahoraga will face whoever started the ritual.
        float yaw = 0.0F;
        if (starter != null) {
            // atan2 gives the direction from the Altar centre to the starter in degrees, measured
            // from +X; subtracting 90 turns it into Minecraft yaw, where 0 faces +Z. A starter due
            // south, at dx 0 and dz 5, gives 90 − 90 = 0, so the Mahoraga faces him. With no
            // starter the yaw stays 0.
            yaw = (float) (Math.atan2(starter.getZ() - centre.z, starter.getX() - centre.x) * 180.0 / Math.PI) - 90.0F;
        }
        // Queued last. The Mahoraga rises once game time reaches now + 52, about 2.6 seconds at 20
        // ticks a second.
        RISING.add(new Rising(level, site, now + RISES_AFTER, yaw));
    }

    // ---- the trunk ----

    /** Raises each Mahoraga whose wind-up is over, watches the open rituals once
     *  a second, and ticks the CityMender. */
    public static void tick(MinecraftServer server) {
        Iterator<Rising> rising = RISING.iterator();
        while (rising.hasNext()) {
            Rising one = rising.next();
            // A Rising whose level belongs to another server is dropped without rising, since the
            // static list can outlive the server that queued it.
            if (one.level.getServer() != server) {
                rising.remove();
                continue;
            }
            if (one.level.getGameTime() >= one.when) {
                rising.remove();
                // The entry is removed before rise runs, so each queued ritual is raised at most
                // once.
                rise(one);
            }
        }
        BossData data = BossStore.of(server);
        // watch runs on every twentieth server tick, and not at all while no ritual is open.
        if (!data.rituals().isEmpty() && server.getTickCount() % 20 == 0) {
            watch(server, data);
        }
        // CityMender is ticked on every tick, whether or not any ritual is open.
        CityMender.tick(server);
    }

    /** The Mahoraga rises on the Altar, or the ritual is dropped if he cannot be
     *  created. */
    private static void rise(Rising one) {
        BossData data = BossStore.of(one.level.getServer());
        BossData.Ritual ritual = data.ritual(one.site);
        // The ritual ended during the wind-up, so nothing rises.
        if (ritual == null) {
            return;
        }
        MahoragaEntity boss = ModEntities.MAHORAGA.get().create(one.level);
        // When the boss or its brain cannot be made, the ritual is removed straight from the
        // ledger, without end's messages or Altar return.
        if (boss == null || boss.brain() == null) {
            data.rituals().remove(one.site);
            return;
        }
        BlockPos altar = one.site.altar();
        // He stands on top of the Altar block's collision shape.
        VoxelShape shape = one.level.getBlockState(altar).getCollisionShape(one.level, altar);
        // An empty collision shape puts him at the block's base (top 0). A full block gives 1.0,
        // and a half-height block gives 0.5.
        double top = shape.isEmpty() ? 0.0 : shape.max(Direction.Axis.Y);
        boss.moveTo(altar.getX() + 0.5, altar.getY() + top, altar.getZ() + 0.5, one.yaw, 0.0F);
        // moveTo sets only the entity's own yaw, so the body and head rotations are set too and
        // the whole model faces the same way.
        boss.yBodyRot = one.yaw;
        boss.yHeadRot = one.yaw;
        // The bound players in this level start the fight with him.
        List<ServerPlayer> first = new ArrayList<>();
        for (ServerPlayer player : one.level.players()) {
            if (ritual.bound.contains(player.getUUID())) {
                first.add(player);
            }
        }
        // Once boss is set, watch starts judging this ritual for an empty arena or a vanished
        // Mahoraga.
        ritual.boss = boss.getUUID();
        data.dirty = true;
        boss.brain().begin(ritual.difficulty, altar, first);
        one.level.addFreshEntity(boss);
        one.level.playSound(null, boss.getX(), boss.getY() + 2, boss.getZ(),
                ModSounds.MAHORAGA_SPAWN.get(), SoundSource.HOSTILE, 5.0F, 1.0F);
    }

    /** Once a second: tracks presence in each arena and ends a ritual whose arena
     *  stayed empty long enough, or whose Mahoraga is gone. */
    private static void watch(MinecraftServer server, BossData data) {
        // The config counts seconds, while game time counts ticks. For example, 30 seconds gives
        // 600 ticks; checked once a second, the ritual ends on the first check at or past 600
        // ticks after a bound player was last present.
        int leave = (int) (BossConfig.number(BossKey.EMPTY_END_SECONDS) * 20);
        // The loop runs over a copy, because end removes entries from the ledger map during the
        // loop.
        for (Map.Entry<BossData.Site, BossData.Ritual> entry : new ArrayList<>(data.rituals().entrySet())) {
            BossData.Site site = entry.getKey();
            BossData.Ritual ritual = entry.getValue();
            ServerLevel level = level(server, site);
            if (level == null || ritual.boss == null) {
                continue; // the Mahoraga has not risen yet: silence is not an empty arena
            }
            long now = level.getGameTime();
            // A bound, living player inside the arena counts as present.
            Arena arena = Arena.around(site.altar());
            boolean anyone = false;
            for (ServerPlayer player : level.players()) {
                if (ritual.bound.contains(player.getUUID()) && player.isAlive() && !player.isSpectator()
                        && arena.holds(player.position())) {
                    anyone = true;
                    break;
                }
            }
            if (anyone) {
                // Presence resets the empty clock. The vanished-boss check runs only while someone
                // is present, and it needs more than 200 ticks (ten seconds) to have passed since
                // seenWhen.
                ritual.present = now;
                // A Mahoraga missing while the place he was last seen is ticking
                // is gone: the ritual is over. A chunk that is not ticking judges nothing.
                if (level.getEntity(ritual.boss) == null && level.isPositionEntityTicking(ritual.seenAt) && now - ritual.seenWhen > 200) {
                    ObleLinCommon.LOGGER.warn("Mahoraga of the ritual at {} is gone, the ritual is over", site.altar());
                    end(level, site, false);
                }
            } else if (now - ritual.present >= leave) {
                end(level, site, false);
            }
        }
    }

    // ---- the ending ----

    /** The level a site's ritual stands in. */
    @org.jetbrains.annotations.Nullable
    private static ServerLevel level(MinecraftServer server, BossData.Site site) {
        // Returns the first level whose dimension id string equals the site's. It returns null
        // when no such level is loaded on the server, and watch then skips that ritual.
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().location().toString().equals(site.dimension())) {
                return level;
            }
        }
        return null;
    }

    /** Marks whether the ritual's surroundings are being ruined; when that stops,
     *  the CityMender releases the site. */
    static void ruin(MahoragaBrain brain, boolean on) {
        // A brain with no Altar has no site, so there is nothing to mark.
        if (brain.altar() == null) {
            return;
        }
        BossData data = BossStore.of(brain.level.getServer());
        BossData.Site site = site(brain.level, brain.altar());
        BossData.Ritual ritual = data.ritual(site);
        // Only a change of value is written. Repeated calls with the same flag neither dirty the
        // ledger nor release the site again.
        if (ritual != null && ritual.ruin != on) {
            ritual.ruin = on;
            data.dirty = true;
            if (!on) {
                CityMender.release(brain.level, site);
            }
        }
    }

    /** The victory: clears and advancements for the bound players who dealt a
     *  large enough share, their pouches owed, and the players near the Altar told. */
    static void won(MahoragaBrain brain) {
        ServerLevel level = brain.level;
        BossData data = BossStore.of(level.getServer());
        Difficulty difficulty = brain.difficulty();
        java.util.Map<UUID, Float> shares = brain.shares();
        java.util.Collection<UUID> bound = brain.bound();
        // Past five players the least share is lowered to half an even split, so
        // a large party is not shut out by the configured share.
        int people = Math.max(1, bound.size());
        // The config gives a percentage; for example, 10 becomes 0.10. With 8 bound players the
        // least share becomes min(0.10, 0.5 / 8 = 0.0625) = 0.0625. With 4 players it stays 0.10.
        float least = (float) BossConfig.number(BossKey.POUCH_SHARE) / 100.0F;
        if (people > 5) {
            least = Math.min(least, 0.5F / people);
        }
        List<UUID> owed = new ArrayList<>();
        for (UUID id : bound) {
            // Only those who dealt at least the least share count.
            if (shares.getOrDefault(id, 0.0F) < least) continue;
            // Increments the clear count at the difficulty's ordinal, the same array that open
            // copies to the screen.
            data.record(id).clears[difficulty.ordinal()]++;
            owed.add(id);
            // Offline players still get the clear and a pouch owed; only the advancement needs
            // them online.
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player != null) {
                BossHooks.award(player, "mahoraga/" + difficulty.key);
            }
        }
        data.dirty = true;
        // The list waits under the boss UUID until spoils takes it. If spoils runs without a
        // preceding won, no pouch drops.
        OWED.put(brain.boss.getUUID(), owed);
        if (brain.altar() != null) {
            Vec3 centre = Vec3.atCenterOf(brain.altar());
            BossNet.toNear(level, centre, 160.0, BossMessage.over(brain.altar(), true, difficulty));
        }
    }

    /** The drop: one pouch for each owed player, then the ritual ends as beaten. */
    static void spoils(MahoragaBrain brain) {
        ServerLevel level = brain.level;
        // Removing the entry means a second call for the same boss drops nothing.
        List<UUID> owed = OWED.remove(brain.boss.getUUID());
        if (owed != null) {
            Vec3 at = brain.boss.position().add(0.0, 0.6, 0.0);
            for (UUID owner : owed) {
                // One pouch per owed player, all spawned at the same point 0.6 above the boss.
                ItemEntity item = new ItemEntity(level, at.x, at.y, at.z, new ItemStack(pouch(brain.difficulty())));
                // Each pouch flies up at 0.35 with a random sideways speed between −0.15 and 0.15
                // on each axis, so the pouches scatter.
                item.setDeltaMovement((level.random.nextDouble() - 0.5) * 0.3, 0.35, (level.random.nextDouble() - 0.5) * 0.3);
                item.setUnlimitedLifetime();
                item.setInvulnerable(true); // the pouch must not be destroyed
                item.setGlowingTag(true); // easy to find
                item.setTarget(owner); // only its owner may pick it up
                level.addFreshEntity(item);
            }
            level.playSound(null, at.x, at.y, at.z, ModSounds.RITUAL_WON.get(), SoundSource.HOSTILE, 3.0F, 1.0F);
        }
        // A wild Mahoraga has no ritual to end.
        if (brain.altar() != null && !brain.boss.wild) {
            // beaten is true here, so end neither discards the boss nor sends a second over
            // message; won has already told the players near.
            end(level, site(level, brain.altar()), true);
        }
    }

    /** The drop's item for one difficulty. */
    private static Item pouch(Difficulty difficulty) {
        // The switch names every difficulty, so each one maps to its own pouch item.
        return switch (difficulty) {
            case GRADE_ONE -> ModItems.POUCH_GRADE_ONE.get();
            case SPECIAL_GRADE -> ModItems.POUCH_SPECIAL_GRADE.get();
            case DIVINE_GENERAL -> ModItems.POUCH_DIVINE_GENERAL.get();
        };
    }

    /** Ends a ritual: the ledger closes, an unbeaten Mahoraga is removed and the
     *  players near told, and the Altar returns. */
    public static void end(ServerLevel level, BossData.Site site, boolean beaten) {
        BossData data = BossStore.of(level.getServer());
        // The entry is removed first, so a repeat call finds null and returns after only marking
        // the ledger dirty.
        BossData.Ritual ritual = data.rituals().remove(site);
        data.dirty = true;
        if (ritual == null) {
            return;
        }
        if (!beaten && ritual.boss != null) {
            // A boss that is not loaded in the level is not found here, so it is not discarded.
            Entity boss = level.getEntity(ritual.boss);
            if (boss != null) {
                boss.discard();
            }
            Vec3 centre = Vec3.atCenterOf(site.altar());
            BossNet.toNear(level, centre, 160.0, BossMessage.over(site.altar(), false, ritual.difficulty));
        }
        // The CityMender releases the site whether the ritual was beaten or not.
        CityMender.release(level, site);
        // The Altar returns, if it is loaded and still there.
        if (level.isLoaded(site.altar()) && Altars.is(level, site.altar())) {
            Altars.show(level, site.altar(), RETURN);
            Vec3 centre = Vec3.atCenterOf(site.altar());
            level.playSound(null, centre.x, centre.y, centre.z, ModSounds.ALTAR_RETURN.get(),
                    SoundSource.HOSTILE, 3.0F, 1.0F);
        }
    }

    // ---- the pouch ----

    /** Whether a stack is an Iron's Spellbooks scroll. */
    public static boolean isScroll(ItemStack stack) {
        return stack.getItem() instanceof IScroll;
    }

    /** Draws a pouch's contents: the configured rewards of its difficulty, then
     *  the chance rolls. */
    public static List<ItemStack> contents(Difficulty difficulty, RandomSource random) {
        List<ItemStack> out = new ArrayList<>();
        // The reward list is parsed from the config text for this difficulty's pouch.
        for (SummonInfo.Reward reward : SummonInfo.rewards(BossConfig.text(BossKey.POUCH_1.of(difficulty)))) {
            ResourceLocation id = ResourceLocation.tryParse(reward.item());
            // The item registry answers an id that parses but is not registered with air, which is
            // why both null and air are checked.
            Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
            if (item == null || item == Items.AIR) {
                // An unknown item is skipped with a warning; the rest of the list stays.
                ObleLinCommon.LOGGER.warn("the pouch of {} names an item that does not exist: {}", difficulty.key, reward.item());
                continue;
            }
            // For example, least 2 and most 5 draw nextInt(4), which is 0 to 3, giving 2 to 5
            // items. If most is not above least, the count is exactly least.
            int count = reward.least() + (reward.most() > reward.least()
                    ? random.nextInt(reward.most() - reward.least() + 1) : 0);
            // The count is split into full stacks; 70 of an item that stacks to 64 gives one stack
            // of 64 and one of 6. A count of zero or less adds nothing.
            while (count > 0) {
                int some = Math.min(count, new ItemStack(item).getMaxStackSize());
                out.add(new ItemStack(item, some));
                count -= some;
            }
        }
        // Chance rolls for the Mahoraga's wheel and the World Cutting Slash scroll.
        if (random.nextFloat() * 100.0F < BossConfig.number(BossKey.WHEEL_1.of(difficulty))) {
            out.add(new ItemStack((ItemLike) ModItems.MAHORAGA_WHEEL.get()));
        }
        if (random.nextFloat() * 100.0F < BossConfig.number(BossKey.SLASH_1.of(difficulty))) {
            Item paper = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse("irons_spellbooks:scroll"));
            // If the scroll item is not registered, the lookup gives air and a successful slash
            // roll adds nothing.
            if (paper != Items.AIR) {
                ItemStack scroll = new ItemStack(paper);
                // The blank scroll is given the World Cutting Slash spell at level 1 before it is
                // added to the pouch.
                ISpellContainer.createScrollContainer(AnimeSpells.WORLD_CUTTING_SLASH.get(), 1, scroll);
                out.add(scroll);
            }
        }
        return out;
    }
}
