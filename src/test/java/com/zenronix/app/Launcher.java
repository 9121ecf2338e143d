/*
 * Starts the main activity under Robolectric with native graphics against a started Backend and
 * waits until the package grid holds more than one tile and a dialog has appeared. It then prints
 * every visible text of the window, and of that dialog if it is still showing. Finally it draws
 * the window into a PNG under target.
 */
package com.zenronix.app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.GridLayout;
import android.view.View;

import com.zenronix.app.ui.ActivityMain;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/**
 * The start: runs the app in its host (Robolectric) against the backend stand-in and shows what a
 * user first sees. Run with `mvn -q test -Dtest=Launcher`; not picked up as a test by surefire.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		Backend.ensureStarted();
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		GridLayout grid = (GridLayout) main.findViewById(R.id.panel_mainpage_items);
		// Both conditions are needed. getLatestDialog keeps returning a dialog after it closes,
		// which is why isShowing is checked before printing it.
		TestSupport.idleUntil(() -> grid.getChildCount() > 1 && ShadowDialog.getLatestDialog() != null);
		View window = main.getWindow().getDecorView();
		System.out.println("Screen: " + TestSupport.texts(window, new ArrayList<String>()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog.isShowing()) {
			System.out.println("Dialog: " + TestSupport.texts(dialog.getWindow().getDecorView(), new ArrayList<String>()));
		}
		// The bitmap takes the decor view's laid-out size, so this relies on setup having laid out
		// the window: createBitmap throws on a zero width or height.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the window: target/launcher.png");
	}
}
