/*
 * Wraps a content object and adds movement, mirroring and a size set by its owner. The world
 * position is stored beside the display position, and tick() advances from the stored values.
 * setFlipX mirrors only the content's scale and tells the onFlipX listeners.
 */
package rs.lib.gl.sprite;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.signal.Signal;

/**
 * A display object that moves: it wraps its content, is placed by its world position and moves
 * by its speeds (pixels per second) on each tick. Flipping mirrors the content only, so a flip
 * keeps the sprite's own scale and position.
 */
public class Sprite extends DisplayObjectContainer {
    /**
     * A free slot for the owner's data; nothing here reads it.
     */
    public Object data;
    public float xSpeed;
    public float ySpeed;
    public final Signal<Event> onFlipX = new Signal<>();
    private final DisplayObject content;
    private float worldX;
    private float worldY;
    private boolean flipX;
    private float width;
    private float height;

    public Sprite(DisplayObject content) {
        this.content = content;
        this.addChild(content);
    }

    public final DisplayObject getContent() {
        return this.content;
    }

    public final float getWorldX() {
        return this.worldX;
    }

    public final void setWorldX(float x) {
        // World and display x are set together here, but calling setX directly changes only the
        // display.
        this.worldX = x;
        this.setX(x);
    }

    public final float getWorldY() {
        return this.worldY;
    }

    public final void setWorldY(float y) {
        this.worldY = y;
        this.setY(y);
    }

    /**
     * Moves by the speeds for dt milliseconds.
     */
    public void tick(long dt) {
        // Example: xSpeed 120 with dt 16 moves the sprite 1.92 px.
        this.setWorldX(this.worldX + this.xSpeed * dt / 1000.0F);
        this.setWorldY(this.worldY + this.ySpeed * dt / 1000.0F);
    }

    public final boolean isFlipX() {
        return this.flipX;
    }

    public final void setFlipX(boolean value) {
        // The early return keeps a repeated call from flipping the content back and from
        // signalling again.
        if (this.flipX == value) return;
        this.flipX = value;
        // Negating keeps any scale the content already had, e.g. 0.5 becomes -0.5.
        this.content.setScaleX(-this.content.getScaleX());
        // Dispatched with a null event.
        this.onFlipX.dispatch(null);
    }

    /**
     * The width of the content, set by its owner, times the sprite's scale.
     */
    public final float getWidth() {
        // abs keeps the size positive while the sprite itself is mirrored by a negative scale.
        return Math.abs(this.width * this.getScaleX());
    }

    public final void setWidth(float width) {
        this.width = width;
    }

    /**
     * The height of the content, set by its owner, times the sprite's scale.
     */
    public final float getHeight() {
        return Math.abs(this.height * this.getScaleY());
    }

    public final void setHeight(float height) {
        this.height = height;
    }
}
