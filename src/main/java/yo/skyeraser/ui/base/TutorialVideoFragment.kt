/*
 * Plays a looping tutorial video from the app assets on a TextureView, sized to the area the
 * "before" image fills, and offers an underlined Skip link that fills in the photo's landscape
 * manifest and opens the editor. When the view is created, the base wires up its views and a
 * surface listener before calling the subclass's setupView. Once the surface exists, onViewReady
 * prepares a MediaPlayer in the background. Its prepared callback sizes the surface and posts a
 * start. The stopped flag is shared by these steps: onStop sets it and each later step checks it,
 * so a stopped fragment does not load or start the video.
 */
package yo.skyeraser.ui.base

import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import java.io.IOException
import java.util.Locale

import rs.lib.DebugLog
import rs.lib.SystemContext
import rs.lib.calendar.Strings
import rs.lib.util.Utils
import rs.lib.util3.CrashReporter

import yo.app.R
import yo.skyeraser.core.PhotoData
import yo.skyeraser.core.PhotoLandscapeHelper
import yo.skyeraser.ui.fragment.FragmentNavigator

/**
 * Subclass layouts are expected to contain image_before, surface_view and link views; this class
 * manages the player and skip handling.
 */
abstract class TutorialVideoFragment(name: String) : BaseSkyEraserFragment(name) {
    private lateinit var myImageBefore: ImageView
    private lateinit var mySurfaceView: TextureView
    /**
     * Stays null until onViewReady reaches its end, and is set back to null when the asset or data
     * source fails to open; onStop acts only when it is non-null.
     */
    private var player: MediaPlayer? = null
    /**
     * Cleared when a surface becomes available; set in onStop only if a player exists.
     */
    private var stopped: Boolean = false
    /**
     * Its body is empty; it is added on each fit and removed in onStop.
     */
    private val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> }

    abstract fun getLayoutId(): Int

    override fun getTitle(): String {
        return Strings.get("New landscape")
    }

    override fun canSaveLandscape(): Boolean {
        return false
    }

    /**
     * Final, so subclasses customise only through getLayoutId and setupView; the analytics event
     * is logged on every view creation while analytics is enabled.
     */
    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(getLayoutId(), container, false) as ViewGroup
        if (skyEraserActivity.analyticsEnabled) {
            SystemContext.getInstance().firebaseAnalytics.logEvent("dse_erase_choice", Bundle())
        }
        myImageBefore = root.findViewById(R.id.image_before)
        mySurfaceView = root.findViewById(R.id.surface_view)
        mySurfaceView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // Clearing the flag here lets playback start again when a surface is recreated
                // after onStop.
                setStopped(false)
                onViewReady()
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                return false
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }
        }

        val link = root.findViewById<TextView>(R.id.link)
        val string = SpannableString(Strings.get("Skip"))
        // The span runs from 0 to the label's full length, so the whole word is underlined.
        string.setSpan(UnderlineSpan(), 0, string.length, 0)
        link.setText(string)
        link.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                notifySaveCompleteAfterConfirm()
            }
        })

        setupView(root)
        return root
    }

    /**
     * Order is reset, then release, then mark stopped; exceptions from the player are swallowed by
     * the helpers.
     */
    override fun onStop() {
        if (player != null) {
            myImageBefore.removeOnLayoutChangeListener(layoutListener)
            notifySaveComplete()
            applyPhotoData()
            stopped = true
        }
        super.onStop()
    }

    /**
     * Only reports step 8 to the accept listener; no view is changed here.
     */
    protected fun hideSkipLink() {
        // step 8: the user chose to erase the sky
        getAcceptListener().onAccept(8)
    }

    /**
     * Releases the player; called from onStop after reset.
     */
    private fun applyPhotoData() {
        try {
            if (player != null) {
                player!!.release()
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Returns the player to its idle state.
     */
    private fun notifySaveComplete() {
        try {
            if (player != null) {
                player!!.reset()
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Fills in the manifest from the current photo data, then navigates to the editor even if the
     * name step returned early.
     */
    private fun notifySaveCompleteAfterConfirm() {
        val photoData = this.photoData
        onPhotoDataReceived(photoData)
        FragmentNavigator.showEditor(fragmentManager, false, true, false)
    }

    private fun onPhotoDataReceived(photoData: PhotoData) {
        // Throws if landscapeInfo or sourceUri is null; a URI with no last path segment returns
        // before any field changes.
        val landscapeInfo = photoData.landscapeInfo!!
        val manifest = landscapeInfo.manifest
        val defaultView = manifest.defaultView
        val uri = photoData.sourceUri!!

        val sourceFileName = uri.lastPathSegment
        if (sourceFileName == null) return

        // For example, "IMG_01.JPEG" becomes "img_01.jpg"; every "jpeg" in the name is replaced.
        val normalizedFileName = sourceFileName.lowercase(Locale.getDefault()).replace("jpeg", "jpg")
        var name: String? = "landscape"
        if ("content".equals(uri.scheme, ignoreCase = true)) {
            name = PhotoLandscapeHelper.getNameFromUri(activity!!, uri, name!!)
        }

        // A jpg or png source gives its file name without the extension
        if (normalizedFileName.endsWith(".jpg") || normalizedFileName.endsWith(".png")) {
            // For example, "img_01.jpg" gives "img_01", replacing any name found through a content
            // URI.
            name = normalizedFileName.substring(0, normalizedFileName.length - 4)
        }

        if (!defaultView.isHorizonLevelSet) {
            val bitmap = photoData.thumbnail
            // Integer division comes first: a 601-pixel thumbnail with sampleSize 4 gives 300 * 4
            // = 1200.
            defaultView.horizonLevel = bitmap.height / 2 * photoData.sampleSize
        }

        photoData.recycleFullBitmap()
        // The manifest takes the helper's unique form of the chosen base name.
        manifest.name = PhotoLandscapeHelper(activity!!).makeUniqueName(name!!, 1)
        defaultView.setWantSky(false)
    }

    private fun onViewReady() {
        // A new player is made each time a surface appears; it is stored in the field only at the
        // end, so after an early return onStop finds no player.
        val player = MediaPlayer()
        mySurfaceView.surfaceTexture
        val surface = mySurfaceView.surfaceTexture
        player.setSurface(Surface(surface))
        player.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(player: MediaPlayer) {
                fitVideoIfActive()
            }
        })

        val afd = try {
            context?.assets?.openFd("tutorial/paris_scroll.mp4")
        } catch (e: IOException) {
            DebugLog.failWithMessage(Utils.stackTraceToString(e))
            this.player = null
            return
        }
        // A null context gives a null descriptor, and setup ends without storing a player.
        if (afd == null) return

        try {
            // If the fragment stopped meanwhile, no source is set and no prepare happens, but the
            // player is still stored below.
            if (!stopped) {
                player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            }
        } catch (t: IOException) {
            DebugLog.failWithMessage(Utils.stackTraceToString(t))
            this.player = null
            return
        }

        if (!stopped) {
            try {
                // Returns at once; onPrepared later triggers the fit.
                player.prepareAsync()
            } catch (e: Exception) {
                DebugLog.logException(e)
                CrashReporter.Companion.logException(e)
            }

        }
        this.player = player
    }

    private fun fitVideoIfActive() {
        // Guards against the prepared callback arriving after onStop.
        if (this.stopped) return

        fitVideoToImage()
    }

    // Sizes the video to the area the image takes when drawn with CENTER scaling
    private fun fitVideoToImage() {
        val drawable = myImageBefore.drawable
        val w = drawable.intrinsicWidth
        val h = drawable.intrinsicHeight
        val src = RectF()
        val dst = RectF()
        src.set(0f, 0f, w.toFloat(), h.toFloat())
        dst.set(0f, 0f, myImageBefore.width.toFloat(), myImageBefore.height.toFloat())
        val matrix = Matrix()
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER)
        val values = FloatArray(9)
        matrix.getValues(values)
        val layoutParams = mySurfaceView.layoutParams
        // With CENTER the scale is uniform: a 1000x500 drawable in a 500x500 view scales by 0.5,
        // so the surface becomes 500x250.
        layoutParams.height = (h * values[Matrix.MSCALE_Y]).toInt()
        layoutParams.width = (w * values[Matrix.MSCALE_X]).toInt()
        myImageBefore.addOnLayoutChangeListener(layoutListener)
        // The runnable runs later, so it checks the player, the stopped flag and isPlaying again
        // before it loops and starts.
        handler!!.post(object : Runnable {
            override fun run() {
                mySurfaceView.layoutParams = layoutParams
                val player = this@TutorialVideoFragment.player
                if (player != null && !isStopped() && !player.isPlaying) {
                    player.isLooping = true
                    player.start()
                }
            }
        })
    }

    protected abstract fun setupView(root: View)

    /**
     * Lets subclasses set and read the flag that gates playback.
     */
    protected fun setStopped(value: Boolean) {
        stopped = value
    }

    protected fun isStopped(): Boolean {
        return stopped
    }
}
