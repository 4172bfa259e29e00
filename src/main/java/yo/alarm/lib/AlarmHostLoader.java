/*
 * A single-method interface, so a lambda can implement it; AlarmService.hostLoader holds the one
 * in use.
 */
package yo.alarm.lib;

import rs.lib.core.RsRunnable;

/**
 * Alarm components can be started by the system before the host has loaded; they run their work
 * through this loader once it has.
 */
public interface AlarmHostLoader {
	void requestLoad(RsRunnable load);
}
