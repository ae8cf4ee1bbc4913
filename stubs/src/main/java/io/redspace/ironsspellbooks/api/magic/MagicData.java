// Stand-in for Iron's Spells 'n Spellbooks: an entity's mana, spell cooldowns and cast state.
package io.redspace.ironsspellbooks.api.magic;

import com.google.common.collect.MapMaker;
import io.redspace.ironsspellbooks.api.events.ChangeManaEvent;
import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.capabilities.magic.SyncedSpellData;
import java.util.Map;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;

public class MagicData {
    private static final Map<LivingEntity, MagicData> ALL = new MapMaker().weakKeys().makeMap();
    private final LivingEntity owner;
    private final PlayerCooldowns cooldowns = new PlayerCooldowns();
    private final SyncedSpellData syncedData = new SyncedSpellData();
    private float mana;
    private String castingSpellId = "";
    private int castingSpellLevel;
    private int castDurationRemaining;
    private CastSource castSource;
    private Object additionalCastData;

    private MagicData(LivingEntity owner) {
        this.owner = owner;
        this.mana = owner.getAttributes().hasAttribute(AttributeRegistry.MAX_MANA)
                ? (float) owner.getAttributeValue(AttributeRegistry.MAX_MANA) : 0;
    }

    public static MagicData getPlayerMagicData(LivingEntity entity) {
        return ALL.computeIfAbsent(entity, MagicData::new);
    }

    public float getMana() { return mana; }

    /** Every change goes through ChangeManaEvent, whose listeners may rewrite the new value. */
    public void setMana(float value) {
        if (owner instanceof Player player) {
            ChangeManaEvent event = NeoForge.EVENT_BUS.post(new ChangeManaEvent(player, value));
            value = event.getNewMana();
        }
        mana = Math.max(0, value);
    }

    public void addMana(float amount) { setMana(mana + amount); }

    public PlayerCooldowns getPlayerCooldowns() { return cooldowns; }

    public SyncedSpellData getSyncedData() { return syncedData; }

    public boolean isCasting() { return !castingSpellId.isEmpty(); }

    public String getCastingSpellId() { return castingSpellId; }

    public int getCastingSpellLevel() { return castingSpellLevel; }

    public Object getAdditionalCastData() { return additionalCastData; }

    public void setAdditionalCastData(Object data) { additionalCastData = data; }

    /** Host: the cast fields while a cast runs. */
    public void initiateCast(AbstractSpell spell, int level, int duration, CastSource source) {
        castingSpellId = spell.getSpellId();
        castingSpellLevel = level;
        castDurationRemaining = duration;
        castSource = source;
    }

    public int getCastDurationRemaining() { return castDurationRemaining; }

    public void setCastDurationRemaining(int ticks) { castDurationRemaining = ticks; }

    public CastSource getCastSource() { return castSource; }

    public void resetCastingState() {
        castingSpellId = "";
        castingSpellLevel = 0;
        castDurationRemaining = 0;
        castSource = null;
        additionalCastData = null;
    }

    /** Host: copies the cast state a server player's client would be sent. */
    public void copyCastStateFrom(MagicData other) {
        castingSpellId = other.castingSpellId;
        castingSpellLevel = other.castingSpellLevel;
        castDurationRemaining = other.castDurationRemaining;
        castSource = other.castSource;
    }
}
