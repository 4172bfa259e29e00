/*
 * A service that does no work and refuses binding; being started is all it does.
 */
package yo.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Below API 21 WidgetHost keeps this service running while any widget controller exists, so the
 * process (and the controllers' timers and weather updates) stays alive.
 */
public class WidgetUpdateService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it kills the process.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
