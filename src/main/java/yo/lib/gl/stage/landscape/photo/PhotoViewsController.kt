/*
 * Keeps a landscape showing either its default photo view or, while the sun is low, its night
 * photo view, and cross-fades between the two. doInit shows a sky view. afterManifestPreload then
 * builds the photo views and hooks their preload into the landscape preload, which calls
 * updateView when it finishes. Stage light changes and attach also call updateView, which either
 * starts a night preload or calls setTargetVisibility to begin a fade. During a fade the night
 * view's display object sits inside a FadeDisplay whose sprite alpha onFadeTick steps each ticker
 * tick. finishFade tears this down at alpha 0 or 1, and a non-null myFadingView marks a fade in
 * progress.
 */
package yo.lib.gl.stage.landscape.photo

import rs.lib.event.Event
import rs.lib.event.EventListener
import rs.lib.l.task.CompositeTask
import rs.lib.l.task.Task2
import rs.lib.l.task.AsyncTask2
import rs.lib.pixi.FadeDisplay
import rs.lib.texture.Renderer
import rs.lib.util.FloatFormat
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.LandscapeViewInfo
import yo.lib.gl.stage.landscape.SkyLandscapeView
import yo.lib.gl.stage.model.YoStageModelDelta

/**
 * Switches the landscape between the default and the night photo view with a fade
 */
class PhotoViewsController : LandscapePart() {

    /**
     * Photo view for the landscape's default view info. It is null before afterManifestPreload and
     * after dispose, and updateView and the fade code throw when it is null.
     */
    private var myDefaultView: LandscapeView? = null
    /**
     * Night view, created in afterManifestPreload or lazily in updateView. Whether it has a parent
     * is what setTargetVisibility treats as night already showing.
     */
    private var myNightView: PhotoLandscapeView? = null
    /**
     * Non-null while a night preload started by updateView is running. While it is set, updateView
     * returns early instead of requesting another load.
     */
    private var myNightViewLoadTask: Task2? = null
    /**
     * View being faded. It is set in setTargetVisibility and cleared in finishFade, so it is
     * non-null exactly while a fade runs.
     */
    private var myFadingView: LandscapeView? = null
    private var myFadeDisplay: FadeDisplay? = null
    /**
     * Alpha change per millisecond of ticker delta. At 0.001 a full 0→1 fade takes 1000 ms of
     * delta, and at 0.1 it takes 10 ms.
     */
    private var myAlphaSpeedPerMs = 0f
    /**
     * Milliseconds left before alpha starts moving, counted down by ticker delta.
     */
    private var myFadeDelay: Long = 0
    /**
     * Night view alpha, where 0 shows only the default view and 1 only the night view. It is kept
     * between fades, so a reversed fade continues from the current value.
     */
    private var myFadeAlpha = 0f
    /**
     * Fade direction: true fades the night view in, false fades it out.
     */
    private var myTargetVisibility = false


    override fun doInit() {
        val landscape = landscape
        setView(SkyLandscapeView(landscape))
    }

    fun afterManifestPreload(landscapePreloadTask: CompositeTask) {
        val landscape = landscape
        val preloadTask = CompositeTask()
        preloadTask.setName("viewsPreloadTask")
        // Runs once. It skips updateView if any preload failed or the controller was disposed in
        // the meantime.
        preloadTask.onFinishSignal.addOnce(object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                if (!preloadTask.isSuccess) return
                if (myIsDisposed) return
                updateView()
            }
        })
        val info: LandscapeViewInfo = landscape.info.defaultView
        val view = PhotoLandscapeView(landscape, info)
        view.name = "view.default"
        val viewPreloadTask = view.requestCompositePreloadTask()

        preloadTask.add(viewPreloadTask)

        myDefaultView = view
        val currentView: LandscapeView = view
        val nextInfo = findCurrentViewInfo()

        // When it is already night, the night view is preloaded in the same task and set directly
        // with no fade. setView runs before the preload completes.
        if (nextInfo != null && LandscapeViewInfo.ID_NIGHT == nextInfo.id) {
            val nightView = PhotoLandscapeView(landscape, nextInfo)
            nightView.name = "view." + nextInfo.id
            val task = nightView.requestCompositePreloadTask()
            preloadTask.add(task)
            setView(nightView)
            myNightView = nightView
        } else {
            setView(currentView)
        }

        // Nesting makes the landscape preload wait for the photo views.
        landscapePreloadTask.add(preloadTask)
    }

    /**
     * The fade is cancelled first because cancelFade needs myNightView, which is cleared just
     * below.
     */
    override fun doDispose() {
        if (myFadingView != null) {
            cancelFade()
        }
        var view: LandscapeView? = myNightView
        if (view != null) {
            if (!view.isDisposed) {
                view.dispose()
            }
            myNightView = null
        }
        if (myNightViewLoadTask != null) {
            myNightViewLoadTask!!.cancel()
            myNightViewLoadTask = null
        }
        view = myDefaultView
        if (view != null) {
            if (!view.isDisposed) {
                view.dispose()
            }
            myDefaultView = null
        }
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (myDefaultView == null) {
            // view is not yet loaded, will be updated when loaded
            return
        }
        // Only full or light changes can move the sun elevation that picks the view.
        if (delta.all || delta.light) {
            updateView()
        }
    }

    override fun doAttach() {
        super.doAttach()
        if (myDefaultView == null) {
            // view is not yet loaded, will be updated when loaded
            return
        }
        updateView()
    }

    /**
     * Returns the night view info only when sun elevation is below SUN_ELEVATION_NIGHT and the
     * landscape defines a night view. Otherwise it returns null, which keeps the default view.
     */
    private fun findCurrentViewInfo(): LandscapeViewInfo? {
        val landscape = landscape
        val model = stageModel
        if (model.astro.sunMoonState.sunPosition.elevation < SUN_ELEVATION_NIGHT) {
            return landscape.info.findViewById(LandscapeViewInfo.ID_NIGHT)
        }

        return null
    }

    private val onNightViewPreloadFinish: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // The listener is added only to preload tasks, so the event is always a AsyncTask2.
            val task: Task2 = (e as AsyncTask2).targetTask
            // Cleared even on failure, so a later updateView can request the load again.
            myNightViewLoadTask = null
            if (!task.isSuccess) {
                return
            }
            if (!myIsAttached) {
                // landscape was detached during load
                return
            }

            updateView()
        }
    }

    private fun updateView() {
        if (!isAttached) return
        val myDefaultView = myDefaultView ?: throw NullPointerException("myDefaultView is null")

        val landscape = landscape
        val model = stageModel
        val elevation = model.astro.sunMoonState.sunPosition.elevation
        // Elevation in the SUN_ELEVATION_NIGHT..SUN_ELEVATION_DAY band is passed with the speed
        // band 0.001..0.01, giving slower fades near night.
        myAlphaSpeedPerMs = FloatFormat.mapRange(elevation.toFloat(), SUN_ELEVATION_NIGHT.toFloat(), SUN_ELEVATION_DAY.toFloat(), 0.001f, 0.01f)
        // fast fade in full daylight
        if (elevation > SUN_ELEVATION_DAY) myAlphaSpeedPerMs = 0.1f

        val nextInfo = findCurrentViewInfo()
        if (nextInfo != null && LandscapeViewInfo.ID_NIGHT == nextInfo.id) {
            var nightView = myNightView
            if (nightView == null) {
                nightView = PhotoLandscapeView(landscape, nextInfo)
                nightView.name = "view.night"
                myNightView = nightView
            }
            if (myNightViewLoadTask != null) {
                // night view is not loaded yet. Wait for the load.
                return
            }
            // A null task means the night view needs no loading and the fade can start. Otherwise
            // the default view stays shown and onNightViewPreloadFinish calls updateView again.
            myNightViewLoadTask = nightView.requestCompositePreloadTask()
            val task = myNightViewLoadTask
            if (task != null) {
                task.onFinishSignal.addOnce(onNightViewPreloadFinish)
                task.start()
                setView(myDefaultView)
            }
            else {
                // task is complete, view is ready
                val manifest = nextInfo.manifest
                // Entrance mode 0 holds the fade for NIGHT_ENTRANCE_DELAY_MS. Any other mode
                // starts it at once.
                val delay = if (manifest.entranceMode == 0) NIGHT_ENTRANCE_DELAY_MS else 0L
                setTargetVisibility(nightView, delay, true)
            }
        } else {
            val nightView = myNightView
            if (nightView != null) {
                setTargetVisibility(nightView, 0, false)
            } else setView(myDefaultView)
        }
    }

    /**
     * A request matching a running fade's direction is ignored. A request opposite to it only
     * flips myTargetVisibility and the delay, and onFadeTick then reverses from the current alpha.
     * With no fade running, it builds the fade display.
     */
    private fun setTargetVisibility(view: LandscapeView, delay: Long, visible: Boolean) {
        if (myFadingView != null && myTargetVisibility == visible) {
            return
        }
        if (myFadingView == null && visible == (myNightView?.parent != null)) {
            // already in the target state
            return
        }
        myFadeDelay = delay
        myTargetVisibility = visible
        var myDefaultView = myDefaultView ?: throw NullPointerException("myDefaultView is null")
        // Only the night view can be faded, always over the default view.
        if (myDefaultView == view) {
            throw IllegalStateException("Default fadingView fade is not supported")
        }
        if (myFadingView == null) {
            myFadingView = view
            val landscape = landscape
            val rootContainer = landscape.rootPart
            val containerDob = rootContainer.contentContainer
            // Ensures the default view is under the root and the faded view is added after it.
            if (myDefaultView.parent == null) {
                if (view.parent != null) {
                    rootContainer.remove(view)
                }
                rootContainer.add(myDefaultView)
            }
            if (view.parent == null) rootContainer.add(view)
            // The FadeDisplay renders through the stage's Renderer. Its sprite goes into the
            // content container, and the view's display object is moved into the fade container so
            // the sprite alpha controls it.
            val stage = landscape.stage ?: throw NullPointerException("stage is null")
            val rsx = stage.owner as Renderer
            val fadeDisplay = FadeDisplay(rsx)
            stage.addChildAt(fadeDisplay, 0)
            containerDob.addChild(fadeDisplay.sprite)
            if (!view.isAttached) throw IllegalStateException("fadingView is detached")
            if (view.dob == null) throw IllegalStateException("fadingView.getDob() is null")
            fadeDisplay.container.addChild(view.dob!!)
            fadeDisplay.sprite.alpha = myFadeAlpha
            myFadeDisplay = fadeDisplay
            val ticker = stageModel.ticker
            // Unsubscribed in finishFade.
            ticker.onTick.add(onFadeTick)
        } else if (myFadingView != view) throw IllegalStateException("myFadingView is not null")
    }

    /**
     * Hides the night view immediately whatever the alpha is. It throws if there is no night view.
     */
    private fun cancelFade() {
        finishFade()
        val view = myNightView ?: throw NullPointerException("myNightView is null")
        val landscape = landscape
        landscape.rootPart.remove(view)
    }

    private fun finishFade() {
        if (myFadeDisplay != null) {
            val fadeDisplay = myFadeDisplay
            // Throws if the fade display was never added to a parent.
            val parent = fadeDisplay!!.parent ?: throw NullPointerException("parent is null")
            if (!fadeDisplay.isDisposed) {
                // Whatever is still in the fade container is dropped. On normal completion
                // onFadeTick has already moved the view's display object back.
                fadeDisplay.container.removeChildren()
                parent.removeChild(fadeDisplay)
                var p = fadeDisplay.sprite.parent
                if (p != null) {
                    p.removeChild(fadeDisplay.sprite)
                }
            }
        }
        myFadeDisplay = null
        myFadingView = null
        // stop listening to ticks
        stageModel.ticker.onTick.remove(onFadeTick)
    }

    private val onFadeTick: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val landscape = landscape
            val lo = landscape.rootPart
            val fadeDisplay = myFadeDisplay
            val fadeDisplaySprite = fadeDisplay?.sprite ?: throw NullPointerException("FadeDisplay is null")
            val defaultView = myDefaultView ?: throw NullPointerException("DefaultView is null")
            val fadingView = myFadingView ?: throw NullPointerException("FadingView is null")
            val deltaTime = stageModel.ticker.delta
            // The tick that brings the delay to 0 does not move alpha. For example, delay 1000
            // with 16 ms ticks counts 984, 968 and so on, is clamped to 0, and alpha starts moving
            // on the next tick.
            if (myFadeDelay != 0L) {
                myFadeDelay = myFadeDelay - deltaTime
                if (myFadeDelay < 0) myFadeDelay = 0
            } else {
                var done = false
                if (myTargetVisibility) {
                    // For example, speed 0.01 and delta 16 add 0.16 per tick, so alpha passes 1 on
                    // the seventh tick and is clamped.
                    myFadeAlpha += deltaTime * myAlphaSpeedPerMs
                    if (myFadeAlpha > 1) {
                        myFadeAlpha = 1f
                        // The display object is moved back before the default view is removed, so
                        // the night view becomes the plain landscape view.
                        lo.contentContainer.addChild(fadingView.dob!!)
                        lo.remove(defaultView)
                        setView(fadingView)
                        done = true
                    }
                } else {
                    myFadeAlpha -= deltaTime * myAlphaSpeedPerMs
                    if (myFadeAlpha < 0) {
                        // The display object is returned to the content container before the night
                        // view is removed from the root.
                        lo.contentContainer.addChild(fadingView.dob!!)
                        lo.remove(fadingView)
                        myFadeAlpha = 0f
                        setView(defaultView)
                        done = true
                    }
                }
                fadeDisplaySprite.alpha = myFadeAlpha
                if (done) finishFade()
            }
        }
    }

    private fun setView(view: LandscapeView) {
        val myLandscape = myLandscape!!
        // The identity check skips reassigning the same view. The non-null assertion throws if no
        // landscape is set.
        if (myLandscape.view === view) {
            return
        }
        myLandscape.view = view
    }



    companion object {
        /**
         * Elevation above this gives the fast fixed fade speed, and elevation below
         * SUN_ELEVATION_NIGHT selects the night view.
         */
        private const val SUN_ELEVATION_DAY = 10.0
        private const val SUN_ELEVATION_NIGHT = 1.5
        private const val NIGHT_ENTRANCE_DELAY_MS: Long = 1000
    }
}
