package yo.skyeraser.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.DebugLog;
import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.skyeraser.core.LandscapeFileResolver;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.SaveLandscapeTask;
import yo.skyeraser.data.LandscapeActions;
import yo.skyeraser.ui.base.AcceptListener;
import yo.skyeraser.ui.base.BaseSkyEraserFragment;
import yo.skyeraser.ui.base.BooleanSettingListener;
import yo.skyeraser.ui.base.FlagStore;
import yo.skyeraser.ui.fragment.FragmentNavigator;
import yo.skyeraser.ui.view.ProgressView;

/**
 * The sky eraser: makes a photo landscape from a new photo (ACTION_OPEN_NEW_PHOTO), edits a saved
 * one (ACTION_OPEN_LANDSCAPE) or its properties (ACTION_OPEN_PROPERTIES). The intent's data is the
 * photo or landscape uri; its extras are the boolean settings the fragments read and write, and go
 * back with the result.
 */
public class SkyEraserActivity extends AppCompatActivity implements AcceptListener, FlagStore, LandscapeActions, BooleanSettingListener {
    public static final String ACTION_OPEN_NEW_PHOTO = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO";
    public static final String ACTION_OPEN_LANDSCAPE = "yo.skyeraser.activity.ACTION_OPEN_LANDSCAPE";
    public static final String ACTION_OPEN_PROPERTIES = "yo.skyeraser.activity.ACTION_OPEN_PROPERTIES";

    /** Largest side of the photo the editor works on. */
    private static final int MAX_PHOTO_SIZE = 2048;

    public boolean analyticsEnabled;
    public boolean discoveryMode;

    private ProgressView progressView;
    private PhotoData photoData;
    private LandscapeFileResolver fileResolver;
    private Bundle settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sky_eraser_activity);
        progressView = findViewById(R.id.progress_view);
        fileResolver = new LandscapeFileResolver(this);

        Intent intent = getIntent();
        settings = new Bundle();
        if (intent.getExtras() != null) {
            settings.putAll(intent.getExtras());
        }
        discoveryMode = settings.getBoolean("discovery", false);

        if (savedInstanceState != null) {
            photoData = savedInstanceState.getParcelable("photo_data");
            settings = savedInstanceState.getBundle("settings");
            return;
        }
        photoData = createPhotoData(intent);
        if (photoData == null) {
            DebugLog.logSevereTagged("SkyEraserActivity", "onCreate: nothing to edit, " + intent);
            finishWithCode(RESULT_CANCELED);
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        String action = intent.getAction();
        if (ACTION_OPEN_NEW_PHOTO.equals(action)) {
            FragmentNavigator.showCropEditor(manager, true, true, true, false);
        } else if (ACTION_OPEN_PROPERTIES.equals(action)) {
            FragmentNavigator.showColorFragment(manager, true, true);
        } else {
            FragmentNavigator.showOnboarding(manager, true, true);
        }
    }

    private PhotoData createPhotoData(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) return null;
        if (ACTION_OPEN_NEW_PHOTO.equals(intent.getAction())) {
            String name = "photo_" + System.currentTimeMillis();
            LandscapeInfo info = new LandscapeInfo(LandscapeInfo.FILE_SCHEME_PREFIX + fileResolver.resolve(name, 1).getAbsolutePath());
            // not saved yet: the save writes its file and sets the path (a path here would be
            // taken for an earlier file of it and removed after the save)
            info.setLocalPath(null);
            LandscapeManifest manifest = new LandscapeManifest();
            manifest.setType(LandscapeInfo.TYPE_PICTURE);
            manifest.setName(name);
            info.setManifest(manifest);
            return new PhotoData(info, uri);
        }
        LandscapeInfo info = LandscapeInfoCollection.geti().get(uri.toString());
        return info == null ? null : PhotoData.fromLandscape(info);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photo_data", photoData);
        outState.putBundle("settings", settings);
    }

    /** The shown fragment may keep the back press (a discard dialog, a save on exit, progress). */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
        if (fragment instanceof BaseSkyEraserFragment && ((BaseSkyEraserFragment) fragment).isBusy()) {
            return;
        }
        super.onBackPressed();
    }

    public ProgressView getProgressView() {
        return progressView;
    }

    @Override
    public PhotoData getPhotoData() {
        return photoData;
    }

    @Override
    public LandscapeFileResolver getFileResolver() {
        return fileResolver;
    }

    /**
     * Loads the photo (and the mask of a saved landscape) in the background when its bitmaps are
     * missing; the callback runs on the main thread.
     */
    @Override
    public void requestPhotoData(int requestId, boolean canSave, PhotoDataCallback callback) {
        photoData.setSaveable(canSave);
        if (!photoData.isBitmapsRecycled() && photoData.thumbnail != null) {
            callback.onPhotoDataReady(photoData);
            return;
        }
        PhotoData data = photoData;
        new Thread(() -> {
            try {
                loadBitmaps(data);
            } catch (IOException e) {
                DebugLog.logSevereTagged("SkyEraserActivity", "requestPhotoData: " + e);
            }
            runOnUiThread(() -> callback.onPhotoDataReady(data));
        }, "SkyEraserPhotoLoad").start();
    }

    private void loadBitmaps(PhotoData data) throws IOException {
        if (data.sourceUri != null) {
            data.thumbnail = decode(data.sourceUri, null, data);
        } else {
            data.thumbnail = decode(data.getLandscapeUri(), LandscapeInfo.PHOTO_FILE_NAME, data);
            data.maskBitmap = decode(data.getLandscapeUri(), LandscapeInfo.MASK_FILE_NAME, null);
            data.setHasMask(data.maskBitmap != null);
        }
        if (data.thumbnail != null) {
            data.photoWidth = data.thumbnail.getWidth();
            data.photoHeight = data.thumbnail.getHeight();
        }
    }

    /**
     * Decodes the image at uri, or the zip entry of that name in it (null when there is none), at
     * most MAX_PHOTO_SIZE; the sample size it used goes into photo, when given.
     */
    private Bitmap decode(Uri uri, String entryName, PhotoData photo) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = open(uri, entryName)) {
            if (in == null) return null;
            BitmapFactory.decodeStream(in, null, options);
        }
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_PHOTO_SIZE) {
            sampleSize *= 2;
        }
        if (photo != null) photo.sampleSize = sampleSize;
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inMutable = true;
        try (InputStream in = open(uri, entryName)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private InputStream open(Uri uri, String entryName) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null || entryName == null) return in;
        ZipInputStream zin = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
            if (entryName.equals(entry.getName())) return zin;
        }
        zin.close();
        return null;
    }

    @Override
    public void save(LandscapeFileResolver.OnAcceptListener callback) {
        new SaveLandscapeTask(this, photoData, callback).execute();
    }

    /**
     * A new photo goes on from each accepted step to the next: rotation (10), the choice to erase
     * the sky (8), the erased sky (3), the horizon level (2) or crop (1), then the properties,
     * whose save (5) ends the editing. When editing a saved landscape, an accepted step leads back
     * to the first screen of the editor.
     */
    @Override
    public void onAccept(int step) {
        FragmentManager manager = getSupportFragmentManager();
        if (photoData.isNew()) {
            switch (step) {
                case 10:
                    openStep(3);
                    return;
                case 8:
                    FragmentNavigator.showStarterFragment(manager, true, false);
                    return;
                case 3:
                    FragmentNavigator.showPreviewFragment(manager, false);
                    return;
                case 1:
                case 2:
                    FragmentNavigator.showFinalFragment(manager, false);
                    return;
                case 5:
                    finishWithResult();
                    return;
            }
        }
        FragmentNavigator.popToFirstFragment(manager);
    }

    @Override
    public void openStep(int step) {
        FragmentManager manager = getSupportFragmentManager();
        switch (step) {
            case 1:
                FragmentNavigator.showCropEditor(manager, false, true, true, false);
                break;
            case 2:
                FragmentNavigator.showHorizonEditor(manager, false, true, true);
                break;
            case 3:
                FragmentNavigator.showEditorFragment(manager, true);
                break;
            case 5:
                FragmentNavigator.showColorFragment(manager, true, false);
                break;
            default:
                DebugLog.logSevereTagged("SkyEraserActivity", "openStep: unknown step " + step);
        }
    }

    @Override
    public void finishEditing() {
        finishWithResult();
    }

    @Override
    public void finishWithResult() {
        finishWithCode(RESULT_OK);
    }

    @Override
    public void finishWithCode(int resultCode) {
        Intent data = new Intent();
        data.putExtras(settings);
        data.putExtra("extra_has_changes", settings.getBoolean("param_landscape_updated", false));
        if (photoData != null && photoData.landscapeInfo != null) {
            data.setData(Uri.parse(photoData.landscapeInfo.getId()));
        }
        setResult(resultCode, data);
        finish();
    }

    @Override
    public boolean get(String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    @Override
    public void set(String key, boolean value) {
        settings.putBoolean(key, value);
    }
}
