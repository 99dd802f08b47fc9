/*
 * Resolves the launch intent through the package manager and builds the named activity with it up
 * to the resumed state. print then walks the window's view tree and, if one is still open, the
 * latest dialog's tree. Nothing is asserted, so the test fails only if startup throws.
 */
package net.galrero.powernap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README): opens the launcher activity that the manifest names, as a launcher
 * would, and prints what the screen shows. Surefire's default includes skip this class.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Null when the manifest has no launcher activity, in which case the next line throws a
		// NullPointerException.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		System.out.println("== " + launcher.getSimpleName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "  ");
		// The latest dialog may already be dismissed, hence the isShowing check.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView(), "  ");
		}
	}

	/** Prints each shown text and each checked state, in layout order. */
	private static void print(View view, String indent)
	{
		// A hidden or gone view skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Views without an id (View.NO_ID is -1) fall back to their class name, e.g. LinearLayout.
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + name + ": " + ((TextView) view).getText());
		if (view instanceof Checkable)
			System.out.println(indent + name + ": " + (((Checkable) view).isChecked() ? "[on]" : "[off]"));
		// The indent is passed on unchanged, so every row prints at one level.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
