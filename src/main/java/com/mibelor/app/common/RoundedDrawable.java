/*
 * A clamped BitmapShader on an anti-aliased paint holds the bitmap. onBoundsChange fits the shader
 * to each new bounds, and draw fills the largest circle inside those bounds, so only the part of
 * the bitmap under the circle shows. Alpha and colour filter both go to the same paint and trigger
 * a redraw.
 */
package com.mibelor.app.common;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap clipped to a circle, for avatars. getBitmap gives the source bitmap back.
 */
public class RoundedDrawable extends Drawable {

	private final Bitmap bitmap;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final BitmapShader shader;
	/**
	 * Copy of the last bounds, read by draw. It stays at all zeros until onBoundsChange runs, so
	 * draw gives a zero radius before then.
	 */
	private final RectF bounds = new RectF();

	public RoundedDrawable(Bitmap bitmap) {
		this.bitmap = bitmap;
		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setShader(shader);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	protected void onBoundsChange(Rect rect) {
		super.onBoundsChange(rect);
		bounds.set(rect);
		// Scales the bitmap so that it covers the bounds, centred.
		float scale = Math.max(rect.width() / (float) bitmap.getWidth(), rect.height() / (float) bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		// Example: a 100x50 bitmap in 40x40 bounds at (0,0) gives scale = max(0.4, 0.8) = 0.8. The
		// scaled bitmap is 80x40 and is shifted by ((40-80)/2, (40-40)/2) = (-20, 0), so its
		// middle 40 columns show.
		matrix.postTranslate(rect.left + (rect.width() - bitmap.getWidth() * scale) / 2,
				rect.top + (rect.height() - bitmap.getHeight() * scale) / 2);
		shader.setLocalMatrix(matrix);
	}

	@Override
	public void draw(Canvas canvas) {
		// The diameter is the shorter side: 40x60 bounds give radius 20, centred on the bounds'
		// centre.
		float radius = Math.min(bounds.width(), bounds.height()) / 2;
		canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Translucent because the corners outside the circle are left undrawn.
		return PixelFormat.TRANSLUCENT;
	}
}
