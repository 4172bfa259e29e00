/*
 * Gives the renderer a controller that posts all queued work to the main looper, so in tests the
 * test thread acts as the render thread.
 */
package rs.lib.texture;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.core.RsRunnable;
import rs.lib.display.Stage;
import rs.lib.thread.TimedDispatcher;

/**
 * A renderer whose thread is the test's main thread: work queued to it goes through the main
 * looper, as a GLSurfaceView queues it to its GL thread. Frames are run by the test.
 */
public class TestRenderer extends Renderer {

    public static class MainThreadController extends TimedDispatcher {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void queueEvent(Function0<Unit> lambda) {
            // Adapts the Kotlin function to a Runnable; its Unit result is dropped.
            this.handler.post(lambda::invoke);
        }

        @Override
        public void queueEvent(RsRunnable runnable) {
            this.handler.post(runnable::run);
        }
    }

    public TestRenderer() {
        super("test");
        // The constructor hands init the main-thread controller, so every TestRenderer is ready as
        // soon as it is built.
        this.init(new MainThreadController());
    }

    @Override
    protected Stage createStage() {
        return new Stage(this);
    }
}
