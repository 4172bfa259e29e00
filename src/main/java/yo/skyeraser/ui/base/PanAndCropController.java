/*
 * Drives the pan-and-crop editor: bind wires a CropImageView and its rotate and action buttons
 * from a layout, loadPhoto feeds the photo and the manifest's saved pivot and undisclosed size for
 * the current orientation into the view, and storeOrientationParams writes the view's current
 * pivot and size back into the manifest. Photo data is fetched from the owning fragment on each
 * use, not cached. bind must run before loadPhoto, setSkyBackground or onConfigurationChanged,
 * because they use the views it looks up. A copy of both orientation infos is taken at load so
 * hasChanges can compare the manifest against it later.
 */
package yo.skyeraser.ui.base;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import rs.lib.calendar.Strings;
import rs.lib.texture.PhotoSize;
import rs.lib.util3.DebugFlags;
import rs.lib.display.Point2;

import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.editor.CropImageView;
import yo.skyeraser.log.SkyEraserLog;

public class PanAndCropController {
    /**
     * Static, so it is shared by every controller: it is set once the hint is shown and cleared in
     * onStop, so the hint appears at most once between stops.
     */
    private static boolean landscapeHintShown;
    private final BaseSkyEraserFragment fragment;
    private Button actionButton;
    /**
     * Stays -1 until bind calls updateButtonText; callers inflate a menu only when the value is
     * positive.
     */
    private int menuRes = -1;
    private CropImageView cropView;
    private ViewGroup previewContainer;
    private View guideSection;
    private View rotateLeftButton;
    private View rotateRightButton;
    private boolean rotateButtonsVisible = true;
    private PanAndCropController.OrientationPair orientationPair;
    /**
     * A Configuration orientation value, used as the key for the manifest's per-orientation info.
     */
    private int orientation;
    private boolean accepting;
    private Handler handler;
    private boolean cropEnabled = true;
    private int rotationCount = 0;

    /**
     * Copies of the portrait and landscape orientation infos taken when the photo was loaded,
     * used to detect whether the user changed them.
     */
    private class OrientationPair {
        private LandscapeManifest.OrientationInfo before;
        private LandscapeManifest.OrientationInfo after;

        public OrientationPair(LandscapeManifest.OrientationInfo before, LandscapeManifest.OrientationInfo after) {
            this.before = before;
            this.after = after;
        }

        /**
         * True only when the manifest's current portrait and landscape infos both equal the
         * snapshots; beforeAfter holds the current portrait info and afterAfter the current
         * landscape info.
         */
        public boolean matches(LandscapeInfo info) {
            LandscapeManifest manifest = info.getManifest();
            LandscapeManifest.OrientationInfo beforeAfter = manifest.getOrientationInfo(Configuration.ORIENTATION_PORTRAIT);
            LandscapeManifest.OrientationInfo afterAfter = manifest.getOrientationInfo(Configuration.ORIENTATION_LANDSCAPE);
            return matchesInfo(beforeAfter, this.before) && matchesInfo(afterAfter, this.after);
        }

        private boolean matchesInfo(LandscapeManifest.OrientationInfo a, LandscapeManifest.OrientationInfo b) {
            // Two nulls match, and a current info matches only a snapshot it equals, so an info
            // added or removed since load counts as a change.
            return a == null && b == null || a != null && a.equals(b);
        }
    }

    public PanAndCropController(BaseSkyEraserFragment fragment) {
        this.fragment = fragment;
    }

    public void recycle() {
        if (this.cropView != null) {
            this.cropView.recycle();
        }

    }

    /**
     * setCropEnabled and setRotateButtonsVisible only take effect on the views if they are called
     * before this, because their flags are read here.
     */
    public void bind(View root) {
        this.cropView = (CropImageView)root.findViewById(R.id.editor_view);
        this.cropView.setCropEnabled(this.cropEnabled);
        this.handler = new Handler();
        // Runs after cropView is assigned, since applyOrientation pushes the orientation straight
        // into the view.
        this.applyOrientation(this.resources().getConfiguration().orientation);
        this.previewContainer = (ViewGroup)root.findViewById(R.id.preview_container);
        this.cropView.setCropEventListener(new CropImageView.CropEventListener() {
            @Override
            public void onCropStart() {
            }

            @Override
            public void onCropEnd() {
            }
        });
        this.guideSection = root.findViewById(R.id.guide_section);
        this.rotateLeftButton = root.findViewById(R.id.rotate_left);
        this.rotateLeftButton.setOnClickListener(view -> PanAndCropController.this.onRotateLeft(view));
        // Hidden buttons are INVISIBLE, so they still keep their layout space.
        this.rotateLeftButton.setVisibility(this.rotateButtonsVisible ? View.VISIBLE : View.INVISIBLE);
        this.rotateRightButton = root.findViewById(R.id.rotate_right);
        this.rotateRightButton.setOnClickListener(view -> PanAndCropController.this.onRotateRight(view));
        this.rotateRightButton.setVisibility(this.rotateButtonsVisible ? View.VISIBLE : View.INVISIBLE);
        this.actionButton = (Button)root.findViewById(R.id.button);
        this.updateButtonText();
    }

    /**
     * Left rotates by -90 degrees and right by +90; any other argument to rotate gives 0.
     */
    private  void onRotateLeft(View view) {
        this.rotate(0);
    }

    @SuppressWarnings("UnusedParameters")
    private void onRotateRight(View view) {
        this.rotate(1);
    }

    /**
     * Also selects the options menu resource that matches the button: accept with Save, forward
     * with Next.
     */
    private void updateButtonText() {
        if (this.accepting) {
            this.menuRes = R.menu.sky_eraser_accept;
            this.actionButton.setText(Strings.getSave());
        } else {
            this.menuRes = R.menu.sky_eraser_forward;
            this.actionButton.setText(Strings.get("Next"));
        }

    }

    private Resources resources() {
        return this.fragment.getResources();
    }

    private void applyOrientation(int value) {
        SkyEraserLog.info("PanAndCropController", "setCurrentOrientation: orientation=%d", new Object[]{value});
        this.orientation = value;
        this.cropView.setCurrentOrientation(this.orientation);
    }

    /**
     * Applies the angle to the default view, resets its horizon level, and gives the view the
     * resulting rotation. It then clears the stored display-mode params and the view's orientation
     * info, so an old pivot is not reapplied to the rotated photo, and reloads the thumbnail.
     */
    private void rotate(int orientation) {
        ++this.rotationCount;
        int angle;
        switch(orientation) {
            case 0:
                angle = -90;
                break;
            case 1:
                angle = 90;
                break;
            default:
                angle = 0;
        }

        LandscapeViewManifest view = this.photoSession().landscapeInfo.getManifest().getDefaultView();
        view.rotate(angle);
        view.resetHorizonLevel();
        this.cropView.setPhotoRotation(view.getRotation());
        // Must come before setPhoto so the thumbnail is laid out without the previous pivot and
        // scale.
        this.resetPivotAndScale();
        this.cropView.setPhoto(this.photoSession().thumbnail, this.orientation);
    }

    private void resetPivotAndScale() {
        SkyEraserLog.info("PanAndCropController", "resetPivotAndScale");
        this.photoSession().landscapeInfo.getManifest().resetDisplayModeParams();
        this.cropView.setLandscapeOrientationInfo(null);
    }

    private PhotoData photoSession() {
        return this.fragment.getPhotoData();
    }

    /**
     * Requires bind to have run, because actionButton is used without a null check. The infos are
     * copied so that later writes to the manifest's infos leave the snapshot as it was.
     */
    public void loadPhoto(PhotoData photoSession, Bitmap thumbnail) {
        LandscapeManifest manifest = photoSession.landscapeInfo.getManifest();
        LandscapeViewManifest view = manifest.getDefaultView();
        LandscapeManifest.OrientationInfo portrait = manifest.getOrientationInfo(Configuration.ORIENTATION_PORTRAIT);
        if (portrait != null) {
            portrait = portrait.copy();
        }

        LandscapeManifest.OrientationInfo landscape = manifest.getOrientationInfo(Configuration.ORIENTATION_LANDSCAPE);
        if (landscape != null) {
            landscape = landscape.copy();
        }

        this.orientationPair = new OrientationPair(portrait, landscape);
        this.actionButton.setVisibility(View.VISIBLE);
        // Rebuilds the options menu so the host asks getMenuRes again.
        this.activity().invalidateOptionsMenu();
        // After detachView the view setup is skipped, but the snapshot is still taken.
        if (this.cropView != null) {
            this.applyOrientationInfo();
            this.cropView.setRealPhotoSampleSize(photoSession.sampleSize);
            this.cropView.setPhotoRotation(view.getRotation());
            this.cropView.setPhoto(thumbnail, this.orientation);
            if (this.cropEnabled) {
                PanAndCropController.this.showHint();
            }
        }
    }

    private Activity activity() {
        return this.fragment.getActivity();
    }

    private void showHint() {
        if (!landscapeHintShown) {
            this.fragment.showHint((ViewGroup)this.guideSection, Strings.get("Arrange the landscape on the screen") + "\n" + Strings.get("Zoom with your fingers"));
            landscapeHintShown = true;
        }
    }

    public int getMenuRes() {
        return this.menuRes;
    }

    /**
     * False before loadPhoto has taken a snapshot.
     */
    public boolean hasChanges() {
        return this.orientationPair != null && !this.orientationPair.matches(this.photoSession().landscapeInfo);
    }

    /**
     * Does nothing until the view reports its setup finished. Otherwise it stores the clamped
     * pivot and undisclosed size as a new OrientationInfo under the current orientation, replacing
     * any earlier one and so affecting hasChanges. Example: a pivot y of 1201 on a 1200-pixel-high
     * photo is stored as 1200.
     */
    public void storeOrientationParams() {
        SkyEraserLog.info("PanAndCropController", "storeOrientationParams: orientation=%d", this.orientation);
        boolean setupFinished = this.cropView.isSetupFinished();
        if (!setupFinished) {
            SkyEraserLog.info("PanAndCropController", "storeOrientationParams: setupFinished", setupFinished);
        } else {
            LandscapeInfo landscapeSession = this.photoSession().landscapeInfo;
            PointF pivot = this.cropView.getPhotoPivot();
            // Downsampling may push values slightly past the real photo bounds, clamp them back.
            if (pivot.y > this.photoSession().photoHeight) {
                SkyEraserLog.info("PanAndCropController", "storeOrientationParams: !!! incorrect downsample precision. Pivot y=%f, photo height=%d !!!", new Object[]{pivot.y, this.photoSession().photoHeight});
                pivot.y = this.photoSession().photoHeight;
            }

            PhotoSize size = this.cropView.getUndisclosedSize();
            if (size.width > this.photoSession().photoWidth) {
                SkyEraserLog.info("PanAndCropController", "storeOrientationParams: !!! incorrect downsample precision. Undisclosed width=%f, photo width=%d !!!", new Object[]{size.width, this.photoSession().photoWidth});
                size.width = this.photoSession().photoWidth;
            }

            if (DebugFlags.enabled) {
                this.cropView.getPhotoScale();
            }

            LandscapeManifest.OrientationInfo info = new LandscapeManifest.OrientationInfo();
            info.setPivot(new Point2(pivot.x, pivot.y));
            info.setUndisclosedSize(size);
            landscapeSession.getManifest().setOrientationInfo(this.orientation, info);
        }
    }

    /**
     * New photos are not stored here; the hint flag is reset for every photo.
     */
    public void onStop() {
        PhotoData photoData = this.photoSession();
        if (photoData != null && !photoData.isNew()) {
            this.storeOrientationParams();
        }

        landscapeHintShown = false;
    }

    public void detachView() {
        this.cropView = null;
    }

    /**
     * Returns null when there is no photo data or when the manifest has no info for the current
     * orientation.
     */
    private LandscapeManifest.OrientationInfo getLandscapeOrientationInfo() {
        if (this.photoSession() == null) {
            SkyEraserLog.info("PanAndCropController", "getLandscapeOrientationInfo: NO photo data available yet!");
            return null;
        } else {
            LandscapeManifest manifest = this.photoSession().landscapeInfo.getManifest();
            return manifest.getOrientationInfo(this.orientation);
        }
    }

    /**
     * Stores the params under the old orientation before switching, then loads the new
     * orientation's saved info into the view.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        this.storeOrientationParams();
        this.applyOrientation(newConfig.orientation);
        this.applyOrientationInfo();
    }

    /**
     * When there is no info, the view keeps whatever orientation info it already had.
     */
    private void applyOrientationInfo() {
        SkyEraserLog.info("PanAndCropController", "applyLandscapeOrientationInfo");
        LandscapeManifest.OrientationInfo info = this.getLandscapeOrientationInfo();
        if (info == null) {
            SkyEraserLog.info("PanAndCropController", "applyLandscapeOrientationInfo: NO orientationInfo available yet!");
        } else {
            this.cropView.setLandscapeOrientationInfo(info);
        }
    }

    public void setRotateButtonsVisible(boolean rotateButtonsVisible) {
        this.rotateButtonsVisible = rotateButtonsVisible;
    }

    public void setCropEnabled(boolean value) {
        this.cropEnabled = value;
    }

    /**
     * Needs a bound cropView.
     */
    public void setSkyBackground(boolean backgroundSky) {
        this.cropView.setSkyColorBackground(backgroundSky);
    }

    /**
     * Rebuilds the button text and menu choice only when the value actually changes.
     */
    public void setAccepting(boolean value) {
        boolean changed = value != this.accepting;
        if (changed) {
            this.accepting = value;
            this.updateButtonText();
        }
    }
}
