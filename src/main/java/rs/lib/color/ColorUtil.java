package rs.lib.color;

import rs.lib.DebugLog;
import rs.lib.util.CharUtils;

public class ColorUtil {
	
	/**
	 * Blends two colors using provided alpha value [0..1]
	 */
	static public int blendAlpha(int c1, float alpha, int c2) {
		if(alpha < 0) {
			DebugLog.logSevere("ColorUtil.applyAlphaCover() alpha out of range, alpha=" + alpha);
			alpha = 0;
		}
		
		if(alpha > 1) {
			DebugLog.logSevere("ColorUtil.applyAlphaCover() alpha out of range, alpha=" + alpha);
			alpha = 1;
		}
		
		float alphaInv = 1.0f - alpha;
		int n = (int)(((c1>>16) & 0xff) * alphaInv + ((c2>>16) & 0xff) * alpha);
		int res = n << 16;
		n = (int)(((c1>>8) & 0xff) * alphaInv + ((c2>>8) & 0xff) * alpha);
		res += (n << 8);
		n = (int)((c1&0xff) * alphaInv + (c2&0xff) * alpha);
		res += n;
		return res;
	}
	
	/**
	 * RGB multiplication
	 */
	static public int multiply(int c1, int c2) {
		// Dividing by 255 keeps white neutral: 255*200/255 = 200 per channel.
		int res = ((((c1>>16)&0xff) * ((c2>>16)&0xff))/255) << 16;
		res += ((((c1>>8)&0xff) * ((c2>>8)&0xff))/255) << 8;
		res += ((c1&0xff) * (c2&0xff))/255;
		return res;			
	}
	/**
	 * Alpha blend with alpha value taken from color 2
	 */
	static public int alphaBlend(int c1, int c2) {
		// Alpha comes from the top byte of c2, so a c2 without alpha bits returns c1 unchanged.
		int alpha = (c2 >> 24) & 0xff;
		int alphaInv = 255 - alpha;
		int res = ((((c1>>16)&0xff) * alphaInv + ((c2>>16)&0xff) * alpha)/255) << 16;
		res += ((((c1>>8)&0xff) * alphaInv + ((c2>>8)&0xff) * alpha)/255) << 8;
		res += (((c1&0xff) * alphaInv + (c2&0xff) * alpha))/255;
		return res;		
	}
	
	/**
	 * Amend all color components by multiplying its numeric values by the given factor, capped at 255
	 */
	static public int scale(int color, float v) {
		int nr = ((color >> 16) & 0xff);
		int ng = ((color >> 8) & 0xff);
		int nb = (color & 0xff);
		nr = Math.min(255, Math.round(nr*v));
		ng = Math.min(255, Math.round(ng*v));
		nb = Math.min(255, Math.round(nb*v));		
		return (nr << 16) + (ng << 8) + nb;
	}
	
	/**
	 * Apply brightness value [-1..1] on a given color
	 * @param br  brightness value [-1..1]
	 */
	static public int applyBrightness2(int x, float br) {
		int r = x >> 16 & 0xff;
		int g = x >> 8 & 0xff;
		int b = x & 0xff;

		int nr;
		int ng;
		int nb;
		if(br <= 0) {
			float vm = 1.0f + br;
			if(br < -1) {
				DebugLog.logSevere("applyBrightness(), unexpected br value, br < -1, br=" + br);
			}
			
			nr = Math.min(255, Math.round(r*vm));
			ng = Math.min(255, Math.round(g*vm));
			nb = Math.min(255, Math.round(b*vm));
		} else {
			float bba = (br * 255);
			nr = (int) Math.min(255, r + bba);
			ng = (int) Math.min(255, g + bba);
			nb = (int) Math.min(255, b + bba);
		}

		return (nr << 16) + (ng << 8) + nb;
	}
	
	static public int randomPick(int[] choices) {
		return choices[(int)(Math.random() * choices.length)];
	}
	
	/**
	 * for c = -1 returns null
	 */
	static public String toHexString(int c) {
		// -1 is reserved as "no color", so 0xFFFFFFFF cannot be formatted.
		if(c == -1) {
			return null;
		}

		return "#"+ CharUtils.INSTANCE.toPaddedHex(c, 6);
	}
	
	
	/**
	 * Returns luminance of a color in 0 to 1 range
	 * @param c color value, e.g. 0xff0000
	 */
	static public float luminance(int c) {
		// Weighted sum of RGB channels; the alpha byte is ignored. White gives 1.0.
		float lum = 0.299f * (float)((c >> 16) & 0xff) + 0.587f * (float)((c >> 8) & 0xff) + 0.114f * (float)(c  & 0xff);
		lum /= 255f;
		
		return lum;
	}
	
	/**
	 * Linear interpolation between two colors
	 * @param target [0,1]
	 */
	
	static public int lerp(int startColor, int endColor, float target) {
		if (target < 0) target = 0;
		if (target > 1) target = 1;
		int rs = (startColor >> 16) & 255;
		int gs = (startColor >> 8) & 255;
		int bs = startColor & 255;
		
		int re = (endColor >> 16) & 255;
		int ge = (endColor >> 8) & 255;
		int be = endColor & 255;
		int nr, ng, nb;
		
		nr = (int) (rs + (re - rs)*target);
		ng = (int) (gs + (ge - gs)*target);
		nb = (int) (bs + (be - bs)*target);
		
		return (nr << 16) + (ng << 8) + nb;	
	}
	
	/**
	 * set alpha channel to given color
	 * @param alpha [0..1]
	 */
	static public int withAlpha(int c, float alpha) {
		// Assumes c has no alpha bits already, since the alpha is added rather than masked; alpha
		// 1 gives 0xFF top byte.
		int a = (int)(alpha * 255);
		return (a << 24) + c;
				
	}
}
