/*
 * Wraps an alert dialog whose body is a vertical linear layout inside a scroll view, so views
 * added one after another scroll once they outgrow the screen. The constructor builds everything
 * at once, so container, dialog and window are set before any other method runs, and the dialog
 * can be shown, hidden and shown again.
 */
package galnofen.android.core.ui.feed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class FeedDialog {

	private Context context;
	private Dialog dialog;
	private Window window;
	private LinearLayout container;
	private String title;

	public FeedDialog(Context context, String title) {
		this.context = context;
		this.title = title;
		this.createDialog();
	}

	public void addView(View v) {
		container.addView(v);
	}

	public void show() {
		dialog.show();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	/**
	 * Hiding keeps the dialog alive rather than dismissing it, so a dismiss listener does not fire
	 * here.
	 */
	public void hide() {
		dialog.hide();
	}

	private void createDialog() {
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundResource(android.R.color.transparent);
		ll.setScrollContainer(true);
		ll.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		this.container = ll;

		ScrollView scollview = new ScrollView(context);
		scollview.setSmoothScrollingEnabled(true);
		scollview.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		// Views passed to addView land in ll, the scroll view's only child.
		scollview.addView(ll);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(scollview);

		// A null title leaves the dialog without a title area.
		if (title != null) {
			builder.setTitle(title);
		}
		dialog = builder.create();
		window = dialog.getWindow();

		WindowManager.LayoutParams lp = window.getAttributes();
		lp.dimAmount = 100.0f;
		lp.windowAnimations = android.R.style.Animation_Translucent;
	}
	
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		this.dialog.setOnDismissListener(listener);
	}
	
	public LinearLayout getContainer(){
		return container;
	}
}
