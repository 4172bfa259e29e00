/*
 * Caches one GlyphInfo per character, built lazily by getGlyph() from a Paint set to the format's
 * font and size. Ascent and line height are fixed in the constructor from the Paint's metrics and
 * shared by every glyph, so glyph offsets are measured from the line top. Each glyph owns its own
 * texture in the given texture manager; dispose() frees those textures and empties the cache,
 * after which getGlyph() builds them again.
 */
package rs.lib.texture.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.HashMap;

import rs.lib.display.Rectangle;
import rs.lib.stage.text.TextFormat;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureManager;
import rs.lib.texture.TextureRegion;

/**
 * Glyphs of one font at one size, measured and drawn with android.graphics.Paint. Each glyph is
 * drawn white into its own texture the first time it is asked for; the text color comes from the
 * glyph's color transform.
 */
public class FontMetrics {
    private final TextureManager textureManager;
    private final Paint paint;
    /**
     * Negative by Android's convention: it is the distance from the baseline up to the top of the
     * line.
     */
    private final float ascent;
    private final float lineHeight;
    private final HashMap<Character, GlyphInfo> glyphs = new HashMap<>();
    private final Rect bounds = new Rect();

    public FontMetrics(TextureManager textureManager, TextFormat format) {
        this.textureManager = textureManager;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(0xffffffff);
        this.paint.setTextSize(format.getSize());
        this.paint.setTypeface(Typeface.create(format.getFontName(), Typeface.NORMAL));
        Paint.FontMetrics metrics = this.paint.getFontMetrics();
        this.ascent = metrics.ascent;
        // Rounded up to whole pixels: ascent -18.4, descent 4.9 and leading 0 give ceil(23.3) =
        // 24.
        this.lineHeight = (float) Math.ceil(metrics.descent - metrics.ascent + metrics.leading);
    }

    public final float getLineHeight() {
        return this.lineHeight;
    }

    public final float measureText(String text) {
        return this.paint.measureText(text);
    }

    /**
     * Null for a character the font cannot show (a control character, for instance).
     */
    public GlyphInfo getGlyph(char c) {
        GlyphInfo glyph = this.glyphs.get(c);
        // containsKey tells a cached null (a character with no glyph) apart from a miss, so such
        // characters are not tried again.
        if (glyph != null || this.glyphs.containsKey(c)) return glyph;
        glyph = createGlyph(c);
        this.glyphs.put(c, glyph);
        return glyph;
    }

    private GlyphInfo createGlyph(char c) {
        if (Character.isISOControl(c)) return null;
        String s = String.valueOf(c);
        float advance = this.paint.measureText(s);
        // bounds is a reused scratch Rect, overwritten for each glyph and read before the next
        // call.
        this.paint.getTextBounds(s, 0, 1, this.bounds);
        // A blank character such as a space has no bounds but still needs a picture.
        int width = Math.max(1, this.bounds.width());
        int height = Math.max(1, this.bounds.height());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Shifting by -left and -top puts the ink's top-left corner at the bitmap origin: bounds
        // left 1 and top -14 draw at (-1, 14), so the baseline lands on row 14.
        new Canvas(bitmap).drawText(s, -this.bounds.left, -this.bounds.top, this.paint);
        Texture texture = new Texture(this.textureManager);
        texture.setName("glyph " + s);
        texture.selectBitmap(bitmap);
        bitmap.recycle();
        TextureRegion region = new TextureRegion(texture, new Rectangle(0.0F, 0.0F, width, height));
        // The line top lies at ascent above the baseline and the picture's top at bounds.top.
        return new GlyphInfo(c, region, this.bounds.left, this.ascent - this.bounds.top, advance);
    }

    public void dispose() {
        for (GlyphInfo glyph : this.glyphs.values()) {
            // Null entries mark characters without glyphs, and textures already disposed are
            // skipped.
            if (glyph != null && !glyph.texture.getBaseTexture().isDisposed()) {
                glyph.texture.getBaseTexture().dispose();
            }
        }
        this.glyphs.clear();
    }
}
