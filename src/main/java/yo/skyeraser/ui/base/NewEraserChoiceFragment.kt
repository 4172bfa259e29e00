package yo.skyeraser.ui.base

import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import rs.lib.calendar.Strings
import rs.lib.task.ResultTask
import rs.lib.util3.DebugFlags
import rs.lib.event.Event
import yo.app.R
import yo.image.BitmapProcessor
import yo.skyeraser.network.SkyEraserWebService
import yo.skyeraser.ui.fragment.FragmentNavigator

class NewEraserChoiceFragment : TutorialVideoFragment("NewEraserChoiceFragment") {
    override fun setupView(rootView: View) {
        val manually = rootView.findViewById<Button>(R.id.manually)
        manually.setText(Strings.get("Вручную"))
        manually.setOnClickListener {
            hideSkipLink()
        }

        val autoDetectSection: View = rootView.findViewById(R.id.autodetect)

        val fritz: Button = rootView.findViewById(R.id.fritz)
        with (fritz) {
            setOnClickListener {
                applyPhotoData()
            }
            // The on-device button is hidden when the processor is not available.
            visibility = if (BitmapProcessor.isAvailable()) View.VISIBLE else View.GONE
        }

        val tensorflow: Button = rootView.findViewById(R.id.server)
        tensorflow.setOnClickListener {
            notifySaveComplete()
        }
        tensorflow.setText(Strings.get("Автоматически"))


        // The automatic section is shown only in debug builds, whatever the processor
        // availability.
        autoDetectSection.visibility = if (DebugFlags.isDebug) View.VISIBLE else View.GONE

        val label = rootView.findViewById<TextView>(R.id.label_prompt)
        label.setText(
            "${Strings.get("Хотите, чтобы небо")} ${Strings.get("отражало погоду?")}\n${Strings.get("Для этого нужно")} ${Strings.get("вырезать небо на")} ${Strings.get("фотографии")}")

        setHasOptionsMenu(true)
        rootView.findViewById<TextView>(R.id.live_sky).text = Strings.get("Живое небо")
        rootView.findViewById<TextView>(R.id.eraser_sky).text = Strings.get("Вырезать небо")
        rootView.findViewById<TextView>(R.id.eraser_sky_automatically).text = Strings.get("Быстро, но может быть неточно")
        rootView.findViewById<TextView>(R.id.eraser_sky_manually).text = Strings.get("Вырезать небо самостоятельно")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.forward) {
            hideSkipLink()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun applyPhotoData() {
        showProgressView()
        // Both processing paths run inside a ResultTask and show the progress view until the finish
        // signal fires.
        val task = object : ResultTask<Bitmap?>() {
            override fun doRun() {
                val image = fitVideoIfActive()
                result = image
            }
        }
        task.onFinishSignal.add { e: Event ->

            val image = task.result
            hideProgressView()
            // On null the progress view is already hidden and the user stays on this screen with
            // no message.
            if (image == null) {
                return@add
            }
            photoData.fullBitmap = image
            FragmentNavigator.showPreviewFragment(fragmentManager, false)
        }
        task.start()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun notifySaveComplete() {
        showProgressView()
        val task = object : ResultTask<Bitmap?>() {
            override fun doRun() {
                val image = onViewReady()
                result = image
            }
        }
        task.onFinishSignal.add { e: Event ->
            hideProgressView()
            // A null result, from a failed prediction or the recycle guard, offers a retry instead
            // of opening the preview.
            if (task.result == null) {
                notifySaveCompleteAfterConfirm()
                return@add
            }
            photoData.fullBitmap = task.result as Bitmap?
            FragmentNavigator.showPreviewFragment(fragmentManager, false)
        }
        task.start()
    }

    private fun notifySaveCompleteAfterConfirm() {
        val activity = activity ?: return
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Strings.get("Error"))
        builder.setMessage(Strings.get("Retry") + "?")
        builder.setOnCancelListener { dialog -> dialog.dismiss() }
        // Yes runs the whole server request again, progress view included.
        builder.setPositiveButton(Strings.get("Yes"), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, i: Int) {
                dialog?.dismiss()
                notifySaveComplete()
            }
        })
        builder.setNegativeButton(Strings.get("No")) { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    private fun onViewReady(): Bitmap? {
        val data = photoData
        // A live bitmap already stored, from an earlier run, is recycled before a new mask is made.
        if (data.fullBitmap?.isRecycled == false) {
            data.fullBitmap!!.recycle()
        }
        data.fullBitmap = null
        // The detector is fed a 512x512 copy of the photo
        val resizedPhoto = Bitmap.createScaledBitmap(data.thumbnail, 512, 512, false)
        val service = SkyEraserWebService()
        var bitmap: Bitmap? = service.predict(resizedPhoto)
        // The 512x512 copy is recycled as soon as the prediction returns, whether or not a mask
        // came back.
        resizedPhoto.recycle()
        if (bitmap != null) {
            // The mask is scaled back to the photo's own size with filtering, so it lines up pixel
            // for pixel with the photo.
            val scaled = Bitmap.createScaledBitmap(bitmap, data.thumbnail.width, data.thumbnail.height, true)
            bitmap.recycle()
            bitmap = scaled
        }
        return bitmap
    }

    private fun fitVideoIfActive(): Bitmap? {
        val data = photoData
        // As on the server path, a live stored bitmap is recycled before processing.
        if (data.fullBitmap?.isRecycled == false) {
            data.fullBitmap!!.recycle()
        }
        data.fullBitmap = null
        // Without an attached context the processor cannot be built, so the result is null.
        return if (context != null) {
            val processor = BitmapProcessor(context!!)
            val contribution = data.thumbnail
            val image = processor.process(contribution)
            // The processed bitmap is stored here on the worker thread and again by the finish
            // handler.
            data.fullBitmap = image
            data.fullBitmap
        } else {
            null
        }
    }

    override fun onSaveDone() {
        // The host activity may be absent, so the reset is skipped then.
        val flagStore = hostActivity
        flagStore?.finishEditing()
        super.onSaveDone()
    }

    override fun getLayoutId(): Int {
        return R.layout.new_photo_welcome_fragment
    }
}
