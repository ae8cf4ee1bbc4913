/*
 * Finds the point in listener order where a spell pre-cast event became cancelled and turns it
 * into a one-line report. Checkers registered elsewhere call check at each of the five priorities,
 * in order. The static pair lastCheckedEvent and firstCancelledPriorityIndex records the lowest
 * index at which that event was already seen cancelled. explain later reads that index and asks a
 * supplied function for the listeners at the neighbouring priorities. It names those between the
 * last checker that saw the event uncancelled and the first that saw it cancelled, then adds a
 * player summary, so it must run after the checkers for the same event object.
 */
package com.oblelin.spells;

import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Finds out where a spell pre-cast event was cancelled, independent of the
 * event bus that calls us.
 *
 * <ol>
 *   <li>A checker runs at each of the five priorities and remembers the first
 *       priority at which the event was seen cancelled.
 *   <li>The explanation names the listeners between that checker and the one
 *       before it, the player's game mode, effects and held items.
 * </ol>
 */
public final class CastCancelTrace {
    /** The marker that identifies our checkers among the listeners. */
    public static final String CHECKER_MARK = "CastCancelTracer";

    /** How many checkers there are. */
    public static final int PRIORITY_COUNT = 5;

    /** The priority names from highest to lowest. */
    private static final String[] PRIORITY_NAMES = {"highest", "high", "normal", "low", "lowest"};

    /** Index meaning that no checker saw the event cancelled. */
    private static final int AFTER_LAST_CHECKER_INDEX = PRIORITY_COUNT;

    /** How deep listeners are followed inside other listeners. */
    private static final int LISTENER_LOOK_INSIDE_DEPTH = 3;

    /** Packages of the two event buses supported. */
    private static final String[] BUS_PACKAGES = {"net.neoforged.bus.", "net.minecraftforge.eventbus."};

    /** The marker for an anonymous lambda class. */
    private static final String LAMBDA_MARK = "$$Lambda";

    /** Ending of the class names of event buses. */
    private static final String BUS_CLASS_ENDING = "EventBus";

    /** The take-off being processed. */
    private static SpellPreCastEvent lastCheckedEvent;

    /** Index of the first checker that saw the take-off being processed cancelled. */
    private static int firstCancelledPriorityIndex = AFTER_LAST_CHECKER_INDEX;

    /** No public constructor. */
    private CastCancelTrace() {
    }

    /** Call this during the event from every one of the five checkers. */
    public static void check(SpellPreCastEvent event, int priorityIndex) {
        // A different event object means a new take-off, so the record is reset. The comparison is
        // by identity, so the same instance passed again keeps its earlier index.
        if (event != lastCheckedEvent) {
            lastCheckedEvent = event;
            firstCancelledPriorityIndex = AFTER_LAST_CHECKER_INDEX;
        }
        // Only the first cancelled sighting is kept: if the checkers at indices 2, 3 and 4 all see
        // the event cancelled, the index stays 2, because the cancellation happened before checker
        // 2.
        if (event.isCanceled() && firstCancelledPriorityIndex == AFTER_LAST_CHECKER_INDEX) {
            firstCancelledPriorityIndex = priorityIndex;
        }
    }

    /** Explain the cancellation of this take-off in one line. */
    public static String explain(SpellPreCastEvent event, IntFunction<List<Object>> listenersAtPriority) {
        // If this event was never passed to check, the index falls back to 5, which places the
        // cancellation after the last checker.
        int cancelledPriorityIndex = event == lastCheckedEvent ? firstCancelledPriorityIndex : AFTER_LAST_CHECKER_INDEX;
        List<String> suspects = new ArrayList<>();
        String window;
        try {
            if (cancelledPriorityIndex < AFTER_LAST_CHECKER_INDEX) {
                // For an index k below 5, the suspects at priority k are the listeners that run
                // ahead of checker k.
                suspects.addAll(listenersBeforeChecker(listenersAtPriority.apply(cancelledPriorityIndex)));
            }
            if (cancelledPriorityIndex > 0) {
                // For k above 0, the listeners after checker k-1 at the previous priority also ran
                // inside the window. They are inserted at the front so the list follows execution
                // order: for k = 2 it lists those after the high checker, then those before the
                // normal checker.
                suspects.addAll(0, listenersAfterChecker(listenersAtPriority.apply(cancelledPriorityIndex - 1)));
            }
            window = describeWindow(cancelledPriorityIndex);
        } catch (Throwable problem) {
            // Any failure while reading listeners, including the IllegalStateException from the
            // bus reader, still yields a report, with the failure text appended to the window.
            window = describeWindow(cancelledPriorityIndex) + " (listeners not readable: " + problem + ")";
        }
        return "cancelled " + window
                + ", listeners there: " + (suspects.isEmpty() ? "none found" : String.join(" | ", suspects))
                + "; " + describePlayer(event.getEntity());
    }

    /** Describe the window where cancellation happened. */
    private static String describeWindow(int cancelledPriorityIndex) {
        // Index 0 means the event was already cancelled when the highest checker ran.
        if (cancelledPriorityIndex == 0) {
            return "at priority " + PRIORITY_NAMES[0] + ", before our checker";
        }
        // Index 5 means no checker saw the event cancelled, so the window is placed after the
        // lowest checker.
        if (cancelledPriorityIndex == AFTER_LAST_CHECKER_INDEX) {
            return "at priority " + PRIORITY_NAMES[AFTER_LAST_CHECKER_INDEX - 1] + ", after our checker";
        }
        // Index 2, for example, gives "between priority high (after our checker) and normal
        // (before our checker)".
        return "between priority " + PRIORITY_NAMES[cancelledPriorityIndex - 1] + " (after our checker)"
                + " and " + PRIORITY_NAMES[cancelledPriorityIndex] + " (before our checker)";
    }

    /** The listeners of a priority that run before our checker. */
    private static List<String> listenersBeforeChecker(List<Object> listeners) {
        List<String> names = new ArrayList<>();
        for (Object listener : listeners) {
            String name = describeListener(listener, LISTENER_LOOK_INSIDE_DEPTH);
            // Collection stops at the first checker mark; if no checker is found at this priority,
            // every listener is returned.
            if (name.contains(CHECKER_MARK)) {
                break;
            }
            names.add(name);
        }
        return names;
    }

    /** The listeners of a priority that run after our checker. */
    private static List<String> listenersAfterChecker(List<Object> listeners) {
        List<String> names = new ArrayList<>();
        boolean checkerPassed = false;
        for (Object listener : listeners) {
            String name = describeListener(listener, LISTENER_LOOK_INSIDE_DEPTH);
            // Listeners are collected only after a checker mark has appeared, so if there is no
            // checker at this priority the result is empty.
            if (name.contains(CHECKER_MARK)) {
                checkerPassed = true;
            } else if (checkerPassed) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Reduce a listener of the event bus to a human-readable name. Listeners
     * wrapped by the bus are opened through their instance fields, up to the
     * given depth, skipping the bus itself and containers, until a field that
     * is not a bus wrapper is found.
     */
    private static String describeListener(Object listener, int depthLeft) {
        // String.valueOf turns a null listener into text instead of throwing, and this text is
        // what identifies bus wrappers.
        String text = String.valueOf(listener);
        // Text starting with a bus package means a wrapper whose string form hides the real
        // handler. At depth 0 the wrapper text is returned as it is.
        if (!isBusWrapper(text) || depthLeft == 0) {
            return trimLambda(text);
        }
        // The superclasses are searched too, since the wrapped handler may sit in an inherited
        // field.
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Static, primitive and String fields are skipped here.
                if (Modifier.isStatic(field.getModifiers())
                        || field.getType().isPrimitive()
                        || field.getType() == String.class) {
                    continue;
                }
                try {
                    // Any failure to open or read a field is swallowed by the catch below, and the
                    // next field is tried.
                    field.setAccessible(true);
                    Object inside = field.get(listener);
                    // Skipping null values, self references, buses and containers keeps the search
                    // from looping or spreading into unrelated objects.
                    if (inside == null || inside == listener || isBusOrContainer(inside)) {
                        continue;
                    }
                    // Each nested step uses up one level, so starting from depth 3 at most three
                    // wrappers are opened.
                    String insideName = describeListener(inside, depthLeft - 1);
                    // A nested name that is still a bus wrapper means this field led nowhere, so
                    // the search moves on to the next field.
                    if (!isBusWrapper(insideName)) {
                        return insideName;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        // If no field yields a name that is not a wrapper, the wrapper's own text is reported.
        return trimLambda(text);
    }

    /** Decide whether a field value is an event bus or a container, which are not followed. */
    private static boolean isBusOrContainer(Object inside) {
        // Any value whose simple class name ends in EventBus counts as a bus, whichever library it
        // comes from.
        return inside instanceof Map || inside instanceof Collection || inside instanceof Class
                || inside.getClass().isArray() || inside.getClass().getSimpleName().endsWith(BUS_CLASS_ENDING);
    }

    /** Decide whether a text is the wrapper of one of the known event buses. */
    private static boolean isBusWrapper(String text) {
        for (String busPackage : BUS_PACKAGES) {
            // This is a prefix match on the string form, so any text starting with either package
            // counts as a wrapper.
            if (text.startsWith(busPackage)) {
                return true;
            }
        }
        return false;
    }

    /** Reduce the name of an anonymous lambda class to its parent class. */
    private static String trimLambda(String text) {
        // A text such as Handler$$Lambda$7 becomes "Handler (lambda)"; text without the marker is
        // returned unchanged.
        int lambdaIndex = text.indexOf(LAMBDA_MARK);
        return lambdaIndex < 0 ? text : text.substring(0, lambdaIndex) + " (lambda)";
    }

    /** Describe the player's game mode, effects and held items. */
    private static String describePlayer(Player player) {
        // Only a server-side player yields a game mode; any other player is reported as unknown.
        String gameMode = player instanceof ServerPlayer serverPlayer
                ? serverPlayer.gameMode.getGameModeForPlayer().getName() : "unknown";
        List<String> effects = new ArrayList<>();
        // Each active effect contributes one entry made of two values separated by a space.
        for (MobEffectInstance effect : player.getActiveEffects()) {
            effects.add(effect.getDescriptionId() + " " + effect.getDuration());
        }
        return "game mode " + gameMode
                + ", effects [" + String.join(", ", effects) + "]"
                + ", main hand " + itemName(player.getMainHandItem())
                + ", off hand " + itemName(player.getOffhandItem());
    }

    /** Name of an item stack, or empty. */
    private static String itemName(ItemStack stack) {
        // An empty stack is reported as "empty" rather than looked up in the item registry.
        return stack.isEmpty() ? "empty" : String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }
}
