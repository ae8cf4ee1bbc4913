// Stand-in for NeoForge: posted before and after a living entity is drawn.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderLivingEvent<T extends LivingEntity, M extends EntityModel<T>> extends Event {
    private final T entity;

    /**
     * Keeps only the entity, unlike NeoForge's, which also gives the renderer and pose stack.
     */
    protected RenderLivingEvent(T entity) { this.entity = entity; }

    public T getEntity() { return entity; }

    public static class Pre<T extends LivingEntity, M extends EntityModel<T>> extends RenderLivingEvent<T, M> implements ICancellableEvent {
        public Pre(T entity) { super(entity); }
    }

    public static class Post<T extends LivingEntity, M extends EntityModel<T>> extends RenderLivingEvent<T, M> {
        public Post(T entity) { super(entity); }
    }
}
