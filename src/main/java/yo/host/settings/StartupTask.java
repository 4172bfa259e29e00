package yo.host.settings;

import rs.lib.RequestLoader;
import rs.lib.core.Callback;
import rs.lib.event.EventListener;

/**
 * Ready once the wrapped load task has finished; asking to be told when ready starts the task if
 * it has not started.
 */
public final class StartupTask extends RequestLoader {
    private LoadTask loader = new LoadTask();

    @Override
    public boolean isReady() {
        return loader.isFinished();
    }

    public final LoadTask getLoader() {
        return loader;
    }

    @Override
    public void whenReady(Callback onReady) {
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
