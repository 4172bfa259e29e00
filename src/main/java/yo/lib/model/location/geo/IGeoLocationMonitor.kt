/*
 * The contract LocationManager uses for device location: a signal for a newly known place, the
 * visited ids in order, and paired request/release calls for monitoring and high accuracy.
 */
package yo.lib.model.location.geo

import rs.lib.event.Event
import rs.lib.signal.Signal

/**
 * Watches the device location for LocationManager. onLastGeoLocationChange fires when the location
 * info of a new place is known; visitedLocationIds lists the places found, oldest first.
 */
interface IGeoLocationMonitor {
    val onLastGeoLocationChange: Signal<Event>
    val visitedLocationIds: ArrayList<String>

    fun requestMonitoring()
    fun releaseMonitoring()
    fun requestHighAccuracy()
    fun releaseHighAccuracy()
    fun dispose()
}
