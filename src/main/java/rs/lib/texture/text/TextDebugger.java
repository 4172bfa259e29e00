/*
 * Rebuilds the field's whole text as one texture on each update(), reusing a single TexturedShape
 * in the field's glyph layer. update() measures each line with a Paint set to the field's style
 * and draws the lines stacked at a whole-pixel line height. It then swaps the new texture in,
 * disposing the previous one. It reports the measured size back to the field and applies the
 * field's color transform, since the text is drawn white.
 */
package rs.lib.texture.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import rs.lib.display.Rectangle;
import rs.lib.stage.text.TextFormat;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TexturedShape;

/**
 * Native text layout for a TextField, used instead of the glyph layout when
 * Strings.useNativeLayout is set: Android draws the whole text, one line per '\n', into a single
 * texture, which is shown in the field's glyph layer.
 */
public class TextDebugger {
    private final TextField field;
    private TexturedShape shape;

    public TextDebugger(TextField field) {
        this.field = field;
    }

    public void update() {
        TextFormat style = this.field.style;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffffffff);
        paint.setTextSize(style.getSize());
        paint.setTypeface(Typeface.create(style.getFontName(), Typeface.NORMAL));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Leading is left out here, unlike in FontMetrics, so lines sit closer together: a font
        // span of 23.3 px gives 24 px per line.
        float lineHeight = (float) Math.ceil(metrics.descent - metrics.ascent);
        // Limit -1 keeps trailing empty strings, so "a\n" counts as two lines and reserves height
        // for the empty last line.
        String[] lines = this.field.getText().split("\n", -1);
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        float height = lineHeight * lines.length;
        // Both sides are clamped to at least 1 px, so an empty text, which still counts as one
        // line, is drawn into a 1-pixel-wide bitmap while the field is told width 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(width)), Math.max(1, (int) height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++) {
            // The y argument is the baseline: the line's top plus the size of the ascent, since
            // metrics.ascent is negative.
            canvas.drawText(lines[i], 0, i * lineHeight - metrics.ascent, paint);
        }
        Texture texture = new Texture(this.field.getContext().getTextureManager());
        texture.setName("TextDebugger");
        texture.selectBitmap(bitmap);
        TextureRegion region = new TextureRegion(texture, new Rectangle(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        bitmap.recycle();
        if (this.shape == null) {
            this.shape = new TexturedShape(region, true);
            this.field.getGlyphLayer().addChild(this.shape);
        } else {
            // The old texture is disposed before the new region is set, so only one such texture
            // per field stays alive.
            this.shape.getTexture().getBaseTexture().dispose();
            this.shape.setTexture(region);
        }
        this.shape.setColorTransform(this.field.colorTransform);
        this.field.setTextWidth(width);
        this.field.setTextHeight(height);
    }
}
