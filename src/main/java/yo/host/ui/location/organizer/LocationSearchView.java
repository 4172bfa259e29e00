/*
 * Implements a location search panel: a text editor with back, voice and clear buttons above a
 * swipeable list of location suggestions, plus progress, error, no-results and hint sections.
 * After init binds the child views, user input flows out through the public signals (text changes,
 * search actions, item, icon, info and action taps, swipe removals, retry, use-current), while the
 * owner pushes results back in through showSuggestions, setItems, replaceItem, showError,
 * showNoResults and setState. An integer state set by setState decides which sections are visible.
 * A hand-tracked keyboard flag decides when the soft keyboard is shown or hidden. The nested
 * adapter picks a layout for each item, and its holder binds the item's title, icon, summary,
 * action button, weather and time.
 */
package yo.host.ui.location.organizer;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import rs.lib.calendar.Strings;
import rs.lib.collect.ListUtils;
import rs.lib.DebugLog;
import rs.lib.signal.Signal;
import rs.lib.util.Utils;
import rs.lib.util2.LayoutDirectionUtils;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;

import yo.app.R;

/**
 * Child views are looked up by id in init, not in the constructors, so the layout this view
 * belongs to must already contain them when init runs.
 */
public class LocationSearchView extends RelativeLayout {

    /**
     * Outgoing events for the owner to subscribe to; each is fired from one of the listeners
     * below, and resetStreams clears every one of them.
     */
    public Signal<Object> clearedEvents = new Signal<>();
    public Signal<String> textChanged = new Signal<>();
    public Signal<LocationItem> itemClicked = new Signal<>();
    public Signal<LocationItem> infoClicked = new Signal<>();
    public Signal<String> queryEntered = new Signal<>();
    public Signal voiceClicked = new Signal<>();
    public Signal<Object> clearClicked = new Signal<>();
    public Signal<Event> retryClicked = new Signal<>();
    public Signal<LocationItem> iconClicked = new Signal<>();
    public Signal<LocationItem> actionClicked = new Signal<>();
    /**
     * Carries the adapter position of a swiped item, dispatched while that item is still in the
     * adapter's list.
     */
    public Signal<Integer> itemRemoved = new Signal<>();
    public Signal<Object> useCurrentClicked = new Signal<>();

    private LayoutInflater inflater;
    private RecyclerView suggestionList;
    private View hintSection;
    private LocationSearchEditText editor;
    private TextView noResultsMessage;
    private View separator;
    /**
     * -1 means init has not run yet; setState rejects -1, so init's setState(0) always differs
     * from it and runs the hide-everything branch.
     */
    private int state = -1;
    private View suggestionsSection;
    private ItemTouchHelper itemTouchHelper;
    private View progressSection;
    private View noResultsSection;
    private View errorSection;
    private View useCurrentButton;
    private View backButton;
    private View voiceButton;
    private View clearButton;
    private TextView errorMessage;
    /**
     * Tracked by hand, not queried from the input method: set by an editor click or a completed
     * showSoftKeyboard, cleared by the IME back key or a forced hideKeyboard.
     */
    private boolean keyboardVisible;
    private boolean voiceEnabled;
    private boolean initialized;
    /**
     * True only while focusEditor's requestFocus call runs, so the focus listener skips its
     * keyboard handling for that one focus change.
     */
    private boolean focusSuppressed;

    public LocationSearchView(Context context) {
        this(context, null, 0);
    }

    public LocationSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocationSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run before any other public method, since every view field stays null until it is
     * looked up here; it sets initialized first, which isInitialized reports.
     */
    public void init() {
        this.initialized = true;
        this.separator = findViewById(R.id.separator);
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The listener consumes every touch that reaches this view itself, so taps on empty areas
        // of the panel do not fall through to views beneath it.
        this.setOnTouchListener(this::interceptTouch);

        this.hintSection = findViewById(R.id.hint_section);

        this.editor = findViewById(R.id.editor);
        this.setDefaultHint();
        this.editor.setOnEditTextImeBackListener(new LocationSearchEditText.OnImeBackListener() {
            @Override
            public void onImeBack(LocationSearchEditText localSearchEditText, String s) {
                // The IME back key closes the keyboard without a focus change, so only the flag is
                // reset; the next focus gain will then show the keyboard again.
                keyboardVisible = false;
            }
        });
        this.editor.setOnClickListener(this::onEditorClicked);
        this.editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any text swaps the voice button for the clear button, and empty text swaps back;
                // for example typing "P" shows clear, and deleting it shows voice again if voice
                // is enabled.
                boolean hasText = charSequence.length() > 0;
                if (hasText) {
                    showClearButton();
                }
                else {
                    showVoiceButton();
                }
                // Any edit, including programmatic setText, removes a hint shown by showHint
                // before the new text is broadcast.
                hintSection.setVisibility(View.GONE);
                textChanged.dispatch(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        this.editor.setOnEditorActionListener(this::onEditorAction);
        this.editor.setOnFocusChangeListener(this::onFocusChanged);

        this.backButton = findViewById(R.id.back_button);
        this.backButton.setOnClickListener(this::onBackClicked);

        Resources r = this.getContext().getResources();
        // In right-to-left layouts the back arrow is mirrored by flipping it around the vertical
        // axis.
        if (r.getBoolean(R.bool.is_rtl)) {
            this.backButton.setRotationY(180);
        }

        this.voiceButton = findViewById(R.id.voice_button);
        this.voiceButton.setOnClickListener(this::onVoiceClicked);

        this.clearButton = findViewById(R.id.clear_button);
        this.clearButton.setOnClickListener(this::onClearClicked);

        this.suggestionsSection = findViewById(R.id.suggestions_section);

        Button useCurrent = this.suggestionsSection.findViewById(R.id.button);
        useCurrent.setText(Strings.get("Use current location"));
        useCurrent.setOnClickListener(this::onUseCurrentClicked);
        this.useCurrentButton = useCurrent;

        this.suggestionList = findViewById(R.id.suggestion_list);

        final LinearLayoutManager llm = new LinearLayoutManager(this.getContext(), RecyclerView.VERTICAL, false);
        this.suggestionList.setLayoutManager(llm);

        // Drag flags are 0, so items can only be swiped left or right, never dragged; onMove is
        // never used to reorder.
        final ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // The position can be RecyclerView.NO_POSITION (-1) if the item left the adapter
                // while the swipe animated, which the range check below catches.
                final int index = viewHolder.getAdapterPosition();

                final ItemAdapter adapter = (ItemAdapter) suggestionList.getAdapter();
                final List<LocationItem> items = adapter.items;
                // For example index 3 with 3 items fails (3 > 2); debug builds throw, others
                // report an analytics assertion and skip the removal.
                if (index < 0 || index > items.size() - 1) {
                    final String message = String.format("Removing item that does NOT exist anymore: %d count %d", index, items.size());
                    if (DebugFlags.enabled) {
                        throw new RuntimeException(message);
                    }
                    DebugLog.analyticsAssert2("Recent remove problem", message);
                    return;
                }

                // Listeners run before the item is removed, so the index they get still points at
                // the swiped item in the adapter's list.
                itemRemoved.dispatch(index);

                // The adapter's list is changed in place, so the list handed to ItemAdapter must
                // be mutable for swipes to work.
                items.remove(index);
                adapter.notifyItemRemoved(index);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
                return false;
            }

            /** Prevent home item being removed */
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // selectable is true only for view type 1 (draggable, not home), so home items and
                // plain type 2 items both refuse swiping.
                if (!((SuggestionViewHolder) viewHolder).selectable) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }
        };

        this.itemTouchHelper = new ItemTouchHelper(callback);
        this.itemTouchHelper.attachToRecyclerView(this.suggestionList);

        this.suggestionList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerview, int newState) {
                // Only a user drag, not a fling or settle, closes an open keyboard.
                if (newState != RecyclerView.SCROLL_STATE_DRAGGING) return;
                // The keyboard is hidden with focus cleared only when the tracked flag says it is
                // open, avoiding a needless input method call on every drag.
                if (!keyboardVisible) return;
                hideKeyboard(true);
            }
        });

        this.progressSection = findViewById(R.id.progress_section);
        this.errorSection = findViewById(R.id.error_section);

        Button retryButton = findViewById(R.id.retry_button);
        retryButton.setText(Strings.get("Retry"));
        retryButton.setOnClickListener(this::onRetryClicked);

        // The error text set here is a default; showError overwrites it with the caller's message.
        this.errorMessage = findViewById(R.id.erro_message);
        this.errorMessage.setText(Strings.get("Error"));
        this.noResultsSection = findViewById(R.id.no_results_section);
        this.noResultsMessage = this.noResultsSection.findViewById(R.id.message);

        // Starts with every section hidden; this must come last, because setState touches the
        // views looked up above.
        this.setState(0);
    }

    //============================================================================================
    //region Listeners

    private boolean interceptTouch(View v, MotionEvent ev) {
        // Returning true marks the event as handled.
        log("onTouch: intercepting");
        return true;
    }

    private void onEditorClicked(View v) {
        this.keyboardVisible = true;
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // The query is trimmed before dispatch, and a null editor text is sent as an empty
            // string.
            String query = this.editor.getText() == null ? "" : this.editor.getText().toString().trim();
            this.queryEntered.dispatch(query);
            // Returning true consumes the search action, so the editor does not handle it further.
            return true;
        }
        return false;
    }

    private void onFocusChanged(View v, boolean hasFocus) {
        // While focusEditor is requesting focus, keyboard handling is skipped entirely.
        if (this.focusSuppressed) {
            return;
        }
        // Focus gained with no keyboard shown opens it; every other case calls
        // hideKeyboard(false), which only logs, so losing focus leaves the keyboard and the flag
        // as they are.
        if (hasFocus && !this.keyboardVisible) {
            showKeyboard();
        }
        else {
            hideKeyboard(false);
        }
    }

    private void onBackClicked(View v) {
        // Only notifies the owner; the view itself is not reset here.
        this.clearedEvents.dispatch(null);
    }

    private void onVoiceClicked(View v) {
        this.voiceClicked.dispatch(null);
    }

    private void onClearClicked(View v) {
        // Clear resets state and text, then tells listeners through clearClicked.
        this.clear();
    }

    private void onUseCurrentClicked(View v) {
        this.useCurrentClicked.dispatchEmpty();
    }

    private void onRetryClicked(View v) {
        this.retryClicked.dispatch(null);
    }

    //endregion Listeners

    //============================================================================================
    //region Actions

    public void showKeyboard() {
        rs.lib.util.Utils.processWorkerQueue();
        DebugLog.logDebugTagged("LocationSearchView", "showKeyboard:");
        // The input method is asked 100 ms later, after focus has settled; keyboardVisible stays
        // false until that delayed call runs.
        this.editor.postDelayed(this::showSoftKeyboard, 100);
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this.editor, InputMethodManager.SHOW_IMPLICIT);
        this.keyboardVisible = true;
    }

    public void hideKeyboard(boolean clearFocus) {
        DebugLog.logDebugFormatted("LocationSearchView", "hideKeyboard: force=%b", clearFocus);

        // Without the force flag nothing happens beyond the log line.
        if (!clearFocus) return;

        // A forced hide is skipped when the flag says no keyboard is open, so the editor keeps its
        // focus in that case.
        if (!this.keyboardVisible) return;

        this.editor.clearFocus();
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.editor.getWindowToken(), 0);
        this.keyboardVisible = false;
    }

    public void clear() {
        // State goes to 0 before the text is emptied, so the text-change listeners see the view
        // already reset, and clearClicked fires last.
        this.setState(0);
        this.clearText();
        this.clearClicked.dispatch(null);
    }

    public void clearText() {
        // The buttons are reset first; emptying the editor afterwards can run onTextChanged, which
        // leaves the same voice/clear choice.
        this.updateVoiceButton();
        this.editor.setText("");
    }

    private void showClearButton() {
        this.voiceButton.setVisibility(View.GONE);
        this.clearButton.setVisibility(View.VISIBLE);
    }

    private void showVoiceButton() {
        this.voiceButton.setVisibility(this.voiceEnabled ? View.VISIBLE : View.GONE);
        this.clearButton.setVisibility(View.GONE);
    }

    /**
     * Reset's to initial state
     */
    public void reset() {
        rs.lib.util.Utils.processWorkerQueue();
        // Hides the keyboard with focus cleared, empties the editor and returns to state 0.
        this.hideKeyboard(true);
        this.editor.setText("");
        this.setState(0);
        // Hidden explicitly because setState(0) returns early when the state is already 0 and
        // would then leave a shown list and separator visible.
        this.suggestionsSection.setVisibility(View.GONE);
        this.separator.setVisibility(View.GONE);
        this.updateVoiceButton();
    }

    /**
     * Shows voice button only when voice is enabled, hides clear button
     */
    private void updateVoiceButton() {
        this.voiceButton.setVisibility(this.voiceEnabled ? View.VISIBLE : View.GONE);
        this.clearButton.setVisibility(View.GONE);
    }


    /**
     * With suppressFocus true the editor gains focus without the focus listener opening the
     * keyboard; the flag is cleared again right after the request either way.
     */
    public void focusEditor(boolean suppressFocus) {
        this.focusSuppressed = suppressFocus;
        rs.lib.util.Utils.processWorkerQueue();
        this.editor.requestFocus();
        this.focusSuppressed = false;
    }

    //endregion Actions

    //============================================================================================
    //region Data accessors

    public void replaceItem(int index, LocationItem item) {
        rs.lib.util.Utils.processWorkerQueue();
        ItemAdapter adapter = (ItemAdapter) this.suggestionList.getAdapter();
        // Needs an adapter from showSuggestions and an index inside its list, since the list is
        // written in place and List.set throws on an out-of-range index.
        adapter.items.set(index, item);
        this.suggestionList.getAdapter().notifyItemChanged(index);
    }

    public void refreshItem(int index) {
        rs.lib.util.Utils.processWorkerQueue();
        // Only rebinds the row at that position, for when the item object was changed in place by
        // the caller.
        this.suggestionList.getAdapter().notifyItemChanged(index);
    }

    public void showSuggestions(List<LocationItem> items, boolean force) {
        rs.lib.util.Utils.processWorkerQueue();
        // Without force an existing adapter is kept and the items argument is not used; force or a
        // first call builds a new adapter around the given list.
        if (this.suggestionList.getAdapter() == null || force) {
            ItemAdapter adapter = new ItemAdapter(items);
            this.suggestionList.setAdapter(adapter);
        }

        this.suggestionsSection.setVisibility(View.VISIBLE);
        this.separator.setVisibility(View.VISIBLE);
    }

    public void hideSuggestions() {
        rs.lib.util.Utils.processWorkerQueue();
        // Unlike reset, the separator is left as it was.
        this.suggestionsSection.setVisibility(View.GONE);
    }

    public void setVoiceEnabled(boolean enabled) {
        rs.lib.util.Utils.processWorkerQueue();
        this.voiceEnabled = enabled;
        // The flag is also read by showVoiceButton and updateVoiceButton; voice visibility is set
        // here even if the editor holds text and the clear button is showing.
        this.voiceButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setText(String text) {
        rs.lib.util.Utils.processWorkerQueue();
        this.editor.setText(text);
        // For non-empty text the cursor is placed at the end; text must not be null, since its
        // length is read.
        if (text.length() > 0) {
            this.editor.setSelection(this.editor.getText().length());
        }
    }

    public void showError(String message) {
        rs.lib.util.Utils.processWorkerQueue();
        this.errorMessage.setText(message);
        // State 2 shows the error section with the message just set.
        this.setState(2);
    }

    public void showNoResults(String message) {
        rs.lib.util.Utils.processWorkerQueue();
        this.noResultsMessage.setText(message);
        // State 3 shows the no-results section with the message just set.
        this.setState(3);
    }

    public void setItems(List<LocationItem> items) {
        // Swaps the list the current adapter reads without any notify call of its own; it needs an
        // adapter to exist.
        rs.lib.util.Utils.processWorkerQueue();
        ((ItemAdapter) this.suggestionList.getAdapter()).setItems(items);
    }

    public void moveItem(int fromPosition, int toPosition) {
        rs.lib.util.Utils.processWorkerQueue();
        // Only announces the move to the RecyclerView; the adapter's list is not reordered here.
        this.suggestionList.getAdapter().notifyItemMoved(fromPosition, toPosition);
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void showHint(String text) {
        this.hintSection.setVisibility(View.VISIBLE);
        // The hint stays visible until the next text change hides it.
        TextView hint = this.hintSection.findViewById(R.id.hint);
        hint.setText(text);
    }

    /**
     * Removes all stream listeners.
     */
    public void resetStreams() {
        // Covers all twelve signals declared at the top of the class.
        this.useCurrentClicked.clear();
        this.clearedEvents.clear();
        this.clearClicked.clear();
        this.iconClicked.clear();
        this.textChanged.clear();
        this.itemClicked.clear();
        this.infoClicked.clear();
        this.queryEntered.clear();
        this.voiceClicked.clear();
        this.retryClicked.clear();
        this.actionClicked.clear();
        this.itemRemoved.clear();
    }

    public void setEditorHint(String hint) {
        this.editor.setHint(hint);
    }

    public void setDefaultHint() {
        this.editor.setHint(Strings.get("Location Search"));
    }

    public boolean hasHomeItem() {
        // Only the first position is checked, matching where the home item is expected; needs an
        // adapter to exist.
        ItemAdapter adapter = (ItemAdapter) this.suggestionList.getAdapter();
        if (adapter.items.isEmpty()) return false;

        LocationItem first = adapter.items.get(0);
        if (!first.home) return false;
        return true;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int newState) {
        // The format arguments are passed to log, whose body is empty.
        log("setSubscriptionState: current=%d, new=%d", this.state, newState);
        rs.lib.util.Utils.processWorkerQueue();

        // -1 is reserved for the uninitialized state and is never a valid target.
        rs.lib.util.Utils.assertFalse(newState == -1, "Invalid state");

        // Repeating the current state does nothing, so the per-state visibility below is applied
        // only on a change.
        if (this.state == newState) return;

        // States 0 to 3 each show at most one of error, progress or no-results; state 0 also hides
        // the separator, while 1, 2 and 3 show it.
        switch (newState) {
            case 0: {
                this.errorSection.setVisibility(View.GONE);
                this.progressSection.setVisibility(View.GONE);
                this.noResultsSection.setVisibility(View.GONE);
                this.suggestionsSection.setVisibility(View.GONE);
                this.hintSection.setVisibility(View.GONE);
                this.separator.setVisibility(View.GONE);
                this.useCurrentButton.setVisibility(View.GONE);
                break;
            }
            // State 1 shows only the progress section with the separator.
            case 1: {
                this.errorSection.setVisibility(View.GONE);
                this.progressSection.setVisibility(View.VISIBLE);
                this.noResultsSection.setVisibility(View.GONE);
                this.suggestionsSection.setVisibility(View.GONE);
                this.hintSection.setVisibility(View.GONE);
                this.separator.setVisibility(View.VISIBLE);
                this.useCurrentButton.setVisibility(View.GONE);
                break;
            }
            case 2: {
                this.errorSection.setVisibility(View.VISIBLE);
                this.progressSection.setVisibility(View.GONE);
                this.noResultsSection.setVisibility(View.GONE);
                this.suggestionsSection.setVisibility(View.GONE);
                this.hintSection.setVisibility(View.GONE);
                this.separator.setVisibility(View.VISIBLE);
                this.useCurrentButton.setVisibility(View.GONE);
                break;
            }
            case 3: {
                this.errorSection.setVisibility(View.GONE);
                this.progressSection.setVisibility(View.GONE);
                this.noResultsSection.setVisibility(View.VISIBLE);
                this.suggestionsSection.setVisibility(View.GONE);
                this.hintSection.setVisibility(View.GONE);
                this.separator.setVisibility(View.VISIBLE);
                this.useCurrentButton.setVisibility(View.GONE);
                break;
            }
            // State 4 switches the hint to "Home" and replaces the adapter with an empty list,
            // which also shows the suggestions section and separator; other sections keep their
            // previous visibility.
            case 4: {
                this.setEditorHint(Strings.get("Home"));
                this.showSuggestions(Collections.emptyList(), true);
                this.useCurrentButton.setVisibility(View.VISIBLE);
                break;
            }
            // State 5 only reveals the use-current button and leaves every other section as it
            // was.
            case 5: {
                this.useCurrentButton.setVisibility(View.VISIBLE);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown state " + newState);
            }
        }

        // The state is stored only after the switch, so an unknown value throws and leaves the
        // previous state in place.
        this.state = newState;
    }

    public LocationItem getHomeItem() {
        // The filter's condition tests the home flag of the item ListUtils is checking, so any
        // position can match, unlike hasHomeItem.
        return ListUtils.first(this.getItems(), new ListUtils.Filter<LocationItem>() {
            @Override
            protected boolean condition() {
                return item.home;
            }
        });
    }

    public List<LocationItem> getItems() {
        ItemAdapter adapter = (ItemAdapter) this.suggestionList.getAdapter();
        // No adapter yet, as before the first showSuggestions, gives an empty list instead of
        // failing.
        if (adapter == null) return Collections.emptyList();

        // Callers get a read-only view of the adapter's list, so later swipes and replaceItem
        // changes show through it.
        return Collections.unmodifiableList(adapter.items);
    }

    //endregion Data accessors

    //============================================================================================
    //region Properties

    public boolean isKeyboardVisible() {
        return this.keyboardVisible;
    }

    //endregion Properties

    //============================================================================================
    //region Auxiliary classes

    private class ItemAdapter extends RecyclerView.Adapter {

        /**
         * Shared with the swipe callback and replaceItem, which change it in place; setItems
         * replaces the reference.
         */
        private List<LocationItem> items;

        private ItemAdapter(List<LocationItem> items) {
            this.items = items;
        }

        @Override
        public int getItemViewType(int position) {
            // Home wins over draggable: an item with both flags gets type 0, draggable alone gives
            // 1 and anything else 2.
            LocationItem item = this.items.get(position);
            if (item.home) {
                return 0;
            }
            else if (item.draggable) {
                return 1;
            }
            return 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int layoutId) {
            // The parameter holds the view type; only type 1 rows are selectable, which makes them
            // swipeable.
            boolean selectable = layoutId == 1;
            // Type 0 uses the home layout, while types 1 and 2 share the recent-item layout, so 2
            // differs from 1 only in not being swipeable.
            layoutId = layoutId == 0 ? R.layout.location_search_home_item : R.layout.location_search_recent_item;
            View view = inflater.inflate(layoutId, viewGroup, false);

            return new SuggestionViewHolder(view, selectable);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SuggestionViewHolder suggestionViewHolder = (SuggestionViewHolder) holder;
            // The holder is told the position too, but bind reads only the item.
            suggestionViewHolder.bind(position, this.items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void setItems(List<LocationItem> items) {
            this.items = items;
        }
    }

    /**
     * Holders are recycled across positions, so bind must set every visibility and listener again
     * rather than relying on earlier values.
     */
    private class SuggestionViewHolder extends RecyclerView.ViewHolder {

        /**
         * Fixed when the holder is created from its view type and read by the swipe callback's
         * getSwipeDirs.
         */
        public boolean selectable;
        private final TextView titleView;
        private final TextView summaryView;
        private final ImageView iconView;
        /**
         * This and the progress bar come from the home layout; bind touches them only for home
         * items.
         */
        private final Button useCurrentButton;
        private final View infoButton;
        private final ProgressBar progressBar;
        private final View useCurrentContainer;
        private final View weatherView;
        private final TextView timeView;

        public SuggestionViewHolder(View view, boolean selectable) {
            super(view);
            this.titleView = view.findViewById(R.id.title);
            this.iconView = view.findViewById(R.id.icon);
            this.infoButton = view.findViewById(R.id.info_button);
            this.summaryView = view.findViewById(R.id.summary);
            this.progressBar = view.findViewById(R.id.progress_bar);
            this.useCurrentButton = view.findViewById(R.id.use_current_button);
            this.useCurrentContainer = view.findViewById(R.id.use_current_button_container);
            this.selectable = selectable;
            this.weatherView = view.findViewById(R.id.weather);
            this.timeView = view.findViewById(R.id.time);
        }

        public void bind(int position, LocationItem item) {
            boolean home = item.home;

            this.titleView.setText(item.title);

            // An item in progress hides its icon; for a home item the progress bar is shown in its
            // place.
            boolean noIcon = item.inProgress;
            // For example iconId set with inProgress false shows the icon, while iconId 0 hides it
            // whatever inProgress is.
            boolean hasIcon = item.iconId != 0 && !noIcon;
            this.iconView.setVisibility(hasIcon ? View.VISIBLE : View.GONE);
            if (hasIcon) {
                this.iconView.setImageResource(item.iconId);
            }
            this.infoButton.setVisibility(item.hasInfo ? View.VISIBLE : View.GONE);
            // The info listener is attached even when the button is hidden, so it fires only once
            // the button is visible.
            this.infoButton.setOnClickListener(v -> {
                onInfoClicked(item, v);
            });

            // When the icon is hidden or not clickable, its listener is removed so a recycled
            // holder cannot send a tap for an item it showed before.
            if (hasIcon && item.iconClickable) {
                this.iconView.setEnabled(true);
                this.iconView.setOnClickListener(v -> {
                    onIconClicked(item, v);
                });
            } else {
                this.iconView.setEnabled(false);
                this.iconView.setOnClickListener(null);
            }

            // Each lambda captures this bind's item, so taps report the item currently shown, not
            // the one from an earlier bind.
            this.itemView.setOnClickListener(v -> {
                onItemClicked(item, v);
            });

            boolean hasSummary = !TextUtils.isEmpty(item.subtitle);
            // The action button is configured only for home items whose action is visible.
            boolean hasUseCurrentButton = home && item.actionVisible;

            // Layouts without a summary view skip this; the text is only set when a summary
            // exists.
            if (this.summaryView != null) {
                this.summaryView.setVisibility(hasSummary ? View.VISIBLE : View.GONE);
            }

            if (hasSummary) {
                this.summaryView.setText(item.subtitle);
            }

            if (home) {
                this.progressBar.setVisibility(noIcon ? View.VISIBLE : View.GONE);
                this.useCurrentButton.setVisibility(item.actionVisible ? View.VISIBLE : View.GONE);
            }

            if (hasUseCurrentButton) {
                this.useCurrentButton.setCompoundDrawablesWithIntrinsicBounds(item.actionIconId, 0, 0, 0);
                Resources r = getContext().getResources();
                int buttonContentPadding = r.getDimensionPixelSize(R.dimen.double_content_margin);
                // The button gets horizontal padding from the double_content_margin dimension, or
                // 64 dp when the item asks for a wide action.
                if (item.actionWide) {
                    buttonContentPadding = LayoutDirectionUtils.dpToPx(getContext(), 64);
                }
                this.useCurrentButton.setPadding(buttonContentPadding, 0, buttonContentPadding, 0);
                this.useCurrentButton.setText(item.actionText);
                this.useCurrentButton.setOnClickListener(v -> {
                    onUseCurrentClicked(item, v);
                });
            }

            // Weather shows when it is loading or present: for example loading with no data shows
            // only the spinner, and data that is not loading shows temperature and icon.
            if (this.weatherView != null) {
                boolean hasViews = item.weatherLoading || item.weather != null;
                this.weatherView.setVisibility(hasViews ? View.VISIBLE : View.GONE);
                boolean showTemperature = item.weather != null;
                TextView temperatureTextView = this.weatherView.findViewById(R.id.temperature);
                temperatureTextView.setVisibility(showTemperature ? View.VISIBLE : View.GONE);
                ImageView weatherIcon = this.weatherView.findViewById(R.id.icon);
                weatherIcon.setVisibility(showTemperature ? View.VISIBLE : View.GONE);
                if (showTemperature) {
                    temperatureTextView.setText(item.weather.getTemperature());
                    weatherIcon.setImageResource(item.weather.getIconResId());
                }

                ProgressBar progressBar = this.weatherView.findViewById(R.id.progress);
                progressBar.setVisibility(item.weatherLoading ? View.VISIBLE : View.GONE);
            }

            // Time is shown only when the layout has a time view and the item has a time value.
            boolean hasTime = this.timeView != null && item.time != null;

            if (this.timeView != null) {
                this.timeView.setVisibility(hasTime ? View.VISIBLE : View.GONE);
            }

            if (hasTime) {
                this.timeView.setText(item.time);
            }
        }

        private void onInfoClicked(LocationItem item, View v) {
            infoClicked.dispatch(item);
        }

        private void onIconClicked(LocationItem item, View v) {
            // The icon's listener is removed before dispatch, so repeated taps send one event
            // until the row is bound again.
            this.iconView.setOnClickListener(null);
            iconClicked.dispatch(item);
        }

        private void onItemClicked(LocationItem item, View v) {
            itemClicked.dispatch(item);
        }

        private void onUseCurrentClicked(LocationItem item, View v) {
            actionClicked.dispatch(item);
        }

    }

    //endregion Auxiliary classes

    //============================================================================================
    //region Auxiliary methods

    private void log(String message, Object ...params) {
    }

    //endregion Auxiliary methods

}
