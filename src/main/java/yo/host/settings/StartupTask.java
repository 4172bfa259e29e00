package yo.host.settings;

import rs.lib.RequestLoader;
import rs.lib.core.RsRunnable;
import rs.lib.event.EventListener;

/**
 * Ready once the wrapped load task has finished; asking to be told when ready starts the task if
 * it has not started.
 */
public final class StartupTask extends RequestLoader {
    private LoadTask loader = new LoadTask();

    @Override
    public boolean isLoaded() {
        return loader.isFinished();
    }

    public final LoadTask getLoader() {
        return loader;
    }

    @Override
    public void load(RsRunnable onReady) {
        if (loader.isFinished()) {
            onReady.run();
        } else {
            // The callback is registered before starting so a task that finishes at once still
            // calls it.
            loader.onFinishSignal.addOnce((EventListener) event -> onReady.run());
            if (!loader.isStarted())
                loader.start();
        }
    }
}
