package jp.co.selnevo.kaossilator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The full-screen view that the native engine draws into; it is its own renderer, drives the
 * engine one step per frame and hands it touches, messages and text rendered with the app's font.
 */
public class kaossilatorView extends GLSurfaceView implements GLSurfaceView.Renderer
{
	private Typeface mTypeface;

	public kaossilatorView(Context context)
	{
		super(context);
		setRenderer(this);
	}

	public void loadFontFile()
	{
		mTypeface = Typeface.createFromAsset(getContext().getAssets(), "font.ttf");
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// Both values are decimal strings on the activity; parseInt throws NumberFormatException
		// for null or non-numeric text.
		kaossilatorActivity activity = kaossilatorActivity.m_this;
		kaossilatorLib.init(Integer.parseInt(activity.nativeSampleRate),
				Integer.parseInt(activity.nativeSampleBufSize));
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		kaossilatorLib.step();
	}

	@Override
	public void onPause()
	{
		// The GL thread is paused before the engine goes to the background, so no step() runs
		// after it.
		super.onPause();
		kaossilatorLib.enterBackground();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		kaossilatorLib.enterForeground();
	}

	/**
	 * evt layout: [0] the action, then for each pointer its id, x and y.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int count = event.getPointerCount();
		// One float for the action plus three per pointer: two fingers give 7 floats.
		float[] evt = new float[1 + count * 3];
		// The raw action keeps the pointer index bits: a second finger down arrives as 0x105
		// (261), not 5.
		evt[0] = event.getAction();
		for (int i = 0; i < count; i++)
		{
			evt[1 + i * 3] = event.getPointerId(i);
			evt[2 + i * 3] = event.getX(i);
			evt[3 + i * 3] = event.getY(i);
		}
		kaossilatorLib.eventproc(evt);
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}

	public void sendMessageToC(byte[] cmd, byte[] data)
	{
		kaossilatorLib.sendMessageToJni(cmd, data);
	}

	private Paint getTextPaint(int size)
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(mTypeface);
		paint.setTextSize(size);
		paint.setColor(Color.WHITE);
		return paint;
	}

	/**
	 * Draws text white on transparent into a w x h bitmap and writes each pixel's alpha (0-255)
	 * into jniRet, row by row.
	 */
	public void getTextTexture(int size, int w, int h, String text, float[] jniRet)
	{
		Paint paint = getTextPaint(size);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// ascent() is negative, so a baseline at -ascent puts the tops of the tallest glyphs at
		// row 0.
		canvas.drawText(text, 0, -paint.ascent(), paint);
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// The pixels are already copied out, so the bitmap can be freed before the loop.
		bitmap.recycle();
		// jniRet must hold at least w * h floats.
		for (int i = 0; i < pixels.length; i++)
		{
			jniRet[i] = Color.alpha(pixels[i]);
		}
	}

	/**
	 * Writes the text's width in pixels at that size into jniRet[0].
	 */
	public void getTextWidth(int size, int w, int h, String text, float[] jniRet)
	{
		jniRet[0] = getTextPaint(size).measureText(text);
	}
}
