package au.com.priritra.bamboo.model.api.admin;

/**
 * Enum Datum represents types of datum
 */
public enum Datum {
    /**
     * Default Datum
     */
    DEFAULT,
    /**
     * Names are matched exactly by valueOf, so renaming a constant changes the accepted text.
     */
    MGA_DGA94,
    /**
     * World Geodetic System 1984 Datum
     */
    WGS84;
}
