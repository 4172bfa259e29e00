/*
 * Tests the atlas and sprite tree loaders against files written here: a blank 32 by 16 PNG and a
 * FlatBuffers .bin of two frames and two symbols, both sharing one base path in a temp directory.
 * setUp starts SystemContext and BitmapManager and turns on BitmapLoadTask before the renderer is
 * made. run starts a task, pumps the main looper until it finishes and requires success. The tests
 * then check the texture, the frame rectangles, and the display tree built from the symbols.
 */
package rs.lib.gl.spritetree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.flatbuffers.FlatBufferBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rs.lib.SystemContext;
import rs.lib.bitmap.BitmapLoadTask;
import rs.lib.bitmap.BitmapManager;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.gl.spritetree.atlas.AtlasData;
import rs.lib.gl.spritetree.atlas.AtlasFrame;
import rs.lib.gl.spritetree.atlas.NodeData;
import rs.lib.gl.spritetree.atlas.SymbolData;
import rs.lib.l.task.Task2;
import rs.lib.texture.TestRenderer;
import rs.lib.texture.TexturedShape;

/**
 * An atlas .png with its FlatBuffers .bin, written here, read by the atlas and sprite tree loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AtlasFileTest {
    private TestRenderer renderer;
    private String path;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SystemContext.initialize(app);
        BitmapManager.init(app);
        // A static flag, set here before any load in these tests.
        BitmapLoadTask.enabled = true;
        renderer = new TestRenderer();

        File dir = Files.createTempDirectory("atlas").toFile();
        // The tasks take this path without an extension; the .png and .bin are written next to it
        // under the same name.
        path = new File(dir, "tree").getPath();
        // A blank ARGB image; only its 32 by 16 size is checked.
        ImageIO.write(new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB), "png", new File(path + ".png"));
        Files.write(new File(path + ".bin").toPath(), atlasBytes());
    }

    /**
     * Frames "a" and "b"; symbol "plane" holds frame a as body_mc and a "lamp" as light_mc, and
     * "lamp" holds frame b.
     */
    private static byte[] atlasBytes() {
        FlatBufferBuilder b = new FlatBufferBuilder();
        // Frame values are written as strings: "a" is at 0,0 and 16 by 8, and "b" at 16,0 and 4 by
        // 4, as the frame checks below confirm.
        int a = AtlasFrame.createAtlasFrame(b, b.createString("a"), b.createString("0"), b.createString("0"), b.createString("16"), b.createString("8"), 0, 0);
        int f = AtlasFrame.createAtlasFrame(b, b.createString("b"), b.createString("16"), b.createString("0"), b.createString("4"), b.createString("4"), 0, 0);
        // body_mc draws frame "a" with no symbol, at x 3 and y 4, with scale 1 and 1 and an alpha
        // of 1.
        int body = NodeData.createNodeData(b, b.createString("body_mc"), 0, b.createString("a"), 3, 4, 1, 1, 0, 1);
        // light_mc draws the "lamp" symbol instead of a frame, at x 10, scaled by 2, with alpha
        // 0.5.
        int light = NodeData.createNodeData(b, b.createString("light_mc"), b.createString("lamp"), 0, 10, 0, 2, 2, 0, 0.5f);
        int plane = SymbolData.createSymbolData(b, b.createString("plane"), SymbolData.createChildrenVector(b, new int[]{body, light}));
        int bulb = NodeData.createNodeData(b, b.createString("bulb_mc"), 0, b.createString("b"), 0, 0, 1, 1, 0, 1);
        int lamp = SymbolData.createSymbolData(b, b.createString("lamp"), SymbolData.createChildrenVector(b, new int[]{bulb}));
        // The last argument names "plane" as the symbol the tree's root is built from.
        int data = AtlasData.createAtlasData(b, AtlasData.createFramesVector(b, new int[]{a, f}), AtlasData.createSymbolsVector(b, new int[]{plane, lamp}), b.createString("plane"));
        AtlasData.finishAtlasDataBuffer(b, data);
        // Returns only the bytes the builder has written, from the start of the finished buffer.
        return b.sizedByteArray();
    }

    private static void run(Task2 task) throws InterruptedException {
        task.start();
        long end = System.currentTimeMillis() + 10000;
        while (!task.isFinished() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The message carries the task's error, so a failed load shows why.
        assertTrue("task finished with success, error=" + task.getError(), task.isSuccess());
    }

    @Test
    public void atlasFileIsReadIntoItsFrames() throws Exception {
        TextureAtlasLoadTask task = new TextureAtlasLoadTask(renderer, path, false);
        run(task);
        TextureAtlas atlas = task.getAtlas();
        assertEquals(32, atlas.getTexture().getWidth());
        assertEquals(16, atlas.getTexture().getHeight());
        // A loaded atlas texture is registered with this renderer's texture manager.
        assertTrue(renderer.getTextureManager().hasTexture(atlas.getTexture()));
        Rectangle b = atlas.getTexture("b").getFrame();
        // The exact text of Rectangle.toString is checked here, with float values.
        assertEquals("x=16.0, y=0.0, width=4.0, height=4.0", b.toString());
        assertEquals(16, atlas.getTexture("a").getFrame().getWidth(), 0);
        // An unknown frame name gives null rather than throwing.
        assertNull(atlas.getTexture("missing"));
    }

    @Test
    public void atlasOfAnotherImageFormatKeepsItsFrames() throws Exception {
        // only a png loads a texture; for another format the frames alone are read
        TextureAtlasLoadTask task = new TextureAtlasLoadTask(renderer, path, false);
        // Set before start; no tree.jpg is ever written, yet the task still succeeds.
        task.fileExtension = "jpg";
        run(task);
        TextureAtlas atlas = task.getAtlas();
        // No texture is made, but the frames from the .bin are still there.
        assertNull(atlas.getTexture());
        assertTrue(atlas.hasFrame("b"));
    }

    @Test
    public void spriteTreeBuildsItsSymbols() throws Exception {
        SpriteTreeAssetsTask task = new SpriteTreeAssetsTask(renderer, path, false);
        run(task);
        SpriteTree tree = task.getSpriteTree();
        DisplayObjectContainer root = tree.getRoot();
        // The root takes the name of the symbol named in the .bin.
        assertEquals("plane", root.name);
        TexturedShape body = (TexturedShape) root.getChildByName("body_mc");
        assertEquals(3, body.getX(), 0);
        assertEquals(4, body.getY(), 0);
        // The body's width comes from frame "a", which is 16 wide.
        assertEquals(16, body.getWidth(), 0);
        DisplayObjectContainer light = (DisplayObjectContainer) root.getChildByName("light_mc");
        assertEquals(2, light.getScaleX(), 0);
        assertEquals(0.5f, light.getAlpha(), 0);
        TexturedShape bulb = (TexturedShape) light.getChildByName("bulb_mc");
        // The nested symbol is built too: bulb_mc uses frame "b", which is 4 wide.
        assertEquals(4, bulb.getTexture().getFrame().getWidth(), 0);
        // each build is a new object
        assertNotSame(tree.buildDob("lamp"), tree.buildDob("lamp"));
        // The tree also gives the atlas frames by name.
        assertNotNull(tree.getTexture("a"));
    }
}
