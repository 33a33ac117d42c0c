/*
 * Receives the lifecycle of one takeover request: start, end, load with its response, failure with
 * a TakeoverException, and dismissal.
 */
package galnofen.android.takeover;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.util.annotations.AsurClass;

@AsurClass
public interface TakeoverCallback extends GalnofenCallback {

  public void onTakeoverRequestStart(TakeoverEvent takeoverEvent);

  public void onTakeoverRequestEnd(TakeoverEvent takeoverEvent);
  
  /**
   * TakeoverMediation implements this to relay a plugin's load to the caller's own channel.
   */
  public void onTakeoverLoad(TakeoverEvent takeoverEvent, TakeoverResponse takeoverResponse);

  public void onTakeoverFail(TakeoverEvent takeoverEvent, TakeoverException exception);

  public void onTakeoverDismiss(TakeoverEvent takeoverEvent);
}
