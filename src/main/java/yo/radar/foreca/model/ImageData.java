/*
 * Data holder for one layer; CapabilitiesData.getImageData() finds it by its id.
 */
package yo.radar.foreca.model;

/**
 * One image layer of the capabilities: its id, name, available times and zoom extent.
 */
public class ImageData {
    public int id;
    public String name;
    public TimesData times;
    public Extent extent;

    public static class Extent {
        public int minZoom;
        public int maxZoom;
    }
}
