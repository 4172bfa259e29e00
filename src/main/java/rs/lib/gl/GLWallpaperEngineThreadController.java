/*
 * Forwards work to a WallpaperEngine's event queue. A Function0 goes in a
 * WallpaperFunctionRunnable, and an RsRunnable goes through WallpaperRunnableLambda and
 * WallpaperInvokeRunnable. Once clear has nulled the engine, both overloads return without queuing
 * anything.
 */
package rs.lib.gl;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.DebugLog;
import rs.lib.thread.TimedDispatcher;
import rs.lib.core.RsRunnable;

public final class GLWallpaperEngineThreadController extends TimedDispatcher {

    private WallpaperEngine engine;
    public GLWallpaperEngineThreadController(WallpaperEngine engine) {
        super();
        this.engine = engine;

    }

    @Override
    public void clear() {
        DebugLog.logDebug("GLWallpaperEngineThreadController.dispose()");
        // From here on, both queueEvent overloads drop their work without any report.
        engine = null;
        super.clear();
    }

    @Override
    public void queueEvent(Function0<Unit> lambda) {
        WallpaperEngine e = engine;
        if (e == null) {
            return;
        }
        Runnable r = new WallpaperFunctionRunnable(lambda);

        engine.queueEvent(r);
    }

    @Override
    public void queueEvent(RsRunnable runnable) {
        WallpaperEngine e = engine;
        if (e == null) {
            return;
        }
        // A RsRunnable is first adapted to Function0 and then wrapped as a Runnable. A Function0
        // is wrapped directly.
        Function0 wrapper = new WallpaperRunnableLambda(runnable);

        engine.queueEvent(new WallpaperInvokeRunnable(wrapper));
    }


}
