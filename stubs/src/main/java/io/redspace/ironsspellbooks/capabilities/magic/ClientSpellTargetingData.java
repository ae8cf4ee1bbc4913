// Stand-in for Iron's Spells 'n Spellbooks: the client's shown spell targets.
package io.redspace.ironsspellbooks.capabilities.magic;

import java.util.UUID;

public class ClientSpellTargetingData {
    public final String spellId;
    public final UUID[] targets;

    public ClientSpellTargetingData(String spellId, UUID[] targets) {
        this.spellId = spellId;
        this.targets = targets;
    }
}
