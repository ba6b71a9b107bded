/*
 * Detects the soft keyboard being shown or hidden by checking the window's visible height on each
 * measure pass. A change of at least 100 pixels from the last height seen is posted to the
 * listener: a shrink as shown, a growth as hidden.
 */
package jp.co.selnevo.kaossilator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DetectableKeyboardEventLayout extends LinearLayout
{
	private static final int MIN_KEYBOARD_HEIGHT = 100;

	private KeyboardListener keyboardListener;
	/**
	 * Because it is static, every instance shares the last seen height. It starts at 0, so the
	 * first measure reports hidden.
	 */
	static int backupYpos = 0;

	public DetectableKeyboardEventLayout (Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetectableKeyboardEventLayout (Context context)
	{
		super(context);
	}

	public void setKeyboardListener(KeyboardListener listener)
	{
		keyboardListener = listener;
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (keyboardListener == null)
		{
			return;
		}
		// The context must be an Activity, or this cast fails.
		Activity activity = (Activity) getContext();
		Rect screenSize = new Rect ();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(screenSize);
		int y = screenSize.bottom - screenSize.top;

		// For example, a height dropping from 1800 to 1100 gives -700, which is reported as shown.
		final int difference = y - backupYpos;
		backupYpos = y;
		if (Math.abs(difference) < MIN_KEYBOARD_HEIGHT)
		{
			return;
		}

		// Posting defers the listener out of the measure pass; a difference under
		// MIN_KEYBOARD_HEIGHT never gets here.
		getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (difference < 0)
				{
					// visible area shrank: keyboard is being shown
					keyboardListener.onKeyboardShown();
				}
				else if (difference > 0)
				{
					// keyboard is being hidden
					keyboardListener.onKeyboardHidden();
				}
			}
		});
	}

	public interface KeyboardListener
	{
		public void onKeyboardShown();
		public void onKeyboardHidden();
	}
}
