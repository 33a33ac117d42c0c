/*
 * Holds one reference to each shared core service, such as the registries, callback center, status
 * handlers, store, API manager, task runner, download manager and opt-out, so that code given this
 * object can reach them from one place. It does no work of its own: each field is written only by
 * its setter and read only by its getter, with no checks. The no-argument constructor sets
 * nothing, so every reference stays null until its setter runs, and whatever builds this object
 * must call the setters before any getter result is used.
 */
package galnofen.android.core;

import android.os.Handler;

import java.util.Stack;

import galnofen.android.core.api.ApiHandlerRegistry;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.messages.MessageHandlerRegistry;
import galnofen.android.core.method.MethodHandlerRegistry;
import galnofen.android.core.services.AppTracker;
import galnofen.android.core.services.CheckList;
import galnofen.android.core.services.Envars;
import galnofen.android.core.services.NetworkStatusHandler;
import galnofen.android.core.services.Store;
import galnofen.android.core.task.TaskRunner;
import galnofen.android.downloadmanager.DownloadManager;
import galnofen.android.optout.OptOut;

/**
 * The fields are plain, non-volatile references with no locking, so a value set on one thread is
 * only guaranteed to be seen on another if something outside this class orders the two.
 */
public class GalnofenServices {

	private ApiHandlerRegistry apiHandlerRegistry;
	private MessageHandlerRegistry messageHandlerRegistry;
	private MethodHandlerRegistry methodHandlerRegistry;
	private CallbackCenter callbackCenter;
	private NetworkStatusHandler networkStatusHandler;
	private Envars envars;
	private CheckList checkList;
	private Store store;
	private ApiManager apiManager;
	/**
	 * Android Handler shared through this holder; nothing here ties it to a particular thread, it
	 * is whatever the setter was given.
	 */
	private Handler handler;
	private ActivityLifecycleHandler activityLifecycleHandler;
	private ScreenStatusHandler screenStatusHandler;
	private DownloadManager downloadManager;
	private AppTracker appTracker;
	private TaskRunner taskrunner;
	private OptOut optOut;
	/**
	 * Runnables kept in a java.util.Stack, which pops the last pushed job first; this class
	 * neither creates nor runs them.
	 */
	private Stack<Runnable> postBootJobStack;
	
	public GalnofenServices() {

	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Stores the argument as given, with no null check, so passing null clears the stored Handler.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public ApiManager getApiManager() {
		return apiManager;
	}

	public void setApiManager(ApiManager apiManager) {
		this.apiManager = apiManager;
	}

	public Store getStore() {
		return store;
	}

	public void setStore(Store store) {
		this.store = store;
	}

	public CheckList getCheckList() {
		return checkList;
	}

	public void setCheckList(CheckList checkList) {
		this.checkList = checkList;
	}

	public Envars getEnvars() {
		return envars;
	}

	public void setEnvars(Envars envars) {

		this.envars = envars;
	}

	public NetworkStatusHandler getNetworkStatusHandler() {
		return networkStatusHandler;
	}

	public void setNetworkStatusHandler(
			NetworkStatusHandler networkStatusHandler) {
		this.networkStatusHandler = networkStatusHandler;
	}

	public CallbackCenter getCallbackCenter() {
		return callbackCenter;
	}

	public void setCallbackCenter(CallbackCenter callbackCenter) {
		this.callbackCenter = callbackCenter;
	}

	public ApiHandlerRegistry getApiHandlerRegistry() {
		return apiHandlerRegistry;
	}

	public void setApiHandlerRegistry(ApiHandlerRegistry apiHandlerRegistry) {
		this.apiHandlerRegistry = apiHandlerRegistry;
	}

	public MessageHandlerRegistry getMessageHandlerRegistry() {
		return messageHandlerRegistry;
	}

	public void setMessageHandlerRegistry(
			MessageHandlerRegistry messageHandlerRegistry) {
		this.messageHandlerRegistry = messageHandlerRegistry;
	}

	public MethodHandlerRegistry getMethodHandlerRegistry() {
		return methodHandlerRegistry;
	}

	public void setMethodHandlerRegistry(
			MethodHandlerRegistry methodHandlerRegistry) {
		this.methodHandlerRegistry = methodHandlerRegistry;
	}

	public ActivityLifecycleHandler getActivityLifecycleHandler() {
		return activityLifecycleHandler;
	}

	public void setActivityLifecycleHandler(
			ActivityLifecycleHandler activityLifecycleHandler) {
		this.activityLifecycleHandler = activityLifecycleHandler;
	}

	public ScreenStatusHandler getScreenStatusHandler() {
		return screenStatusHandler;
	}

	public void setScreenStatusHandler(
			ScreenStatusHandler screenStatusHandler) {
		this.screenStatusHandler = screenStatusHandler;
	}

	public void setDownloadManager(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}
	
	public DownloadManager getDownloadManager() {
		return this.downloadManager;
	}

	public AppTracker getAppTracker() {
		return appTracker;
	}

	public void setAppTracker(AppTracker appTracker) {
		this.appTracker = appTracker;
	}

	public TaskRunner getTaskrunner() {
		return taskrunner;
	}

	public void setTaskrunner(TaskRunner taskrunner) {
		this.taskrunner = taskrunner;
	}

	public OptOut getOptOut() {
		return optOut;
	}

	public void setOptOut(OptOut optOut) {
		this.optOut = optOut;
	}

	/**
	 * Returns the stack object itself, so pushes or pops made through it change what every other
	 * holder of this object sees.
	 */
	public Stack<Runnable> getPostBootJobStack() {
		return postBootJobStack;
	}

	/**
	 * Replaces the whole stack; jobs still in a previously set stack are no longer reachable
	 * through this object.
	 */
	public void setPostBootJobStack(Stack<Runnable> postBootJobStack) {
		this.postBootJobStack = postBootJobStack;
	}

}
