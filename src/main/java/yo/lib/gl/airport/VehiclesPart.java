/*
 * Wraps "vehicles_mc" and adds a TrafficPart for its "road_mc" child.
 */
package yo.lib.gl.airport;

import yo.lib.gl.airport2.TrafficPart;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * The airport's service road, where the traffic of cars and vans runs.
 */
class VehiclesPart extends LandscapePart {
    public VehiclesPart() {
        super("vehicles_mc");
        add(new TrafficPart("road_mc", null));
    }
}
