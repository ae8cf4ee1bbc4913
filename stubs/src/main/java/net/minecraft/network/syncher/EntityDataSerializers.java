// Stand-in for Minecraft: the synched data serializers the mod uses.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Pose;
import org.joml.Vector3f;

public final class EntityDataSerializers {
    private EntityDataSerializers() {}
    /**
     * Each serializer here only copies; Minecraft's also carries the stream codec that writes the
     * value to the network.
     */
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<Pose> POSE = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<Optional<net.minecraft.network.chat.Component>> OPTIONAL_COMPONENT = EntityDataSerializer.of(v -> v);
    public static final EntityDataSerializer<Vector3f> VECTOR3 = EntityDataSerializer.of(Vector3f::new);
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = EntityDataSerializer.of(CompoundTag::copy);
}
