/*
 * Shows the landscape organizer's top section, an edit button plus a property row for where the
 * landscape is shown, and a single-choice dialog for that setting. Both are driven by LiveData
 * from a view model shared through the parent fragment: property state sets visibility and
 * summary, and choice state opens, updates or closes the dialog. User actions (edit, row tap,
 * choice pick, OK, cancel) are forwarded to the view model, which publishes new state back to
 * these observers.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;
import java.util.List;

import rs.lib.DebugLog;
import rs.lib.calendar.Strings;
import rs.lib.touch.ListItem;
import rs.lib.util.Utils;
import yo.app.R;
import yo.host.ui.landscape.livedata.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.livedata.actionmode.BindingChoiceState;
import yo.host.ui.landscape.livedata.actionmode.state.BindingPropertyState;
import yo.lib.android.BaseFragment;
import yo.lib.android.view.PropertyView;

public class TopSectionFragment extends BaseFragment  {
    private PropertyView bindingProperty;
	private Button editButton;
    private View buttonsSection;
    /**
     * The open choice dialog, or null; applyBindingState uses it to decide whether to create,
     * update or close the dialog.
     */
    private AlertDialog dialog;
	private LandscapeOrganizerViewModel viewModel;
	/**
	 * Backs the open dialog and is updated in place to move the check mark; it is cleared together
	 * with dialog.
	 */
	private CheckedItemAdapter adapter;

    public TopSectionFragment() {
        setLogTag("TopSectionFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.landscape_organizer_top_section_fragment, container, false);
		// Scoped to the parent fragment, so sibling fragments under the same parent share this
		// view model instance.
		ViewModelProvider vmp = ViewModelProviders.of(getParentFragment());
		viewModel = vmp.get(LandscapeOrganizerViewModel.class);

		editButton = (Button)view.findViewById(R.id.edit);
		editButton.setOnClickListener(this::onEditClick);
		editButton.setText(Strings.get("Edit Landscape"));

		buttonsSection = view.findViewById(R.id.buttons_section);

		bindingProperty = view.findViewById(R.id.landscape_binding);
		int margin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
		bindingProperty.setTopBottomPadding(margin);
		bindingProperty.setTitle(Strings.get("Where to show the landscape?"));
		bindingProperty.setOnClickListener(this::onBindingClick);

		viewModel.getPropertyState().observe(this, state->this.onPropertyStateChanged(state));
		viewModel.getChoiceState().observe(this, state->this.onBindingStateChanged(state));

		// Requests the current binding state so that both observers receive initial values.
		viewModel.publishBindingState();

        return view;
    }

	private void onEditClick(View view) {
        DebugLog.logSevereFormatted("TopSectionFragment", "onEditCurrentLandscapeClick");
        viewModel.onEditClick();
	}

    private void onBindingClick(View view) {
        DebugLog.logSevereFormatted("TopSectionFragment", "onBindingPropClick");

        viewModel.onShowCamera();
    }

    private void onPropertyStateChanged(BindingPropertyState state) {
		applyPropertyState(state);
    }

	private void onBindingStateChanged(BindingChoiceState state) {
		applyBindingState(state);
	}

	private void applyPropertyState(BindingPropertyState state) {
		// When the state is not visible, the whole section is hidden and the binding row is left
		// untouched; otherwise the row shows only when geolocation is used.
		buttonsSection.setVisibility(state.visible ? View.VISIBLE : View.GONE);

		if (!state.visible) return;

		bindingProperty.setVisibility(state.useGeoLocation ? View.VISIBLE : View.GONE);
		bindingProperty.setSummary(state.title);
    }

    /**
     * Decision table: dialog open and animate false closes it and clears the fields; dialog open
     * and animate true only moves the check to state.page; no dialog and animate false does
     * nothing; no dialog and animate true builds a new dialog.
     */
    private void applyBindingState(BindingChoiceState state) {
        if (dialog != null && !state.animate) {
            dialog.dismiss();
            dialog = null;
            adapter = null;
            return;
        }
        if (dialog != null && state.animate) {
            adapter.selectItem(state.page);
            return;
        }
        if (!state.animate) {
            return;
        }
        Activity activity = getActivity();
        Utils.assertNotNull(activity, "activity null");


		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(Strings.get("Where to show the landscape?"));
		List<ListItem> list = buildChoices(state);
		adapter = new TopSectionFragment.CheckedItemAdapter(getActivity(), R.layout.checked_property_view_layout, list);

		// With keepPosition the dialog gets a custom view whose OK button calls onApplyClick;
		// without it the dialog shows only the list.
		if (state.keepPosition) {
        	View view = activity.getLayoutInflater().inflate(R.layout.bind_landscape_dialog_layout, null);
			b.setView(view);
			Button button = (Button)view.findViewById(R.id.ok);
			button.setText(Strings.get("OK"));
			button.setOnClickListener(this::onApplyClick);
		}

		// Picking a row reports its index to the view model and does not dismiss the dialog; the
		// resulting state comes back through applyBindingState and selectItem.
		b.setSingleChoiceItems(adapter, state.page, this::onChoiceSelected);
		AlertDialog dialog = b.create();
		// Cancelling clears both fields and the view model's pending action, so the next animate
		// state builds a fresh dialog.
		dialog.setOnCancelListener(this::onDialogCancel);
		this.dialog = dialog;
		dialog.show();

    }

    private void onApplyClick(View view) {
		viewModel.onShowGallery();
    }

    private void onChoiceSelected(DialogInterface dialog, int which) {
		viewModel.onPageChanged(which);
    }

    private void onDialogCancel(DialogInterface dialog) {
        this.dialog = null;
        adapter = null;
        viewModel.clearPendingAction();
    }

	/**
	 * Each title becomes an item whose id is its index as a string, checked only at state.page;
	 * e.g. three titles with page 2 give ids "0", "1" and "2", where only "2" is checked and only
	 * "1" carries the summary.
	 */
	private List<ListItem> buildChoices(BindingChoiceState state) {
		List<ListItem> choices = new ArrayList<>();

		final CharSequence[] items = state.titles;
		int selection = state.page;

		for(int i = 0; i < items.length; i++) {
			ListItem item = new ListItem(Integer.toString(i), items[i].toString());
			choices.add(item);
			if (i == 1) {
				item.summary = Strings.get("Keep the landscape while moving between cities");
			}
			item.checked = i == selection;
		}
		return choices;
	}

	/**
	 * Draws each ListItem with a title, an optional HTML summary and a radio button; the check
	 * comes from item.checked rather than from the list's own choice state.
	 */
	private static class CheckedItemAdapter extends ArrayAdapter<ListItem> {

		private final List<ListItem> items;

		public CheckedItemAdapter(Context context, int resource, List<ListItem> items) {
			super(context, resource, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.checked_property_view_layout, parent, false);
			}

			// Padding is applied on every call, so recycled views get the same margins as new
			// ones.
			int leftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_item_radio_left_margin);
			int rightMargin = getContext().getResources().getDimensionPixelSize(R.dimen.triple_content_margin);
			int topMargin = getContext().getResources().getDimensionPixelSize(R.dimen.half_content_margin);
			view.setPadding(leftMargin,topMargin,rightMargin,topMargin);

			ListItem item = getItem(position);
			TextView titleView = (TextView)view.findViewById(R.id.title);
			titleView.setText(item.title);
			// A null summary becomes an empty string for the HTML parse, and the summary view is
			// hidden when the summary is null or empty.
			String description = item.summary != null ? item.summary : "";

			TextView summaryView = (TextView)view.findViewById(R.id.summary);
			summaryView.setText(Html.fromHtml(description));
			summaryView.setVisibility(TextUtils.isEmpty(item.summary) ? View.GONE : View.VISIBLE);

			RadioButton radioButton = (RadioButton)view.findViewById(R.id.radio);
			radioButton.setChecked(item.checked);

			// The radio is neither clickable nor focusable, so taps reach the list row and its
			// selection listener.
			radioButton.setClickable(false);
			radioButton.setFocusable(false);

			view.setTag(item);
			return view;
		}

		/**
		 * Checks only the item at index and unchecks all the others, then redraws; e.g.
		 * selectItem(1) on three items leaves false, true, false, and an index outside the list
		 * unchecks every item.
		 */
		public void selectItem(int index) {
			for(int i = 0; i < items.size(); i++) {
				ListItem item = items.get(i);
				item.checked = index == i;
			}
			notifyDataSetChanged();
		}
	}

}
