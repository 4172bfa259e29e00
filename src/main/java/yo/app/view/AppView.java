/*
 * Owns the GL surface view and the HUD. The renderer and its stage are always reached through the
 * surface view, so both getters reflect what the surface holds now. dispose frees the HUD first
 * and then releases the surface, and nulls both.
 */
package yo.app.view;

import rs.lib.display.Stage;
import rs.lib.gl.GlRenderer;

import app.gesture.AppSurfaceView;
import yo.app.AppCore;
import yo.app.forecast.widget.AbstractHudScreen;
import yo.lib.gl.ui.screen.wait.WaitScreen;

/**
 * The main screen's view: the GL surface the engine draws on, and the HUD screen that lies on
 * the surface's stage.
 */
public class AppView {
	public AppSurfaceView surfaceView;
	public AbstractHudScreen hud;
	public WaitScreen waitScreen;

	public AppView(AppCore app) {
		surfaceView = new AppSurfaceView(app);
	}

	/**
	 * The engine stage of the surface's renderer; null before the renderer has made it.
	 */
	public Stage getStage() {
		if (surfaceView == null || surfaceView.renderer == null) return null;
		return surfaceView.renderer.stage;
	}

	public GlRenderer getRenderer() {
		return surfaceView.renderer;
	}

	public void dispose() {
		if (hud != null) {
			hud.dispose();
			hud = null;
		}
		surfaceView.release();
		surfaceView = null;
	}
}
