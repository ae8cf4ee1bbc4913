// Stand-in for Iron's Spells 'n Spellbooks: lets other mods change one spell's config defaults.
package io.redspace.ironsspellbooks.api.config;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import java.util.Map;
import net.neoforged.bus.api.Event;

public class ModifyDefaultConfigValuesEvent extends Event {
    private final AbstractSpell spell;
    private final Map<SpellConfigParameter<?>, Object> defaults;

    public ModifyDefaultConfigValuesEvent(AbstractSpell spell, Map<SpellConfigParameter<?>, Object> defaults) {
        this.spell = spell;
        this.defaults = defaults;
    }

    public AbstractSpell getSpell() { return spell; }

    public <T> void setDefaultValue(SpellConfigParameter<T> parameter, T value) { defaults.put(parameter, value); }
}
