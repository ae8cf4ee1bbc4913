/*
 * Lists the Colossal Titan's client settings in the same shape as AttackTitanKey but without list
 * keys. Each constant carries a section, a key name, a kind, a default with its least and most for
 * a number or a flag for a switch, and a note. The two short constructors set the kind and fill
 * the fields it does not use with 0.0 or false. about gives the note for each of the three
 * sections.
 */
package com.oblelin.titan;

/**
 * The client settings of the Colossal Titan: how strong its effects are, its sounds and where the
 * camera goes.
 */
public enum ColossalTitanClientKey
{
    /**
     * The effect numbers are multipliers with 1 as the default. FLASH alone is capped at 1, the
     * other three at 3.
     */
    EFFECTS("effects", "strength", 1.0, 0.0, 3.0, "How strong the bolt, the blast and the fire of the transformation are. 1 is as made, 0 draws none of it"),
    PARTICLES("effects", "particles", 1.0, 0.0, 3.0, "How much smoke, fire and steam the titan makes, as a share of the normal amount. 0 makes none"),
    SHAKE("effects", "screenShake", 1.0, 0.0, 3.0, "How hard the screen shakes under the blast and the titan's steps and blows. 0 turns it off"),
    FLASH("effects", "screenFlash", 1.0, 0.0, 1.0, "How white the screen goes in the flash of the blast. 0 turns it off"),

    VOLUME("sound", "volume", 1.0, 0.0, 2.0, "The volume of the titan's sounds, 1 is as made, 0 is silent"),

    /**
     * A flag key leaves value, least and most at 0.0.
     */
    CINEMATIC("camera", "cinematicCamera", true, "The camera goes out and looks at the blast and the body rising out of it. Off: it stays first person"),
    /**
     * The forming camera may come no nearer than 8 blocks and the riding camera no nearer than 4,
     * the game's normal distance.
     */
    DISTANCE("camera", "distanceBlocks", 90.0, 8.0, 300.0, "How far back the camera goes while the titan forms, in blocks. The Colossal Titan needs much more room than the Attack Titan"),
    RIDING_DISTANCE("camera", "ridingDistanceBlocks", 70.0, 4.0, 300.0, "How far back the third person camera sits while you are in the titan, in blocks. The normal game distance is 4");

    public final String section;
    public final String name;
    public final Kind kind;
    public final double value;
    public final double least;
    public final double most;
    public final boolean flag;
    public final String note;

    /**
     * Only NUMBER and FLAG exist here, so no constant carries a list.
     */
    public enum Kind { NUMBER, FLAG }

    ColossalTitanClientKey(String section, String name, double value, double least, double most, String note)
    {
        this(section, name, Kind.NUMBER, value, least, most, false, note);
    }

    ColossalTitanClientKey(String section, String name, boolean flag, String note)
    {
        this(section, name, Kind.FLAG, 0.0, 0.0, 0.0, flag, note);
    }

    /**
     * Every short constructor ends here, so this is the one place the fields are set.
     */
    ColossalTitanClientKey(String section, String name, Kind kind, double value, double least, double most,
        boolean flag, String note)
    {
        this.section = section;
        this.name = name;
        this.kind = kind;
        this.value = value;
        this.least = least;
        this.most = most;
        this.flag = flag;
        this.note = note;
    }

    /** The note for a section, or null for a section it does not know. */
    public static String about(String section)
    {
        // A switch on a String compares by equals, so a null section throws NullPointerException,
        // while an unknown one gives null.
        return switch (section)
        {
            case "effects" -> "How strong the effects of the Colossal Titan are: the bolt, the blast, the fire, the steam and the shake";
            case "sound" -> "The sounds of the Colossal Titan";
            case "camera" -> "Where the camera goes during the transformation and while you ride";
            default -> null;
        };
    }
}
