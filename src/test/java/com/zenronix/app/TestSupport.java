/*
 * Helpers for Robolectric tests: idleUntil repeatedly runs pending main-looper work and polls a
 * condition until it holds or ten seconds pass, and texts walks a view tree depth first, gathering
 * the non-empty texts of visible text views.
 */
package com.zenronix.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the main looper while the backend stand-in answers on other threads. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The condition is checked before the deadline, so work that finishes in the last pass
			// still succeeds.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting on the main looper");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Collects the texts of the shown text views below the given view. */
	public static List<String> texts(View view, List<String> into) {
		// A hidden view cuts off its whole subtree; ancestors above the start view are not
		// checked.
		if (view.getVisibility() != View.VISIBLE) {
			return into;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			into.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), into);
			}
		}
		return into;
	}
}
