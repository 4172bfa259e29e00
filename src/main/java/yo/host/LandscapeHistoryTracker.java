/*
 * Keeps a one-hour log of landscape downloads started while the app is in the foreground, fed by
 * the downloads monitor's history signal after subscribe. When ActivityLauncher.DEBUG is set, it
 * formats the log into a text message once the log holds at least four entries.
 */
package yo.host;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.util2.ActivityLauncher;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.loader.DownloadsMonitor;
import yo.host.remoteconfig.RemoteConfigController;

public class LandscapeHistoryTracker {
	public void subscribe() {
		DownloadsMonitor.getMonitor().getHistory().add(this.landscapeListener);
	}

	private EventListener landscapeListener = new EventListener() {
		public void onEvent(Object e) {
			handleEvent((Event) e);
		}

		public void handleEvent(Event e) {
			DownloadsMonitor.DownloadEvent event = (DownloadsMonitor.DownloadEvent) e;
			boolean isForeground = !YoHost.getInstance().getLandscapeDownloadScheduler().isInReadyState();
			String url = event.getUrl();
			// Downloads whose URL carries the &background& marker are skipped entirely, including
			// the pruning below.
			if (url != null && url.contains("&background&")) {
				return;
			}

			RemoteConfigController remoteConfigController = YoHost.getInstance().getRemoteConfigController();
			Date currentTime = new Date();
			// An entry is recorded only for foreground downloads and only while remote config does
			// not forbid aggressive background download.
			if (isForeground && !remoteConfigController.isAggressiveBackgroundDownloadForbidden()) {
				HistoryEntry entry = new HistoryEntry(currentTime, url);
				entry.tag = event.getTag();
				history.add(entry);
			}
			// Drop entries older than one hour
			int historyLength = history.size();
			// Entries are appended with the current time, so the oldest sit at the front, and
			// removing index 0 then stepping i back keeps the scan there. For example, with
			// entries 70 and 10 minutes old, the first is removed and the second is then checked
			// and kept.
			for (int i = 0; i < historyLength; i++) {
				boolean expired = history.get(i).time.getTime() + 3600000 < currentTime.getTime();
				if(expired) {
					history.remove(0);
					i--;
					historyLength--;
				}
			}

			if(history.size() < 4) return;

			if(!ActivityLauncher.DEBUG) return;

			String historyMessage = "";
			for(int i = 0, n = history.size(); i < n; i++) {
				HistoryEntry entry = history.get(i);
				String timeText = entry.time.getHours() + ":" + entry.time.getMinutes() + ":" + entry.time.getSeconds();
				historyMessage += entry.landscapeId + ", time=" + timeText;
				if(entry.tag != null) {
					historyMessage += ", tag=" + entry.tag;
				}
				historyMessage += "\n";
			}
		}
	};

	private ArrayList<HistoryEntry> history =  new ArrayList();

	private static class HistoryEntry {
		public Date time;
		/**
		 * Holds the event's download URL, as passed to the constructor.
		 */
		public String landscapeId;
		public String tag;

		public HistoryEntry(Date time, String landscapeId) {
			this.time = time;
			this.landscapeId = landscapeId;
		}
	}
}
