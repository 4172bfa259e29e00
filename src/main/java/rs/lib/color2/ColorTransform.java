/*
 * Builds and combines eight-slot color transform vectors. Slots 0 to 3 multiply R, G, B and alpha,
 * and slots 4 to 7 add offsets on a 0..1 scale, which applyTo multiplies by 255. The set methods
 * fill a caller's array for one effect, concat chains two vectors, and scale changes their
 * strength; most write into a passed array rather than allocating. Channel bytes are read from the
 * low 24 bits as 0xRRGGBB, and the top byte is ignored except in setBlendedColor, which uses it as
 * the white weight. Overloads without trailing arguments go through mask bridges that fill in
 * defaults.
 */
package rs.lib.color2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

/**
 * A color transform vector holds eight values: RGBA multipliers followed by RGBA offsets.
 */
public final class ColorTransform {
    /**
     * Shared instance built by the private constructor (color 0, alpha 1), used to call the
     * non-static helpers such as applyTo and createIdentity; none of the vector methods read its
     * fields.
     */
    public static final ColorTransform instance = new ColorTransform();
    /**
     * Length of every vector; the methods index slots 0 to 7 directly rather than reading this
     * value.
     */
    private static final int SIZE = 8;

    /**
     * Shadow of a text: glyph copies in color, with alpha, moved by offsetX and offsetY.
     * brightness, contrast, thickness and softness are kept as set.
     */
    public int color;
    public float alpha = 1.0F;
    public float offsetX;
    public float offsetY;
    public float brightness;
    public float contrast;
    public float thickness;
    public float softness;

    private ColorTransform() {
    }

    public ColorTransform(int color, float alpha) {
        this.color = color;
        this.alpha = alpha;
    }

    /**
     * Zeroes the RGB multipliers so the output RGB is the color alone, puts alpha in multiplier
     * slot 3, and leaves the alpha offset at 0. Example: 0xFF8000 gives offsets 1, 128/255 ≈ 0.502
     * and 0.
     */
    public static final void setAdditive(float[] v, int an0xrgb, float alpha) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        v[0] = 0.0F;
        v[1] = 0.0F;
        v[2] = 0.0F;
        v[3] = alpha;
        v[4] = (float)(an0xrgb >> 16 & 255) / 255.0F;
        v[5] = (float)(an0xrgb >> 8 & 255) / 255.0F;
        v[6] = (float)(an0xrgb >> 0 & 255) / 255.0F;
        v[7] = 0.0F;
    }

    /**
     * Keeps RGB unchanged and scales only alpha by multiplier; all offsets are cleared.
     */
    public final void setWhiteMultiplier(float[] v, float multiplier) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        v[0] = 1.0F;
        v[1] = 1.0F;
        v[2] = 1.0F;
        v[3] = multiplier;
        v[4] = 0.0F;
        v[5] = 0.0F;
        v[6] = 0.0F;
        v[7] = 0.0F;
    }

    /**
     * Moves colors toward color: each RGB multiplier becomes 1 - mix and each offset becomes that
     * channel times mix, with alpha unchanged. Mix is clamped to 0..1 first so multipliers can't
     * go negative. Example: mix 0.25 with white gives multipliers 0.75 and offsets 0.25, and
     * applyTo then maps channel 128 to 128*0.75 + 0.25*255 = 159.75, rounded to 160.
     */
    public final void setMixWithColor(float[] v, int color, float mix) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        mix = Math.max(0.0F, Math.min(1.0F, mix));
        float bf = (float)(color >> 0 & 255) / 255.0F;
        float gf = (float)(color >> 8 & 255) / 255.0F;
        float rf = (float)(color >> 16 & 255) / 255.0F;
        float mixInv = (float)1 - mix;
        v[0] = mixInv;
        v[1] = mixInv;
        v[2] = mixInv;
        v[3] = 1.0F;
        v[4] = rf * mix;
        v[5] = gf * mix;
        v[6] = bf * mix;
        v[7] = 0.0F;
    }

    /**
     * Multiplies RGB by the color's channels and alpha by alpha, with no offsets; white leaves RGB
     * as it is and black zeroes it.
     */
    public static final void setMultiplyColor(float[] v, int an0xrgb, float alpha) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        v[0] = (float)(an0xrgb >> 16 & 255) / 255.0F;
        v[1] = (float)(an0xrgb >> 8 & 255) / 255.0F;
        v[2] = (float)(an0xrgb >> 0 & 255) / 255.0F;
        v[3] = alpha;
        v[4] = 0.0F;
        v[5] = 0.0F;
        v[6] = 0.0F;
        v[7] = 0.0F;
    }

    /**
     * Chains c0 then c1. Multipliers multiply, and each c0 offset is scaled by c1's multiplier
     * before c1's offset is added, so applying the result equals applying c0 and then c1. A null
     * side returns the other array itself rather than a copy, and if both are null the result is
     * null.
     */
    public static final float[] concat(float[] c0, float[] c1, float[] aTarget) {
        if(c1 == null) {
            return c0;
        } else if(c0 == null) {
            return c1;
        } else {
            // Without aTarget the result overwrites c0; each slot reads only its own c0 value and
            // values from c1, so writing in place gives the right result as long as c1 is a
            // different array.
            float[] target = aTarget != null?aTarget:c0;
            target[0] = c0[0] * c1[0];
            target[1] = c0[1] * c1[1];
            target[2] = c0[2] * c1[2];
            target[3] = c0[3] * c1[3];
            target[4] = c0[4] * c1[0] + c1[4];
            target[5] = c0[5] * c1[1] + c1[5];
            target[6] = c0[6] * c1[2] + c1[6];
            target[7] = c0[7] * c1[3] + c1[7];
            return target;
        }
    }

    /**
     * Sets the alpha multiplier to amount outright, without multiplying by the source's value, and
     * scales the alpha offset by amount. RGB multipliers and offsets are multiplied by amount only
     * when inverse is true and are otherwise copied. Example: an identity source with amount 0.5
     * gives multipliers 1, 1, 1, 0.5 when inverse is false, and 0.5 in all four when it is true.
     * Without vDest the source is changed in place.
     */
    public static final float[] scale(float[] vSource, float amount, boolean inverse, float[] vDest) {
        Intrinsics.checkParameterIsNotNull(vSource, "vSource");
        float[] v = vDest != null?vDest:vSource;
        float amountMultiplier = inverse?amount:1.0F;
        v[0] = vSource[0] * amountMultiplier;
        v[1] = vSource[1] * amountMultiplier;
        v[2] = vSource[2] * amountMultiplier;
        v[3] = amount;
        v[4] = vSource[4] * amountMultiplier;
        v[5] = vSource[5] * amountMultiplier;
        v[6] = vSource[6] * amountMultiplier;
        v[7] = vSource[7] * amount;
        return v;
    }

    /**
     * Copies all eight slots; when vDest is null, a fresh identity array is allocated and then
     * fully overwritten.
     */
    public final float[] copy(float[] vSource, float[] vDest) {
        Intrinsics.checkParameterIsNotNull(vSource, "vSource");
        float[] v = vDest != null?vDest:this.createIdentity();
        v[0] = vSource[0];
        v[1] = vSource[1];
        v[2] = vSource[2];
        v[3] = vSource[3];
        v[4] = vSource[4];
        v[5] = vSource[5];
        v[6] = vSource[6];
        v[7] = vSource[7];
        return v;
    }

    /**
     * Writes only the RGB multipliers, leaving the alpha multiplier and all offsets as they were.
     */
    public final void setRgb(float[] v, int color) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        v[0] = (float)(color >> 16 & 255) / 255.0F;
        v[1] = (float)(color >> 8 & 255) / 255.0F;
        v[2] = (float)(color >> 0 & 255) / 255.0F;
    }

    /**
     * Like setRgb, but also stores a255 in the alpha multiplier exactly as passed, without the
     * /255 scaling the color bytes get.
     */
    public final void setRgbAlpha(float[] v, int color, float a255) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        v[0] = (float)(color >> 16 & 255) / 255.0F;
        v[1] = (float)(color >> 8 & 255) / 255.0F;
        v[2] = (float)(color >> 0 & 255) / 255.0F;
        v[3] = a255;
    }

    /**
     * Each RGB channel c becomes c*multiplier + offset*255, rounded with rint (ties to even) and
     * capped at 255. The input's top byte is ignored, alpha slots 3 and 7 are not read, and the
     * result has a zero top byte. Example: 0x808080 through the 0.25 white mix gives 160 per
     * channel, which is 0xA0A0A0.
     */
    public final int applyTo(int color, float[] ctv) {
        Intrinsics.checkParameterIsNotNull(ctv, "ctv");
        float r = (float)(color >> 16 & 255);
        float g = (float)(color >> 8 & 255);
        float b = (float)(color >> 0 & 255);
        float a = 255;
        int ir = MathKt.roundToInt((float)Math.rint((double)(r * ctv[0] + ctv[4] * a)));
        int ig = MathKt.roundToInt((float)Math.rint((double)(g * ctv[1] + ctv[5] * a)));
        int ib = MathKt.roundToInt((float)Math.rint((double)(b * ctv[2] + ctv[6] * a)));
        return 0 + (Math.min(255, ir) << 16) + (Math.min(255, ig) << 8) + Math.min(255, ib);
    }

    /**
     * Unit multipliers and zero offsets, so applyTo returns the input RGB unchanged apart from
     * clearing the top byte.
     */
    public final float[] createIdentity() {
        return new float[]{1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F};
    }

    /**
     * Mask 12 sets bits 4 and 8, so the bridge passes inverse=false and vDest=null: only alpha is
     * rescaled, and the source is changed in place.
     */
    public static final float[] scale(float[] v, float amount) {
        return scale(v, amount, false, null, 12, null);
    }

    /**
     * Mask 4 drops aTarget, so when both vectors are given the result is written into c0.
     */
    public static final float[] concat(float[] c0, float[] c1) {
        return concat(c0, c1, null, 4, null);
    }

    /**
     * Mask 4 makes the bridge pass alpha 1.
     */
    public static final void setMultiplyColor(float[] v, int an0xrgb) {
        setMultiplyColor(v, an0xrgb, 0.0F, 4, null);
    }

    /**
     * Mask 4 makes the bridge pass alpha 1, so alpha keeps its value.
     */
    public static final void setAdditive(float[] v, int an0xrgb) {
        setAdditive(v, an0xrgb, 0.0F, 4, null);
    }

    /**
     * Mask 8 sets only the multiplier to its default of 1; whiteColorARGB is passed through
     * unchanged.
     */
    public static final void setBlendedColor(float[] v, int blackColorRgb, int whiteColorARGB) {
        setBlendedColor(v, blackColorRgb, whiteColorARGB, 0.0F, 8, null);
    }

    // default-argument bridges: each set bit of the mask replaces that argument with its default
    public static void setAdditive(float[] ctv, int an0xrgb, float alpha, int mask, Object marker) {
        setAdditive(ctv, an0xrgb, (mask & 4) != 0?1.0F:alpha);
    }

    public static void setMultiplyColor(float[] ctv, int an0xrgb, float alpha, int mask, Object marker) {
        setMultiplyColor(ctv, an0xrgb, (mask & 4) != 0?1.0F:alpha);
    }

    public static float[] concat(float[] c0, float[] c1, float[] aTarget, int mask, Object marker) {
        return concat(c0, c1, (mask & 4) != 0?null:aTarget);
    }

    public static float[] scale(float[] vSource, float amount, boolean inverse, float[] vDest, int mask, Object marker) {
        return scale(vSource, amount, (mask & 4) != 0?false:inverse, (mask & 8) != 0?null:vDest);
    }

    /**
     * Weights two colors by the white color's top byte w (0..1). RGB multipliers become black
     * channel*(1-w)/255 and offsets become white channel*w/255, so an input channel of 255 maps to
     * black*(1-w) + white*w and 0 maps to white*w. Example: w = 128/255 ≈ 0.502 with both colors
     * 0xFFFFFF gives multipliers ≈ 0.498 and offsets ≈ 0.502, so applyTo keeps 255 at 255.
     */
    public static final void setBlendedColor(float[] v, int blackColorRgb, int whiteColorARGB, float multiplier) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        float whiteF = (float)(whiteColorARGB >> 24 & 255) / 255.0F;
        float blackF = ((float)1 - whiteF) / 255.0F;
        v[0] = blackF * (float)(blackColorRgb >> 16 & 255);
        v[1] = blackF * (float)(blackColorRgb >> 8 & 255);
        v[2] = blackF * (float)(blackColorRgb >> 0 & 255);
        v[3] = multiplier;
        // The second division turns the offsets into channel/255*w, the 0..1 scale that applyTo
        // expects.
        whiteF /= 255.0F;
        v[4] = whiteF * (float)(whiteColorARGB >> 16 & 255);
        v[5] = whiteF * (float)(whiteColorARGB >> 8 & 255);
        v[6] = whiteF * (float)(whiteColorARGB >> 0 & 255);
        v[7] = 0.0F;
    }

    public static void setBlendedColor(float[] ctv, int blackColorRgb, int whiteColorARGB, float multiplier, int mask, Object marker) {
        // Mask 4 replaces the white color with a fixed default, and mask 8 replaces the multiplier
        // with 1.
        setBlendedColor(ctv, blackColorRgb, (mask & 4) != 0?16777215:whiteColorARGB, (mask & 8) != 0?1.0F:multiplier);
    }
}
