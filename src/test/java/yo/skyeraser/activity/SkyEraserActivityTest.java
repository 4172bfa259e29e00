package yo.skyeraser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import localserver.LocalServer;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.skyeraser.core.DrawingView;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.stream.ContentStreamOpener;
import yo.skyeraser.thumbnail.LandscapeInfoReader;
import yo.skyeraser.ui.view.PreviewPhotoView;

/**
 * The sky eraser, opened as the organizer opens it for a picked photo, walks a new photo
 * landscape through rotation, the choice to erase the sky, the eraser, the horizon and the
 * properties, and saves it among the user's landscapes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class SkyEraserActivityTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.load();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void makesALandscapeFromAPhoto() throws Exception {
		// larger than the sky eraser works on (2048): it shows the photo at half size
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "meadow.jpg");
		ImageIO.write(new BufferedImage(3000, 1000, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "yo.app.fileprovider", photo);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkyEraserActivity.class)
				.setAction(SkyEraserActivity.ACTION_OPEN_NEW_PHOTO).setData(uri)
				.putExtra("param_remove_source", false).putExtra("discovery", false).putExtra("extra_is_camera_photo", false);
		SkyEraserActivity activity = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup().get();

		step(activity, "RotateFragment");
		activity.findViewById(R.id.button).performClick();
		step(activity, "EraseChoiceFragment");
		current(activity).getView().findViewById(R.id.next).performClick();
		step(activity, "EditorFragment");
		View editor = current(activity).getView();
		View wand = editor.findViewById(R.id.magicWandMode);
		wand.performClick();
		assertTrue("the magic wand is on", wand.isSelected());
		editor.findViewById(R.id.yellowPenButton).performClick();
		editor.findViewById(R.id.closeSeekBar).performClick();
		assertNotNull("the marker bar closed back to the main bar", editor.findViewById(R.id.smartEraserButton));
		// select the sky, erase it, then set the horizon
		editor.findViewById(R.id.yellowPenButton).performClick();
		DrawingView drawing = editor.findViewById(R.id.drawing);
		touch(drawing, MotionEvent.ACTION_DOWN, 0.5f, MotionEvent.ACTION_UP, 0.5f);
		TestHost.idleUntil(activity.getPhotoData()::hasMask);
		editor.findViewById(R.id.penButton).performClick();
		touch(drawing, MotionEvent.ACTION_DOWN, 0.3f, MotionEvent.ACTION_MOVE, 0.5f, MotionEvent.ACTION_UP, 0.7f);
		editor.findViewById(R.id.button).performClick();
		step(activity, "PreviewFragment");
		PreviewPhotoView horizon = current(activity).getView().findViewById(R.id.preview_view);
		current(activity).getView().findViewById(R.id.button).performClick();
		step(activity, "PropertiesFragment");
		assertEquals("Properties", activity.getSupportActionBar().getTitle().toString());
		shadowOf(activity).clickMenuItem(R.id.forward);
		TestHost.idleUntil(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertTrue(result.getBooleanExtra("param_landscape_updated", false));
		// what the organizer reads to reload My landscapes after an edit from the action mode
		assertTrue(result.getBooleanExtra("extra_has_changes", false));
		File saved = new File(result.getData().getPath());
		assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "landscapes/my"), saved.getParentFile());
		List<String> entries = new ArrayList<>();
		try (ZipFile zip = new ZipFile(saved)) {
			zip.stream().forEach(e -> entries.add(e.getName()));
		}
		assertTrue(entries.toString(), entries.containsAll(Arrays.asList("landscape.ywlj", "photo.jpg", "mask.png")));
		// the horizon is saved in the photo's pixels: the level set on the half-size photo, times 2
		int savedLevel = new LandscapeInfoReader().read(new ContentStreamOpener(activity), Uri.fromFile(saved)).getManifest().getDefaultView().getHorizonLevel();
		assertTrue(savedLevel > 0);
		assertEquals((int) (horizon.getHorizonLevel() * 2), savedLevel);

		// edited again as the organizer's selected landscape (code 8) and saved: it stays, and the organizer closes on it
		Intent open = new Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity.class).putExtra("selectedLandscapeId", result.getData().toString());
		LandscapeOrganizerActivity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, open).setup().get();
		TestHost.idleUntil(() -> organizer.findViewById(R.id.edit) != null && organizer.findViewById(R.id.edit).isShown());
		organizer.findViewById(R.id.edit).performClick();
		shadowOf(organizer).receiveResult(shadowOf(organizer).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
		TestHost.idleUntil(organizer::isFinishing);
		assertEquals(result.getData().toString(), shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId"));
		assertTrue(saved.exists());

		// the edited landscape, kept in the saved state while the sky eraser is in the background
		anEditedLandscapeStaysItselfAcrossTheSavedState();
		aSavedLandscapeWithoutAMaskOpensWithItsPhoto();
	}

	/** A landscape of My landscapes saved with a photo but no mask, opened for editing. */
	private static void aSavedLandscapeWithoutAMaskOpensWithItsPhoto() throws Exception {
		File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "landscapes/my/field.yla");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(saved))) {
			zip.putNextEntry(new ZipEntry(LandscapeInfo.PHOTO_FILE_NAME));
			ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "jpg", zip);
		}
		LandscapeInfo info = new LandscapeInfo(LandscapeInfo.FILE_SCHEME_PREFIX + saved.getAbsolutePath());
		LandscapeManifest manifest = new LandscapeManifest();
		manifest.setType(LandscapeInfo.TYPE_PICTURE);
		manifest.setName("field");
		info.setManifest(manifest);
		LandscapeInfoCollection.geti().put(info);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkyEraserActivity.class).setAction(SkyEraserActivity.ACTION_OPEN_LANDSCAPE).setData(info.getUri());
		SkyEraserActivity activity = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup().get();
		step(activity, "SelectActionFragment");
		TestHost.idleUntil(() -> !activity.getProgressView().isShown());
		assertEquals(600, activity.getPhotoData().photoWidth);
		assertEquals(400, activity.getPhotoData().photoHeight);
		assertFalse(activity.getPhotoData().hasMask());
	}

	/** A landscape of My landscapes opened for editing, as the activity keeps it in its saved state. */
	private static void anEditedLandscapeStaysItselfAcrossTheSavedState() {
		LandscapeInfo info = new LandscapeInfo("content://yo.app.landscapes/my/sunset.yla");
		LandscapeManifest manifest = new LandscapeManifest();
		manifest.setType(LandscapeInfo.TYPE_PICTURE);
		manifest.setName("sunset");
		info.setManifest(manifest);
		PhotoData photo = PhotoData.fromLandscape(info);
		photo.photoWidth = 1500;
		photo.photoHeight = 500;
		Parcel parcel = Parcel.obtain();
		photo.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		PhotoData restored = PhotoData.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// else the save writes it as a new landscape of the gallery
		assertTrue(restored.hasLandscapeSource());
		assertEquals(info.getUri(), restored.getLandscapeUri());
		assertEquals(1500, restored.photoWidth);
		assertEquals(500, restored.photoHeight);
	}

	/** Touches the view at each action's x (a fraction of its width), half way down. */
	private static void touch(View view, Object... actionsAndX) {
		for (int i = 0; i < actionsAndX.length; i += 2) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, (int) actionsAndX[i], view.getWidth() * (float) actionsAndX[i + 1], view.getHeight() / 2f, 0));
		}
	}

	private static Fragment current(SkyEraserActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
	}

	private static void step(SkyEraserActivity activity, String name) throws InterruptedException {
		TestHost.idleUntil(() -> current(activity) != null && current(activity).getClass().getSimpleName().equals(name) && current(activity).getView() != null);
		assertEquals(name, current(activity).getClass().getSimpleName());
	}
}
