/*
 * Draws a bitmap clipped to an oval that fills the drawable's bounds; a square bounds gives a
 * circle. The bitmap is painted through a BitmapShader, and onBoundsChange keeps the oval's
 * rectangle in step with the bounds that draw uses. The shader has no matrix, so the bitmap is not
 * scaled to the bounds: pixels past its edges repeat the edge colours because of CLAMP.
 */
package com.zalveren.creditbook.model;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleDrawable extends Drawable
{
	  @Override
	  public int getIntrinsicWidth()
	  {
	    return width;
	  }

	  @Override
	  public int getIntrinsicHeight() 
	  {
	    return height;
	  }

	  @Override
	  public int getOpacity() 
	  {
	    return PixelFormat.TRANSLUCENT;
	  }

	  private final Paint paint;
	  private final RectF bounds;
	  private final Bitmap bitmap;
	  private final int width, height;

	  public CircleDrawable(Bitmap bitmap) 
	  {
	    this.bitmap = bitmap;
	    bounds = new RectF();
	    paint = new Paint();
	    paint.setAntiAlias(true);
	    paint.setDither(true);
	    paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
	    width = bitmap.getWidth();
	    height = bitmap.getHeight();
	  }
	  
	  @Override
	  public void draw(Canvas canvas)
	  {
	    canvas.drawOval(bounds, paint); // for circular image
	  }	 

	  @Override
	  public void setAlpha(int alpha) 
	  {
	    // Redraws only when the alpha actually changes.
	    if (paint.getAlpha() != alpha) 
	    {
	      paint.setAlpha(alpha);
	      invalidateSelf();
	    }
	  }

	  @Override
	  public void setColorFilter(ColorFilter colorFilter) 
	  {
	    paint.setColorFilter(colorFilter);
	  }

	  @Override
	  public void setDither(boolean dither) 
	  {
	    paint.setDither(dither);
	    invalidateSelf();
	  }

	  @Override
	  public void setFilterBitmap(boolean filter) 
	  {
	    paint.setFilterBitmap(filter);
	    invalidateSelf();
	  }

	  @Override
	  protected void onBoundsChange(Rect bounds) 
	  {
	    super.onBoundsChange(bounds);
	    // Copies the integer Rect into the RectF that draw passes to drawOval.
	    this.bounds.set(bounds);
	  }
}
