/*
 * Builds ready-made view animations: four horizontal slides that move a view by exactly one parent
 * width into or out of place, and an opacity fade to invisible. Each method returns a new
 * instance, so callers may start or change one without touching another.
 */
package galnofen.android.core.ui.anim;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;

/**
 * The platform class is written out in full because this class has the same simple name and would
 * otherwise hide it.
 */
public class Animation {

	public static android.view.animation.Animation outToLeftAnimation() {
		// Offsets are fractions of the parent's size: X goes from 0.0 to -1.0, so a view in a
		// 1080-pixel-wide parent ends 1080 pixels to the left, just off screen, while Y stays at
		// 0.
		android.view.animation.Animation outtoLeft = new TranslateAnimation(
				android.view.animation.Animation.RELATIVE_TO_PARENT, 0.0f, android.view.animation.Animation.RELATIVE_TO_PARENT, -1.0f,
				android.view.animation.Animation.RELATIVE_TO_PARENT, 0.0f, android.view.animation.Animation.RELATIVE_TO_PARENT,
				0.0f);
		
		outtoLeft.setDuration(400);
		// The accelerating curve starts slowly and ends fast, and all four slides use it.
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	public static android.view.animation.Animation outToRightAnimation() {
		android.view.animation.Animation outtoRight = new TranslateAnimation(
				android.view.animation.Animation.RELATIVE_TO_PARENT, 0.0f, android.view.animation.Animation.RELATIVE_TO_PARENT, 1.0f,
				android.view.animation.Animation.RELATIVE_TO_PARENT, 0.0f, android.view.animation.Animation.RELATIVE_TO_PARENT,
				0.0f);
		
		outtoRight.setDuration(400);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	public static android.view.animation.Animation inFromLeftAnimation() {
		android.view.animation.Animation inFromLeft = new TranslateAnimation(
				android.view.animation.Animation.RELATIVE_TO_PARENT, -1.0f, android.view.animation.Animation.RELATIVE_TO_PARENT, 0.0f,
				android.view.animation.Animation.RELATIVE_TO_PARENT, 0.0f, android.view.animation.Animation.RELATIVE_TO_PARENT,
				0.0f);
		
		inFromLeft.setDuration(400);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	public static android.view.animation.Animation inFromRightAnimation() {
		// Starting at +1.0 places the view one parent width to the right, just past the right
		// edge, and it slides back to its own place at 0.0.
		android.view.animation.Animation inFromRight = new TranslateAnimation(
				android.view.animation.Animation.RELATIVE_TO_PARENT, 1.0f, android.view.animation.Animation.RELATIVE_TO_PARENT, 0.0f,
				android.view.animation.Animation.RELATIVE_TO_PARENT, 0.0f, android.view.animation.Animation.RELATIVE_TO_PARENT,
				0.0f);
		
		inFromRight.setDuration(400);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	public static android.view.animation.Animation fadeOut() {
		AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setDuration(1000);
		fadeOut.setStartOffset(0);
		return fadeOut;
	}
}
