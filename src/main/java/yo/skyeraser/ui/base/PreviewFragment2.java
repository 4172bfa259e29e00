/*
 * Shows a photo with a GL-rendered sky in one of three modes: preview, horizon level, or pan and
 * crop. The mode comes from the fragment arguments. Loading is a CompositeTask made of an init
 * task, a bitmap task and the stage's texture preload. The surface-created event starts a chain
 * that creates and selects a Location, builds the MomentModel and YoStage, then marks init done.
 * When every task finishes, the stage is attached on the render thread and the splash is hidden on
 * the UI handler. Horizon and resize callbacks from the photo view are pushed to the stage's
 * landscape on the stage thread, and saving goes through the base fragment's save and the host
 * activity's steps.
 */
package yo.skyeraser.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import kotlin.Unit;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.bitmap.BitmapManager;
import rs.lib.calendar.Strings;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.Task2;
import rs.lib.l.task.AsyncTask2;
import rs.lib.task.ManualTask;
import rs.lib.core.deferred.Controller;
import rs.lib.thread.TimedDispatcher;
import rs.lib.time.DateUtil;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.skyeraser.PreviewGlView;
import yo.skyeraser.preview.PreviewThumbnails;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.loader.HorizonLevelLoader;
import yo.skyeraser.log.SkyEraserLog;
import yo.skyeraser.ui.fragment.HighlightTarget;
import yo.skyeraser.ui.view.PreviewPhotoView;

public abstract class PreviewFragment2 extends yo.skyeraser.ui.base.BaseSkyEraserFragment
        implements PreviewPhotoView.HorizonLevelListener, PreviewPhotoView.ResizeListener {
    /**
     * Mode values are read from the "preview_mode" argument in onCreate; onCreateView throws for
     * any other value.
     */
    protected static final int MODE_PREVIEW = 1;
    protected static final int MODE_HORIZON_LEVEL = 2;
    protected static final int MODE_CROP = 3;

    private Location location;
    private YoStage stage;
    private LocationManager locationManager;
    private MomentModel momentModel;
    private PreviewGlView glView;
    private View splashView;
    private boolean previewReady;
    private Bitmap previewBitmap;
    private Handler handler = new Handler();
    private View container;
    private PreviewPhotoView photoView;
    private ViewGroup guideSection;
    /**
     * onCreate overwrites this default with the argument value.
     */
    private int mode = MODE_PREVIEW;
    private GestureDetector gestureDetector;
    /**
     * Starts at -1, so the first scroll wraps it into range: a step of +0.5 gives ((-0.5 % 24) +
     * 24) % 24 = 23.5.
     */
    private float hourOfDay = -1;
    private boolean stageLoaded;
    private int menuResId;
    private Button actionButton;
    private boolean loadingHorizon;
    /**
     * Set by applyPhotoData; in crop mode onSaveDone then finishes editing instead of opening step
     * 1.
     */
    private boolean accepted;
    /**
     * Set by isBusy when an existing landscape's horizon changed; onSaveDone then opens step 2
     * instead of finishing.
     */
    private boolean saveOnExit;
    private PanAndCropController cropController;
    /**
     * Reused scratch point for Matrix.mapPoints: x stays 0 and y holds the horizon row.
     */
    private float[] horizonPoint = new float[2];
    /**
     * Kept in a field so the same listener instance can be removed in onDestroyView after
     * initStage added it.
     */
    private EventListener<Event> stageResizeListener = (Event e) -> onStageEvent(e);
    private ViewGroup cropContainer;
    /**
     * Assigned after the init and bitmap tasks are added; createStage later adds the texture
     * preload to it while it is already running.
     */
    private CompositeTask taskList;
    /**
     * Started in initViews and completed by onPreviewReady, so the composite cannot finish before
     * a preview bitmap (or null in crop mode) has been handled.
     */
    private ManualTask bitmapLoadTask;
    /**
     * Completed by markInitDone only after createStage has added the preload task, so the
     * composite cannot finish early with the preload missing.
     */
    private ManualTask initTask;
    /**
     * Checked by the asynchronous surface, location and load callbacks, which can still arrive
     * after the view is gone.
     */
    private boolean destroyed;

    protected PreviewFragment2 (String tag) {
        super(tag);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments() must be non-null here, or this line throws.
        mode = getArguments().getInt("preview_mode", MODE_PREVIEW);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.preview_layout, container, false);
        // Reset because this fragment can build a new view after an earlier onDestroyView set the
        // flag.
        destroyed = false;
        // initViews runs before the mode branch, so glView, photoView, the tasks and actionButton
        // already exist when each branch runs.
        initViews(view);
        if (mode == MODE_HORIZON_LEVEL) {
            if (getSkyEraserActivity().analyticsEnabled) {
                SystemContext.getInstance().firebaseAnalytics.logEvent("dse_horizon_level", new Bundle());
            }
            guideSection = (ViewGroup) view.findViewById(R.id.guide_section);
        }
        else if (mode == MODE_PREVIEW) {
            if (getSkyEraserActivity().analyticsEnabled){
                SystemContext.getInstance().firebaseAnalytics.logEvent("dse_preview", new Bundle());
            }
            guideSection = (ViewGroup) view.findViewById(R.id.preview_guide_section);
        }
        else if(mode == MODE_CROP) {
            if (getSkyEraserActivity().analyticsEnabled) {
                SystemContext.getInstance().firebaseAnalytics.logEvent("dse_crop", new Bundle());
            }
            cropContainer = (ViewGroup) view.findViewById(R.id.crop_view_container);
            // The crop layout is inflated into the container and bound to the controller.
            // actionButton is then repointed from the button initViews hid to the crop layout's
            // own button.
            inflater.inflate(R.layout.cut_frame_fragment, cropContainer, true);
            cropController = new PanAndCropController(this);
            cropController.setRotateButtonsVisible(false);
            cropController.bind(cropContainer);
            guideSection = (ViewGroup) view.findViewById(R.id.preview_guide_section);
            actionButton = (Button) cropContainer.findViewById(R.id.button);
            actionButton.setOnClickListener(v -> onCropButtonClicked(v));
        }
        else {
            throw new IllegalArgumentException("Unexpected mode " + mode);
        }
        // Progress stays visible until finishLoading, or the horizon loader's onLoadFinished,
        // hides it.
        showProgress();
        return view;
    }

    private void onCropButtonClicked(View v) {
        if (getPhotoData() == null) {
            return;
        }

        LandscapeManifest landscapeManifest = getPhotoData().landscapeInfo.getManifest();

        // Saves when the landscape already exists or its default view wants no sky. For a new
        // photo that wants sky (isNew true, wantSky true), saving is false and the flow moves on
        // through notifySaveComplete instead.
        boolean saving = (!getPhotoData().isNew() || !landscapeManifest.getDefaultView().wantSky());
        if (saving) {
            applyPhotoData();
        }
        else{
            notifySaveComplete();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Set first, so callbacks still queued on other threads return early.
        destroyed = true;
        if (cropController != null) {
            cropController.detachView();
        }
        if (glView == null) {
            return;
        }

        ViewGroup parent = (ViewGroup) glView.getParent();
        parent.removeView(glView);
        // Pending render-thread jobs such as finishPreload are cleared so they do not run against
        // the stage disposed below.
        TimedDispatcher renderThreadDispatcher = glView.renderer.getThreadController();
        if (renderThreadDispatcher != null) {
            renderThreadDispatcher.clear();
        }
        if (stage != null) {
            // The resize listener was only added once initStage set previewReady.
            if (previewReady) {
                stage.onResize.remove(stageResizeListener);
            }
            // Stage, moment model and location are disposed in reverse order of their creation in
            // the surface/location chain.
            stage.dispose();
            stage = null;
        }
        if (momentModel != null) {
            momentModel.dispose();
            momentModel = null;
        }
        if (location != null) {
            location.dispose();
            location = null;
        }
        glView.dispose();
        glView = null;
    }

    @Override
    protected String getTitle() {
        String name = Strings.get("Preview");
        if (mode == MODE_HORIZON_LEVEL) {
            name = Strings.get("Horizon Level");
        }
        else if (mode == MODE_CROP) {
            name = Strings.get("Pan and Crop");
        }

        return name;
    }

    @Override
    public boolean canSaveLandscape() {
        if (getPhotoData() != null) {
            return getPhotoData().landscapeInfo.getManifest().getDefaultView().wantSky();
        }
        // With no photo data loaded yet, saving is allowed.
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by a previous fragment before inflating this mode's menu.
        menu.clear();

        // In horizon mode menuResId stays 0 until onPhotoDataLoaded picks accept or forward. Until
        // then the empty menu from the last branch is shown.
        if ((mode == MODE_HORIZON_LEVEL) && (menuResId > 0)) {
            inflater.inflate(menuResId, menu);
        }
        else if (mode == MODE_CROP) {
            int resId = cropController.getMenuRes();
            if (resId > 0) {
                inflater.inflate(resId, menu);
            }
        }
        else{
            inflater.inflate(R.menu.sky_eraser_empty_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Local flag that only reports whether the item was handled; it does not touch the
        // accepted field.
        boolean accepted = false;
        int id = item.getItemId();
        if (id == R.id.forward) {
            notifySaveComplete();
            accepted = true;
        }
        else if (item.getItemId() == R.id.accept) {
            applyPhotoData();
            accepted = true;
        }
        return accepted;
    }

    private void applyPhotoData() {
        if (cropController != null) {
            // Crop parameters are written into the photo data before the save reads them.
            cropController.storeOrientationParams();
        }
        // Read by onSaveDone to decide whether to finish editing.
        accepted = true;
        saveWithStoragePermission(true);
    }

    private void initViews(View container) {
        stageLoaded = false;
        splashView = container.findViewById(R.id.splash);
        SkyEraserLog.debug(logTag, "init: mode=%d", mode);
        // The application context is used for the process-wide singletons and the GL view, which
        // must not hold onto the activity.
        Context context = getContext().getApplicationContext();
        // SystemContext and BitmapManager are created lazily, only if no earlier screen set them
        // up.
        if (SystemContext.getInstance() == null) {
            SystemContext.initialize(context);
        }
        if (BitmapManager.getInstance() == null) {
            BitmapManager.init(context);
        }
        // Local until assigned to the field below; surfaceListener's chain later reaches
        // createStage, which adds the preload task through the field.
        CompositeTask taskList = new CompositeTask();

        locationManager = YoHost.getInstance().getModel().getLocationManager();

        glView = new PreviewGlView(context);
        // Surface creation starts the Location → select → createStage chain that builds the sky
        // stage.
        glView.onSurfaceCreated.add(surfaceListener);

        ViewGroup content = (ViewGroup) container.findViewById(R.id.main_content);
        // Crop mode insets the GL content 5 mm on the sides and top. The bottom margin leaves room
        // for the button plus two base margins.
        if (mode == MODE_CROP) {
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5, container.getContext().getResources().getDisplayMetrics());
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) content.getLayoutParams();
            p.leftMargin = margin;
            p.rightMargin = margin;
            p.topMargin = margin;
            p.bottomMargin = getResources().getDimensionPixelSize(R.dimen.blue_button_heght) + getResources().getDimensionPixelSize(R.dimen.base_content_margin) * 2;
            content.setLayoutParams(p);
        }
        if (content != null) {
            content.addView(glView);
        }

        // Stays pending until markInitDone, holding the composite open while the stage is built.
        initTask = new ManualTask();
        taskList.add(initTask);

        this.container = container.findViewById(R.id.container);
        photoView = (PreviewPhotoView) container.findViewById(R.id.preview_view);

        // On Android Q and later, system gesture insets are handed to the photo view, and the
        // listener consumes the system window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.container.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    Insets s = insets.getSystemGestureInsets();
                    if (photoView != null) {
                        photoView.setInsets(s);
                    }
                    return insets.consumeSystemWindowInsets();
                }
            });
        }
        bitmapLoadTask = new ManualTask();
        bitmapLoadTask.setName("bitmapLoadTask");
        taskList.add(bitmapLoadTask);
        bitmapLoadTask.start();

        // A bitmap handed in through setPreviewBitmap before the view existed is shown right away,
        // which also completes bitmapLoadTask.
        if (mode == MODE_PREVIEW) {
            if (previewBitmap != null) {
                onPreviewReady(previewBitmap);
            }
        }

        // Only preview mode scrubs time by swiping. The card view's bottom margin is zeroed so it
        // reaches the bottom edge.
        if (mode == MODE_PREVIEW) {
            gestureDetector = new GestureDetector(context, gestureListener);
            this.container.setOnTouchListener(touchListener);
            ViewGroup cardView = (ViewGroup) container.findViewById(R.id.card_view);
            ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginLayoutParams.setMargins(marginLayoutParams.leftMargin, marginLayoutParams.topMargin, marginLayoutParams.rightMargin, 0);
                cardView.setLayoutParams(marginLayoutParams);
            }
        }

        this.taskList = taskList;
        // Set before start so the finish callback cannot be missed; it fires once all tasks,
        // including the later-added preload, are done.
        taskList.onFinishCallback = loadFinishListener;
        taskList.start();

        actionButton = (Button) container.findViewById(R.id.button);
        // Shown only in horizon mode; in crop mode the crop layout's own button is used instead.
        actionButton.setVisibility(mode == MODE_HORIZON_LEVEL ? View.VISIBLE : View.GONE);
        actionButton.setOnClickListener(v -> onMainButtonClicked(v));
    }

    private void onMainButtonClicked(View v) {
        if (getPhotoData() == null) {
            return;
        }

        LandscapeManifest landscapeManifest = getPhotoData().landscapeInfo.getManifest();

        // Same decision as the crop button: save for an existing landscape or one without sky,
        // otherwise move on to the next step.
        boolean saving = (!getPhotoData().isNew() || !landscapeManifest.getDefaultView().wantSky());
        if (saving) {
            applyPhotoData();
        }
        else{
            notifySaveComplete();
        }
    }

    @Override
    public void onResized() {
        // Order matters: onViewReady positions the guide panel before updateMaxHorizon reads its Y
        // and height.
        updateSkyHorizon();
        onViewReady();
        updateMaxHorizon();
    }

    private void notifySaveComplete() {
        // Horizon mode advances with onAccept(2), crop mode with onAccept(1) after storing its
        // parameters; preview mode does nothing.
        if (mode == MODE_HORIZON_LEVEL) {
            getAcceptListener().onAccept(2);
        }
        else if(mode == MODE_CROP) {
            cropController.storeOrientationParams();
            getAcceptListener().onAccept(1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (photoView != null) {
            // Asks for insets again so the listener set in initViews reapplies gesture insets
            // after a restart.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                photoView.requestApplyInsets();
            }
        }
    }

    @Override
    public void recycle() {
        // Releases the preview bitmap, the photo view's photo and the crop controller, whichever
        // still exist.
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        if (photoView != null) {
            photoView.clearPhoto();
        }
        if (cropController != null) {
            cropController.recycle();
            cropController = null;
        }
    }

    // horizon position in view coordinates, -1 when the mode has none
    private int notifySaveCompleteAfterConfirm() {
        float y;
        if (mode == MODE_PREVIEW) {
            horizonPoint[0] = 0;
            // In preview mode the level comes from the "horizonLevel" argument in bitmap rows and
            // defaults to the bitmap's height, i.e. its bottom. The photo matrix maps it to view
            // coordinates: with scale 0.5 and y-offset 100, row 1000 becomes 600.
            horizonPoint[1] = getArguments().getInt("horizonLevel", previewBitmap.getHeight());
            Matrix m = photoView.getPhotoMatrix();
            m.mapPoints(horizonPoint);
            y = horizonPoint[1];
        }
        else if (mode == MODE_HORIZON_LEVEL) {
            // In horizon mode the thumb position is already in view coordinates.
            y = photoView.getThumbVerticalPosition();
        }
        else {
            return -1;
        }
        return (int) y;
    }

    @Override
    public void onPhotoDataLoaded(PhotoData photoData) {
        SkyEraserLog.debug(this.logTag, "onPhotoDataLoaded");
        // Horizon mode builds the preview, shows the hint and lays out the guide panel before the
        // button label and menu are chosen.
        if (mode == MODE_HORIZON_LEVEL && photoData != null) {
            onPreviewReady(createPreviewBitmap(photoData));
            showHint(guideSection, Strings.get("Set horizon level"));
            onViewReady();
            updateMaxHorizon();

            LandscapeManifest landscapeManifest = getPhotoData().landscapeInfo.getManifest();

            // Matches the save condition of the buttons. When it holds, the label is Done with the
            // accept menu; otherwise it is Next with the forward menu.
            boolean hasSkyTexture = !getPhotoData().isNew() || !landscapeManifest.getDefaultView().wantSky();
            if (hasSkyTexture) {
                actionButton.setText(Strings.getDoneLabel());
                menuResId = R.menu.sky_eraser_accept;
            }
            else{
                actionButton.setText(Strings.get("Next"));
                menuResId = R.menu.sky_eraser_forward;
            }
        }
        else if (mode == MODE_PREVIEW && isRestored()) {
            if (previewBitmap == null && photoData.thumbnail != null && photoData.fullBitmap != null){
                onPreviewReady(createPreviewBitmap(photoData));
            }
        }
        else if (mode == MODE_CROP) {
            if (photoData != null) {
                // The preview can be finished when nothing is shown yet and both the thumbnail and
                // the mask exist. Without sky, the thumbnail alone is enough: wantsSky false, a
                // thumbnail and no fullBitmap still gives true.
                boolean finishPreview = previewBitmap == null && photoData.thumbnail != null && photoData.fullBitmap != null;
                boolean wantsSky = photoData.landscapeInfo.getManifest().getDefaultView().wantSky();
                finishPreview |= (!wantsSky && photoData.thumbnail != null);
                if (finishPreview) {
                    Utils.assertNotNull(glView, "myGlView null");
                    if (glView == null) {
                        DebugLog.reportAssertNoDetail(String.format("myGlView null. mode=%s, destroyed=%b", mode, destroyed));
                        return;
                    }
                    // The GL sky is hidden when the landscape wants no sky.
                    glView.setVisibility(wantsSky ? View.VISIBLE : View.INVISIBLE);
                    // The hour scale comes from the crop container width: 720 px gives 30 px per
                    // hour. It is kept unless onPreviewReady below finds a previewBitmap to use.
                    pixelsPerHour = cropContainer.getWidth() / 24.0F;
                    // Passing null completes bitmapLoadTask without giving photoView a photo; the
                    // crop controller shows the preview instead.
                    onPreviewReady((Bitmap)null);
                    Bitmap previewBitmap = createPreviewBitmap(photoData);
                    cropController.loadPhoto(photoData, previewBitmap);
                    cropController.setSkyBackground(true);
                    // Accepting directly is allowed when there is no sky or the landscape already
                    // exists.
                    boolean landscapeAccepting = (!wantsSky || !photoData.isNew());
                    cropController.setAccepting(landscapeAccepting);
                }
            }
        }
        // Rebuilds the options menu so onCreateOptionsMenu sees the menuResId chosen above.
        getActivity().invalidateOptionsMenu();
    }

    private void onViewReady() {
        RectF rect = photoView.getPhotoRect();
        // Measuring with unspecified specs gives the panel's natural height even before layout.
        guideSection.measure(0, 0);
        float panelHeight = guideSection.getMeasuredHeight();
        // If the panel fits above the photo, it sits above it with two margins of gap: top 400,
        // height 100 and margin 16 give Y = 268. Otherwise it is pinned to 0.
        if (panelHeight < rect.top) {
            int margin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
            guideSection.setY(rect.top - panelHeight - 2 * margin);
        }
        else {
            guideSection.setY(0);
        }
    }

    private void updateMaxHorizon() {
        int height = guideSection.getMeasuredHeight();
        int margin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        // The horizon may not rise above the guide panel's bottom plus one margin: 268 + 16 + 100
        // = 384. This relies on the height measured in onViewReady.
        int maxHorizonThreshold = (int) (guideSection.getY() + margin + height);
        photoView.setMaxHorizonThreshold(maxHorizonThreshold);
    }

    private Bitmap createPreviewBitmap(PhotoData photoData) {
        SkyEraserLog.debug(logTag, "createPreviewBitmap");
        LandscapeViewManifest viewManifest = photoData.landscapeInfo.getManifest().getDefaultView();
        int rotation = viewManifest.getRotation();
        int width = photoData.thumbnail.getWidth();
        int height = photoData.thumbnail.getHeight();
        // A rotation of 90 or 270 gives an odd quotient and swaps the sides; 180 gives 2 % 2 = 0
        // and keeps them.
        if ((rotation / 90) % 2 != 0) {
            // swap
            int tmp = height;
            height = width;
            width = tmp;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Starts fully transparent, so areas the rotated thumbnail does not cover stay clear.
        bitmap.eraseColor(0x0);
        Canvas canvas = new Canvas(bitmap);
        Matrix matrix = new Matrix();
        PreviewThumbnails.applyRotation(matrix,
                rotation,
                photoData.thumbnail.getWidth(),
                photoData.thumbnail.getHeight());
        // The rotation stays on the canvas, so the mask below is drawn with the same transform as
        // the thumbnail.
        canvas.concat(matrix);
        canvas.drawBitmap(photoData.thumbnail, 0, 0, null);
        if (photoData.fullBitmap == null) {
            return bitmap;
        }
        Paint paint = new Paint();
        // DST_OUT scales the thumbnail's alpha by one minus the mask's alpha. Thumbnail pixels
        // survive only where fullBitmap is transparent, and those erased areas let the GL sky show
        // through.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(photoData.fullBitmap, 0, 0, paint);
        return bitmap;
    }

    @Override
    protected boolean requiresPhotoData() {
        if (mode == MODE_HORIZON_LEVEL || mode == MODE_CROP) {
            return super.requiresPhotoData();
        }

        // Preview mode needs photo data only when rebuilding after a restore.
        return isRestored();
    }

    @Override
    public void onHorizonLevelChanged(float level) {
        // The level is written to the photo's manifest first, then shown on the stage if it has
        // loaded.
        applyHorizonToStage();
        updateSkyHorizon();
    }

    private void updateSkyHorizon() {
        // Before initStage sets stageLoaded, the change is not applied here; finishPreload calls
        // updateSkyHorizon once loading completes.
        if (stageLoaded) {
            updateHorizonOnStage();
        }
        else {
            SkyEraserLog.debug(logTag, "updateSkyHorizon: stage NOT loaded yet");
        }
    }

    private void applyHorizonToStage() {
        if (getPhotoData() != null) {
            PhotoData photoData = getPhotoData();
            LandscapeInfo landscapeInfo = photoData.landscapeInfo;
            LandscapeViewManifest view = landscapeInfo.getManifest().getDefaultView();
            float level = photoView.getHorizonLevel();
            // The view works at thumbnail scale, so the level is scaled to full resolution: 250
            // with sampleSize 4 stores 1000.
            view.setHorizonLevel((int) (level * photoData.sampleSize));
            landscapeInfo.invalidateAll();
            landscapeInfo.apply();
        }
    }

    @Override
    public void onStop() {
        if (mode == MODE_HORIZON_LEVEL) {
            if (getPhotoData() != null) {
                // The current horizon is stored into the photo data before the fragment stops.
                applyHorizonToStage();
                PhotoData photoData = getPhotoData();
                LandscapeInfo landscapeInfo = photoData.landscapeInfo;
                LandscapeViewManifest view = landscapeInfo.getManifest().getDefaultView();
                SkyEraserLog.debug(logTag, "onStop: level=%d", view.getHorizonLevel());
            }
        }
        super.onStop();
    }

    private void createStage() {
        momentModel = new MomentModel(location, "Main moment model");

        if (mode == MODE_HORIZON_LEVEL) {
            // In horizon mode the moment is set to today's sunrise: a rise hour of 6.5 adds
            // 23,400,000 ms to the local day start.
            long sunRiseTime = (long) (momentModel.day.getSunRiseSetTime().getRiseHour() * 3600000);
            long date = DateUtil.dayStart(DateUtil.nowPlusHours(momentModel.moment.getTimeZone()));
            momentModel.moment.setLocalTime(date + sunRiseTime);
            momentModel.moment.validate();
        }

        stage = new YoStage(momentModel, glView.renderer, null);
        CompositeTask preloadTask = stage.getTextureController().requestLoadTask();
        // Added to the already running composite; initTask, still pending, keeps the composite
        // from finishing before this point.
        taskList.add(preloadTask);

        // Marking init done is posted, so it runs after the preload task has been added.
        SystemContext.getInstance().taskRunner.post(()->markInitDone());
    }

    private Unit markInitDone() {
        initTask.done();
        // Returns null where the Kotlin callback expects Unit.
        return null;
    }

    private Task2.OnFinishCallback loadFinishListener = new Task2.OnFinishCallback() {
        @Override
        public void onFinish(AsyncTask2 event) {
            // After onDestroyView the GL view may be null, so nothing is posted.
            if (destroyed) return;
            // finishPreload runs on the render thread because initStage attaches the stage to the
            // renderer's stage.
            glView.renderer.getThreadController().post(() -> { finishPreload(); return Unit.INSTANCE; });
        }

        private void finishPreload() {
            onPreloadFinished();
            PreviewFragment2.this.updateSkyHorizon();
        }
    };
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down is what lets the detector deliver the following scroll
            // events.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            hideHint();
            // Dragging right gives a negative distanceX and moves time forward. With 30 px per
            // hour, distanceX -60 adds 2 hours, and 23 + 2 wraps to 1.
            float dHourOfDay = -distanceX / pixelsPerHour;
            hourOfDay = ((hourOfDay + dHourOfDay) % 24 + 24) % 24;
            // The moment is changed on the stage thread, which owns the stage model.
            stage.getThreadController().post(()-> { applyMoment(); return Unit.INSTANCE; });
            return true;
        }

        private void applyMoment() {
            MomentModel momentModel = stage.getStageModel().momentModel;
            stage.getStageModel().moment.setLocalRealHour(hourOfDay);
            momentModel.apply();
            stage.getStageModel().apply();
            int ambientLightColor = stage.getStageModel().light.getAmbientLightColor();
            Activity activity = getActivity();
            if (activity != null) {
                // The ambient light color goes back to the UI thread to tint the photo; if the
                // fragment is detached, no activity is there to run it.
                activity.runOnUiThread(() -> applyColorFilter(ambientLightColor));
            }
        }

        private void applyColorFilter(int ambientLightColor) {
            // Multiplies the photo's RGB by the sky's ambient light and adds nothing, so the photo
            // darkens and tints with the time of day.
            LightingColorFilter colorFilter = new LightingColorFilter(ambientLightColor, 0);
            photoView.setColorFilter(colorFilter);
        }
    };
    private float pixelsPerHour;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return gestureDetector.onTouchEvent(motionEvent);
        }
    };

    private EventListener surfaceListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onSurfaceCreated((Event) e);
        }

        public void onSurfaceCreated(Event e) {
            SkyEraserLog.debug(logTag, "onEvent: onSurfaceCreated");
            // The surface can be created after the view was destroyed; each later hop checks the
            // flag again.
            if (destroyed) return;
            location = new Location(locationManager, "skyEraserPreview");
            // Selection runs on the task runner; its callback continues the chain into
            // createStage.
            SystemContext.getInstance().taskRunner.post(()-> selectLocation());
        }

        private Unit selectLocation() {
            if (destroyed) return null;
            location.select("2640729", ()-> onLocationSelect());
            return null;
        }

        private void onLocationSelect() {
            if (destroyed) return;
            createStage();
        }
    };

    public void onPreviewReady(Bitmap bitmap) {
        SkyEraserLog.debug(logTag, "onPreviewReady");
        Bitmap prev = previewBitmap;
        // The old bitmap is recycled only when a different, non-null bitmap replaces it. A null, a
        // repeat of the same bitmap, or no previous bitmap recycles nothing.
        if (prev == null || bitmap == null || prev == bitmap) {
            prev = null;
        }
        if (bitmap != null) {
            previewBitmap = bitmap;
            photoView.setPhoto(bitmap);
        }
        // The hour scale follows the held bitmap's width: 1200 px gives 50 px per hour.
        if (previewBitmap != null) {
            pixelsPerHour = previewBitmap.getWidth() / 24.0F;
        }
        // Completed on every call, including the null call from crop mode.
        bitmapLoadTask.done();
        if (prev != null) {
            // Recycled only after photoView has switched to the new bitmap.
            prev.recycle();
        }
        if (mode == MODE_HORIZON_LEVEL) {
            photoView.setHorizonLevelListener(this);
            PhotoData photoData = getPhotoData();
            LandscapeViewManifest view = photoData.landscapeInfo.getManifest().getDefaultView();
            boolean levelSet = view.isHorizonLevelSet();
            // The stored level is full resolution and is converted to thumbnail scale. An unset
            // level falls back to half the thumbnail height: 800 rows gives 400.
            final float level = (float) view.getHorizonLevel() / photoData.sampleSize;
            final float landscapeLevel = !levelSet ? photoData.thumbnail.getHeight() / 2 : level;
            if (!levelSet) {
                // An unset level counts as changed, so the guessed horizon is treated as an edit.
                photoView.setHorizonLevelChanged(true);
            }
            photoView.setHorizonLevel(landscapeLevel);
            photoView.setResizeListener(this);
            if (!levelSet) {
                // While the loader works, onPreloadFinished will not hide the splash;
                // onLoadFinished does so instead if the stage is ready by then.
                loadingHorizon = true;
                LoaderManager.LoaderCallbacks<Object> loaderCallbacks = new LoaderManager.LoaderCallbacks<Object>() {
                            @Override
                            public Loader<Object> onCreateLoader(int id, Bundle args) {
                                PreviewFragment2.this.showProgressView();
                                HorizonLevelLoader loader = new HorizonLevelLoader(PreviewFragment2.this.getActivity());
                                loader.setPhotoSource(PreviewFragment2.this.getDataHolder().getPhotoData());
                                return loader;
                            }

                            @Override
                            public void onLoadFinished(Loader<Object> loader, Object data) {
                                SkyEraserLog.info(PreviewFragment2.this.logTag, "onLoadFinished: ");
                                PhotoData photoData = PreviewFragment2.this.getPhotoData();
                                LandscapeViewManifest view = photoData.landscapeInfo.getManifest().getDefaultView();
                                float level = (float) view.getHorizonLevel();
                                // Re-reads the manifest's level and converts it to thumbnail scale
                                // before pushing it to the stage.
                                PreviewFragment2.this.photoView.setHorizonLevel(level / photoData.sampleSize);
                                PreviewFragment2.this.updateSkyHorizon();
                                PreviewFragment2.this.getLoaderManager().destroyLoader(loader.getId());
                                PreviewFragment2.this.loadingHorizon = false;
                                if (previewReady) {
                                    hideProgress();
                                    HighlightTarget.fadeOut(splashView);
                                }
                            }

                            @Override
                            public void onLoaderReset(Loader<Object> loader) {
                            }
                        };
                // Loader id 10 is destroyed again in onLoadFinished, so a later initLoader call
                // creates it fresh.
                getLoaderManager().initLoader(10, null, loaderCallbacks);
            }
            // If the stage finished first, the splash is hidden here. Otherwise onPreloadFinished
            // hides it later.
            if (previewReady) {
                hideProgress();
                HighlightTarget.fadeOut(splashView);
            }
        }
    }

    private void onPreloadFinished() {
        SkyEraserLog.debug(logTag, "glOnPreloadFinish");
        // Runs on the render thread; finishLoading is posted to the UI handler.
        initStage();
        // Horizon mode waits for both a preview bitmap and the horizon loader; otherwise the
        // bitmap path or onLoadFinished ends loading.
        if (mode == MODE_PREVIEW || mode == MODE_CROP || (previewBitmap != null && !loadingHorizon)) {
            handler.post(()->finishLoading());
        }
    }

    private void finishLoading() {
        hideProgress();
        // Without a preview bitmap outside crop mode, editing ends through the host activity, if
        // there still is one.
        if (previewBitmap != null || mode == MODE_CROP) {
            HighlightTarget.fadeOut(splashView);
        }
        else {
            FlagStore host = getHostActivity();
            if (host == null) return;
            host.finishEditing();
        }
    }


    private void initStage() {
        // Set first, so the bitmap and loader paths know the stage is ready and can hide the
        // splash themselves.
        previewReady = true;
        Stage landscapeStage = glView.renderer.stage;
        stage.init();
        stage.setStubLandscape();
        // The current horizon is applied before the stage is added to the renderer's stage.
        updateHorizonOnStage();
        landscapeStage.addChild(stage);
        updateStageBounds();
        landscapeStage.getOnResizeSignal().add(stageResizeListener);
        // Set only after setup, so earlier horizon changes are not sent to a half-built stage.
        stageLoaded = true;
        if (mode == MODE_PREVIEW) {
            scheduleSwipeHint();
        }
    }

    private void scheduleSwipeHint() {
        // Posted because this runs on the render thread and the hint is a UI view.
        handler.post(this::showSwipeHint);
    }

    private void showSwipeHint() {
        showHint(guideSection, Strings.get("Swipe the screen to see weather changes over time"));
    }

    private void onStageEvent(Event e) {
        updateStageBounds();
    }

    private void updateStageBounds() {
        Stage landscapeStage = glView.renderer.stage;
        // A zero width means the renderer has no size yet; the resize listener sets the bounds
        // later.
        if (landscapeStage.getWidth() == 0) {
            return;
        }
        stage.setBounds(0, 0, landscapeStage.getWidth(), landscapeStage.getHeight());
    }

    private void updateHorizonOnStage() {
        int level = notifySaveCompleteAfterConfirm();
        // Crop mode has no horizon position, so nothing is applied.
        if (level < 0) {
            return;
        }

        // The landscape is captured now and used by the posted job.
        Landscape landscape = stage.getLandscape();
        if (stage.getThreadController().isCurrentThread()) {
            applyHorizonLevel(landscape, level);
        }
        else {
            // postpone handling
            stage.getThreadController().post(()-> { applyHorizonLevelOnStageThread(landscape, level); return Unit.INSTANCE; });
        }
    }

    private void applyHorizonLevelOnStageThread(Landscape landscape, int level) {
        applyHorizonLevel(landscape, level);
    }

    private void applyHorizonLevel(Landscape landscape, int level) {
        // The manifest is invalidated and reapplied before the landscape itself is reapplied.
        landscape.info.getManifest().getDefaultView().setHorizonLevel(level);
        landscape.info.invalidateAll();
        landscape.info.apply();
        landscape.apply();
    }

    public void setPreviewBitmap(Bitmap bitmap) {
        // Only used when called before onCreateView, where initViews shows it in preview mode.
        previewBitmap = bitmap;
    }

    @Override
    public boolean isBusy() {
        // Returning true means this fragment started a save and leaving must wait for it.
        if (super.isBusy()) {
            return true;
        }
        PhotoData photoData = getPhotoData();
        if (mode == MODE_CROP) {
            // Crop mode saves on exit only when the controller reports changes. For a new photo
            // that does not start a save, wantSky is reset to true and the name cleared.
            if (isSaveOnExit()) {
                cropController.storeOrientationParams();
                if (getLandscapeUpdated()) {
                    saveWithStoragePermission(true);
                    return true;
                }
            }
            if (photoData != null && getPhotoData().isNew()) {
                LandscapeManifest manifest = photoData.landscapeInfo.getManifest();
                manifest.getDefaultView().setWantSky(true);
                manifest.setName("");
            }
            return false;
        }
        // Other modes save only an existing landscape whose horizon changed. saveOnExit makes
        // onSaveDone open step 2.
        if (photoData != null && !getPhotoData().isNew() && photoView.isHorizonLevelChanged() && isSaveOnExit()) {
            saveOnExit = true;
            saveWithStoragePermission(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean getLandscapeUpdated() {
        if (mode == MODE_CROP) {
            // In crop mode the controller's pending pan or crop changes decide whether the
            // landscape counts as updated.
            return cropController.hasChanges();
        }
        return super.getLandscapeUpdated();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mode == MODE_CROP) {
            cropController.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onSaveDone() {
        // Crop mode finishes editing after an explicit accept or when finishing on exit, and
        // otherwise returns to step 1.
        if (mode == MODE_CROP) {
            if (isFinishOnExit() || accepted) {
                getHostActivity().finishEditing();
            }
            else{
                getHostActivity().openStep(1);
            }
        }
        else{
            if (saveOnExit) {
                getHostActivity().openStep(2);
            }
            else{
                getHostActivity().finishEditing();
            }
        }
        // Navigation is chosen before the base class handles the save completion.
        super.onSaveDone();
    }

    public void setMode(int mode) {
        // onCreate replaces this with the argument value, so a call only lasts if made after
        // onCreate.
        this.mode = mode;
    }
}
