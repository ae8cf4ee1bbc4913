/*
 * Binds the trace to a Forge event bus. listen registers one checker per priority and keeps the
 * bus in a static field. explain hands CastCancelTrace a function that reads the listeners of one
 * priority back from that bus. listen must have run first, since listenersAt reads the stored bus.
 */
package com.oblelin.spells;

import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.EventListenerHelper;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.IEventListener;

/**
 * Puts the five checkers of the trace on a Forge event bus and reads the
 * listeners of each priority back from it.
 */
public final class CastCancelTracer {
    /** The bus being traced. */
    private static IEventBus tracedBus;

    /** No public constructor. */
    private CastCancelTracer() {
    }

    /** Register one checker at each priority, receiving cancelled events too. */
    public static void listen(IEventBus bus) {
        tracedBus = bus;
        // Index i is the i-th EventPriority constant in declaration order, which must line up with
        // the highest-to-lowest names in CastCancelTrace.
        EventPriority[] priorities = EventPriority.values();
        for (int priorityIndex = 0; priorityIndex < CastCancelTrace.PRIORITY_COUNT; priorityIndex++) {
            // The lambda needs an effectively final copy of the loop index.
            int checkerPriorityIndex = priorityIndex;
            // The true argument delivers cancelled events too; without it the checkers after a
            // cancellation would never run, and the index could not be recorded.
            bus.addListener(priorities[priorityIndex], true, SpellPreCastEvent.class,
                    event -> CastCancelTrace.check(event, checkerPriorityIndex));
        }
    }

    /** Explain the cancellation of this take-off in one line. */
    public static String explain(SpellPreCastEvent event) {
        return CastCancelTrace.explain(event, CastCancelTracer::listenersAt);
    }

    /** Read the listeners of a priority from the bus. */
    private static List<Object> listenersAt(int priorityIndex) {
        try {
            // The bus identifier is a private field read by reflection; this fails if tracedBus is
            // not an EventBus.
            Field busIdentifierField = EventBus.class.getDeclaredField("busID");
            busIdentifierField.setAccessible(true);
            int busIdentifier = busIdentifierField.getInt(tracedBus);
            IEventListener[] allListeners = EventListenerHelper.getListenerList(SpellPreCastEvent.class)
                    .getListeners(busIdentifier);
            List<Object> listenersAtPriority = new ArrayList<>();
            // Starting at -1 ignores any entries that come before the first priority marker.
            int currentPriorityIndex = -1;
            // The listener array holds each priority as a marker before its listeners.
            for (IEventListener listener : allListeners) {
                if (listener instanceof EventPriority priority) {
                    // The marker's ordinal is compared with the index used at registration, so
                    // both count priorities the same way.
                    currentPriorityIndex = priority.ordinal();
                } else if (currentPriorityIndex == priorityIndex) {
                    listenersAtPriority.add(listener);
                }
            }
            return listenersAtPriority;
        } catch (ReflectiveOperationException problem) {
            // Reflection failures become an IllegalStateException, which explain in
            // CastCancelTrace catches and adds to its report.
            throw new IllegalStateException("the event bus did not give its listeners", problem);
        }
    }
}
