/*
 * Runs the sky-erasing editor screen. It hosts a DrawingView and swaps the bottom toolbar between
 * three scenes: 1 is the main tools, 2 is yellow-marker sky selection, and 3 is the yellow-marker
 * results. Color-kill callbacks from the view drive progress, hints and scene changes. The
 * fragment also tracks whether the user has selected sky and drawn with the red marker, which
 * gates moving on with a new photo. Leaving the screen, accepting or opening another photo first
 * calls finishEditing and usually storeMask, which writes the mask and photo back into the shared
 * PhotoData.
 */
package yo.skyeraser.ui.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.SystemContext;
import rs.lib.util2.LayoutDirectionUtils;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;

import yo.app.R;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.core.DrawingView;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.log.SkyEraserLog;
import yo.skyeraser.log.StorageHelper;
import yo.skyeraser.ui.fragment.FragmentNavigator;
import yo.skyeraser.ui.view.BottomBarButton;

public class EditorFragment extends BaseSkyEraserFragment implements View.OnClickListener, View.OnSystemUiVisibilityChangeListener, DrawingView.OnEditEventListener {
    private static final String TAG2 = EditorFragment.class.getCanonicalName();

    private DrawingView drawingView;
    private Button nextButton;
    private View rootView;
    private ViewGroup bottomBar;
    private BottomBarViews bottomButtons;
    /**
     * Starts as a no-op so clicks do nothing until a bar is built; each show*Bar method replaces
     * it with that bar's listener.
     */
    private View.OnClickListener clickHandler = EditorFragment::ignoreClick;
    /**
     * Stays -1 until onPhotoDataReceived picks a menu; onCreateOptionsMenu inflates nothing while
     * it is not positive.
     */
    private int menuResId = -1;
    private ViewGroup toastContainer;

    /**
     * These two flags gate confirmAndProceed for new photos and survive recreation through the
     * saved-instance Bundle.
     */
    private boolean yellowAreaSelected;
    private boolean redMarkerDrawn;
    /**
     * Holds the scene currently shown (1, 2 or 3), or -1 before the first scene and after recycle,
     * so the next showScene always rebuilds the bar.
     */
    private int sceneId = -1;
    private WeakReference<Bitmap> previewBitmapRef = new WeakReference<>(null);
    private DialogButtonListener dialogListener = new DialogButtonListener(this);

    /**
     * Serves the undo and preview buttons on every bar; unlike BottomBarListener it never changes
     * which button shows as selected.
     */
    private View.OnClickListener undoPreviewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks that arrive while a finger stroke is still being drawn are dropped, so undo
            // or preview cannot run mid-stroke.
            if (drawingView.isStrokeInProgress()) {
                SkyEraserLog.debug("EditorFragment", "bottom button click canceled");
                return;
            }

            int id = v.getId();
            if (id == R.id.undoButton) {
                drawingView.undo();
            } else if (id == R.id.previewButton) {
                // Opens the preview with the current photo as rotated by the drawing view.
                FragmentNavigator.showPreviewPhoto(getFragmentManager(), 1, drawingView.getRotatedPhoto());
            }
        }
    };

    /**
     * Receives the drawing view's color-kill events; it is attached in onCreateView and
     * showSelectStepHint and detached by finishEditing.
     */
    private DrawingView.ColorKillerUiCallback colorKillCallback = new DrawingView.ColorKillerUiCallback() {

        @Override
        public void onMaskCleared() {
            SkyEraserLog.info("EditorFragment", "onColorKillStarted");
            showProgress();
        }

        @Override
        public void onRecordPushed() {
            SkyEraserLog.info("EditorFragment", "onColorKillFinished");
            hideProgress();
        }

        @Override
        public void onUndoEmpty() {
            showHintForDuration(toastContainer, Strings.get("Список изменедоний пуст."), TimeUnit.SECONDS.toMillis(2));
        }

        @Override
        public void onUndoStarted() {
            showProgress();
        }

        @Override
        public void onUndoFinished() {
            hideProgress();
        }

        // The first tap on sky in selection mode marks the area as selected, flags the photo as
        // masked, and moves from scene 2 to scene 3, which re-enables the bar buttons.
        @Override
        public void onSkyPixelStarted() {
            SkyEraserLog.info("EditorFragment", "onSelectAreaModeEnabled");
            yellowAreaSelected = true;
            getPhotoData().setHasMask(true);
            showEraseStepHint();
            loadScene(3);
        }

        @Override
        public void onPathDrawn() {
            // Only paths drawn in the results scene count toward the red-marker requirement.
            if (sceneId == 3) {
                int count = drawingView.getColorKillRedPathLength();
                // Converts 15 mm to pixels for this screen. For example, with an xdpi of 320, 15 ×
                // 320 / 25.4 ≈ 188.9, truncated to 188.
                int thresh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 15, getContext().getResources().getDisplayMetrics());
                if (count > 0) {
                    redMarkerDrawn = true;
                }
                // Any non-zero length satisfies the red-marker check, but the praise toast needs a
                // path longer than the 15 mm threshold.
                if (count > thresh) {
                    showGoodJobToast();
                }
            }
       }

        @Override
        public void onPathSkipped() {
            showHint(toastContainer, Strings.get("First select this area with Yellow marker, then erase with Red one"));
        }
    };

    private static void ignoreClick(View v) {
        // Do nothing.
    }

    public EditorFragment() {
        super("EditorFragment");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getSkyEraserActivity().discoveryMode) {
            SystemContext.getInstance().firebaseAnalytics.logEvent("dse_editor", new Bundle());
        }
    }

    /**
     * Loads the received photo into the drawing view, shows scene 2, and labels the next button
     * Next for new photos or Save for existing ones.
     */
    @Override
    public void onPhotoDataLoaded(PhotoData photoData) {
        // The menu is chosen before the null check, so it updates even when the view no longer
        // exists.
        onPhotoDataReceived(photoData);
        int margin = LayoutDirectionUtils.dpToPx(getContext(), 5);
        DrawingView view = drawingView;
        // Stops here when the view is gone (after recycle, or before onCreateView);
        // super.onPhotoDataLoaded is then skipped as well.
        if (view == null) {
            return;
        }
        view.setPhotoMargins(margin, margin, margin, margin);
        drawingView.setPhotoRotation(photoData.landscapeInfo.getManifest().getDefaultView().getRotation());
        drawingView.setPhoto(photoData.thumbnail, photoData.fullBitmap);
        // The full bitmap is recycled right after being handed to setPhoto, so PhotoData no longer
        // holds a usable full-size copy.
        photoData.recycleFullBitmap();
        drawingView.setTouchEnabled(true);
        loadScene(2);
        // For a new photo that arrives with a full bitmap, both gates are treated as already
        // satisfied, so confirmAndProceed will not stop it.
        if (photoData.isNew()) {
            nextButton.setText(Strings.get("Next"));
            if (photoData.fullBitmap != null) {
                yellowAreaSelected = true;
                redMarkerDrawn = true;
            }
        }
        else {
            nextButton.setText(Strings.getSave());
        }
        nextButton.setVisibility(View.VISIBLE);
        applyPhotoData();
        super.onPhotoDataLoaded(photoData);
    }

    /**
     * If another fragment is on top of this one, it must be a PreviewFragment2, and it gets
     * refreshed with the newly loaded rotated photo. Any other top fragment type would fail the
     * cast, and an empty fragment list would fail the index lookup.
     */
    private void applyPhotoData() {
        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
        Fragment last = fragments.get(fragments.size() - 1);

        if (last instanceof EditorFragment) {
            return;
        }

        SkyEraserLog.info("EditorFragment", "restorePreview: restoring ...");
        PreviewFragment2 fragment = (PreviewFragment2) last;
        fragment.onPreviewReady(drawingView.getRotatedPhoto());
    }

    private void onPhotoDataReceived(PhotoData photoData) {
        // While in a yellow-marker scene the yellow menu wins. Otherwise new photos get the
        // forward menu and existing ones the main menu. Invalidating makes onCreateOptionsMenu run
        // again with the new id.
        if (sceneId == 2 || sceneId == 3) {
            menuResId = R.menu.sky_eraser_yellow_marker_menu;
        }
        else if (photoData.isNew()){
            menuResId = R.menu.sky_eraser_forward;
        }
        else {
            menuResId = R.menu.sky_eraser_main_menu;
        }
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        SkyEraserLog.info("EditorFragment", "onSystemUiVisibilityChange");
    }

    /**
     * Rebuilds the bottom bar for the given scene. Without force, a request for the scene already
     * shown is ignored. It also does nothing when the fragment is detached or has no view, and in
     * those cases sceneId stays unchanged.
     */
    private void showScene(int scene, boolean force) {
        SkyEraserLog.info("EditorFragment", "showScene: force=%b, sceneId=%d, currentSceneId=%d", force, scene, sceneId);
        if (!force && sceneId == scene) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        ViewGroup root = (ViewGroup) getView();
        if (root == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // 1: main bar, 2: yellow marker bar, 3: yellow marker results bar
        switch(scene) {
            case 1:
                showMainBar(inflater);
                break;
            case 2:
                showYellowMarkerBar(inflater);
                break;
            case 3:
                showYellowResultsBar(inflater);
                break;
        }
        // Recorded even when the scene number matches no case, in which case the bar is left as it
        // was.
        sceneId = scene;
    }

    private void loadScene(int scene) {
        showScene(scene, false);
    }

    /**
     * The old buttons are removed and a fresh BottomBarViews is built from the new layout, so the
     * selection it tracks always starts empty for each bar.
     */
    private void inflateBottomBar(int layoutId, LayoutInflater inflater) {
        bottomBar.removeAllViews();
        inflater.inflate(layoutId, bottomBar, true);
        bottomButtons = new BottomBarViews(bottomBar);
    }

    /**
     * Enables or disables every BottomBarButton directly inside the bar; other child views are
     * left as they are.
     */
    private void setBottomButtonsEnabled(boolean enabled) {
        for (int i = 0; i < bottomBar.getChildCount(); i++) {
            View child = bottomBar.getChildAt(i);
            if (child instanceof BottomBarButton) {
                child.setEnabled(enabled);
            }
        }
    }

    /**
     * Missing ids are skipped silently, because not every bar layout contains every button.
     */
    private void setButtonEnabled(int buttonId, boolean enabled) {
        BottomBarButton button = (BottomBarButton) bottomBar.findViewById(buttonId);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    /**
     * The id must exist in the current bar layout; a null caption is passed through unchanged, as
     * for the undo button.
     */
    private void setupButton(int buttonId, String caption, int drawableResId, View.OnClickListener listener) {
        BottomBarButton button = (BottomBarButton) bottomBar.findViewById(buttonId);
        button.setCaption(caption);
        button.setButtonDrawable(AppCompatResources.getDrawable(getActivity(), drawableResId));
        button.setOnClickListener(listener);
    }

    private BottomBarListener buttonListener;

    /**
     * Caches the optional tool buttons of the current bar; any of them may be null when the layout
     * lacks it. It also remembers which of them it marked as selected.
     */
    private class BottomBarViews {
        private final View penButton;
        private final View eraserButton;
        private final View undoButton;
        private final View previewButton;
        private final View magicThresholdSeekBar;
        private final View smartEraserButton;
        private final View yellowPenButton;
        private final View magicWandModeButton;
        private List<View> selectedViews;

        BottomBarViews(View container) {
            penButton = container.findViewById(R.id.penButton);
            eraserButton = container.findViewById(R.id.eraserButton);
            undoButton = container.findViewById(R.id.undoButton);
            previewButton = container.findViewById(R.id.previewButton);
            magicThresholdSeekBar = container.findViewById(R.id.magic_threshold_seek_bar);
            smartEraserButton = container.findViewById(R.id.smartEraserButton);
            yellowPenButton = container.findViewById(R.id.yellowPenButton);
            magicWandModeButton = container.findViewById(R.id.magicWandMode);
            selectedViews = new ArrayList<>();
        }

        public void clearSelection() {
            for (View v : selectedViews) {
                v.setSelected(false);
            }
            selectedViews.clear();
        }

        /**
         * Selects whichever of the five tool buttons has the given id. Ids of other views, such as
         * undo or close, match none and select nothing.
         */
        public void select(int buttonId) {
            selectView(penButton, buttonId);
            selectView(eraserButton, buttonId);
            selectView(smartEraserButton, buttonId);
            selectView(yellowPenButton, buttonId);
            selectView(magicWandModeButton, buttonId);
        }

        public void deselect(int buttonId) {
            deselectView(penButton, buttonId);
            deselectView(eraserButton, buttonId);
            deselectView(smartEraserButton, buttonId);
            deselectView(yellowPenButton, buttonId);
            deselectView(magicWandModeButton, buttonId);
        }

        private void selectView(View view, int buttonId) {
            if (view == null) {
                return;
            }
            if (view.getId() == buttonId) {
                view.setSelected(true);
                selectedViews.add(view);
            }
        }

        private void deselectView(View view, int buttonId) {
            if (view == null) {
                return;
            }
            if (view.getId() == buttonId) {
                view.setSelected(false);
                selectedViews.remove(view);
            }
        }
    }

    /**
     * Shared click path for tool buttons. Clicks during a stroke are dropped, and a subclass
     * returning false keeps the selection untouched. Otherwise all tracked buttons are cleared and
     * the clicked one is selected.
     */
    private abstract class BottomBarListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (drawingView.isStrokeInProgress()) {
                SkyEraserLog.debug("EditorFragment", "bottom button click canceled");
                return;
            }

            if (!handleButtonClick(v.getId())) {
                return;
            }

            // bottomButtons is read after handleButtonClick, so if the handler swapped the bar (as
            // the yellow pen does in the main bar), the selection is applied to the new bar's
            // buttons.
            bottomButtons.clearSelection();
            bottomButtons.select(v.getId());
        }

        protected abstract boolean handleButtonClick(int id);
    }

    private class MainBarListener extends BottomBarListener {
        @Override
        protected boolean handleButtonClick(int id) {
            // Each brush button sets the drawing view's brush; returning true then highlights the
            // clicked button.
            if (id == R.id.penButton) {
                drawingView.setBrushType(DrawingView.BrushType.RED_PEN);
            }
            else if (id == R.id.eraserButton) {
                drawingView.setBrushType(DrawingView.BrushType.BLUE_PEN);
            }
            else if (id == R.id.smartEraserButton) {
                drawingView.setBrushType(DrawingView.BrushType.SMART_ERASER);
            }
            else if(id == R.id.yellowPenButton) {
                loadScene(2);
                return true;
            }
            else if(id == R.id.magicWandMode) {
                toggleMagicWand();
                return false;
            }

            return true;
        }
    }

    private class YellowBarListener extends BottomBarListener {
        @Override
        protected boolean handleButtonClick(int id) {
            // In the yellow scenes, the red button goes back to paint-over drawing and shows the
            // step-2 hint, and the blue button switches to the blue pen with the recover hint.
            if(id == R.id.penButton) {
                resetSelection();
                showEraseStepHint();
            }
            else if (id == R.id.eraserButton) {
                drawingView.switchToBluePen();
                showRecoverHint();
            }
            else if (id == R.id.yellowPenButton) {
                // Rebuilds scene 2 with force when the yellow button is not already highlighted,
                // so selection restarts even when sceneId is already 2.
                if (!bottomButtons.yellowPenButton.isSelected()) {
                    showScene(2, true);
                }
                return true;
            }
            else if (id == R.id.magicWandMode) {
                toggleMagicWand();
                return false;
            }
            else if (id == R.id.closeSeekBar) {
                exitYellowMode();
            }

            return true;
        }

        private void exitYellowMode() {
            finishEditing();
            loadScene(1);
        }
    }

    /**
     * Flips the color-killer mode: 1 becomes 2, and any other value becomes 1, so an initial 0
     * goes to 1. The icon is then synced to the new mode.
     */
    private void toggleMagicWand() {
        int mode;

        if (drawingView.getColorKillerMode() == 1) {
            mode = 2;
        }
        else {
            mode = 1;
        }

        drawingView.setColorKillerMode(mode);
        updateMagicWandIcon();
    }

    private void updateMagicWandIcon() {
        // The wand button is shown as selected only while the mode is 1.
        if (drawingView.getColorKillerMode() == 1) {
            bottomButtons.select(R.id.magicWandMode);
        }
        else {
            bottomButtons.deselect(R.id.magicWandMode);
        }
    }

    private void resetSelection() {
        drawingView.switchToPaintOver();
        updateActionBar();
    }

    /**
     * Detaches the color-kill callback first, so committing and resetting send no progress or
     * scene events back. It then applies any pending selection mask and returns the view to plain
     * editing.
     */
    private void finishEditing() {
        drawingView.setColorKillerUiCallback(null);
        if (drawingView.hasColorKillMask()) {
            drawingView.commitColorKill();
        }
        drawingView.resetToSimpleEdit();
        hideHint();
    }

    /**
     * Builds scene 1: all tools wired to a MainBarListener, the red pen selected by default, and
     * the trim tool shown only in debug builds.
     */
    private void showMainBar(LayoutInflater inflater) {
        inflateBottomBar(R.layout.eraser_main_bottom_bar_items, inflater);
        buttonListener = new MainBarListener();
        clickHandler = buttonListener;
        setupButton(R.id.undoButton, null, R.drawable.undo, undoPreviewListener);
        setupButton(R.id.penButton, Strings.get("Erase"), R.drawable.ic_red_pencil_with_outline, clickHandler);
        setupButton(R.id.eraserButton, Strings.get("Recover"), R.drawable.ic_blue_pencil_with_outline, clickHandler);
        setupButton(R.id.smartEraserButton, "Trim", R.drawable.ic_red_eraser_with_outline, clickHandler);
        bottomBar.findViewById(R.id.smartEraserButton).setVisibility(DebugFlags.isDebug ? View.VISIBLE: View.GONE);
        setupButton(R.id.yellowPenButton, Strings.get(Strings.get("Select")), R.drawable.ic_yellow_pencil_with_outline, clickHandler);
        setupButton(R.id.previewButton, Strings.get("Preview"), R.drawable.ic_preview, undoPreviewListener);
        bottomBar.findViewById(R.id.magicWandMode).setOnClickListener(clickHandler);
        bottomButtons.select(R.id.penButton);
        updateActionBar();
    }

    /**
     * Builds scene 2. finishEditing runs before startSkySelection because it clears the callback,
     * which startSkySelection re-attaches before entering pixel-pick mode.
     */
    private void showYellowMarkerBar(LayoutInflater inflater) {
        inflateBottomBar(R.layout.eraser_bottom_bar_yellow_marker_items, inflater);
        buttonListener = new YellowBarListener();
        clickHandler = buttonListener;
        setupButton(R.id.undoButton, null, R.drawable.undo, undoPreviewListener);
        setupButton(R.id.penButton, Strings.get("Erase"), R.drawable.ic_red_pencil_with_outline, clickHandler);
        setupButton(R.id.eraserButton, Strings.get("Recover"), R.drawable.ic_blue_pencil_with_outline, clickHandler);
        setupButton(R.id.yellowPenButton, Strings.get(Strings.get("Select")), R.drawable.ic_yellow_pencil_with_outline, clickHandler);
        setupButton(R.id.previewButton, Strings.get("Preview"), R.drawable.ic_preview, undoPreviewListener);
        bottomBar.findViewById(R.id.magicWandMode).setOnClickListener(clickHandler);
        bottomBar.findViewById(R.id.closeSeekBar).setOnClickListener(clickHandler);
        bottomButtons.select(R.id.yellowPenButton);
        finishEditing();
        startSkySelection();
        updateActionBar();
        // A new photo without a mask locks every bar button except select and undo, so the user
        // must tap sky first; scene 3 unlocks them.
        if (getPhotoData().isNew() && !getPhotoData().hasMask()) {
            setBottomButtonsEnabled(false);
            setButtonEnabled(R.id.yellowPenButton, true);
            setButtonEnabled(R.id.undoButton, true);
        }
    }

    private void showSelectStepHint() {
        attachColorKillerCallback();
        showHint(toastContainer, Strings.format("Step {0}.", "1") + " " + Strings.get("Tap the sky to select a portion of it"));
    }

    private void startSkySelection() {
        showSelectStepHint();
        drawingView.startColorKillPixel();
    }

    /**
     * Builds scene 3, the same tools as scene 2 but with all bar buttons enabled again. Unlike
     * scene 2, it keeps the current color-kill state instead of restarting selection.
     */
    private void showYellowResultsBar(LayoutInflater inflater) {
        inflateBottomBar(R.layout.eraser_bottom_bar_yellow_marker_results_items, inflater);
        buttonListener = new YellowBarListener();
        clickHandler = buttonListener;
        setupButton(R.id.undoButton, null, R.drawable.undo, undoPreviewListener);
        setupButton(R.id.penButton, Strings.get("Erase"), R.drawable.red_pencil_with_outline, clickHandler);
        setupButton(R.id.eraserButton, Strings.get("Recover"), R.drawable.blue_pencil_with_outline, clickHandler);
        setupButton(R.id.yellowPenButton, Strings.get(Strings.get("Select")), R.drawable.ic_yellow_pencil_with_outline, clickHandler);
        setupButton(R.id.previewButton, Strings.get("Preview"), R.drawable.ic_preview, undoPreviewListener);
        bottomBar.findViewById(R.id.magicWandMode).setOnClickListener(clickHandler);
        bottomBar.findViewById(R.id.closeSeekBar).setOnClickListener(clickHandler);
        updateActionBar();
        setBottomButtonsEnabled(true);
        bottomButtons.select(R.id.yellowPenButton);
    }

    /**
     * Blocks leaving while undoable changes exist and asks for confirmation instead. With nothing
     * to undo, it resets the view and optionally finishes the host activity before allowing
     * navigation.
     */
    @Override
    public boolean isBusy() {
        if (super.isBusy()) {
            return true;
        }
        if (drawingView.canUndo()) {
            showDiscardWarning();
            return true;
        }
        drawingView.resetChanges();
        if (isFinishOnExit()) {
            getHostActivity().finishEditing();
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the two gate flags before anything reads them. The callback can only be
        // attached once drawingView is assigned, because attachColorKillerCallback dereferences
        // the field.
        View v = inflater.inflate(R.layout.sky_eraser_fragment, container, false);
        toastContainer = v.findViewById(R.id.toast_section);
        if (savedInstanceState != null) {
            yellowAreaSelected = savedInstanceState.getBoolean("EXTRA_YELLOW_AREA_SELECTED", yellowAreaSelected);
            redMarkerDrawn = savedInstanceState.getBoolean("EXTRA_RED_MARKER_DRAWN", redMarkerDrawn);
        }
        rootView = v;
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        DrawingView drawingView = v.findViewById(R.id.drawing);
        drawingView.setContext(getActivity());
        drawingView.setBrushType(DrawingView.BrushType.RED_PEN);
        this.drawingView = drawingView;
        bottomBar = v.findViewById(R.id.sky_eraser_bottom_bar);
        attachColorKillerCallback();
        // Measures the bar with unspecified sizes so its dimensions are known before the first
        // layout pass.
        bottomBar.measure(0, 0);
        nextButton = (Button) v.findViewById(R.id.button);
        nextButton.setOnClickListener(this);
        return v;
    }

    @Override
    protected String getTitle() {
        return Strings.get("Erase the sky");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Touch is re-enabled only once both photo data and the view's photo exist; acceptAndSave
        // turns it off while saving.
        if (getPhotoData() != null && drawingView.isPhotoLoaded()) {
            drawingView.setTouchEnabled(true);
        }
    }

    @Override
    public void onBeforeEdit() {
        // Detaches the edit listener from the drawing view.
        drawingView.setOnEditEventListener(null);
    }

    @Override
    public void onClick(View view) {
        // The next button proceeds through the gated flow for new photos and saves directly for
        // existing ones.
        if (view.getId() == R.id.button) {
            PhotoData photoData = getPhotoData();
            if (photoData != null) {
                if (photoData.isNew()) {
                    confirmAndProceed();
                } else {
                    acceptAndSave();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("EXTRA_YELLOW_AREA_SELECTED", yellowAreaSelected);
        outState.putBoolean("EXTRA_RED_MARKER_DRAWN", redMarkerDrawn);
    }

    @Override
    public boolean canSaveLandscape() {
        return true;
    }

    @Override
    protected void onSaveDone() {
        // For existing photos, saving also reports acceptance with code 3 before the base handling
        // runs.
        if (!getPhotoData().isNew()) {
            getAcceptListener().onAccept(3);
        }
        super.onSaveDone();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Reveals the open item only when storage is available; otherwise it keeps whatever visibility
     * the menu resource gives it.
     */
    private void showOpenMenuItem(Menu menu) {
        if (!StorageHelper.isStorageAvailable(getActivity())) {
            return;
        }

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.open) {
                item.setVisible(true);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menuResId > 0) {
            inflater.inflate(menuResId, menu);
            localizeMenuTitles(menu);
            showOpenMenuItem(menu);
        }
    }

    /**
     * Each item's resource title is used as the lookup key for its localized text.
     */
    private void localizeMenuTitles(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setTitle(Strings.get(item.getTitle().toString()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.forward) {
            confirmAndProceed();
            return true;
        }
        else if (item.getItemId() == R.id.accept) {
            // Every menu action, including unmatched ones passed to super, first commits any
            // pending yellow selection through finishEditing.
            finishEditing();
            acceptAndSave();
            return true;
        }
        else if (item.getItemId() == R.id.properties) {
            finishEditing();
            storeMask();
            FragmentNavigator.showFinalFragment(getFragmentManager(), true);
            return true;
        }
        else if (item.getItemId() == R.id.open) {
            finishEditing();
            Activity activity = getActivity();
            // Clears the fragment stack down to the first entry, then sends the open action to the
            // same activity, which SINGLE_TOP lets an existing top instance receive.
            FragmentNavigator.popToFirstFragment(getActivity().getSupportFragmentManager());
            Intent intent = new Intent(activity, SkyEraserActivity.class);
            intent.setAction("action_open_any");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            return true;
        }

        finishEditing();
        return super.onOptionsItemSelected(item);
    }

    private void showGoodJobToast() {
        showHintForDuration(toastContainer, Strings.get("Good job."), TimeUnit.SECONDS.toMillis(3));
    }

    private void showEraseStepHint() {
        showHint(toastContainer, Strings.format("Step {0}.", "2") + " " + Strings.get("Erase the sky - draw with Red marker over Yellow areas"));
    }

    private void acceptAndSave() {
        drawingView.setTouchEnabled(false);
        finishEditing();
        storeMask();
        saveWithStoragePermission(true);
    }

    /**
     * Checks the yellow selection before the red marker, so with both missing only the
     * tap-to-select message is shown. The dialog must be acknowledged and does not proceed; with
     * both done, the mask is stored and acceptance code 3 is reported.
     */
    private void confirmAndProceed() {
        String message = null;
        if (!yellowAreaSelected) {
            message = Strings.get("Tap the sky to select a portion of it");
        }
        else if (!redMarkerDrawn) {
            message = Strings.get("Erase the sky - draw with Red marker over Yellow areas");
        }

        if (!TextUtils.isEmpty(message)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", EditorFragment::onRationaleCancelled);
            builder.show();
            return;
        }

        finishEditing();
        storeMask();
        getAcceptListener().onAccept(3);
    }

    private static void onRationaleCancelled(DialogInterface d, int which) {
        d.dismiss();
    }

    /**
     * Moves the edit result into the shared PhotoData. The old full bitmap is recycled only when
     * the view has a photo and the bitmap exists. fullBitmap then holds the result mask, thumbnail
     * holds the view's photo, and the view drops its mask reference.
     */
    private void storeMask() {
        SkyEraserLog.info("EditorFragment", "storeMask");
        DrawingView view = drawingView;
        if (view == null) {
            return;
        }

        if (drawingView.isPhotoLoaded() && getDataHolder().getPhotoData().fullBitmap != null) {
            getDataHolder().getPhotoData().recycleFullBitmap();
        }
        getDataHolder().getPhotoData().fullBitmap = drawingView.getResultMask();
        getDataHolder().getPhotoData().thumbnail = drawingView.getPhoto();
        drawingView.setResultMask(null);
    }

    private void showRecoverHint() {
        showHint(toastContainer, Strings.get("Use Blue marker to recover."));
    }

    private void attachColorKillerCallback() {
        drawingView.setColorKillerUiCallback(colorKillCallback);
    }

    @Override
    public void onDestroyView() {
        // Only a view holding a result mask is committed and stored when the view is torn down.
        if (drawingView != null && drawingView.getResultMask() != null) {
            finishEditing();
            storeMask();
        }

        super.onDestroyView();
    }

    /**
     * Releases the drawing view and forgets the scene, so a later showScene rebuilds from scratch.
     * storeMask and onPhotoDataLoaded check for the null view this leaves behind.
     */
    @Override
    public void recycle() {
        SkyEraserLog.info("EditorFragment", "recycle");
        drawingView.recycle();
        drawingView = null;
        sceneId = -1;
    }

    protected void showDiscardWarning() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(Strings.get("Warning"));
        b.setMessage(Strings.get("Your changes will be lost"));
        b.setPositiveButton("OK", dialogListener);
        b.setNegativeButton(Strings.get("Cancel"), dialogListener);
        b.setCancelable(false);
        b.create().show();
    }

    /**
     * Handles the discard dialog. OK throws away the view's changes and pops the back stack when a
     * fragment manager exists, and Cancel just cancels the dialog.
     */
    private class DialogButtonListener implements DialogInterface.OnClickListener {
        private final BaseSkyEraserFragment owner;

        public DialogButtonListener(BaseSkyEraserFragment fragment) {
            owner = fragment;
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    FragmentManager fm = owner.getFragmentManager();
                    if (fm != null) {
                        drawingView.resetChanges();
                        fm.popBackStack();
                    }
                    d.dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    d.cancel();
                    break;
                default:
                    Log.d(TAG2, "Unsupported dialog button type: " + which);
                    break;
            }
        }
    }

}
