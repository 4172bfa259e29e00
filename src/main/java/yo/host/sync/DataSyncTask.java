/*
 * Task that completes as soon as it starts and exposes a License whose valid flag has no setter,
 * so getLicense().isValid() is always false.
 */
package yo.host.sync;

import rs.lib.l.task.Task2;

/**
 * The free edition's sync of its purchases, started by the host. No billing service is part of
 * this build: the sync finds nothing purchased, so the licence stays invalid (unpaid).
 */
public class DataSyncTask extends Task2 {
	private final License license = new License();

	public License getLicense() {
		return license;
	}

	@Override
	protected void doStart() {
		done();
	}

	public static class License {
		private boolean valid;

		public boolean isValid() {
			return valid;
		}
	}
}
