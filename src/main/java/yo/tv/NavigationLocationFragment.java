/*
 * Side navigation panel with search and settings orbs above a vertical list of locations, plus a
 * floating LocationMenuView (remove, move up, move down, dismiss) that follows the focused row.
 * populate() builds the list from LocationManager's fixed home id and recents, and every reorder,
 * removal or addition is written back through saveRecents(). Focus changes from the orbs and rows
 * go through setFocusedView(), which tracks focusedView and selectedIndex, and
 * updateMenuPosition(), which places, shows or fades the menu; the home row at index 0 never gets
 * the menu. Choosing a row selects that location in LocationManager and tells the app screen.
 * populate() must run before the list handlers, since they read the adapter.
 */
package yo.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.SearchOrbView;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.DebugLog;
import rs.lib.util2.ActivityLauncher;
import rs.lib.util3.DebugFlags;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.tv.LocationListAdapter.LocationItem;
import yo.tv.LocationListAdapter.LocationViewHolder;

public class NavigationLocationFragment extends androidx.fragment.app.Fragment {
    private SearchOrbView searchOrb;
    private SearchOrbView settingsOrb;
    private VerticalGridView locationList;
    private LocationListAdapter adapter;
    private BrowseFrameLayout navigationContent;
    private LocationMenuView locationMenu;
    private boolean loaded;
    /**
     * Location id captured by enableList(true) and applied by onBack and onCancel when it differs
     * from the current selection.
     */
    private String selectedId;
    private boolean childrenVisible;
    /**
     * Row view that holds focus, or null while focus is on the orbs or the panel is closing.
     */
    private View focusedView;
    private RecyclerView.OnScrollListener scrollListener;

    private View.OnFocusChangeListener searchFocusListener = (v, hasFocus) -> onSearchFocusChanged(v, hasFocus);
    private View.OnFocusChangeListener settingsFocusListener = (v, hasFocus) -> onSettingsFocusChanged(v, hasFocus);
    private BrowseFrameLayout.OnFocusSearchListener focusSearchListener = new BrowseFrameLayout.OnFocusSearchListener() {
        @Override
        public View onFocusSearch(View focused, int direction) {
            // A focused view that sits directly inside the list and searches upward is sent to the
            // search orb; every other case returns null so the default focus search applies.
            boolean isFirstVisibleView = focused.getParent() == locationList;
            if (isFirstVisibleView && direction == View.FOCUS_UP) return searchOrb;
            return null;
        }
    };
    private View.OnClickListener removeListener = (view) -> onRemoveClick(view);
    private View.OnClickListener moveUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LocationListAdapter adapter = (LocationListAdapter) locationList.getAdapter();
            int position = locationList.getChildAdapterPosition(focusedView);
            // The home row at index 0 cannot move up.
            if (position == 0) return;
            final int anotherPosition = position - 1;
            // selectedIndex follows the row so saveRecents stores it as the selection.
            selectedIndex--;
            adapter.moveItem(position, anotherPosition);
            // Reaching index 0 makes this row the new home: markHomeSelected moves the home icon
            // to it and focus is requested again on the moved row.
            if (anotherPosition == 0) {
                LocationItem item = adapter.getItem(anotherPosition);
                markHomeSelected(item.locationId);
                focusedView.requestFocus();
            }
            // At index 0 all three buttons hide, since the home row has no menu actions.
            setArrowsHidden(anotherPosition);
            saveRecents();
        }
    };
    private View.OnClickListener moveDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LocationListAdapter adapter = (LocationListAdapter) locationList.getAdapter();
            int position = locationList.getChildAdapterPosition(focusedView);
            // The last row cannot move down.
            if (position == adapter.getItemCount() - 1) return;
            final int anotherPosition = position + 1;
            // Buttons are updated for the target index before the move; for 4 rows, moving from 2
            // to 3 hides move down.
            setArrowsHidden(anotherPosition);
            selectedIndex++;
            adapter.moveItem(position, anotherPosition);
            if (anotherPosition == adapter.getItemCount() - 1) {
                focusedView.requestFocus();
            }
            saveRecents();
        }
    };
    private View.OnClickListener dismissListener = (view) -> onEmptyClick(view);
    private String homeId = null;
    private int selectedIndex = -1;
    private boolean menuHidden = false;
    /**
     * Number of menu move animations in flight; while it is non-zero, scroll callbacks leave the
     * menu where the animation is taking it.
     */
    private int animatingCount = 0;

    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NavigationView view = (NavigationView)inflater.inflate(R.layout.navigation_fragment, container, false);
        view.fragment = this;
        searchOrb = view.findViewById(R.id.search_orb_view);
        searchOrb.setOrbColors(new SearchOrbView.Colors(-13932652));
        searchOrb.setOnFocusChangeListener(searchFocusListener);
        searchOrb.setOnOrbClickedListener((orbView) -> onSearchOrbClicked(orbView));

        settingsOrb = view.findViewById(R.id.settings_button);
        settingsOrb.setOrbIcon(view.getResources().getDrawable(R.drawable.ic_settings_white_24dp));
        settingsOrb.setOrbColors(new SearchOrbView.Colors(-13932652));
        settingsOrb.setOnFocusChangeListener(settingsFocusListener);
        settingsOrb.setOnOrbClickedListener((orbView) -> onSettingsOrbClicked(orbView));

        navigationContent = view.findViewById(R.id.navigation_frame_layout);
        navigationContent.setOnFocusSearchListener(focusSearchListener);

        locationList = view.findViewById(R.id.location_list);
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling moves rows under the menu, so the menu is re-placed except while a
                // move animation is already placing it.
                if (animatingCount != 0) return;
                updateMenuPosition();
            }
        };
        locationList.addOnScrollListener(scrollListener);
        locationList.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public void onMoveStarting(RecyclerView.ViewHolder x) {
            }

            @Override
            public boolean animateMove(RecyclerView.ViewHolder _holder, int fromX, int fromY, int toX, int toY) {
                LocationViewHolder holder = (LocationViewHolder)_holder;
                // Only the focused row's move drags the menu; other rows animate as usual.
                if (holder.itemView == focusedView) {
                    // keep the menu next to the focused item while it moves
                    int y = (int) (((View) locationList.getParent()).getY() + locationList.getY() + toY + holder.itemView.getHeight() / 2 - locationMenu.getHeight() / 2);
                    animatingCount++;
                    ViewPropertyAnimator animator = locationMenu.animate();
                    animator.translationY(y);
                    animator.setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            animatingCount--;
                            // The end listener is cleared only when the last overlapping animation
                            // ends.
                            if (animatingCount == 0) animator.setListener(null);
                        }
                    });
                }
                return super.animateMove(_holder, fromX, fromY, toX, toY);
            }
        });


        locationMenu = (LocationMenuView)view.findViewById(R.id.navigation_location_menu);
        locationMenu.removeButton.setOnClickListener(removeListener);
        locationMenu.moveUpButton.setOnClickListener(moveUpListener);
        locationMenu.moveDownButton.setOnClickListener(moveDownListener);
        locationMenu.dismissButton.setOnClickListener(dismissListener);

        setListBackground(view, -15247733);

        return view;
    }

    private void onSearchOrbClicked(View View) {
        getRootFragment().openSearch();
    }

    private void onSettingsOrbClicked(View View) {
        getRootFragment().openSettings();
    }

    @Override
    public void onDestroy() {
        // The scroll listener refers to this fragment, so it is taken off the list when the
        // fragment is destroyed.
        if (locationList != null) locationList.removeOnScrollListener(scrollListener);
        super.onDestroy();
    }

    /**
     * The first call creates the adapter with a new list; later calls refill the same list in
     * place and refresh all rows.
     */
    public void populate() {
        loaded = true;
        if (adapter == null) {
            List<LocationItem> items = new ArrayList();
            fillList(items);
            adapter = new LocationListAdapter(this, items);
            locationList.setAdapter(adapter);
        } else {
            fillList(adapter.getItems());
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Freezes the list with no child layout animation and no scrolling; enableList undoes it.
     */
    public void disableList(boolean animate) {
        locationList.setAnimateChildLayout(false);
        locationList.setScrollEnabled(false);
    }

    public void disableFocusSearch() {
        locationList.setPruneChild(false);
        locationList.setFocusSearchDisabled(true);
    }

    /**
     * Undoes disableList and disableFocusSearch; with updateSelected the current selection is read
     * from LocationManager through resolveId, so a later back or cancel can tell whether it
     * changed.
     */
    public void enableList(boolean updateSelected) {
        locationList.setAnimateChildLayout(true);
        locationList.setPruneChild(true);
        locationList.setFocusSearchDisabled(false);
        locationList.setScrollEnabled(true);
        if (updateSelected) {
            LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
            selectedId = locationManager.resolveId(locationManager.getSelectedId());
        }
    }

    public void onBack() {
        applySelectedLocation();
    }

    public void onCancel() {
        applySelectedLocation();
    }

    /**
     * Focus is cleared first; the location is then selected and applied only if selectedId differs
     * from LocationManager's resolved current selection, and only then is the app screen told.
     */
    private void applySelectedLocation() {
        setFocusedView(null);
        if (selectedId == null) return;
        LocationManager provider = YoHost.getInstance().getModel().getLocationManager();
        String oldId = provider.resolveId(provider.getSelectedId());
        if (Utils.areEqual(oldId, selectedId)) return;
        provider.selectLocation(selectedId);
        provider.apply();
        getRootFragment().getContentFragment().getAppScreen().onLocationSelected(false);
    }

    public void setChildrenVisible(boolean value) {
        // Repeated calls with the same value skip touching the list.
        if (childrenVisible == value) return;
        childrenVisible = value;
        locationList.setChildrenVisibility(childrenVisible ? View.VISIBLE : View.INVISIBLE);
    }

    private void onSearchFocusChanged(View View, boolean hasFocus) {
        if (!hasFocus) return;
        setFocusedView(null);
        updateMenuPosition();
    }

    private void onSettingsFocusChanged(View View, boolean hasFocus) {
        if (!hasFocus) return;
        setFocusedView(null);
        updateMenuPosition();
    }

    public void onListFocusChanged(View View, boolean hasFocus) {
        if (!hasFocus) return;
        // A repeated focus event on the row already tracked is ignored.
        if (focusedView == View) return;
        setFocusedView(View);
        updateMenuPosition();
    }

    private int computeMenuY(View view) {
        // The rect starts as the view's own bounds and getGlobalVisibleRect then overwrites it
        // with the visible part in screen coordinates.
        Rect globalViewRect = new Rect();
        globalViewRect.left = 0;
        globalViewRect.top = 0;
        globalViewRect.right = view.getWidth();
        globalViewRect.bottom = view.getHeight();
        view.getGlobalVisibleRect(globalViewRect);
        // Centres the menu on the row: visible top 300, row height 80 and menu height 40 give 300
        // + 40 - 20 = 320.
        return globalViewRect.top + view.getHeight() / 2 - locationMenu.getHeight() / 2;
    }

    /**
     * The menu shows only for a focused row at index above 0: a hidden menu jumps to the new y, a
     * visible one slides there, and otherwise it fades out and is set GONE.
     */
    private void updateMenuPosition() {
        boolean focused = focusedView != null;
        int indexInList = -1;
        if (focused) {
            indexInList = locationList.getChildAdapterPosition(focusedView);
            // The home row at index 0 is treated as not focused, so it never gets the menu.
            focused = focused && indexInList != 0;
        }
        if (focused) {
            int y = computeMenuY(focusedView);
            if (locationMenu.getVisibility() != View.VISIBLE) {
                locationMenu.setY(y);
            }
            else {
                locationMenu.animate().translationY(y);
            }
        }
        if (!focused) {
            // menuHidden marks a fade already under way, so repeated calls do not restart it.
            if (!menuHidden) {
                final ViewPropertyAnimator animator = locationMenu.animate();
                // Any running slide or fade is cancelled before the fade-out starts.
                animator.cancel();
                animator.alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        animator.setListener(null);
                        locationMenu.setVisibility(View.GONE);
                        menuHidden = false;
                    }
                });
                menuHidden = true;
            }
        }
        else {
            // Removing the pending end listener keeps a fade that was interrupted from setting the
            // menu GONE after it has been shown again.
            if (menuHidden) {
                locationMenu.animate().setListener(null);
                menuHidden = false;
            }
            locationMenu.setVisibility(View.VISIBLE);
            locationMenu.animate().alpha(1);
        }
    }

    /**
     * Index 0 hides all three buttons; the last index hides only move down; an index of -1 hides
     * none, since it matches neither test.
     */
    private void setArrowsHidden(final int indexInList) {
        locationMenu.moveUpButton.setHidden(indexInList == 0);
        locationMenu.removeButton.setHidden(indexInList == 0);
        locationMenu.moveDownButton.setHidden(indexInList == 0
                || indexInList == locationList.getAdapter().getItemCount() - 1);
    }

    public View getFocusedView() {
        return focusedView;
    }

    private void onRemoveClick(View View) {
        removeSelectedLocation();
    }

    /**
     * Same id returns early; otherwise only rows whose id matches are flagged selected, so the
     * home icon moves to them, and every row is rebound.
     */
    private void markHomeSelected(String id) {
        if (Utils.areEqual(homeId, id)) return;
        homeId = id;
        LocationListAdapter adapter = (LocationListAdapter)locationList.getAdapter();
        int len = adapter.getItemCount();
        for (int i = 0; i < len; i++) {
            LocationItem item = adapter.getItem(i);
            item.selected = Utils.areEqual(item.locationId, id);
        }
        locationList.getAdapter().notifyDataSetChanged();
    }

    private static void onEmptyClick(View View) {
    }

    /**
     * With no home yet, the id becomes home at index 0, inserted or moved there, and is saved and
     * scrolled to. Otherwise an existing id is just selected, and a new one is inserted in front
     * of the first demo location or at the end; for [home, A, demoB] it lands at 2. The id must
     * already be in LocationInfoCollection, since a new item's info is renamed to title.
     */
    public void addOrSelectLocation(String id, String title) {
        LocationInfo info = LocationInfoCollection.geti().get(id);
        LocationListAdapter adapter = (LocationListAdapter)locationList.getAdapter();
        if (homeId == null) {
            markHomeSelected(id);
            int idx = adapter.indexOfLocation(id);
            if (idx == -1) {
                info.setName(title);
                adapter.insertItem(new LocationItem(id), 0);
            } else {
                adapter.moveItem(idx, 0);
            }
            selectedIndex = 0;
            saveRecents();
            locationList.scrollToPosition(0);
            return;
        }

        int index = adapter.indexOfLocation(id);
        if (index == -1) {
            // insert new item in front of the first demo location, or at the end
            int size = adapter.getItemCount();
            int targetPosition = size;
            for (int i = 0; i < size; i++) {
                LocationItem _item = adapter.getItem(i);
                LocationInfo _info = _item.getInfo();
                // Rows without info, such as "#" entries, are reported and skipped while looking
                // for the first demo location.
                if (_info == null) {
                    DebugLog.failWithMessage("info missing for " + _item.locationId);
                    continue;
                }
                if (!_info.isDemo()) continue;
                targetPosition = i;
                break;
            }
            info.setName(title);
            adapter.insertItem(new LocationItem(id), targetPosition);
            adapter.notifyDataSetChanged();
            index = targetPosition;
        }
        selectedIndex = index;
        saveRecents();
        locationList.scrollToPosition(index);
    }

    /**
     * Acts on the row at selectedIndex; "#" entries are ignored, and the navigator is told the id
     * and whether the row is the home row before the selection is applied.
     */
    public void openSelected() {
        LocationListAdapter adapter = (LocationListAdapter)locationList.getAdapter();
        LocationItem item = adapter.getItem(selectedIndex);
        if (item.isSpecial()) return;
        getRootFragment().getContentFragment().getNavigator().onLocationSelect(item.locationId, item.selected);
        selectAndClose(item.locationId);
    }

    private void removeSelectedLocation() {
        LocationListAdapter adapter = (LocationListAdapter)locationList.getAdapter();
        // The only remaining row is never removed.
        if (adapter.getItemCount() == 1) return;
        int position = locationList.getChildAdapterPosition(focusedView);
        // Removing the last row moves focus and the menu to the row above; any other removal moves
        // focus to the row below.
        if (position == adapter.getItemCount() - 1) {
            final View nextFocusView = locationList.getLayoutManager().findViewByPosition(position - 1);
            int y = computeMenuY(nextFocusView);
            locationMenu.animate().translationY(y);
            setFocusedView(nextFocusView);
        }
        else {
            setFocusedView(locationList.getLayoutManager().findViewByPosition(position + 1));
        }
        // Worked example with 4 rows: removing row 1 focuses row 2 (selectedIndex 2), then 1 != 3
        // lowers it to 1; removing row 3 focuses row 2 and 3 == 3 keeps it at 2.
        adapter.removeItem(position);
        // When a row below took focus, it has shifted up, so the index is lowered by one unless it
        // is already 0.
        if (position != adapter.getItemCount() && selectedIndex != 0) selectedIndex--;
        saveRecents();
    }

    /**
     * True when the settings orb has focus, when the menu is not visible while selectedIndex is 0
     * (the home row), or when any menu button has focus.
     */
    public boolean isNavigationFocused() {
        return settingsOrb.isFocused()
                || (locationMenu.getVisibility() != View.VISIBLE && selectedIndex == 0)
                || (locationMenu.getVisibility() == View.VISIBLE
                && (locationMenu.moveDownButton.isFocused()
                || locationMenu.moveUpButton.isFocused()
                || locationMenu.removeButton.isFocused()
                || locationMenu.dismissButton.isFocused()));
    }

    /**
     * Callers pass null to clear the focused row when focus moves to an orb or the panel closes;
     * selectedIndex and the menu buttons always follow the new position.
     */
    private void setFocusedView(View focusedView) {
        int position = locationList.getChildAdapterPosition(focusedView);
        LocationItem item = null;
        if (position != -1) item = adapter.getItem(position);
        if (this.focusedView == focusedView) return;
        if (this.focusedView != null) {
            // The previous row's label is deselected before focus moves on, so only one label is
            // ever in the selected state.
            LocationNavigationTextView oldLabelView = (LocationNavigationTextView)this.focusedView.findViewById(R.id.location_label);
            oldLabelView.setSelected(false);
        }
        this.focusedView = focusedView;
        selectedIndex = position;
        setArrowsHidden(position);
        if (focusedView == null) return;
        LocationNavigationTextView labelView = (LocationNavigationTextView)focusedView.findViewById(R.id.location_label);
        labelView.setSelected(true);
        if (item == null) return;
        if (item.isSpecial()) return;
    }

    /**
     * LocationManager is changed and applied only when the id differs from the resolved current
     * selection; the app screen is notified either way.
     */
    private void selectAndClose(String id) {
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        String oldId = locationManager.resolveId(locationManager.getSelectedId());
        boolean changed = !Utils.areEqual(id, oldId);
        if (changed) {
            locationManager.selectLocation(id);
            locationManager.apply();
        }
        getRootFragment().getContentFragment().getAppScreen().onLocationSelected(false);
    }

    /**
     * "#" ids are handled here: "#storeShots" starts the store shots maker and "#debug" launches
     * an external settings activity by explicit class name; every other row is opened and the
     * navigation collapses.
     */
    public void onItemClick(LocationItem item) {
        if (item.locationId.equals("#storeShots")) {
            getRootFragment().getContentFragment().getAppScreen().getStoreShotsMaker().startShots();
            return;
        }
        if (item.locationId.equals("#debug")) {
            DebugLog.logDebug("debug");
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
            ActivityLauncher.startActivity(getActivity(), intent);
            return;
        }


        openSelected();
        getRootFragment().collapseNavigationIfShown();
    }

    /**
     * Clears and rebuilds the list: an optional "#storeShots" entry, then the home row flagged
     * selected, then recents without home; home H with recents [A,H,B] gives [H,A,B].
     */
    private void fillList(List<LocationItem> items) {
        LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
        homeId = manager.getFixedHomeId();
        ArrayList<String> recents = new ArrayList<String>(manager.getRecentLocations());
        items.clear();
        if (DebugFlags.debugMode) {
        }
        if (DebugLog.storeShotsEnabled) {
            LocationItem item = new LocationItem("#storeShots");
            item.title = "Store shots";
            items.add(item);
        }
        if (homeId != null) {
            LocationItem item = new LocationItem(homeId);
            item.selected = true;
            items.add(item);
        }
        for (String id : recents) {
            if (Utils.areEqual(id, homeId)) continue; // skip home location
            items.add(new LocationItem(id));
        }
    }

    /**
     * Nothing is saved without a home. Otherwise the home id is stored, the id at selectedIndex
     * becomes the selection (null when it is -1), and every id from the first non-"#" row on, home
     * included, replaces the recents; ["#storeShots",H,A,B] with selectedIndex 2 saves [H,A,B] and
     * selects A.
     */
    private void saveRecents() {
        LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
        if (homeId == null) return;
        manager.setFixedHomeId(homeId);
        String selectedCoreId = null;
        if (selectedIndex != -1) selectedCoreId = adapter.getItem(selectedIndex).locationId;
        List<LocationItem> items = adapter.getItems();
        int size = items.size();
        // skip the leading special entries
        int start = size;
        for (int i = 0; i < size; i++) {
            LocationItem item = items.get(i);
            if (item.locationId.indexOf("#") != 0) {
                start = i;
                break;
            }
        }
        manager.clearRecents();
        ArrayList<String> ids = new ArrayList();
        for (int i = start; i < size; i++) {
            LocationItem item = items.get(i);
            ids.add(item.locationId);
        }
        manager.putToRecents(ids);
        manager.selectLocation(selectedCoreId);
        manager.apply();
    }

    public TvRootFragment getRootFragment() {
        // The parent fragment must be a TvRootFragment; the cast throws otherwise.
        return (TvRootFragment)getParentFragment();
    }

    void setListBackground(View View, int color) {
        locationList.setBackgroundColor(color);
    }

    public VerticalGridView getLocationList() {
        return locationList;
    }
}
