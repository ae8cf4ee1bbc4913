/*
 * Lists the Armored Titan's display settings for the player's own client as enum constants. Each
 * constant holds a section, a key name, a default, and either numeric bounds or an on/off default,
 * plus a note for the player. The two short constructors fix the Kind and pass everything to the
 * full constructor. about gives the heading text for each section the constants use.
 */
package com.oblelin.titan;

/** What the player's own computer shows. */
public enum ArmoredTitanClientKey {

    /**
     * Number constants pass int bounds such as 0 and 3, which widen to double. The default 1.0
     * lies inside them.
     */
    EFFECTS("effects", "strength", 1.0, 0, 3,
            "How strong the lightning, the blast and the crystal of the transformation are. 1 is as made, 0 draws none of it"),
    PARTICLES("effects", "particles", 1.0, 0, 3,
            "How much smoke, steam, sparks, crystal and rubble the titan makes, as a share of the normal amount. 0 makes none"),
    SHAKE("effects", "screenShake", 1.0, 0, 3,
            "How hard the screen shakes under the blast and the titan's steps and blows. 0 turns it off"),
    FLASH("effects", "screenFlash", 1.0, 0, 1,
            "How white the screen goes in the flash of the lightning. 0 turns it off"),
    VOLUME("sound", "volume", 1.0, 0, 2,
            "The volume of the titan's sounds, 1 is as made, 0 is silent"),
    /**
     * The boolean argument selects the FLAG constructor, so value, least and most stay 0 here and
     * only flag carries the default.
     */
    CINEMATIC("camera", "cinematicCamera", true,
            "The camera goes out and circles the titan while it forms. Off: it stays first person"),
    DISTANCE("camera", "distanceBlocks", 30.0, 6, 160,
            "How far back the camera goes while the titan forms, in blocks"),
    RIDING_DISTANCE("camera", "ridingDistanceBlocks", 24.0, 4, 160,
            "How far back the third person camera sits while you are in the titan, in blocks. The normal game distance is 4");

    public final String section;
    public final String name;
    public final Kind kind;
    public final double value;
    public final double least;
    public final double most;
    public final boolean flag;
    public final String note;

    /**
     * NUMBER keys are read through value, least and most; FLAG keys through flag alone.
     */
    public enum Kind { NUMBER, FLAG }

    ArmoredTitanClientKey(String section, String name, double value, double least, double most, String note) {
        this(section, name, Kind.NUMBER, value, least, most, false, note);
    }

    ArmoredTitanClientKey(String section, String name, boolean flag, String note) {
        this(section, name, Kind.FLAG, 0, 0, 0, flag, note);
    }

    ArmoredTitanClientKey(String section, String name, Kind kind, double value, double least, double most,
                          boolean flag, String note) {
        this.section = section;
        this.name = name;
        this.kind = kind;
        this.value = value;
        this.least = least;
        this.most = most;
        this.flag = flag;
        this.note = note;
    }

    /** The description of a section, or null for an unknown one. */
    public static String about(String section) {
        // Each section string used by the constants has a case here, so a new section needs one
        // too or it gets null. A null argument throws NullPointerException, as any switch on a
        // String does.
        return switch (section) {
            case "effects" -> "How strong the effects of the Armored Titan are: the lightning, the blast, "
                    + "the crystal, the steam and the shake";
            case "sound" -> "The sounds of the Armored Titan";
            case "camera" -> "Where the camera goes during the transformation and while you ride";
            default -> null;
        };
    }
}
