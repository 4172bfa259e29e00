/*
 * Drives a speed-dial add menu whose views live in the host activity's layout, rendering state
 * from a view model shared through the parent fragment. createContentView wires the activity's
 * speed dial and observes two LiveData streams: menu state rebuilds the action items and opens or
 * closes the dial, and showcase state shows a tutorial overlay plus a highlight on the main
 * button. When the menu opens during an active showcase, highlights for two child action views are
 * posted once. If the main-button highlight is up, the dial opens only after that highlight's
 * finish signal fires. The fields fabHighlights, childHighlights and showcase are set to null when
 * their overlay is hidden.
 */
package yo.host.ui.landscape;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialOverlayLayout;
import com.leinardi.android.speeddial.SpeedDialView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.DebugLog;
import rs.lib.calendar.Strings;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.app.R;
import yo.host.ui.landscape.livedata.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.livedata.actionmode.state.ShowcaseState;
import yo.host.ui.landscape.livedata.actionmode.state.SpeedDialState;
import yo.lib.android.BaseFragment;
import yo.skyeraser.ui.fragment.HighlightTarget;
import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Manages add menu for the landscape organizer
 */
public class SpeedDialFragment extends BaseFragment {
    /**
     * Looked up from the activity, not from this fragment's inflated layout, so the activity's
     * layout must contain R.id.speedDial before createContentView runs.
     */
    private SpeedDialView speedDial;
    /**
     * Highlight on the main button, created while a showcase is pending; null when none is shown,
     * which showFabHighlight and dismissFabHighlights both test.
     */
    private HighlightGroup fabHighlights;
    /**
     * Non-null once child highlights were shown for the current showcase; this blocks showing them
     * again and makes applyShowcaseState skip its pending branch, until the showcase becomes
     * inactive and the field is cleared.
     */
    private HighlightGroup childHighlights;
    private LandscapeOrganizerViewModel viewModel;
    private MaterialShowcaseView showcase;

    public SpeedDialFragment() {
        setLogTag("SpeedDialFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SpeedDialOverlayLayout overlayLayout = getActivity().findViewById(R.id.speedDialOverlay);

        // Scoped to the parent fragment, so other fragments of the same parent get the same view
        // model instance and see the same LiveData.
        ViewModelProvider vmp = ViewModelProviders.of(getParentFragment());
        viewModel = vmp.get(LandscapeOrganizerViewModel.class);

        speedDial = getActivity().findViewById(R.id.speedDial);
        // The same colour is used for the open and closed states, so the main button does not
        // change colour when toggled.
        speedDial.setMainFabOpenedBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color));
        speedDial.setMainFabClosedBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color));
        speedDial.setOverlayLayout(overlayLayout);
        speedDial.setOnActionSelectedListener(item -> onSpeedDialAction(item));

        FloatingActionButton fab = speedDial.getMainFab();
        // A main-button click asks the view model to toggle; the dial is then opened or closed by
        // applySpeedDialState when the new menu state is observed.
        fab.setOnClickListener(this::onFabClick);

        speedDial.setOnChangeListener(new SpeedDialView.OnChangeListener() {
            @Override
            public boolean onMainActionSelected() {
                return false;
            }

            @Override
            public void onToggleChanged(boolean isOpen) {
                // Child highlights are posted so they run after the speed dial has laid out its
                // action items; shouldShowChildHighlights lets this happen once per showcase.
                if (shouldShowChildHighlights()) {
                    speedDial.post(this::showChildHighlightsDeferred);
                }
                // Reports the dial's real open state back, so the view model's menu state follows
                // toggles made by the library as well as by this fragment.
                viewModel.setMenuOpen(isOpen);
            }

            private void showChildHighlightsDeferred() {
                SpeedDialFragment.this.showChildHighlights();
            }

        });
        // Both observers are bound to this fragment's lifecycle, and LiveData delivers the current
        // value once the fragment starts.
        viewModel.getMenuState().observe(this, state->this.onSpeedDialStateChanged(state));
        viewModel.getShowcaseState().observe(this, state->this.onShowcaseStateChanged(state));

        // Asks the view model to publish the initial menu state.
        viewModel.showAddMenu();

       // The inflated layout becomes the fragment's content even though the dial itself lives in
       // the activity.
       return inflater.inflate(R.layout.speed_dial_fragment, container, false);
    }

    /**
     * Maps each action id to a view model call; an unknown id matches no case and calls nothing,
     * and every id returns false.
     */
    private boolean onSpeedDialAction(SpeedDialActionItem item) {
        switch (item.getId()) {
            case R.id.browse:
                viewModel.pickLandscapeFile();
                break;

            case R.id.device_gallery:
                viewModel.onBrowsePhoto();
                break;

            case R.id.camera:
                viewModel.onOpenCamera();
                break;

        }
        return false;
    }

    private void onFabClick(View view) {
        viewModel.toggleMenu();
    }

    private void onSpeedDialStateChanged(SpeedDialState state) {
        applySpeedDialState(state);
    }

    private void onShowcaseStateChanged(ShowcaseState state) {
        applyShowcaseState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.onResume();
    }

    /**
     * True only when no child highlights exist yet and the showcase state is non-null and active;
     * a second toggle during the same showcase returns false because childHighlights is already
     * set.
     */
    private boolean shouldShowChildHighlights() {
        if (childHighlights != null) return false;
		ShowcaseState showcaseState = viewModel.getShowcaseState().getValue();
		if (showcaseState == null) return false;
		return showcaseState.active;
    }

    private void applySpeedDialState(SpeedDialState state) {
        if (state != null) {
            speedDial.setVisibility(state.visible ? View.VISIBLE : View.GONE);
        }
        // A null state or disabled actions only calls speedDial.close() and adds no items; visibility
        // is left unchanged when the state is null.
        if (state == null || !state.open) {
            speedDial.close();
            return;
        }

        // Items are cleared first so that repeated open states don't pile up duplicates; they are
        // then added in the order browse, photos, camera, each only when its flag is set.
        speedDial.clearActionItems();
        if (state.storageAllowed) {
            speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.browse, R.drawable.ic_folder_white)
                    .setLabel(Strings.get("Browse"))
                    .setFabBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fab_color))
                    .create());
        }

        if (state.openEnabled) {
            speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.device_gallery, R.drawable.ic_photo_library)
                    .setLabel(Strings.get("Photos"))
                    .setFabBackgroundColor(state.fabColor)
                    .create());
        }

        if (state.cameraEnabled) {
            speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.camera, R.drawable.ic_photo_camera)
                    .setLabel(Strings.get("Camera"))
                    .setFabBackgroundColor(state.fabColorPressed)
                    .create());
        }

		// With an active showcase that is not yet shown, the dial opens at once; once it is shown,
		// the dial opens only through the fab highlight's dismissal callback, so if no fab
		// highlight exists at that point the dial is not opened here.
		ShowcaseState showcaseState = viewModel.getShowcaseState().getValue();
		if (showcaseState != null && showcaseState.active) {
		    if (!showcaseState.shown) {
		        speedDial.open(true);
		    }
		    else {
		        if (fabHighlights != null) {
                    dismissFabHighlights(()->openSpeedDial());
                }
            }
		    return;
        }

        speedDial.open(true);
    }

    private void openSpeedDial() {
        speedDial.open(true);
    }

    /**
     * Active state with no child highlights: pending shows the overlay and the fab highlight,
     * shown does nothing; active state with child highlights set falls to the else branch, where
     * nothing happens; null or inactive state tears down every overlay.
     */
    private void applyShowcaseState(ShowcaseState state) {
        if (childHighlights == null && state != null && state.active) {
            if (state.pending) {
                showShowcase(null);
                showFabHighlight();
            }
            else if (state.shown) {
                // nothing to do while the showcase is active
            }
        }
        else {
            if (state == null || !state.active) {
                if (childHighlights != null) {
                    childHighlights.hide();
                    childHighlights = null;
                }
                if (showcase != null) {
                    showcase.hide();
                    showcase = null;
                }
                hideFabHighlights();
            }
        }
    }

    /**
     * The guard keeps at most one main-button highlight, even if pending states arrive repeatedly.
     */
    private void showFabHighlight() {
        if (fabHighlights != null) return;
        fabHighlights = new HighlightGroup();
        fabHighlights.targets.add(new HighlightTarget(speedDial));
        fabHighlights.show();
    }

    private void hideFabHighlights() {
        dismissFabHighlights(null);
    }

    /**
     * The callback runs immediately when there is no highlight to dismiss, otherwise only when the
     * first target reports that it has finished.
     */
    private void dismissFabHighlights(Runnable callback) {
        if (this.fabHighlights == null) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        // The listener is added before hide() so that a finish signal sent during hiding is still
        // caught.
        this.fabHighlights.targets.get(0).onFinishSignal.add((EventListener<Event>) event->onHighlightDismissed(callback, event));
        fabHighlights.hide();
        fabHighlights = null;
    }

    private static void onHighlightDismissed(Runnable callback, Event event) {
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * The target stays touchable and a touch on it dismisses the overlay, so a tap on the dial
     * both reaches the dial and closes the showcase.
     */
    private void showShowcase(Runnable callback) {
        int color = ContextCompat.getColor(getActivity(), R.color.radar_grey_transparent);
        showcase = new MaterialShowcaseView.Builder(getActivity())
                .setTarget(speedDial)
                .setMaskColour(color)
                .setTargetTouchable(true)
                .setDismissOnTargetTouch(true)
                .setListener(new IShowcaseListener() {
                    @Override
                    public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
                        DebugLog.logDebugTagged("SpeedDialFragment", "onShowcaseDisplayed");
                        if (callback != null) {
                            callback.run();
                        }
                    }

                    @Override
                    public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
                        DebugLog.logDebugTagged("SpeedDialFragment", "onShowcaseDismissed");
                        // Clearing the field here keeps applyShowcaseState from hiding a view that
                        // is already gone.
                        showcase = null;
                    }
                })
                .build();
        showcase.show(getActivity());
    }

    /**
     * Children are chosen by position counted from the end of the dial's child list, e.g. with 6
     * children it highlights indexes 3 and 2; this runs posted after a toggle so the list reflects
     * the laid-out action items.
     */
    private void showChildHighlights() {
        int n = speedDial.getChildCount();
        childHighlights = new HighlightGroup();
        childHighlights.targets.add(new HighlightTarget(speedDial.getChildAt(n - 3)));
        childHighlights.targets.add(new HighlightTarget(speedDial.getChildAt(n - 4)));
        childHighlights.show();
    }

    /**
     * Shows or hides its targets together; callers fill targets before calling show, and
     * dismissFabHighlights relies on the first target.
     */
    private static class HighlightGroup {

        public List<HighlightTarget> targets = new ArrayList<>();

        public void show() {
            for (HighlightTarget target : targets) {
                target.show();
            }
        }

        public void hide() {
            for (HighlightTarget target : targets) {
                target.hide();
            }
        }
    }

}
