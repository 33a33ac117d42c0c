/*
 * Tells whether the calling app process is in the foreground. It scans the ActivityManager's
 * running-process list for this process's pid and checks that entry's importance.
 */
package galnofen.android.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessUtil{
	
	public static boolean isCurrentProcessInForeground(Context context) {
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningAppProcessInfo> tasks = activityManager.getRunningAppProcesses();
	    // Find the entry for this process and check whether it runs in the foreground
	    for (ActivityManager.RunningAppProcessInfo task : tasks) {
	    	// Only the first entry with this pid decides the result. Any importance other than
	    	// IMPORTANCE_FOREGROUND, such as visible or service, returns false at once.
	    	if(task.pid == android.os.Process.myPid()){
	    		if(task.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	    			return true;
				}
	    		return false;
	    	}
	    }		
		// No running-process entry matched this pid.
		return false;
	}
	
}
