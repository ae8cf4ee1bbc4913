/*
 * Lists the Attack Titan's display settings for the player's own client as enum constants, laid
 * out like ArmoredTitanClientKey. Each constant carries a section, a key name, a default, and
 * either bounds or an on/off default, plus a note for the player. The short constructors set the
 * Kind and delegate to the full one, and about gives the heading text for each section the
 * constants use.
 */
package com.oblelin.titan;

/** What the player's own computer shows. */
public enum AttackTitanClientKey {

    /**
     * Int bounds such as 0 and 3 widen to double, and the default 1.0 lies inside them.
     */
    EFFECTS("effects", "strength", 1.0, 0, 3,
            "How strong the lightning, the flashes and the glow of the transformation are. 1 is as made, 0 draws none of it"),
    PARTICLES("effects", "particles", 1.0, 0, 3,
            "How many smoke, spark and blood particles the titan makes, as a share of the normal number. 0 makes none"),
    SHAKE("effects", "screenShake", 1.0, 0, 3,
            "How hard the screen shakes when the titan strikes, stomps, lands and walks. 0 turns it off"),
    FLASH("effects", "screenFlash", 1.0, 0, 1,
            "How white the screen goes in the flash of the transformation. 0 turns it off"),
    VOLUME("sound", "volume", 1.0, 0, 2,
            "The volume of the titan's sounds, 1 is as made, 0 is silent"),
    /**
     * The boolean argument picks the FLAG constructor, leaving value, least and most at 0.
     */
    CINEMATIC("camera", "cinematicCamera", true,
            "The camera goes out and looks at the player while they bite and while the titan forms. "
                    + "Off: it stays first person"),
    /**
     * Bounded 8 to 100, narrower than the Armored Titan's 6 to 160, with a default of 36.
     */
    DISTANCE("camera", "distanceBlocks", 36.0, 8, 100,
            "How far back the camera goes while the titan forms, in blocks"),
    RIDING_DISTANCE("camera", "ridingDistanceBlocks", 26.0, 4, 100,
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
     * NUMBER keys use value, least and most; FLAG keys use flag alone.
     */
    public enum Kind { NUMBER, FLAG }

    AttackTitanClientKey(String section, String name, double value, double least, double most, String note) {
        this(section, name, Kind.NUMBER, value, least, most, false, note);
    }

    AttackTitanClientKey(String section, String name, boolean flag, String note) {
        this(section, name, Kind.FLAG, 0, 0, 0, flag, note);
    }

    AttackTitanClientKey(String section, String name, Kind kind, double value, double least, double most,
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
        // Each section the constants name has a case. Any other string gets null, and a null
        // argument throws NullPointerException from the String switch.
        return switch (section) {
            case "effects" -> "How strong the effects of the Attack Titan are: the lightning, the smoke, the "
                    + "sparks, the flash and the shake";
            case "sound" -> "The sounds of the Attack Titan";
            case "camera" -> "Where the camera goes during the transformation";
            default -> null;
        };
    }
}
