/*
 * Each constant pairs a RadarProvider with a numeric layer id; only NWS_RADAR uses the NWS
 * provider, and the rest are Foreca layers.
 */
package yo.radar.tile;

/**
 * A radar or precipitation layer: the provider that serves it and its layer id in the provider's
 * capabilities and tile URLs.
 */
public enum ForecaProduct {
    NWS_RADAR(RadarProvider.NWS_RADAR, 0),
    FORECA_EU_RADAR(RadarProvider.FORECA, 1),
    FORECA_NA_RADAR(RadarProvider.FORECA, 2),
    FORECA_AUSTRALIA_RADAR(RadarProvider.FORECA, 3),
    FORECA_JAPAN_RADAR(RadarProvider.FORECA, 4),
    FORECA_PRECIP_FORECAST_15MIN(RadarProvider.FORECA, 5),
    FORECA_PRECIP_FORECAST(RadarProvider.FORECA, 6);

    private final RadarProvider provider;
    private final int layerId;

    ForecaProduct(RadarProvider provider, int layerId) {
        this.provider = provider;
        this.layerId = layerId;
    }

    public RadarProvider getProvider() {
        return provider;
    }

    public int getLayerId() {
        return layerId;
    }

    public int getIndex() {
        // This is the declaration position, not layerId, so inserting or reordering constants
        // shifts every later index even though the stored layer ids stay the same.
        return ordinal();
    }
}
