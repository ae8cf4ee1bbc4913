// Stand-in for playerAnimator: how an animation shows in first person.
package dev.kosmx.playerAnim.api.firstPerson;

public enum FirstPersonMode {
    DISABLED, THIRD_PERSON_MODEL
}
