/*
 * Lays a string out as one textured glyph shape per drawn character, using font metrics that the
 * TextRenderer provides for the current style. Setters for text, style, spacing, width and line
 * limit only mark the layout dirty; layoutText runs later from doUpdateTransform or from the width
 * and height getters. measureLine finds each line's character range, trimming spaces and wrapping
 * at maxWidth, and layoutText then reuses or creates glyph shapes in glyphLayer, hides leftovers,
 * applies alignment and records the text size. updateShadow mirrors the visible glyphs into a
 * container placed at child index 0 whenever transformDirty is set.
 */
package rs.lib.texture.text;

import java.util.Vector;

import rs.lib.DebugLog;
import rs.lib.calendar.Strings;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.stage.text.Canvas2;
import rs.lib.stage.text.TextFormat;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.color2.ColorTransform;
import rs.lib.signal.Signal;
import rs.lib.texture.Platform;
import rs.lib.texture.TexturedShape;
import rs.lib.texture.TextureRegion;
import rs.lib.util.CharUtils;
import rs.lib.util.Utils;

public class TextField extends DisplayObjectContainer {

    /**
     * Assigning this field directly skips invalidate; setStyle marks the layout dirty.
     */
    public TextFormat style;

    /**
     * Dispatched when the measured width or height changes, but only when the signal is non-null.
     */
    private Signal changedSignal;
    /**
     * Shadow display object created on demand, added at the beginning of own display list
     */
    private DisplayObjectContainer shadowContainer;
    private String text;
    /**
     * True while the glyph layout is stale; cleared after layoutText runs.
     */
    private boolean textDirty;
    private EventListener<Event> styleListener =(event)->{
        onStyleChanged(event);
    };
    /**
     * -1 and 0 keep lines as laid out from x 0; 2 shifts each line left by its full width, and any
     * other value shifts it by half.
     */
    public int alignment = -1;
    /**
     * Pool of glyph shapes reused across layouts; entries past the current text are hidden, not
     * removed.
     */
    private final Vector<TexturedShape> glyphs = new Vector<TexturedShape>();
    /**
     * Index into glyphs of each line's first glyph; with alignment set, one extra end index is
     * appended.
     */
    private final Vector<Integer> lineStarts = new Vector<Integer>();
    private final Vector<Float> lineWidths = new Vector();
    /**
     * Set when layout or the shadow transform changes, so updateShadow runs on the next transform
     * update.
     */
    protected boolean transformDirty = false;
    private final Vector<TexturedShape> shadowGlyphs = new Vector<TexturedShape>();
    private ColorTransform shadowTransform = null;
    /**
     * Reused output of measureLine, holding the half-open character range of the current line.
     */
    private final LineRange lineRange = new LineRange();
    /**
     * Calculated and auto set text metrics
     */
    protected float textWidth = 0;
    protected float textHeight = 0;
    /**
     * NaN turns wrapping off.
     */
    private float maxWidth = Float.NaN;
    /**
     * -1 means no line limit.
     */
    private int maxLines = -1;
    private float letterSpacing = 0;
    /**
     * Override filtering value for glyphs
     */
    protected int filtering = -1;
    private int layoutMode = 0;
    /**
     * Shared with every glyph; indices 4 to 6 hold the red, green and blue multipliers in the
     * range 0 to 1.
     */
    protected final float[] colorTransform = new float[] {0, 0, 0, 1, 1, 1, 1, 0};
    private TextDebugger debugHelper = null;
    private TextRenderer context;
    private final DisplayObjectContainer glyphLayer;


    public TextField(TextFormat style) {
        this(Platform.Companion.getCurrentStage().getCanvas(), style);
    }

    public TextField(Canvas2 context, TextFormat style) {
        this(context, "", style);
    }

    public TextField(Canvas2 context, String text, TextFormat style) {
        if (style == null) {
            throw new RuntimeException("style is null");
        }

        // The canvas must be a TextRenderer, otherwise this cast throws ClassCastException.
        this.context = (TextRenderer)context;
        myUpdateIsEnable = true;
        glyphLayer = new DisplayObjectContainer();
        // glyphLayer is the first child; the shadow container is later inserted ahead of it at
        // index 0.
        addChild(glyphLayer);
        // text is still null here, so even an empty string differs and marks the layout dirty.
        setText(text);

        setStyle(style);

        if (Strings.useNativeLayout) {
            debugHelper = new TextDebugger(this);
        }
    }

    /**
     * Sets own text value and invalidates the layout when it changes.
     */
    public void setText(String text) {
        // Null is reported and then treated as an empty string.
        if (text == null) {
            DebugLog.failWithMessage("text is null");
            text = "";
        }

        if (Utils.areEqual(this.text, text)) return;

        this.text = text;
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setStyle(TextFormat style) {
        this.style = style;
        invalidate();
    }

    @Override
    protected void doStageAdded() {
        // Style changes reach this field only while it is on stage.
        context.getController().add(styleListener);
    }

    @Override
    protected void doStageRemoved() {
        context.getController().remove(styleListener);
    }

    private void invalidate() {
        textDirty = true;
    }

    public void setTextWidth(float value) {
        if (textWidth == value) return;

        textWidth = value;
        if (changedSignal != null) changedSignal.dispatch(null);
    }

    public float getTextWidth() {
        // Lays the text out on demand so the width is current even before the next transform
        // update.
        if (textDirty) {
            layoutText();
            textDirty = false;
        }
        return textWidth;
    }

    public void setTextHeight(float value) {
        if (textHeight == value) return;

        textHeight = value;
        if (changedSignal != null) changedSignal.dispatch(null);
    }

    public float getTextHeight() {
        if (textDirty) {
            layoutText();
            textDirty = false;
        }
        return textHeight;
    }

    @Override
    public int getColor() {
        // Rebuilds 0xRRGGBB from the multipliers, e.g. multipliers 1, 0, 0 give 255 << 16 =
        // 0xff0000.
        if (colorTransform == null) return 0xffffff;
        int r = (((int)(colorTransform[4] * 255)) & 0xff) << 16;
        int g = (((int)(colorTransform[5] * 255)) & 0xff) << 8;
        int b = (((int)(colorTransform[6] * 255)) & 0xff);
        return r | g | b;
    }

    /**
     * Sets or removes transform that creates shadow or other background
     */
    public void setShadowTransform(ColorTransform shadowTransform) {
        // Only marks transformDirty; shadows are rebuilt on the next doUpdateTransform.
        if (Utils.areEqual(shadowTransform, this.shadowTransform)) return;

        this.shadowTransform = shadowTransform;
        transformDirty = true;
    }

    @Override
    public void setColor(int color) {
        // Compares with the inherited color, not with colorTransform.
        if (super.getColor() == color) return;

        super.setColor(color);
        updateGlyphColors();
    }

    /**
     * Splits the color into multipliers, e.g. 0x336699 gives 0.2, 0.4 and 0.6. Hidden glyphs are
     * skipped and pick up the array at their next layout.
     */
    private void updateGlyphColors() {
        int color = super.getColor();

        colorTransform[4] = (((color >>> 16) & 0xff) / 255f);
        colorTransform[5] = (((color >> 8) & 0xff) / 255f);
        colorTransform[6] = ((color & 0xff) / 255f);

        int count = glyphs.size();
        for (int i = 0; i < count; i++) {
            TexturedShape g = glyphs.get(i);
            if (!g.isVisible()) continue;
            g.setColorTransform(colorTransform);
        }
    }

    @Override
    protected void doUpdateTransform() {
        // Layout must come first because it sets transformDirty and moves the glyphs whose
        // positions the shadows copy.
        if (textDirty) {
            layoutText();
            textDirty = false;
        }
        if (transformDirty) {
            updateShadow();
            transformDirty = false;
        }
    }

    /**
     * Skips leading spaces and newlines and returns false if nothing else remains. Otherwise it
     * adds up glyph advances and ends the line at a newline, before an overflowing break
     * character, or at the last space, '-', '/' or '.' found by looking back; with no such place
     * the line keeps growing past maxWidth.
     */
    private boolean measureLine(int lineStart, int end, FontMetrics metrics, float[] widths, LineRange range) {
        int start = end;
        for (int i = lineStart; i < end; i++) {
            char c = text.charAt(i);
            if (c != ' ' && c != '\n') {
                start = i;
                break;
            }
        }
        if (start >= end) return false;

        float lineWidth = 0;
        float widthLimit = maxWidth;
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            char cNext = (i + 1 < end) ? text.charAt(i + 1) : 0;
            // Example: in "ab \ncd" the newline is at 3 and the trailing space is trimmed, giving
            // range 0 to 2.
            boolean willBreak = '\n' == c;
            if (willBreak) {
                // trim trailing whitespace before the line break
                int j = i - 1;
                while (j >= start) {
                    c = text.charAt(j);

                    if ('\r' == c || ' ' == c || '\n' == c) {
                        j--;
                    }
                    else {
                        break;
                    }
                }
                if (j >= start) {
                    range.start = start;
                    range.end = j + 1;
                    return true;
                }
            }
            float charWidth = 0;
            GlyphInfo glyph = metrics.getGlyph(c);
            // Characters without glyph info add no width.
            if (glyph == null) continue;

            charWidth = glyph.advance;
            lineWidth += charWidth;
            if (!Float.isNaN(widthLimit) && lineWidth > widthLimit) {
                if (CharUtils.INSTANCE.isBreakChar(c) || CharUtils.INSTANCE.isSoftBreakChar(c)) {
                    range.start = start;
                    range.end = i;
                    // Makes the line at least one character long when its very first character
                    // overflows, so layout keeps moving forward.
                    if (range.start == range.end) range.end++;
                    return true;
                }
                else {
                    // look back for a place to wrap the line
                    int j = i - 1;
                    while (j > start) {
                        c = text.charAt(j);
                        if (' ' == c || '-' == c || '/' == c || '.' == c) {
                            range.start = start;
                            // The wrap character is left for the next line; layoutText skips it
                            // only when it is a space.
                            range.end = j;
                            return true;
                        }
                        j--;
                    }
                }
            }
        }
        // No break was found, so the line runs to the end of the text.
        range.start = start;
        range.end = end;
        return true;
    }

    private void layoutText() {
        boolean maxWidthSet = isAutoSizing();
        if (Strings.useNativeLayout) {
            // With native layout the debug helper does the work and no glyphs are placed here.
            if (debugHelper == null) return;
            debugHelper.update();
        }
        else {
            FontMetrics metrics = getFontMetrics();
            // Without metrics the previous glyphs and sizes stay unchanged.
            if (metrics == null) return;
            int textLength = text.length();
            lineStarts.clear();
            lineWidths.clear();
            int glyphsSize = glyphs.size();
            LineRange range = lineRange;
            int charPtr = 0;
            float lineWidth = 0;
            int glyphLayerChildIndex = 0;
            float textWidth = 0;
            float lineHeight = metrics.getLineHeight();
            float y = 0;
            // Each pass lays out one line, starting where the previous line ended.
            while (measureLine(charPtr, textLength, metrics, null, range)) {
                //start set up line data ===============
                lineStarts.add(glyphLayerChildIndex);
                lineWidth = 0;
                //end set up line data ===============
                for (int i = range.start; i < range.end; i++) {
                    char c = text.charAt(i);
                    GlyphInfo glyph = metrics.getGlyph(c);
                    if (glyph == null) continue;
                    // Pool slots past its current size are created, added to the pool and the
                    // layer; existing slots only get a new texture.
                    boolean glyphIsNew = glyphLayerChildIndex >= glyphsSize;
                    if (glyphIsNew) {
                        TexturedShape finalGlyph = new TexturedShape(glyph.texture, true);
                        finalGlyph.setFiltering(filtering);
                        glyphs.add(finalGlyph);
                        glyphLayer.addChild(finalGlyph);
                    }
                    TexturedShape finalGlyph = glyphs.get(glyphLayerChildIndex);
                    if (!glyphIsNew) finalGlyph.setTexture(glyph.texture);
                    // x is the glyph's own offset plus the running pen position and y is the
                    // line's top minus the glyph offset, both truncated to int.
                    finalGlyph.setX((int) (glyph.x + lineWidth));
                    finalGlyph.setY((int) (y - glyph.y));
                    finalGlyph.setColorTransform(colorTransform);
                    finalGlyph.setVisible(true);

                    // Spacing is added after every glyph, including the last, so it counts in the
                    // line width.
                    lineWidth += glyph.advance + letterSpacing;
                    glyphLayerChildIndex++;
                }
                y += lineHeight;
                // Keeps the width non-negative when negative advances or spacing make the sum
                // negative.
                lineWidth = Math.abs(lineWidth);
                try {
                    lineWidths.add(lineWidth);
                }
                catch (OutOfMemoryError e) {
                    DebugLog.analyticsAssert2("TextField.OutOfMemoryError", "posY=" + y + ", textToMeasure=" + text);
                }
                // Stops after 1000 lines and reports the text.
                if (lineWidths.size() > 1000) {
                    DebugLog.reportAssert("LineWidths.size() is too long", "posY=" + y + ", textToMeasure=" + text);
                    break;
                }
                textWidth = Math.max(lineWidth, textWidth);
                charPtr = range.end;

                // Skips one space at the wrap point so the next line does not start with it.
                if (charPtr < text.length() && text.charAt(charPtr) == ' ') charPtr++;

                if (maxLines != -1 && lineStarts.size() >= maxLines) break;
            }
            // Pool glyphs past the new text stay children but are hidden.
            if (glyphsSize > glyphLayerChildIndex) {
                for (int i = glyphLayerChildIndex; i < glyphsSize; i++) {
                    glyphs.get(i).setVisible(false);
                }
            }
            transformDirty = true;

            int alignmentResolved = alignment;
            if (alignmentResolved == -1) alignmentResolved = 0;
            if (alignmentResolved != 0) {
                // The appended end index lets line i span lineStarts[i] to lineStarts[i+1].
                lineStarts.add(glyphLayerChildIndex);
                int len = lineStarts.size() - 1;
                for (int i = 0; i < len; i++) {
                    int start = lineStarts.get(i);
                    int end = lineStarts.get(i + 1);
                    float lineWidthLocal = lineWidths.get(i);

                    float offsetX = alignmentResolved == 2 ? -lineWidthLocal : -lineWidthLocal / 2f;
                    for (int j = start; j < end; j++) {
                        TexturedShape glyph = glyphs.get(j);
                        glyph.setX((int) (glyph.getX() + offsetX));
                    }
                }
            }
            // Height is line count times line height, e.g. 3 lines of 20 give 60; the signal fires
            // only when a size changes.
            if (this.textWidth != textWidth || this.textHeight != y) {
                this.textWidth = textWidth;
                this.textHeight = y;
                if (changedSignal != null) changedSignal.dispatch(null);
            }

        }
    }

    private void updateShadow() {
        // Without a shadow transform, existing shadow glyphs are hidden and kept for reuse.
        boolean shadowNeeded = shadowTransform != null;
        if (!shadowNeeded) {
            int len = shadowGlyphs.size();
            for (int i = 0; i < len; i++) {
                TexturedShape glyph = shadowGlyphs.get(i);
                glyph.setVisible(false);
            }
            return;
        }
        int len = glyphs.size();
        int count = 0;
        // Counts only the leading run of visible glyphs, which is the run layoutText uses for the
        // current text.
        for (int i = 0; i < len; i++) {
            TexturedShape glyph = glyphs.get(i);
            if (!glyph.isVisible()) break;
            count++;
        }

        int shadowGlyphsSize = shadowGlyphs.size();
        TexturedShape shadow;
        for (int i = 0; i < count; i++) {
            TexturedShape glyph = glyphs.get(i);
            TextureRegion texture = glyph.getTexture();
            boolean shadowIsMissing = i >= shadowGlyphsSize;
            // Shadow shapes and their container are created on first need; the container sits at
            // index 0, ahead of glyphLayer.
            if (shadowIsMissing) {
                shadow = new TexturedShape(texture);
                shadowGlyphs.add(shadow);
                if (shadowContainer == null) {
                    shadowContainer = new DisplayObjectContainer();
                    addChildAt(shadowContainer, 0);
                }
                shadowContainer.addChild(shadow);
            }
            shadow = shadowGlyphs.get(i);
            if (!shadowIsMissing) shadow.setTexture(texture);

            // Copies position plus the shadow offset, scale, and the shadow color and alpha.
            shadow.setX(glyph.getX() + shadowTransform.offsetX);
            shadow.setY(glyph.getY() + shadowTransform.offsetY);
            shadow.setScaleX(glyph.getScaleX());
            shadow.setScaleY(glyph.getScaleY());
            shadow.setColor(shadowTransform.color);
            shadow.setAlpha(shadowTransform.alpha);
            shadow.setVisible(true);
        }
        // Shadows beyond the visible glyph count are hidden, not removed.
        if (shadowGlyphsSize > count) {
            for (int i = count; i < shadowGlyphsSize; i++) {
                shadow = shadowGlyphs.get(i);
                shadow.setVisible(false);
            }
        }

    }

    public void setLetterSpacing(float value) {
        if (letterSpacing == value) return;

        letterSpacing = value;
        invalidate();
    }

    /**
     * NaN never equals NaN, so setting NaN always marks the layout dirty.
     */
    public void setMaxWidth(float value) {
        if (maxWidth == value) return;

        maxWidth = value;
        invalidate();
    }

    public void setMaxLines(int value) {
        if (maxLines == value) return;
        maxLines = value;
        // The new limit takes effect at the next layout, which stops once this many lines exist.
        invalidate();
    }

    public TextRenderer getContext() {
        return context;
    }

    public Vector<TexturedShape> getGlyphs() {
        return glyphs;
    }

    public Vector<Integer> getLineStarts() {
        return lineStarts;
    }

    public Vector<Float> getLineWidths() {
        return lineWidths;
    }

    public LineRange getLineRange() {
        return lineRange;
    }

    public DisplayObjectContainer getGlyphLayer() {
        return this.glyphLayer;
    }

    public float getMaxWidth() {
        return maxWidth;
    }

    private boolean isAutoSizing() {
        return layoutMode == 1;
    }

    /**
     * Does not mark the layout dirty; only glyphs created afterwards get the value.
     */
    public void setFiltering(int value) {
        filtering = value;
    }

    private void onStyleChanged(Event event) {
        invalidate();
    }

    public FontMetrics getFontMetrics() {
        // Metrics are looked up by the current style; a null result makes layoutText leave the
        // glyphs as they are.
        TextFormat style = this.style;
        return context.getMetrics(style);
    }

    /**
     * Half-open character range [start, end) of one line, filled by measureLine.
     */
    protected static class LineRange {
        public int start;
        public int end;
    }


}
