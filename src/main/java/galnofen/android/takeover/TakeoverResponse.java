/*
 * Tracks what the app did with a loaded takeover through a small state machine, and lets a custom
 * view report back. showBuiltInView moves the state to SHOW. Reading a non-null custom view
 * outside SHOW moves it to WAITING, the only state in which dismiss and fail act. Both report
 * through the owning request's callback, clear the request response's custom view and run their
 * one-shot handler.
 */
package galnofen.android.takeover;

import android.view.View;

import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class TakeoverResponse {

	@AsurClass(isAndroidOnly = true)
	public enum State {
		INIT,
		SHOW,
		WAITING,
		IGNORE,
		CANCELLED,
	}
	
	private TakeoverRequest takeoverRequest;
	
	/**
	 * Stays INIT until the app reacts; TakeoverMediation turns an INIT still left after load into
	 * IGNORE.
	 */
	private State takeoverState = State.INIT;
	
	private View customView;
	
	private Runnable onCustomViewDismissHandler;
	
	private Runnable onCustomViewFailHandler;
	
	private static final Logger log = new Logger(TakeoverResponse.class);
	
	public TakeoverResponse(TakeoverRequest takeoverRequest){
		this.takeoverRequest = takeoverRequest;
	}
	
	public State getTakeoverState(){
		return takeoverState;
	}
	
	public void showBuiltInView(){
		takeoverState = State.SHOW;
	}
	
	public View getCustomView(){
		// With a view set and showBuiltInView not called, reading the view marks the response as
		// awaiting dismiss or fail. If SHOW is already set, SHOW is kept.
		if(takeoverState != State.SHOW && customView != null){
			takeoverState = State.WAITING;
		}
		return customView;
	}
	
	public void setTakeoverState(State takeoverState){
		this.takeoverState = takeoverState;
	}
	
	public void setCustomView(View customView){
		this.customView = customView;
	}

	public boolean isShowBuiltInView() {
		return takeoverState == State.SHOW;
	}

	public void dismiss() {
		if(takeoverState == State.WAITING){
			takeoverRequest.getCallback().onTakeoverDismiss(takeoverRequest.getTakeoverEvent());
			takeoverRequest.getTakeoverResponse().setCustomView(null);
			if(this.onCustomViewDismissHandler != null){
				try{
					// An exception from the handler is only logged, and the handler is cleared
					// either way, so it runs at most once per setting.
					this.onCustomViewDismissHandler.run();
				}catch (Exception ex){
					log.d(ex);
				}
				this.onCustomViewDismissHandler = null;
			}
		}else{
			log.w("dismiss() can only be used after getCustomView");	
		}
	}
	
	public void fail(Exception ex) {
		if(takeoverState == State.WAITING){
			// The custom view's exception becomes the cause, and CUSTOM_VIEW_ERROR is the message.
			takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), new TakeoverException(TakeoverException.CUSTOM_VIEW_ERROR, ex));
			takeoverRequest.getTakeoverResponse().setCustomView(null);
			if(this.onCustomViewFailHandler != null){
				try{
					this.onCustomViewFailHandler.run();
				}catch (Exception ex2){
					log.d(ex2);
				}
				this.onCustomViewFailHandler = null;
			}
		}else{
			log.w("fail() can only be used after getCustomView");	
		}
	}

	public void setOnCustomViewDismissHandler(Runnable onCustomViewDismissHandler) {
		this.onCustomViewDismissHandler = onCustomViewDismissHandler;
	}

	public void setOnCustomViewFailHandler(
			Runnable onCustomViewFailHandler) {
		this.onCustomViewFailHandler = onCustomViewFailHandler;
	}

	
}
