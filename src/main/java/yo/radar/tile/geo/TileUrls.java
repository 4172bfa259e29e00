/*
 * Keeps the current region in a static field and fills the NWS tile URL template from the
 * RadarSettings base URL, the tile address, a time window and that region.
 */
package yo.radar.tile.geo;

import java.util.Locale;

import yo.radar.tile.RadarSettings;

/**
 * Radar regions and the URLs of NWS radar tiles on the radar server:
 * {base}nws/tile/{z}/{x}/{y}?start={millis}&end={millis}&region={region id}.
 */
public class TileUrls {
    public enum Region {
        UNITED_STATES("us"),
        EU("eu"),
        JAPAN("jp"),
        AUSTRALIA("au"),
        OTHER("other");

        private final String id;

        Region(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * @return the region with this id, OTHER for an unknown id
         */
        public static Region fromId(String id) {
            // Exact, case-sensitive match on the id; a null or unknown id falls through to OTHER.
            for (Region r : values()) {
                if (r.id.equals(id)) return r;
            }
            return OTHER;
        }
    }

    /**
     * Volatile, so a region set on one thread is seen by URL building on another; it is OTHER
     * until set.
     */
    private static volatile Region locationCategory = Region.OTHER;

    public static void setLocationCategory(Region region) {
        locationCategory = region;
    }

    public static String buildUrl(int x, int y, int zoom, long startMillis, long endMillis) {
        // Zoom comes before x and y. Example: base B, x 8, y 11, zoom 5, start 1000, end 2000 and
        // region UNITED_STATES give B followed by nws/tile/5/8/11?start=1000&end=2000&region=us.
        // The base is joined with no separator, so it must end with one.
        return String.format(Locale.US, "%snws/tile/%d/%d/%d?start=%d&end=%d&region=%s",
                RadarSettings.getInstance().getBaseUrl(), zoom, x, y, startMillis, endMillis, locationCategory.getId());
    }
}
