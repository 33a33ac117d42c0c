/*
 * Callback mirroring the Android Activity lifecycle, with one method per stage. Each hook receives
 * the Activity it concerns, except onSaveInstanceState, which gets only the Bundle to write into;
 * onActivityResult also gets the request code, the result code and the returned Intent.
 */
package galnofen.android.core.plugin.callbacks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import galnofen.android.core.callback.GalnofenCallback;

public interface ActivityLifecycleCallback extends GalnofenCallback {
    public void onCreate(Activity engineActivity, Bundle savedInstanceState);
    
    public void onStart(Activity engineActivity);
    
    public void onStop(Activity engineActivity);

    public void onRestart(Activity engineActivity);
    
    public void onPause(Activity engineActivity);

    public void onResume(Activity engineActivity);

    public void onDestroy(Activity engineActivity);

    public void onSaveInstanceState(Bundle outState);
    
    public void onActivityResult(final Activity engineActivity, final int requestCode, final int resultCode, final Intent data);
}
