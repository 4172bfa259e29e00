/*
 * Holds the parsed layer list; getImageData() scans it in order and returns the first layer whose
 * id matches, or null when the list is absent or has no match.
 */
package yo.radar.foreca.model;

import java.util.List;

/**
 * The Foreca capabilities answer: every image layer with its times and zoom extent.
 */
public class CapabilitiesData {
    public List<ImageData> images;

    /**
     * @return the layer with this id, or null
     */
    public ImageData getImageData(int id) {
        if (images == null) return null;
        for (ImageData d : images) {
            if (d.id == id) return d;
        }
        return null;
    }
}
