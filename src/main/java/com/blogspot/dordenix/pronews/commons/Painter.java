/*
 * Tints the app's widget background drawable and renders it into a bitmap. adjustWidgetBackground
 * starts from an identity ColorMatrix, post-concatenates a hue rotation, then writes the
 * brightness offset into the RGB translation column. Brightness comes last so its offset is not
 * passed through the hue rotation. The resulting filter and an alpha from the opacity percent are
 * applied while drawing the drawable to the requested width and height.
 */
package com.blogspot.dordenix.pronews.commons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.blogspot.dordenix.pronews.R;

/**
 * Color matrix helpers used to tint widget backgrounds.
 */
public final class Painter {
	
	private Painter() {
	}
	
	/**
	 * Sets the hue of a {@code ColorMatrix} 
	 * 
	 * @param pColorMatrix matrix to rotate the hue of
	 * @param pAngle hue angle in degrees, clamped to -180..180
	 */
	public static void adjustHue(final ColorMatrix pColorMatrix, float pAngle)
	{
	    // Clamps to -180..180 degrees, then converts to radians: 90 gives π/2, and 270 is clamped
	    // to 180, giving π.
	    pAngle = cleanValue(pAngle, 180f) / 180f * Double.valueOf(
	    		Math.PI).floatValue();
	    	    
	    float cosVal = Double.valueOf(
	    		Math.cos(pAngle)).floatValue();
	 
	    float sinVal = Double.valueOf(
	    		Math.sin(pAngle)).floatValue();
	 
	    // Luminance weights for the rotation; at angle 0 (cos 1, sin 0) the matrix reduces to
	    // identity, e.g. the first entry is 0.213 + 0.787 = 1.
	    float lumR = 0.213f;
	    float lumG = 0.715f;
	    float lumB = 0.072f;
	 
	    float[] mat = 
	    {
	        lumR + cosVal * (1 - lumR) + sinVal * (-lumR), 
	        lumG + cosVal * (-lumG) + sinVal * (-lumG), 
	        lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 
	        0, 0, 
	        lumR + cosVal * (-lumR) + sinVal * (0.143f), 
	        lumG + cosVal * (1 - lumG) + sinVal * (0.140f), 
	        lumB + cosVal * (-lumB) + sinVal * (-0.283f), 
	        0, 0, 
	        lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), 
	        lumG + cosVal * (-lumG) + sinVal * (lumG), 
	        lumB + cosVal * (1 - lumB) + sinVal * (lumB), 
	        0, 0, 
	        0, 0, 0, 1, 0,
	        0, 0, 0, 0, 1 
	    };
	 
	    pColorMatrix.postConcat(new ColorMatrix(mat));
	}
	 
	/**
	 * Sets the brightness of a {@code ColorMatrix} by overwriting its RGB translation column
	 * 
	 * @param pColorMatrix matrix to adjust
	 * @param pValue brightness adjustment
	 */
	public static void adjustBrightness(final ColorMatrix pColorMatrix, final float pValue)
	{
	    // Only the offset is used, and it works out to -127.5 * pValue: 0 gives 0, 0.2 gives -25.5
	    // and -0.2 gives 25.5.
	    final float scale = pValue + 1.f;
	    final float translate = (-.5f * scale + .5f) * 255.f;
	    
	    float[] mtx = pColorMatrix.getArray();
	    // In the row-major 4x5 matrix, indices 4, 9 and 14 are the red, green and blue offsets;
	    // any earlier values there are replaced.
	    mtx[4] /*[0][4]*/ = mtx[9] /*[1][4]*/ = mtx[14] /*[2][4]*/ = translate;
	    pColorMatrix.set(mtx);
	}
	 
	private static float cleanValue(float pVal, float pLimit)
	{
	    return Math.min(pLimit, Math.max(-pLimit, pVal));
	}
	
	public static Bitmap adjustWidgetBackground(final Context ctx, float hue, float brightness, int opacity, int wgtWidth, int wgtHeight)
	{
		// Maps a 0..100 percent to 0..255 with integer division: 50 gives 12750 / 100 = 127.
		final int alpha = opacity * 255 / 100; 
		
        ColorMatrix cm = new ColorMatrix();
        
        adjustHue(cm, hue);

        adjustBrightness(cm, brightness);

        ColorMatrixColorFilter colorFilter =
                new ColorMatrixColorFilter(cm);
        
        return shapeDrawableToBitmap(ctx.getResources().getDrawable(
									 R.drawable.menu_button_custom
									 ),
									 wgtWidth, wgtHeight,
									 colorFilter,
									 alpha);		
	}
	
	public static Bitmap shapeDrawableToBitmap(final Drawable drawable, final int width, final int height, final ColorFilter colorFilter, final int alpha) {
		// Uses the 16-bit ARGB_4444 format on versions below Honeycomb and ARGB_8888 otherwise.
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				isOldAndroid() ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
										| Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG));
		// Bounds cover the whole canvas, so the drawable is stretched to the requested width and
		// height.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		
		drawable.setColorFilter(colorFilter);
		
		// The color filter and alpha are set on the drawable object itself and stay on it after
		// this call.
		drawable.setAlpha(alpha);
		
		drawable.draw(canvas);
		return bitmap;
	}

	private static boolean isOldAndroid()
	{
		return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}

}
