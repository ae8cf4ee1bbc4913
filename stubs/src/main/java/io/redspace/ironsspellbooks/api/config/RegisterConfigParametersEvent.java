// Stand-in for Iron's Spells 'n Spellbooks: collects the config keys other mods add.
package io.redspace.ironsspellbooks.api.config;

import java.util.Collection;
import net.neoforged.bus.api.Event;

public class RegisterConfigParametersEvent extends Event {
    private final Collection<SpellConfigParameter<?>> into;

    public RegisterConfigParametersEvent(Collection<SpellConfigParameter<?>> into) { this.into = into; }

    public void register(SpellConfigParameter<?> parameter) { into.add(parameter); }
}
