/*
 * Drives text drawing, text measuring, touch handling and the renderer through the activity's
 * native entry points under Robolectric, checking what lands in the float arrays the engine would
 * read.
 */
package jp.co.selnevo.kaossilator;

import static jp.co.selnevo.kaossilator.kaossilatorActivityTest.jniInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class kaossilatorViewTest
{
	/**
	 * Measures text at size 32 through command 10; the 256 x 40 size is passed along but
	 * getTextWidth ignores it.
	 */
	private static float width(String text)
	{
		float[] jniRet = new float[1];
		kaossilatorActivity.callFromNative(jniInfo(10, 32, 256, 40, text), jniRet);
		return jniRet[0];
	}

	@Test
	public void textTextureHasAlphaOnlyWithinTheTextWidth()
	{
		Robolectric.setupActivity(kaossilatorActivity.class);
		int w = 128, h = 40;
		float[] jniRet = new float[w * h];
		// Here command 0 asks for the text texture: one alpha value per pixel, row by row, so
		// pixel (x, y) sits at y * w + x.
		kaossilatorActivity.callFromNative(jniInfo(0, 32, w, h, "Hi"), jniRet);
		// One column past the rounded-up width leaves room for anti-aliased edges; a width of 30.2
		// counts columns 0 to 31 as inside.
		int textRight = (int) Math.ceil(width("Hi")) + 1;
		float inside = 0, beyond = 0;
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				if (x < textRight)
					inside += jniRet[y * w + x];
				else
					beyond += jniRet[y * w + x];
			}
		}
		assertTrue(inside > 0);
		assertEquals(0, beyond, 0);
	}

	@Test
	public void longerTextMeasuresWider()
	{
		Robolectric.setupActivity(kaossilatorActivity.class);
		float prefix = width("Kao");
		assertTrue(prefix > 0);
		assertTrue(width("Kaoss") > prefix);
	}

	@Test
	public void touchOnTheWindowIsTakenByTheView()
	{
		kaossilatorActivity activity = Robolectric.setupActivity(kaossilatorActivity.class);
		// Both events count as handled because kaossilatorView.onTouchEvent returns true for every
		// event.
		assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
		assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 20, 0)));
	}

	@Test
	public void rendererStartsAndStepsTheEngine()
	{
		kaossilatorActivity activity = Robolectric.setupActivity(kaossilatorActivity.class);
		// onSurfaceCreated parses these with Integer.parseInt, so they must be decimal strings;
		// the test passes if init and step throw nothing.
		activity.nativeSampleRate = "48000";
		activity.nativeSampleBufSize = "256";
		kaossilatorActivity.mView.onSurfaceCreated(null, null);
		kaossilatorActivity.mView.onDrawFrame(null);
	}
}
