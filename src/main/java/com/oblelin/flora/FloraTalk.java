/*
 * Holds the entity still and facing one listener while her activity is TALKING or CASTING. begin()
 * sets the listener and a tick budget, asks FloraTrials for the outcome, sets the activity and
 * sends one chat line. After that, canUse depends on the activity and on a listener being set.
 * tick() then counts the budget down until it runs out or the listener dies or walks away, and
 * then returns her to STANDING, which frees FloraRoutine to run again.
 */
package com.oblelin.flora;

import com.oblelin.BerserkerConfig;
import com.oblelin.armor.BerserkerKey;
import com.oblelin.entity.FloraEntity;
import com.oblelin.registry.ModSounds;

import java.util.EnumSet;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Flora stands still and faces the player she is talking to, either saying a line or starting a trial.
 */
public class FloraTalk extends Goal {
    private static final int TICKS_PER_SECOND = 20;
    /**
     * Random lines use the keys ending 0 through 7.
     */
    private static final int LINE_COUNT = 8;
    private static final String LINE_KEY = "message.hyper_n_hieis_shenanigans.flora.line.";
    /**
     * Takes two arguments, her display name and then the line.
     */
    private static final String SAYS_KEY = "message.hyper_n_hieis_shenanigans.flora.says";
    /** The conversation ends when the listener gets further away than this. */
    private static final double FARTHEST_LISTENER = 12.0D;
    private static final String TRIAL_KEY = "message.hyper_n_hieis_shenanigans.flora.trial.";
    /** How long she casts when a trial starts. */
    private static final int CAST_TICKS = 60;

    private final FloraEntity flora;
    /**
     * null means no conversation. The field is cleared when a talk ends, which makes canUse false.
     */
    private Player listener;
    private int talkTicksLeft;

    public FloraTalk(FloraEntity flora) {
        this.flora = flora;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * Starts talking to the player. If the trials start, she casts instead and says the trial's opening line;
     * otherwise she says the line matching the trials' answer, or a random one.
     */
    public void begin(Player player) {
        listener = player;
        // Configured seconds times 20, so 4.5 seconds is 90 ticks. A value of zero or less ends
        // the talk on its first tick.
        talkTicksLeft = (int) Math.round(BerserkerConfig.number(BerserkerKey.FLORA_TALK_SECONDS) * TICKS_PER_SECOND);

        // Stops holding her up on a seat.
        if (flora.activity() == FloraActivity.SITTING) flora.setNoGravity(false);

        // Players that are not ServerPlayer get NOTHING, so they receive a random line.
        FloraTrials.Begun begun = player instanceof ServerPlayer serverPlayer
                ? FloraTrials.speakTo(flora, serverPlayer)
                : FloraTrials.Begun.NOTHING;
        if (begun == FloraTrials.Begun.STARTED) {
            flora.setActivity(FloraActivity.CASTING);
            talkTicksLeft = CAST_TICKS;
            say(player, TRIAL_KEY + "begins");
            return;
        }

        // Checked before the activity is set, so talking to her again mid-conversation does not
        // replay the sound, but a talk right after CASTING does.
        boolean startsTalking = flora.activity() != FloraActivity.TALKING;
        flora.setActivity(FloraActivity.TALKING);
        // The talk sound plays only when a conversation starts, not on every line.
        if (startsTalking) TrialSounds.playAt(flora.level(), flora.blockPosition(), ModSounds.FLORA_TALK, SoundSource.NEUTRAL);

        if (begun == FloraTrials.Begun.JOINED) say(player, TRIAL_KEY + "joined");
        else if (begun == FloraTrials.Begun.OFFER) say(player, TRIAL_KEY + "offer");
        else if (begun == FloraTrials.Begun.NOT_DAY) say(player, TRIAL_KEY + "not_day");
        else say(player, LINE_KEY + flora.getRandom().nextInt(LINE_COUNT));
    }

    /** Sends the line to the player with her name in front of it. */
    private void say(Player player, String lineKey) {
        player.sendSystemMessage(Component.translatable(SAYS_KEY, flora.getDisplayName(), Component.translatable(lineKey)));
    }

    @Override
    public boolean canUse() {
        // A listener is also required, so a TALKING activity set without begin() does not run this
        // goal.
        boolean speaking = flora.activity() == FloraActivity.TALKING || flora.activity() == FloraActivity.CASTING;
        return speaking && listener != null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        flora.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (listener == null) return;

        flora.getLookControl().setLookAt(listener, 30.0F, 30.0F);

        // Compared squared, so a listener more than 12 blocks away (144 squared) ends the talk.
        boolean listenerGone = !listener.isAlive() || listener.distanceToSqr(flora) > FARTHEST_LISTENER * FARTHEST_LISTENER;
        if (--talkTicksLeft <= 0 || listenerGone) {
            // STANDING makes canUse false, so the goal stops at the next check and FloraRoutine
            // becomes usable again.
            flora.setActivity(FloraActivity.STANDING);
            listener = null;
        }
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }
}
