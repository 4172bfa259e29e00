/*
 * Edits a landscape's name, its description and photo credits (source, author, URL) and its
 * allow-publish flag, writing them into the manifest and its default view. Fields are filled from
 * the manifest when the view is created. When photo data loads, a thumbnail is shown, the menu is
 * chosen and the fields are enabled only for dirty data. Saving starts from the action button, the
 * forward or accept menu item, or back navigation through isBusy: saveFields validates and writes
 * the values, saveWithStoragePermission saves, and onSaveDone either finishes the host activity or
 * passes code 5 to the accept listener.
 */
package yo.skyeraser.ui.base;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import rs.lib.SystemContext;
import rs.lib.calendar.Strings;

import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.skyeraser.preview.PreviewThumbnails;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.log.EditTextUtils;

public class PropertiesFragment extends BaseSkyEraserFragment implements View.OnClickListener {
    private TextView nameView;
    private EditText wwwView;
    private TextView detailsView;
    private TextView descriptionView;
    private TextView authorView;
    private ImageView thumbView;
    private View thumbPlaceholder;
    private SwitchCompat legalNoteSwitch;
    private Button actionButton;
    /**
     * -1 means no menu is inflated until photo data has loaded.
     */
    private int menuRes = -1;
    /**
     * Set only by isBusy when a save on exit starts, so onSaveDone finishes the activity instead
     * of notifying the accept listener.
     */
    private boolean accepted;

    public PropertiesFragment() {
        super("PropertiesFragment");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.getSkyEraserActivity().analyticsEnabled) {
            SystemContext.getInstance().firebaseAnalytics.logEvent("dse_properties", new Bundle());
        }

        this.thumbView = (ImageView)view.findViewById(R.id.thumb_preview);
        this.thumbPlaceholder = view.findViewById(R.id.thumb_preview_placeholder);
        this.nameView = (TextView)view.findViewById(R.id.landscape_name);
        this.nameView.setHint(Strings.get("Landscape name"));
        ((TextView)view.findViewById(R.id.source_caption)).setText(Strings.get("Photo source"));
        this.authorView = (TextView)view.findViewById(R.id.author);
        this.authorView.setHint(Strings.get("Author"));
        this.detailsView = (TextView)view.findViewById(R.id.details);
        this.detailsView.setHint(Strings.get("Details"));
        this.wwwView = (EditText)view.findViewById(R.id.www);
        this.wwwView.setHint(Strings.get("www"));
        this.descriptionView = (TextView)view.findViewById(R.id.description);
        this.descriptionView.setHint(Strings.get("Description"));
        this.legalNoteSwitch = (SwitchCompat)view.findViewById(R.id.landscape_legal_note_switch);
        this.legalNoteSwitch.setText(Strings.get("I give my permission to include this landscape inside YoWindow collection"));
        this.legalNoteSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> PropertiesFragment.this.onPublishToggled(buttonView, isChecked));
        // The action button is looked up in the activity, not in this fragment's view.
        this.actionButton = (Button) getActivity().findViewById(R.id.button);
        this.actionButton.setText(Strings.getSave());
        // Requires the data holder to have photo data when the view is created.
        this.fillFields(this.getDataHolder().getPhotoData().landscapeInfo);
    }

    /**
     * Ignored without photo data; the manifest is written only when the switch differs from the
     * stored flag.
     */
    private void onPublishToggled(CompoundButton buttonView, boolean isChecked) {
        PhotoData photoData = this.getPhotoData();
        if (photoData == null) {
        } else {
            LandscapeManifest manifest = photoData.landscapeInfo.getManifest();
            if (isChecked != manifest.isAllowPublish()) {
                manifest.setAllowPublish(isChecked);
            }

        }
    }

    @Override
    public void onPhotoDataLoaded(PhotoData data) {
        super.onPhotoDataLoaded(data);
        int size = this.getResources().getDimensionPixelSize(R.dimen.preview_thumb_side);
        // The thumbnail is sized by the preview_thumb_side dimension and replaces the placeholder.
        Bitmap thumb = PreviewThumbnails.create(data, size);
        this.thumbView.setImageBitmap(thumb);
        this.thumbPlaceholder.setVisibility(View.GONE);
        this.thumbView.setVisibility(View.VISIBLE);
        this.applyPhotoData();
        this.onPhotoDataReceived(data);
        // The click listener is attached only after data loads, so taps on the button do nothing
        // before then.
        this.actionButton.setOnClickListener(this);
        LandscapeManifest manifest = data.landscapeInfo.getManifest();
        this.legalNoteSwitch.setChecked(manifest.isAllowPublish());
    }

    /**
     * New photos get the forward menu and existing ones the accept menu; the menu is invalidated
     * so onCreateOptionsMenu inflates the new choice.
     */
    private void applyPhotoData() {
        if (this.getPhotoData() != null) {
            if (this.getPhotoData().isNew()) {
                this.menuRes = R.menu.sky_eraser_forward;
            } else {
                this.menuRes = R.menu.sky_eraser_accept;
            }

            this.getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Fields are editable only when the photo data is dirty.
     */
    private void onPhotoDataReceived(PhotoData data) {
        boolean enabled = data.isDirty();
        this.nameView.setEnabled(enabled);
        this.descriptionView.setEnabled(enabled);
        this.legalNoteSwitch.setEnabled(enabled);
        this.authorView.setEnabled(enabled);
        this.wwwView.setEnabled(enabled);
        this.detailsView.setEnabled(enabled);
    }

    /**
     * An empty name gets an error marker. Other fields are set only when non-empty, so their hints
     * stay visible otherwise.
     */
    private void fillFields(LandscapeInfo info) {
        LandscapeManifest manifest = info.getManifest();
        LandscapeViewManifest view = manifest.getDefaultView();
        if (TextUtils.isEmpty(manifest.getName())) {
            EditTextUtils.showError((EditText) this.nameView);
        } else {
            this.nameView.setText(manifest.getName());
            EditTextUtils.clearError((EditText) this.nameView);
        }

        if (!TextUtils.isEmpty(view.getDescription())) {
            this.descriptionView.setText(view.getDescription());
        }

        if (!TextUtils.isEmpty(view.getPhotoSource())) {
            this.detailsView.setText(view.getPhotoSource());
        }

        if (!TextUtils.isEmpty(view.getPhotoAuthor())) {
            this.authorView.setText(view.getPhotoAuthor());
        }

        if (!TextUtils.isEmpty(view.getPhotoUrl())) {
            this.wwwView.setText(view.getPhotoUrl());
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates nothing until applyPhotoData has chosen a menu.
        if (this.menuRes > 0) {
            inflater.inflate(this.menuRes, menu);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.landscape_properties_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled;
        if (id == R.id.forward || id == R.id.accept) {
            this.notifySaveComplete();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Does nothing without photo data. Otherwise it toggles the soft keyboard, logs analytics and
     * writes the fields. It stops there if the name is empty; else it saves, asking for a
     * permission rationale only for an existing photo.
     */
    private void notifySaveComplete() {
        PhotoData photoData = this.getPhotoData();
        if (photoData == null) {
        } else {
            InputMethodManager im = (InputMethodManager) getActivity().getSystemService("input_method");
            im.toggleSoftInput(1, 0);
            if (this.getSkyEraserActivity().analyticsEnabled) {
                SystemContext.getInstance().firebaseAnalytics.logEvent("dse_landscape_made", new Bundle());
            }

            LandscapeInfo landscapeInfo = this.getDataHolder().getPhotoData().landscapeInfo;
            Bundle bundle = new Bundle();
            // The result is "sky" when the default view wants a sky and "sky skipped" otherwise.
            bundle.putString("result", landscapeInfo.getManifest().getDefaultView().wantSky() ? "sky" : "sky skipped");
            SystemContext.getInstance().firebaseAnalytics.logEvent("sky_eraser_result_sky", bundle);
            if (!this.saveFields(landscapeInfo)) {
            } else {
                boolean needRationale = !photoData.isNew();
                this.saveWithStoragePermission(needRationale);
            }
        }
    }

    @Override
    protected void onSaveDone() {
        // A save started by back navigation finishes the activity, with the result when
        // finish-on-exit is set and with code 5 otherwise. Any other save passes code 5 to the
        // accept listener.
        if (this.isSaveOnExit() && this.accepted) {
            if (this.isFinishOnExit()) {
                this.getHostActivity().finishWithResult();
            } else {
                this.getHostActivity().finishWithCode(5);
            }
        } else {
            this.getAcceptListener().onAccept(5);
        }

        super.onSaveDone();
    }

    /**
     * The name is written to the manifest before it is checked, so an empty name is stored even
     * though false is returned. The name is not trimmed; the other fields are trimmed, and a null
     * text becomes "".
     */
    private boolean saveFields(LandscapeInfo info) {
        String name = this.nameView.getText().toString();
        LandscapeManifest manifest = info.getManifest();
        LandscapeViewManifest view = manifest.getDefaultView();
        this.checkChanged(manifest.getName(), name);
        manifest.setName(name);
        if (TextUtils.isEmpty(name)) {
            this.nameView.setError(Strings.get("Landscape name"));
            this.nameView.requestFocusFromTouch();
            return false;
        }

        String description = this.descriptionView.getText() == null ? "" : this.descriptionView.getText().toString().trim();
        this.checkChanged(view.getDescription(), description);
        view.setDescription(description);
        String details = this.detailsView.getText() == null ? "" : this.detailsView.getText().toString().trim();
        this.checkChanged(view.getPhotoSource(), details);
        view.setPhotoSource(details);
        String author = this.authorView.getText() == null ? "" : this.authorView.getText().toString().trim();
        this.checkChanged(view.getPhotoAuthor(), author);
        view.setPhotoAuthor(author);
        String www = this.wwwView.getText() == null ? "" : this.wwwView.getText().toString().trim();
        this.checkChanged(view.getPhotoUrl(), www);
        view.setPhotoUrl(www);
        return true;
    }

    /**
     * Once the landscape is marked updated it stays so for later fields. The comparison ignores
     * case, so "Alps" to "ALPS" is not a change, while a null old value always counts as one.
     */
    private void checkChanged(String oldValue, String newValue) {
        if (!this.getLandscapeUpdated()) {
            boolean changed = !newValue.equalsIgnoreCase(oldValue);
            this.setLandscapeUpdated(changed);
        }
    }

    /**
     * Returns true to keep the screen open while a save on exit runs or when the name is invalid.
     * It returns false for new or clean photo data, and for a valid but unchanged landscape.
     */
    @Override
    public boolean isBusy() {
        if (super.isBusy()) {
            return true;
        } else if (this.getPhotoData() != null && !this.getPhotoData().isNew()) {
            if (!this.getPhotoData().isDirty()) {
                return false;
            } else {
                boolean success = this.saveFields(this.getDataHolder().getPhotoData().landscapeInfo);
                // Example: save on exit is on, the fields are valid and the author was edited, so
                // a save starts and back is consumed. With an empty name, success is false and
                // true is returned, keeping the user here.
                if (this.isSaveOnExit() && success && this.getLandscapeUpdated()) {
                    this.accepted = true;
                    this.saveWithStoragePermission(true);
                    return true;
                } else {
                    return !success;
                }
            }
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    protected String getTitle() {
        return Strings.get("Properties");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button) {
            this.notifySaveComplete();
        }

    }

    @Override
    public boolean canSaveLandscape() {
        return true;
    }

    @Override
    protected boolean shouldShowSystemUi() {
        return false;
    }
}
