/*
 * Draws a car picture built from stacked icon bitmaps onto a transparent TextureView, rendering on
 * an AsyncTask thread. onCarUpdated asks IconStateTracker whether the state changed. If it did,
 * requestRedraw marks the view dirty and starts a RenderTask when none is running and the surface
 * exists. The task redraws until dirty stays false, then clears renderTask on the UI thread and
 * restarts itself if dirty was set in the meantime. The dirty, renderTask and surfaceReady fields
 * are shared between those threads.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class CarView extends TextureView implements TextureView.SurfaceTextureListener
{
	IconStateTracker layout = new IconStateTracker();

	Paint paint;

	boolean surfaceReady;

	boolean dirty;

	RenderTask renderTask;

	public CarView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		paint = new Paint();
		paint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		setSurfaceTextureListener(this);
		setOpaque(false);
		setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
	}

	/**
	 * On OutOfMemoryError it runs the collector and retries recursively with inSampleSize one
	 * higher; BitmapFactory decodes values of 1 or less at full size.
	 */
	private Bitmap decodeBitmap(Resources resources, int resId, int scale)
	{
		Bitmap result = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inSampleSize = scale;
		try
		{
			result = BitmapFactory.decodeResource(resources, resId, options);
		}
		catch (OutOfMemoryError e)
		{
			System.gc();
			result = decodeBitmap(resources, resId, scale + 1);
		}
		return result;
	}

	/**
	 * Fits the base layout into the canvas, keeping its aspect ratio, and centers it on the spare
	 * axis. Example with a 400x200 base on an 800x600 canvas: scale is 2, the scaled height of 400
	 * fits within 600, so offsetY is (600 - 400) / 2 = 100 and offsetX stays 0.
	 */
	void drawCars(Canvas canvas)
	{
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();
		float scale = (float)canvasWidth / (float)IconStateTracker.baseWidth;
		float offsetX = 0;
		float offsetY = 0;
		if (scale * IconStateTracker.baseHeight > canvasHeight)
		{
			//Больше по высоте
			scale = (float)canvasHeight / (float)IconStateTracker.baseHeight;
			offsetX = (canvasWidth - IconStateTracker.baseWidth * scale) / 2;
		}
		else
		{
			offsetY = (canvasHeight - IconStateTracker.baseHeight * scale) / 2;
		}
		// Only the part of lastState before the first "|" is used; it is a ";"-separated list of
		// icon keys, and keys that getIconInfo does not know are skipped.
		String mainState[] = layout.lastState.split("\\|");
		String[] activeIcons = mainState[0].split(";");
		Resources resources = getContext().getResources();
		for (int i = 0; i < activeIcons.length; i++)
		{
			IconStateTracker.IconInfo icon = IconStateTracker.getIconInfo(activeIcons[i]);
			if (icon != null)
			{
				// Each icon is decoded on every frame and recycled right after drawing, so no
				// bitmap outlives a single draw.
				Bitmap bitmap = decodeBitmap(resources, icon.resId, 0);
				Utils.registerBitmap(bitmap);

				// Each edge is pushed outward by half a pixel before rounding, so the scaled icon
				// covers the whole pixels it touches.
				RectF destRect = new RectF(
						Math.round(offsetX + ((float)icon.offsetX * scale) - 0.5f),
						Math.round(offsetY + (float)icon.offsetY * scale - 0.5f),
						Math.round(offsetX + ((float)icon.offsetX + bitmap.getWidth()) * scale + 0.5f),
						Math.round(offsetY + ((float)icon.offsetY + bitmap.getHeight()) * scale + 0.5f));
				canvas.drawBitmap(bitmap, null, destRect, paint);
				Utils.releaseBitmap(bitmap);
				if (!bitmap.isRecycled())
				{
					bitmap.recycle();
				}
			}
		}
	}

	void requestRedraw()
	{
		dirty = true;
		// A running task picks up the dirty flag by itself, so at most one task is started at a
		// time.
		if (renderTask == null && surfaceReady)
		{
			renderTask = new RenderTask();
			renderTask.execute(new CarView[]{this});
		}
	}

	void onCarUpdated(CarState carState)
	{
		if (!layout.updateState(carState))
			return;
		requestRedraw();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
	{
		surfaceReady = true;
		Canvas canvas = lockCanvas();
		if (canvas != null)
		{
			// Clears the surface to transparent before the first render, because the view is not
			// opaque.
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			unlockCanvasAndPost(canvas);
		}
		requestRedraw();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
	{
		surfaceReady = false;
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
	{
		requestRedraw();
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
	{
	}

	static class RenderTask extends AsyncTask
	{
		protected CarView renderInBackground(CarView... views)
		{
			try
			{
				CarView view = views[0];
				while (view.dirty)
				{
					// dirty is cleared before drawing, so a request that arrives mid-draw causes
					// one more pass.
					view.dirty = false;
					Canvas canvas = view.lockCanvas();
					if (canvas == null)
						return view;
					try
					{
						view.drawCars(canvas);
					}
					catch (Exception e)
					{
						Utils.logError(e);
					}
					finally
					{
						view.unlockCanvasAndPost(canvas);
					}
				}
				return view;
			}
			catch (Exception e)
			{
				Utils.logError(e);
			}
			return null;
		}

		protected void onRenderFinished(CarView view)
		{
			if (view == null)
				return;
			// dirty is read first and renderTask is nulled before requestRedraw, which would
			// otherwise refuse to start a new task.
			boolean dirty = view.dirty;
			view.renderTask = null;
			if (dirty)
			{
				view.requestRedraw();
			}
		}

		@Override
		protected Object doInBackground(Object[] objects)
		{
			// The cast works because requestRedraw passes a CarView[] as the varargs array.
			return renderInBackground((CarView[])objects);
		}

		@Override
		protected void onPostExecute(Object o)
		{
			onRenderFinished((CarView)o);
		}

	}
}
