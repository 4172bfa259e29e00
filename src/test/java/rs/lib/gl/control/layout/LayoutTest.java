package rs.lib.gl.control.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.gl.control.Control;
import rs.lib.gl.control.EventRouter;
import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.control.SkinnedButton;
import rs.lib.gl.sprite.Sprite;
import rs.lib.gl.util.DisplayUtil;
import rs.lib.texture.ColorQuad;
import rs.lib.texture.Platform;
import rs.lib.texture.TestRenderer;

/**
 * Layout containers on a GL stage: a frame validates what was invalidated, and the container's
 * layout places its children and sizes the container.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
    private TestRenderer renderer;
    private Stage stage;

    @Before
    public void setUp() {
        renderer = new TestRenderer() {
            @Override
            protected Stage createStage() {
                return new Platform(this);
            }
        };
        stage = renderer.stage;
        stage.setSize(400, 400);
        stage.getResourceManager().setOwner(new EventRouter() {
            @Override
            protected void onReset() {
            }
        });
    }

    @After
    public void tearDown() {
        renderer.dispose();
    }

    private Control box(float width, float height) {
        Control c = new Control();
        c.setSize(width, height);
        return c;
    }

    @Test
    public void lineCentersItsChildrenAcrossAndSizesToContent() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setGap(10);
        layout.setPadding(5);
        layout.setAlign(5);
        LayoutContainer container = new LayoutContainer(layout);
        Control a = box(20, 10);
        Control b = box(40, 30);
        container.addChild(a);
        container.addChild(b);
        stage.addChild(container);

        renderer.renderFrame();

        assertEquals(5, a.getX(), 0);
        assertEquals(15, a.getY(), 0);
        assertEquals(35, b.getX(), 0);
        assertEquals(5, b.getY(), 0);
        assertEquals(80, container.getWidth(), 0);
        assertEquals(40, container.getHeight(), 0);

        // a hidden child leaves no room, and the container shrinks on the next frame
        a.setVisible(false);
        container.invalidate();
        renderer.renderFrame();
        assertEquals(5, b.getX(), 0);
        assertEquals(50, container.getWidth(), 0);
    }

    @Test
    public void columnInAnExplicitSizeGoesToItsAnchor() {
        VerticalLayout layout = new VerticalLayout();
        layout.setAlign(9);
        LayoutContainer container = new LayoutContainer(layout);
        container.setSize(100, 200);
        Control a = box(20, 10);
        Control b = box(40, 30);
        container.addChild(a);
        container.addChild(b);
        stage.addChild(container);

        renderer.renderFrame();

        assertEquals(80, a.getX(), 0);
        assertEquals(160, a.getY(), 0);
        assertEquals(60, b.getX(), 0);
        assertEquals(170, b.getY(), 0);
        assertEquals(100, container.getWidth(), 0);
        assertEquals(200, container.getHeight(), 0);
    }

    @Test
    public void gridFillsColumnsRowByRow() {
        LayoutConfig grid = new LayoutConfig();
        grid.setColumns(2);
        grid.setItemSize(30);
        grid.setGap(2);
        LayoutContainer container = new LayoutContainer(grid);
        Control a = box(20, 10);
        Control b = box(20, 10);
        Control c = box(40, 10);
        container.addChild(a);
        container.addChild(b);
        container.addChild(c);
        stage.addChild(container);

        renderer.renderFrame();

        // cells are as wide as the widest child and at least itemSize high
        assertEquals(0, a.getX(), 0);
        assertEquals(42, b.getX(), 0);
        assertEquals(0, c.getX(), 0);
        assertEquals(32, c.getY(), 0);
        assertEquals(82, container.getWidth(), 0);
        assertEquals(62, container.getHeight(), 0);
    }

    @Test
    public void buttonWithAWidthGivenIsAsHighAsItsIconAndPaddings() {
        SkinnedButton button = new SkinnedButton();
        ColorQuad icon = new ColorQuad();
        icon.setSize(20, 30);
        button.setIcon(icon);
        button.setPaddingTop(4);
        button.setPaddingBottom(6);
        button.setWidth(100);
        stage.addChild(button);

        renderer.renderFrame();

        assertEquals(100, button.getWidth(), 0);
        assertTrue("height " + button.getHeight(), button.getHeight() >= 30 + 4 + 6);
    }

    @Test
    public void plainContainerMeasuresItsChildrenAsScaled() {
        DisplayObjectContainer box = new DisplayObjectContainer();
        Control control = new Control();
        control.setSize(10, 20);
        control.setX(100);
        control.setScaleX(2);
        control.setScaleY(2);
        box.addChild(control);
        // a sprite's own size already has its scale in it
        Sprite sprite = new Sprite(new DisplayObjectContainer());
        sprite.setWidth(40);
        sprite.setHeight(5);
        sprite.setScaleX(2);
        sprite.setScaleY(2);
        sprite.setY(40);
        box.addChild(sprite);
        assertEquals(120, DisplayUtil.INSTANCE.getWidth(box), 0);
        assertEquals(50, DisplayUtil.INSTANCE.getHeight(box), 0);
    }
}
