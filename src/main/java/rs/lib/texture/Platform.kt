/*
 * Ties each stage to the thread that built it, so getCurrentStage finds it from that thread, and
 * supplies the concrete parts the base stage builds. Key events go through onFrameSignal first,
 * and motion events go straight to the interaction manager.
 */
package rs.lib.texture

import android.view.KeyEvent
import android.view.MotionEvent
import rs.lib.core.display.InteractionManager
import rs.lib.display.Stage
import rs.lib.stage.text.Canvas2
import rs.lib.component.StageComponent
import rs.lib.view.StageView
import rs.lib.gl.ui.GlResourceManager
import rs.lib.gl.ui.UiFocusManagerImpl
import rs.lib.texture.text.TextRenderer

class Platform(renderer: Renderer): Stage(renderer) {

	protected var ownerThread: Thread? = Thread.currentThread()

	init {
		// A second stage built on the same thread replaces the first in the map.
		synchronized(Companion) { threadStages[ownerThread!!] = this }
	}

	override fun doDispose() {
		super.doDispose()
		// Removal must run before ownerThread is cleared, since that thread is the map key.
		synchronized(Companion) { threadStages.remove(ownerThread) }

		ownerThread = null
	}

	override fun createRenderer(): InteractionManager {
		return InteractionManagerImpl(this)
	}

	override fun createCanvas(): Canvas2 {
		return TextRenderer(owner as Renderer)
	}

	override fun createResourceManager(): StageView {
		return GlResourceManager(this)
	}

	override fun createRenderState(): StageComponent {
		return StageComponent(this)
	}

	fun dispatchKeyEvent(event: KeyEvent, time: Long): Boolean {
		val keyEvent = RsKeyEvent(event, time)
		onFrameSignal.dispatch(keyEvent)
		// The focus manager sees the key only when no frame-signal listener marked it handled.
		return if (keyEvent.handled) true else (resourceManager.eventHub as UiFocusManagerImpl).handleKeyEvent(keyEvent)
	}

	fun dispatchMotionEvent(event: MotionEvent, canvasHeight: Long) {
		val motionEvent = RsMotionEvent(event, canvasHeight)
		(renderer as InteractionManagerImpl).dispatch(motionEvent, canvasHeight)
	}

	companion object {

		private val threadStages = HashMap<Thread, Stage>()

		@Synchronized fun getCurrentStage(): Stage? {
			return threadStages[Thread.currentThread()]
		}
	}
}
