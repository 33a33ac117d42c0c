/*
 * Plugin that handles an install event, given its Context and Intent.
 */
package galnofen.android.core.plugin.interfaces;

import android.content.Context;
import android.content.Intent;

public interface InstallReferralPlugin extends Plugin {
    public void onInstall(Context context, Intent intent);
}
