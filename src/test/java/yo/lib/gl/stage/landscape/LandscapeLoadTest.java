/*
 * Loads landscapes through LandscapeLoadTaskFactory and YoStageLandscapeSelectTask, against a
 * stage built as in the other stage tests. makePhotoLandscape writes a small photo, a mask and a
 * manifest into a temporary folder whose absolute path serves as the id. The load test checks the
 * landscape and its registered info, then sets it on the stage, draws it and checks the masked
 * photo's pixels. The other tests cover manifest reading and ids that must fail.
 */
package yo.lib.gl.stage.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import rs.lib.SystemContext;
import rs.lib.bitmap.BitmapLoadTask;
import rs.lib.bitmap.BitmapManager;
import rs.lib.l.task.Task2;
import rs.lib.texture.Platform;
import rs.lib.texture.TestRenderer;

import yo.lib.gl.stage.TestStage;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.photo.PhotoLand;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * Landscapes load by their id: a photo landscape from the files of its folder, an id that is not
 * known fails. Native graphics, so that the mask really cuts the photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeLoadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private TestRenderer renderer;
	private YoStage stage;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// native graphics set up their buffer classes on this thread, before the loaders' threads use them
		android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888).copyPixelsToBuffer(IntBuffer.allocate(1));
		SystemContext.initialize(app);
		BitmapManager.init(app);
		BitmapLoadTask.enabled = true;
		renderer = TestStage.createRenderer();
		Platform glStage = (Platform) renderer.stage;
		Location location = TestStage.selectLondon();
		MomentModel momentModel = new MomentModel(location, "test");
		// The moment model is applied once before the stage is built; here it is not enabled.
		momentModel.apply();
		stage = new YoStage(momentModel, renderer, null);
		stage.init();
		// The texture load is started and awaited first; the stage is attached and sized only
		// after it.
		run(stage.getTextureController().requestLoadTask());
		glStage.addChild(stage);
		stage.setSize(800, 600);
	}

	@After
	public void tearDown() {
		renderer.dispose();
	}

	/**
	 * Starts the task, then runs main-looper work every 5 ms for up to ten seconds. Only
	 * completion is asserted, not success, so tests can examine a failed task.
	 */
	private static void run(Task2 task) throws InterruptedException {
		task.start();
		long end = System.currentTimeMillis() + 10000;
		while (!task.isFinished() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue("task finished", task.isFinished());
	}

	/**
	 * A 40x30 photo; the mask is opaque over the sky, the top 10 rows.
	 */
	private File makePhotoLandscape() throws Exception {
		// The folder name holds a space, so the path given as the id holds one too.
		File dir = folder.newFolder("my landscape");
		BufferedImage photo = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		BufferedImage mask = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 30; y++) {
			for (int x = 0; x < 40; x++) {
				// Photo and mask are both 40 x 30. Rows 0 to 9 are opaque in the mask and rows 10
				// to 29 fully transparent, matching horizonLevel 10 in the manifest. The photo is
				// JPEG, which keeps no alpha, and the mask is PNG so that it keeps its alpha.
				photo.setRGB(x, y, y < 10 ? 0x3366cc : 0x33aa33);
				mask.setRGB(x, y, y < 10 ? 0xff000000 : 0);
			}
		}
		ImageIO.write(photo, "jpg", new File(dir, LandscapeInfo.PHOTO_FILE_NAME));
		ImageIO.write(mask, "png", new File(dir, LandscapeInfo.MASK_FILE_NAME));
		try (FileOutputStream out = new FileOutputStream(new File(dir, LandscapeInfo.MANIFEST_FILE_NAME))) {
			out.write("{\"type\":\"picture\",\"name\":\"Meadow\",\"horizonLevel\":10}".getBytes(StandardCharsets.UTF_8));
		}
		return dir;
	}

	@Test
	public void photoLandscapeLoadsFromItsFiles() throws Exception {
		File dir = makePhotoLandscape();
		LandscapeLoadTask task = LandscapeLoadTaskFactory.build(stage, dir.getAbsolutePath());
		run(task);
		// The error goes into the message, so a failed load shows its cause.
		assertTrue("error=" + task.getError(), task.isSuccess());
		assertTrue(task.landscape instanceof PhotoLandscape);
		LandscapeInfo info = task.landscape.info;
		assertEquals("Meadow", info.getManifest().getName());
		assertEquals(dir.getAbsolutePath(), info.getLocalPath());
		// Loading registers the info in LandscapeInfoCollection under its id, and the very same
		// object comes back from it.
		assertSame(info, LandscapeInfoCollection.geti().get(info.getId()));

		stage.setLandscape(task.landscape);
		// Posted work runs and a frame is drawn before the land is inspected.
		shadowOf(Looper.getMainLooper()).idle();
		renderer.renderFrame();
		PhotoLand land = ((PhotoLandscapeView) task.landscape.getView()).getPhotoLand();
		assertTrue(land.isContentInstalled());
		assertEquals(40, land.getWidth());
		assertEquals(30, land.getHeight());
		assertEquals(10, land.getSkyHorizonLevel());
		assertNotNull(land.getMaskBitmap8());
		// the sky is cut out of the photo by the mask, and the first row is cleared
		int[] pixels = ((IntBuffer) land.getPhotoSprite().getTexture().getBaseTexture().getPixelBuffer().getBuffer()).array();
		// The pixel buffer is row-major and 40 wide, so the index is y * 40 + x, and >>> 24 takes
		// the alpha unsigned. Index 220 is row 5, column 20, inside the masked sky, so its alpha
		// is 0. Index 20 is column 20 of row 0. Index 820 is row 20, column 20, below the horizon,
		// so its alpha is 0xff.
		assertEquals(0, pixels[5 * 40 + 20] >>> 24);
		assertEquals(0, pixels[20] >>> 24);
		assertEquals(0xff, pixels[20 * 40 + 20] >>> 24);
	}

	@Test
	public void olderManifestKeepsItsNoSkyChoice() throws Exception {
		// manifests written before "wantSky" name the choice "hasSky"
		LandscapeManifest manifest = new LandscapeManifest();
		// When both keys are present, wantSky decides. Reading into the same manifest again
		// replaces the earlier choice.
		manifest.readJson(new JSONObject("{\"type\":\"picture\",\"name\":\"Meadow\",\"hasSky\":false}"));
		assertFalse(manifest.getDefaultView().wantSky());
		manifest.readJson(new JSONObject("{\"type\":\"picture\",\"name\":\"Meadow\",\"hasSky\":false,\"wantSky\":true}"));
		assertTrue(manifest.getDefaultView().wantSky());
	}

	@Test
	public void unknownLandscapeIdFails() throws Exception {
		LandscapeLoadTask task = LandscapeLoadTaskFactory.build(stage, "com.yowindow.nowhere");
		// run asserts only that the task ended, so the failure can be checked here: an error is
		// set and no landscape is built.
		run(task);
		assertFalse(task.isSuccess());
		assertNotNull(task.getError());
		assertNull(task.landscape);

		YoStageLandscapeSelectTask select = new YoStageLandscapeSelectTask(stage, "com.yowindow.nowhere");
		run(select);
		assertFalse(select.isSuccess());
		// The select task fails the same way and leaves the stage without a landscape, since setUp
		// never set one.
		assertNull(stage.getLandscape());

		try {
			// build itself refuses ID_RANDOM with an IllegalArgumentException, before any task
			// exists. The message is compared exactly.
			LandscapeLoadTaskFactory.build(stage, LandscapeInfo.ID_RANDOM);
			fail("an unresolved id must not load");
		}
		catch (IllegalArgumentException e) {
			assertEquals("unexpected landscape id", e.getMessage());
		}
	}
}
