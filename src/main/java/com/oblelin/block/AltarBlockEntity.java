/*
 * Holds one altar's animation number, the game time it was started at and an alone flag, saves
 * them in NBT and sends the whole tag to clients on every block update. On the client, GeckoLib
 * calls animate every frame. That asks showing(), which passes the elapsed ticks to
 * Altars.showing, and restarts the controller whenever the number or its start time changes.
 * onLoad hands server copies to Altars.loaded and records client positions in Altars.SEEN, and
 * setRemoved takes them out again on the client only.
 */
package com.oblelin.block;

import com.oblelin.boss.Altars;
import com.oblelin.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class AltarBlockEntity extends BlockEntity implements GeoBlockEntity {

    /**
     * numbered by the switch in animate: 1 awaken, 2 empty, 3 return, 4 reject, and 0 or any other
     * number dormant. The looped ones repeat and the held ones stop on their last frame.
     */
    private static final RawAnimation DORMANT = RawAnimation.begin().thenLoop("animation.shibuya_altar.dormant");
    private static final RawAnimation REJECT  = RawAnimation.begin().thenPlayAndHold("animation.shibuya_altar.reject");
    private static final RawAnimation AWAKEN  = RawAnimation.begin().thenPlayAndHold("animation.shibuya_altar.awaken");
    private static final RawAnimation EMPTY   = RawAnimation.begin().thenLoop("animation.shibuya_altar.empty");
    private static final RawAnimation RETURN  = RawAnimation.begin().thenPlayAndHold("animation.shibuya_altar.return");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private int shown = 0;
    private long since; //  game time when it was shown; 0 when it was settled instead

    private boolean alone;

    /**
     * what the controller was last reset to; starting at -1 and Long.MIN_VALUE makes the first
     * frame reset it for any ordinary value.
     */
    private int played = -1;
    private long playedSince = Long.MIN_VALUE;

    public AltarBlockEntity(BlockPos position, BlockState state) {

        super(ModBlocks.ALTAR_ENTITY.get(), position, state);
    }

    //  starts showing something now and sends it to the clients
    public void show(int what) {

        if (level == null)
            return;

        shown = what;
        // the server's game time, which clients later subtract from their own clock in showing().
        since = level.getGameTime();

        setChanged();
        // old and new state are the same because only the entity's data changed; the update makes
        // the server send getUpdatePacket to clients tracking the block.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    //  sets what is shown with no clock, without sending it
    public void settle(int what) {

        // neither marks the entity changed nor sends anything, so the caller must do so if that is
        // needed; with since at 0 the elapsed time passed to Altars.showing is the whole game
        // time.
        shown = what;
        since = 0L;
    }

    public void markAlone() {

        // marked changed so the flag is saved, but no update is sent, so clients learn of it only
        // with the next update tag.
        alone = true;

        setChanged();
    }

    public boolean alone() {

        return alone;
    }

    public int shown() {

        return shown;
    }

    //  what should be playing right now, given how long ago it was shown
    public int showing() {

        // with no level there is no clock, so the raw number is returned unchanged.
        return level == null ? shown : Altars.showing(shown, level.getGameTime() - since);
    }

    @Override
    public void onLoad() {

        super.onLoad();

        if (level instanceof ServerLevel serverLevel)
            Altars.loaded(serverLevel, this, worldPosition);
        else if (level != null)
            //  the client keeps track of the altars it has loaded
            Altars.SEEN.add(worldPosition.immutable());
    }

    @Override
    public void setRemoved() {

        super.setRemoved();

        // only the client side is removed here, matching the client-only add in onLoad.
        if (level != null && level.isClientSide)
            Altars.SEEN.remove(worldPosition);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {

        // a transition of 0 ticks makes each change of animation take effect at once.
        controllers.add(new AnimationController<>(this, "altar", 0, this::animate));
    }

    private PlayState animate(AnimationState<AltarBlockEntity> state) {

        int animation = showing();

        AnimationController<AltarBlockEntity> controller = state.getController();

        //  restart whenever what is shown, or when it was shown, changes
        if (played != animation || playedSince != since) {
            played = animation;
            playedSince = since;

            controller.forceAnimationReset();
        }

        RawAnimation action = switch (animation) {
            case 1 -> AWAKEN;
            case 2 -> EMPTY;
            case 3 -> RETURN;
            case 4 -> REJECT;

            default -> DORMANT;
        };

        controller.setAnimation(action);

        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {

        return cache;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {

        super.saveAdditional(tag, registries);

        tag.putInt("Shown", shown);
        tag.putLong("Since", since);

        tag.putBoolean("Alone", alone);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {

        super.loadAdditional(tag, registries);

        // absent keys read as 0, 0 and false, so an empty tag gives the dormant animation.
        shown = tag.getInt("Shown");
        since = tag.getLong("Since");

        alone = tag.getBoolean("Alone");
    }

    //  the whole state goes to the client with each block update

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {

        // the same fields as the save, which the client reads back through loadAdditional.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {

        return ClientboundBlockEntityDataPacket.create(this);
    }
}
