package jp.co.selnevo.kaossilator;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its host would (mvn -q test -Dtest=Launch), prints what the activity shows,
 * then pauses and destroys it. Surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void start()
	{
		// visible() attaches and lays out the window, so the printed widths and heights are real.
		ActivityController<kaossilatorActivity> controller = Robolectric
				.buildActivity(kaossilatorActivity.class).create().start().resume().visible();
		ViewGroup content = (ViewGroup) controller.get().findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
		{
			View child = content.getChildAt(i);
			int visibility = child.getVisibility();
			System.out.println(child.getClass().getSimpleName() + " " + child.getWidth() + "x"
					+ child.getHeight() + ": " + (visibility == View.VISIBLE ? "visible"
					: visibility == View.INVISIBLE ? "invisible" : "gone"));
		}
		// Pause and destroy run the same teardown a host would.
		controller.pause().destroy();
	}
}
