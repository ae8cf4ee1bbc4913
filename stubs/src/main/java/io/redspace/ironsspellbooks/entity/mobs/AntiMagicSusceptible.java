// Stand-in for Iron's Spells 'n Spellbooks: an entity that anti-magic can dispel.
package io.redspace.ironsspellbooks.entity.mobs;

import io.redspace.ironsspellbooks.api.magic.MagicData;

public interface AntiMagicSusceptible {
    void onAntiMagic(MagicData magicData);
}
