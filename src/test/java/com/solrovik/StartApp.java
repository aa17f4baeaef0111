/*
 * Launches the app the way a launcher would and prints what is on the first screen, so a run can
 * be checked by eye. The launcher activity is taken from the package manager's launch intent,
 * built with Robolectric, and the main looper is idled so that posted startup work runs. Then
 * `print` walks the window's view tree.
 */
package com.solrovik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start run (README): the app from its launcher activity, with the backend stand-in up; prints
 * the screen it reaches. Not part of the test run.
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.solrovik");
		// The manifest names the launcher only as a string, so the class is loaded by reflection
		// and checked to be an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Walks the tree depth-first in child order. An invisible or gone view is skipped together
	 * with everything under it. Any TextView with text is printed, and that includes Buttons and
	 * EditTexts.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
