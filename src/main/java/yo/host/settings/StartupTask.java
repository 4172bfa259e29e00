/*
 * Loads the localized strings once at startup. load runs the callback at once when the LoadTask
 * has finished, otherwise registers it for the task's finish signal and starts the task only if it
 * has not started, so repeated calls before completion share one run.
 */
package yo.host.settings;

import java.util.Arrays;
import java.util.Locale;

import rs.lib.RequestLoader;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.core.RsRunnable;
import rs.lib.event.EventListener;
import rs.lib.l.task.Task2;

import yo.app.R;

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
            loader.onFinishSignal.addOnce((EventListener) event -> onReady.run());
            if (!loader.isStarted())
                loader.start();
        }
    }

    /**
     * Loads the strings of the device's language, English when the language is not supported.
     */
    public static final class LoadTask extends Task2 {
        @Override
        protected void doStart() {
            String language = Strings.getLanguage(Locale.getDefault().getLanguage());
            // A device language missing from HostModel.supportedLanguages falls back to en, so any
            // language outside that array loads the English strings.
            if (!Arrays.asList(HostModel.supportedLanguages).contains(language)) language = "en";
            Strings.setLocale(language);
            Strings.load(SystemContext.getInstance().getContext().getResources().openRawResource(R.raw.locale), language);
            done();
        }
    }
}
