/*
 * Forwards each lifecycle step, activity result and state save to the Galnofen facade. On the way
 * up (create, start, resume, result, save) the framework's method runs first. On the way down
 * (pause, stop, destroy) Galnofen is told first, while the activity is still in its earlier state.
 */
package galnofen.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import galnofen.android.Galnofen;

/**
 * A game's Activity: it hands each lifecycle call to Galnofen. The first onCreate boots the SDK
 * with the Configuration named in the manifest.
 */
public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super, so the SDK receives an activity whose framework setup is done.
		Galnofen.onCreate(this, savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Galnofen.onStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Galnofen.onResume(this);
	}

	@Override
	protected void onPause() {
		// Runs before super, so Galnofen acts while the activity is still resumed; onStop and
		// onDestroy keep the same order.
		Galnofen.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		Galnofen.onStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Galnofen.onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Galnofen.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Galnofen.onSaveInstanceState(outState);
	}
}
