/*
 * Each provider carries a numeric id, a display name and a capabilities flag; hasCapabilities() is
 * true only for FORECA.
 */
package yo.radar.tile;

/**
 * Tile providers; only Foreca publishes capabilities (layer times and zoom extents).
 */
public enum RadarProvider {
    NWS_RADAR(0, "NWS", false),
    FORECA(1, "Foreca", true);

    private final int id;
    private final String name;
    private final boolean capabilities;

    RadarProvider(int id, String name, boolean capabilities) {
        this.id = id;
        this.name = name;
        this.capabilities = capabilities;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean hasCapabilities() {
        return capabilities;
    }
}
