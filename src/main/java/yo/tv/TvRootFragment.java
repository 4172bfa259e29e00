/*
 * Splits the TV screen into a navigation dock holding a NavigationLocationFragment and a content
 * dock holding TvFragment, both inside a BrowseFrameLayout. The layout's focus listeners decide
 * when moving focus between docks shows or hides navigation. setNavigationVisible then updates the
 * list, visibility and start margin, either at once or through a leanback scene transition, and
 * while a transition is pending, focus moves are frozen. Search and settings activities are
 * launched from here, and their results are routed back to the navigation list and the content
 * host.
 */
package yo.tv;

import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.transition.TransitionHelper;
import androidx.leanback.transition.TransitionListener;
import androidx.leanback.widget.BrowseFrameLayout;

import com.crashlytics.android.Crashlytics;

import kotlin.Unit;

import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.DebugLog;
import rs.lib.util3.DebugFlags;

import yo.activity.BaseFragment;
import yo.app.AppCore;
import yo.app.R;
import yo.host.YoHost;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.tv.settings.TvSettingsActivity;

public class TvRootFragment extends BaseFragment {

    /**
     * The pixel width of the navigation pane, read in onCreate and used to slide the pane almost
     * fully out of view.
     */
    private int navigationWidth;

    private NavigationLocationFragment navFragment;

    private TvFragment contentFragment;

    /**
     * While a transition is pending, focus stays where it is. Moving right out of a focused
     * navigation list goes to the content view, and every other case returns null.
     */
    private final BrowseFrameLayout.OnFocusSearchListener focusSearchListener = new BrowseFrameLayout.OnFocusSearchListener() {
        @Override
        public View onFocusSearch(View focused, int direction) {
            if (isTransitioning()) {
                return focused;
            }
            View filter = null;
            switch (direction) {
                case View.FOCUS_RIGHT:
                    if (navFragment.isNavigationFocused()) {
                        filter = contentFragment.getView();
                    }
                    break;
            }
            return filter;
        }

    };

    private final BrowseFrameLayout.OnChildFocusListener childFocusListener = new BrowseFrameLayout.OnChildFocusListener() {
        @Override
        public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
            FragmentManager fm = getChildFragmentManager();
            // fm.isStateSaved() makes focus handling stop at this point; the navigation view gets focus first
            // when it is visible, then the content view.
            if (fm.isStateSaved()) {
                return true;
            }
            if (isNavigationVisible && navFragment.getView() != null) {
                if (navFragment.getView().requestFocus(direction, previouslyFocusedRect)) {
                    return true;
                }
            }
            return contentFragment.getView() != null && contentFragment.getView().requestFocus(direction, previouslyFocusedRect);
        }

        // When focus lands on the content dock while navigation shows, the content view is
        // focused, navFragment.onBack runs and the pane is hidden. When focus lands on the
        // navigation dock while the pane is hidden, the pane is shown. Nothing changes after state
        // is saved or during a transition.
        @Override
        public void onRequestChildFocus(View focused, View child) {
            FragmentManager fm = getChildFragmentManager();
            if (fm.isStateSaved()) {
                return;
            }
            if (isTransitioning()) {
                return;
            }
            int id = focused.getId();
            if (id == R.id.tv_content_dock && isNavigationVisible) {
                contentFragment.getView().requestFocus();
                navFragment.onBack();
                setNavigationVisible(false);

            } else if (id == R.id.tv_navigation_dock && !isNavigationVisible) {
                setNavigationVisible(true);
            }
        }

    };

    private BrowseFrameLayout layout;

    /**
     * Lets onStart apply the initial pane state and focus only once.
     */
    private boolean isFirstStart = true;

    /**
     * Non-null from a successful animateNavigation until onTransitionEnd; isTransitioning reads
     * it, and both focus listeners use that.
     */
    private Object activeTransition;

    private Object navigationTransitionIn;

    private Object navigationTransitionOut;

    /**
     * Changed only by setNavigationVisible.
     */
    private boolean isNavigationVisible = false;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        navigationWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.navigation_width);

        SystemContext.getInstance().firebaseAnalytics.logEvent("tv_launch", null);

        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {


        // When the fragment is recreated, the manager already holds both children, so they are
        // looked up rather than created again; otherwise both are created and committed in one
        // transaction.
        if (getChildFragmentManager().findFragmentById(R.id.tv_content_dock) == null) {
            navFragment = new NavigationLocationFragment();
            contentFragment = new TvFragment();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.tv_navigation_dock, navFragment)
                    .replace(R.id.tv_content_dock, contentFragment)
                    .commit();
        } else {
            navFragment = (NavigationLocationFragment) getChildFragmentManager().findFragmentById(R.id.tv_navigation_dock);
            contentFragment = (TvFragment) getChildFragmentManager().findFragmentById(R.id.tv_content_dock);
        }
        layout = (BrowseFrameLayout) layoutinflater.inflate(R.layout.tv_root_fragment, viewgroup, false);

        layout.setOnChildFocusListener(childFocusListener);
        layout.setOnFocusSearchListener(focusSearchListener);

        // These scenes are what runTransition plays: navigationTransitionIn applies the shown
        // state and navigationTransitionOut the hidden one.
        navigationTransitionIn = TransitionHelper.createScene(layout, () -> {
            showNavigation();
        });
        navigationTransitionOut = TransitionHelper.createScene(layout, () -> {
            hideNavigation();
        });
        return layout;
    }

    private void showNavigation() {
        setNavigationState(true);
    }

    private void hideNavigation() {
        setNavigationState(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start applies the hidden state with its negative margin, then gives focus to
        // the content view.
        if (isFirstStart) {
            isFirstStart = false;
            setNavigationState(isNavigationVisible);
            contentFragment.getView().requestFocus();
        }
    }

    @Override
    public void onUserLeaveHint() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onNewIntent(Intent intent) {
        contentFragment.onNewIntent(intent);
    }

    @Override
    public boolean onBackPressed() {
        // In debug builds BACK always finishes the activity, posted to the host thread, before any
        // navigation handling.
        if (DebugFlags.debugBuild) {
            AppCore host = contentFragment.getAppScreen();
            host.getThreadController().post(() -> finishAppState(host));
            return true;
        }
        // With navigation shown, BACK cancels it and hides the pane. Otherwise TvFragment's
        // navigator decides, and false comes back when there is no content fragment or nothing to
        // go back to.
        if (isNavigationVisible) {
            navFragment.onCancel();
            collapseNavigationIfShown();
            return true;
        } else {
            return contentFragment != null && contentFragment.handleBackPressed();
        }
    }

    private static Unit finishAppState(AppCore host) {
        host.getFragmentActivity().getActivity().finish();
        return null;
    }

    /**
     * Both launchers call beforeLandscapeOrganizer, and onActivityResult calls
     * afterLandscapeOrganizer for codes 0 and 1. Search also gets the location server URL and the
     * current language.
     */
    public void openSearch() {
        contentFragment.beforeLandscapeOrganizer();
        Intent intent = new Intent(getActivity(), TvSearchActivity.class);
        intent.putExtra("extraLocationServerUrl", YoServer.geti().locationServerUrl);
        intent.putExtra("extraLanguage", Strings.getLanguage(Strings.getLocale()));
        startActivityForResult(intent, 0);
    }

    public void openSettings() {
        contentFragment.beforeLandscapeOrganizer();
        startActivityForResult(new Intent(getActivity(), TvSettingsActivity.class), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Search result (code 0): without data nothing is selected. This branch does not return,
        // so it also reaches super.onActivityResult after the code-1 check.
        if (requestCode == 0) {
            contentFragment.afterLandscapeOrganizer();
            if (data == null) return;
            String locationId = data.getStringExtra("extraLocationId");
            String displayName = data.getStringExtra("extraName");
            onLocationSelected(locationId, displayName);
        }
        if (requestCode == 1) {
            contentFragment.afterLandscapeOrganizer();
            onSettingsResult(resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onSettingsResult(int resultCode, Intent data) {
        applySettingsResult(resultCode);
    }

    private void applySettingsResult(int resultCode) {
        // A settings result code of 1 passes a permission result of 0 to the host.
        if (resultCode == 1) {
            this.contentFragment.getAppScreen().onPermissionResult(0);
        }
    }

    /**
     * Fills the list on first use, shows the pane view, scrolls to the selected location's
     * resolved id and moves focus into the list. An id missing from the adapter is logged and
     * leaves the scroll position as it was. isNavigationVisible is not changed here.
     */
    public void showLocationSelector() {
        if (!navFragment.isLoaded()) {
            navFragment.populate();
        }
        navFragment.getView().setVisibility(View.VISIBLE);
        // we can send focus to selected item
        LocationManager lm = YoHost.getInstance().getModel().getLocationManager();
        String resolved = lm.resolveId(lm.getSelectedId());
        int index = ((LocationListAdapter)navFragment.getLocationList().getAdapter()).indexOfLocation(resolved);
        if (index != -1) {
            navFragment.getLocationList().scrollToPosition(index);
        } else {
            DebugLog.logSevere("location not found, id=" + resolved);
        }
        navFragment.getLocationList().requestFocus(View.FOCUS_LEFT);
    }

    /**
     * A location chosen in search is added to the list, or selected if it is already there, then
     * opened, and the pane is hidden.
     */
    private void onLocationSelected(String locationId, String name) {
        if (!navFragment.isLoaded()) {
            navFragment.populate();
        }
        navFragment.addOrSelectLocation(locationId, name);
        navFragment.openSelected();
        collapseNavigationIfShown();

    }

    /**
     * The list is disabled and focus search is switched off for the change. Without a transition,
     * the new state, visibility and focus apply at once and the list is enabled again. With a
     * transition, the scene applies the state, and onTransitionEnd enables the list and, when
     * hiding, hides the view and focuses content.
     */
    private void setNavigationVisible(boolean visible) {

        FragmentManager fm = getFragmentManager();
        // fm.isStateSaved() makes this method return without changing any state.
        if (fm.isStateSaved()) {
            return;
        }
        isNavigationVisible = visible;
        if (isNavigationVisible) {
            navFragment.getView().setVisibility(View.VISIBLE);

        }
        navFragment.disableList(isNavigationVisible);
        navFragment.disableFocusSearch();

        animateNavigation(isNavigationVisible);

        if (activeTransition == null) {
            setNavigationState(visible);
            navFragment.getView().setVisibility(isNavigationVisible ? View.VISIBLE : View.GONE);
            if (!isNavigationVisible) contentFragment.getView().requestFocus();

            navFragment.enableList(isNavigationVisible);

            return;
        }
        TransitionHelper.runTransition(visible ? navigationTransitionIn : navigationTransitionOut, activeTransition);
    }

    public void collapseNavigationIfShown() {
        if (!isNavigationVisible) return;
        setNavigationVisible(false);
    }

    /**
     * activeTransition stays null below Lollipop or when loading fails, which makes
     * setNavigationVisible apply the change directly. A failed hide also hides the view and
     * focuses content at once, and the exception is logged.
     */
    private void animateNavigation(final boolean show) {
        activeTransition = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        try {
            activeTransition = TransitionHelper.loadTransition(getActivity(),
                    show ? R.transition.tv_navigation_in : R.transition.tv_navigation_out);
        } catch (Exception e) {
            if (!show) {
                navFragment.getView().setVisibility(View.GONE);
                contentFragment.getView().requestFocus();
            }
            Crashlytics.logException(e);
            return;
        }

        TransitionHelper.addTransitionListener(activeTransition, new TransitionListener() {
            @Override
            public void onTransitionEnd(Object transition) {
                TvRootFragment.this.activeTransition = null;
                navFragment.enableList(show);

                if (!show) {
                    navFragment.getView().setVisibility(View.GONE);
                    contentFragment.getView().requestFocus();
                }

            }

            @Override
            public void onTransitionStart(Object transition) {
            }
        });
    }

    private void setNavigationState(boolean visible) {
        navFragment.setChildrenVisible(visible);
        applyNavigationMargin(visible);
    }

    private void applyNavigationMargin(boolean visible) {
        View navigationView = navFragment.getView();
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) navigationView.getLayoutParams();
        // The hidden pane's start margin is 1 - navigationWidth; for example, a width of 300 gives
        // -299, leaving a one-pixel strip of the pane inside the layout.
        layoutParams.setMarginStart(visible ? 0 : -navigationWidth + 1);
        navigationView.setLayoutParams(layoutParams);
    }


    private boolean isTransitioning() {
        return activeTransition != null;
    }

    public TvFragment getContentFragment() {
        return contentFragment;
    }
}
