/*
 * Process-wide singleton that starts the SDK and forwards host-app events to it. boot runs onBoot
 * at most once per success, under a class lock. onBoot builds the executors, registries, store,
 * API manager, env vars, modules and plugins in dependency order, sets the booted flag, then runs
 * the top job of a post-boot stack, which is the deferred "init" API call. Most static entry
 * points check isReady first and otherwise do nothing, log a warning or return null; onCreate is
 * the lifecycle hook that also boots. purgeInstance clears the flag, stops the executors and nulls
 * most services, so a later boot rebuilds them.
 */
package galnofen.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.Stack;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.appstate.impl.AppStateSQLiteOpenHelper;
import galnofen.android.appstate.impl.SetAppStateApiHandler;
import galnofen.android.appversioncheck.impl.AppVersionApiHandler;
import galnofen.android.core.ActivityLifecycleHandler;
import galnofen.android.core.ApplicationLifecycleHandler;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.ScreenStatusHandler;
import galnofen.android.core.api.ApiHandlerRegistry;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.api.UnauthorizedAccessCallbackHandler;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.api.handlers.BasicApiHandler;
import galnofen.android.core.api.handlers.InitApiHandler;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.concurrent.TaskThreadpoolExecutor;
import galnofen.android.core.configuration.Configuration;
import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.messages.MessageHandlerRegistry;
import galnofen.android.core.messages.api.ReadMessagesApiHandler;
import galnofen.android.core.messages.handler.TextMessageHandler;
import galnofen.android.core.messages.handler.UntypedMessageHandler;
import galnofen.android.core.method.GetEnvarsMethodHandler;
import galnofen.android.core.method.MethodHandlerRegistry;
import galnofen.android.core.method.ReadMessagesMethodHandler;
import galnofen.android.core.module.ModuleManager;
import galnofen.android.core.optout.OptOutApiHandler;
import galnofen.android.core.optout.OptOutManager;
import galnofen.android.core.plugin.GalnofenDiscovery;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.services.AESEncryptor;
import galnofen.android.core.services.AppTracker;
import galnofen.android.core.services.AppTrackerCallbackHandler;
import galnofen.android.core.services.CheckList;
import galnofen.android.core.services.DeviceId;
import galnofen.android.core.services.Envars;
import galnofen.android.core.services.NetworkStatusHandler;
import galnofen.android.core.services.Store;
import galnofen.android.core.task.TaskRunner;
import galnofen.android.core.task.Tasklist;
import galnofen.android.downloadmanager.DownloadManager;
import galnofen.android.downloadmanager.api.GetDownloadFilesApiHandler;
import galnofen.android.installationtracking.google.impl.InstallationTracker;
import galnofen.android.optout.OptOut;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONObject;

@AsurClass(asurName = "GalnofenCPP")
public class Galnofen {

	// =========================================================================
	// Galnofen Instance creator
	// =========================================================================
    private final static Galnofen INSTANCE = new Galnofen();
    private static Logger log = new Logger(Galnofen.class);
    /**
     * Static and independent of boot: setAppStatus works before booting, purge leaves it
     * unchanged, and it stays null until set.
     */
    private static Constants.AppStatus appStatus = null;
	public static Galnofen getInstance(){
		return INSTANCE;
	}
	
	
	
	
	// =========================================================================
	// Member variables
	// =========================================================================
	private AtomicBoolean booted = new AtomicBoolean(false);
	
	/**
	 * Assigned only by onBoot and read without a boot check by the instance getters below, so
	 * these are null before the first boot; purge nulls most of them again.
	 */
	private GalnofenServices galnofenServices;
	private GalnofenContext galnofenContext;
	private GalnofenDiscovery galnofenDiscovery;
	private PluginManager pluginManager;
	private ApplicationLifecycleHandler applicationLifecycleHandler;
	private NetworkStatusHandler networkStatusHandler;
	private ModuleManager moduleManager;
	private ApiHandlerRegistry apiHandlerRegistry;
	private MessageHandlerRegistry messageHandlerRegistry;
	private ApiManager apiManager;
	private CallbackCenter callbackCenter;
	private ActivityLifecycleHandler activityLifecycleHandler;
	private ThreadPoolExecutor threadPoolExecutor;
	private ThreadPoolExecutor apiThreadPoolExecutor;
	private ScheduledExecutorService timer;
	private ScreenStatusHandler screenStatusHandler;
	private InstallationTracker installTracker;
	private DownloadManager downloadManager;
	private GetEnvarsMethodHandler getEnvarsMethodHandler;
	
	private Store store;
	private Envars envars;
    /**
     * Final, so it survives purge and failed boots; onBoot hands this same instance to
     * GalnofenServices. It is LIFO, which decides which job the post-boot pop picks.
     */
    private final Stack<Runnable> postBootJobStack = new Stack<Runnable>();
	// =========================================================================
	// Constructor
	// =========================================================================
	private Galnofen() { }
	
	
	
	
	/**
	 * Builds and wires every service in dependency order. On any exception, booted stays false,
	 * the executors made so far are stopped and fields assigned so far are kept; the next boot call
	 * reassigns everything.
	 */
	private void onBoot(Configuration config, Context context) {
		try {
		    // The boot(Context) path arrives here with a null config and uses the one-argument
		    // GalnofenContext constructor.
		    if (config == null) {
		        galnofenContext = new GalnofenContext(context);
		    } else {
		        galnofenContext = new GalnofenContext(context, config);
		    }

		    galnofenDiscovery = new GalnofenDiscovery(context);
		    // Scanned before ModuleManager, InitApiHandler and PluginManager are given this same
		    // discovery object further down.
		    galnofenDiscovery.scan();


		    /* create service for Framework */
			timer = Executors.newScheduledThreadPool(1);

		    // Pool behind TaskRunner; API calls get their own pool, created further down, so the
		    // two kinds of work do not share threads.
		    TaskThreadpoolExecutor executor = new TaskThreadpoolExecutor(2, 4, 10, TimeUnit.SECONDS);
		    threadPoolExecutor = executor;
            // TaskRunner gets the task pool and the single-thread scheduled timer created just
            // above, so the timer must exist first.
            TaskRunner taskRunner = new TaskRunner(new Tasklist(), executor, timer);

		    galnofenServices = new GalnofenServices();
		    galnofenServices.setTaskrunner(taskRunner);
		    
		    // new Handler() binds to the calling thread's Looper and throws if that thread has
		    // none. Boot must therefore run on a Looper thread such as the main thread, or the
		    // catch below leaves Galnofen unbooted.
		    Handler handler = new Handler();
		    galnofenServices.setHandler(handler);
            
		    // Created before any handler below, since several of them take callbackCenter or are
		    // added to it.
		    callbackCenter = new CallbackCenter(context);
		    galnofenServices.setCallbackCenter(callbackCenter);

		    applicationLifecycleHandler = new ApplicationLifecycleHandler(galnofenServices);
		    activityLifecycleHandler = new ActivityLifecycleHandler(galnofenServices, galnofenContext);

		    galnofenServices.setActivityLifecycleHandler(activityLifecycleHandler);
		    
		    MethodHandlerRegistry methodHandlerRegistry = new MethodHandlerRegistry();
		    galnofenServices.setMethodHandlerRegistry(methodHandlerRegistry);
            // Register API Handlers
            apiHandlerRegistry = new ApiHandlerRegistry();
            galnofenServices.setApiHandlerRegistry(apiHandlerRegistry);
            // No reference is kept. The registry was set on galnofenServices just above, and that
            // is the object this constructor receives.
            new AppVersionApiHandler(galnofenServices, galnofenContext); // registers itself

            // Initializing Message Handler Registry
            messageHandlerRegistry = new MessageHandlerRegistry();
            galnofenServices.setMessageHandlerRegistry(messageHandlerRegistry);

            // Initializing Downloading Manager
            downloadManager = new DownloadManager(galnofenContext.getContext(), callbackCenter);
            galnofenServices.setDownloadManager(downloadManager);
            //Reading Message Handlers
            apiHandlerRegistry.registerApiHandler(new ReadMessagesApiHandler(messageHandlerRegistry));
            //Downloading Handler
            apiHandlerRegistry.registerApiHandler(new GetDownloadFilesApiHandler(context, handler, downloadManager));
            //Untyped and text message handlers
            UntypedMessageHandler untypedMessageHandler = new UntypedMessageHandler(galnofenServices);
            // Each message handler goes both into the message registry and onto the callback
            // center.
            messageHandlerRegistry.register(untypedMessageHandler);
            callbackCenter.addCallback(untypedMessageHandler);
            
            TextMessageHandler textMessageHandler = new TextMessageHandler(galnofenServices);
            messageHandlerRegistry.register(textMessageHandler);
            callbackCenter.addCallback(textMessageHandler);

            // init runs before anything reads or writes the store, and before the version check,
            // CheckList and checkNewInstall use it.
            store = new Store(galnofenContext);
            store.init();
            galnofenServices.setStore(store);
            apiHandlerRegistry.registerApiHandler(new SetAppStateApiHandler(callbackCenter,
                    new AppStateSQLiteOpenHelper(context), new AESEncryptor(galnofenContext.getApiKey())));

            // Writes the SDK version only when none is stored or it differs, e.g. a stored 4.4.0
            // is overwritten with 4.4.1. A stored non-String value makes the cast throw, and the
            // catch below then treats the boot as failed.
            String ver = (String) store.get("version", this);
            if(ver == null || !ver.equals(Constants.SDK_VERSION))
            {
                store.save("version", Constants.SDK_VERSION, this);
            }

            CheckList checkList = new CheckList(store);
            checkList.init();
            galnofenServices.setCheckList(checkList);


            AppTracker appTracker = new AppTracker(checkList, getGalnofenContext());
            galnofenServices.setAppTracker(appTracker);

            // Runs after the store and its version entry are in place, since it is passed the
            // store.
            galnofenContext.checkNewInstall(store);

			/* Register UnauthorizedAccessCallback */
			callbackCenter.addCallback(new UnauthorizedAccessCallbackHandler(galnofenContext));


			// Set up network status handler 
			networkStatusHandler = new NetworkStatusHandler(
			        galnofenContext.getContext().getApplicationContext());
			// Added both to the default callbacks and to the system channel, so it is reached
			// through either.
			callbackCenter.addCallback(networkStatusHandler);
			callbackCenter.addCallbackToSystemChannel(networkStatusHandler);
			galnofenServices.setNetworkStatusHandler(networkStatusHandler);


            // Creating Api Manager
            TaskThreadpoolExecutor apiExecutor = new TaskThreadpoolExecutor(2, 4, 10, TimeUnit.SECONDS);
            apiThreadPoolExecutor = apiExecutor;
            // ApiManager shares the task runner, main-thread handler and callback center built
            // above. OptOutManager, Envars and the init job all use it, so it must come before
            // them.
            apiManager = new ApiManager(taskRunner, galnofenContext,apiHandlerRegistry, handler,callbackCenter,
                                        apiExecutor);
            galnofenServices.setApiManager(apiManager);

			//also put in opt-out
			OptOut optout = new OptOut(store, callbackCenter);
			galnofenServices.setOptOut(optout);

			//Register API Handler
			InitApiHandler initApiHandler = new InitApiHandler(galnofenDiscovery, galnofenContext, galnofenServices);
			apiHandlerRegistry.registerApiHandler(initApiHandler);
			
            galnofenServices.setPostBootJobStack(postBootJobStack);
            /*
             *  delay init -- push job to postBootJobStack
             */
            postBootJobStack.push(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An ApiException is logged and boot carries on. Any other exception from
                        // this job reaches the outer catch, since the job runs synchronously
                        // inside the try.
                        apiManager.execute("init", null);
                    } catch (ApiException e) {
                        log.e("ApiManager init fail.",e);
                    }
                }
            });
			//Creating optOutManager and registering it to callback center and api handler
			OptOutManager optOutManager = new OptOutManager(apiManager);
			callbackCenter.addCallbackToSystemChannel(optOutManager);
			apiHandlerRegistry.registerApiHandler(new OptOutApiHandler(galnofenServices, optOutManager));
            
			//initiate env var service
			envars = new Envars(store, apiManager, galnofenContext, callbackCenter);
            // Envars is wired three ways: as a default callback, as a system-channel callback and
            // as an API handler for responses.
            envars.init();
            callbackCenter.addCallback(envars);
            callbackCenter.addCallbackToSystemChannel(envars);
            apiHandlerRegistry.registerApiHandler(envars); //listen on api response
            galnofenServices.setEnvars(envars);
            callbackCenter.addCallbackToSystemChannel(new Logger(getClass()).new LogLevelChangeHandler());
            
			// Module booting happens here
			moduleManager = new ModuleManager(galnofenDiscovery);
			// Modules, and the plugins below, are initialized while booted is still false, so
			// Galnofen.isReady() returns false inside their init code.
			moduleManager.init(this);
            // ==============================================================
            // Booting Galnofen Plugin
            // ==============================================================
			pluginManager = new PluginManager(galnofenContext, galnofenServices, galnofenDiscovery);
			// PluginManager is added to the system channel before pluginManager.init runs.
			callbackCenter.addCallback(pluginManager, callbackCenter.getChannelManager().getSystemChannel());
            pluginManager.init();

            
            installTracker = new InstallationTracker(galnofenContext.getContext(), galnofenServices, pluginManager);
            // Runs after plugins are initialized, since the tracker is given pluginManager.
            installTracker.send();
            
            //Screen Handler
            screenStatusHandler = new ScreenStatusHandler(galnofenContext, galnofenServices);
            galnofenServices.setScreenStatusHandler(screenStatusHandler);
            
            getEnvarsMethodHandler = new GetEnvarsMethodHandler(galnofenServices);
            galnofenServices.getMethodHandlerRegistry().registerMethodHandler(getEnvarsMethodHandler);

            ReadMessagesMethodHandler readMessagesMethodHandler = new ReadMessagesMethodHandler(galnofenServices);
            galnofenServices.getMethodHandlerRegistry().registerMethodHandler(readMessagesMethodHandler);
            
			// Set before the post-boot job, so code run by that job sees isReady as true; from
			// here on every isReady-guarded accessor works.
			INSTANCE.booted.set(true);

            //Launch set up
            if(!postBootJobStack.empty())
            {
                // Only one job is popped and run. The stack is shared through GalnofenServices, so
                // any job pushed after the init job would be the one taken here, leaving init
                // queued.
                Runnable run = postBootJobStack.pop();
                run.run();
            }

            // Registered last, so this step is skipped if the post-boot job throws.
            AppTrackerCallbackHandler appTrackerHandler = new AppTrackerCallbackHandler(appTracker);
            callbackCenter.addCallback(appTrackerHandler);
            // Boot succeed with no exception;
		}
		catch (Exception ex) {
			// Also reverts a flag already set to true when the exception comes from the post-boot
			// job or the last registration.
			INSTANCE.booted.set(false);
	        log.e(ex);
	        // The next boot makes new executors, so this boot's are stopped here.
	        if (timer != null) { timer.shutdownNow(); }
	        // Unlike the timer's shutdownNow, shutdown lets each pool finish tasks already queued
	        // but accepts no new ones.
	        if (threadPoolExecutor != null) { threadPoolExecutor.shutdown(); }
	        if (apiThreadPoolExecutor != null) { apiThreadPoolExecutor.shutdown(); }
		}
	}

    /**
     * Returns the live stack, not a copy, so callers push onto the same stack that onBoot pops
     * from.
     */
    public Stack<Runnable> getPostBootJobStack() {
        return postBootJobStack;
    }

	// =========================================================================
	// Galnofen Properties
	// =========================================================================
	public static boolean isReady() {
		// Static view of the same flag that isBoot reads. It is set only at the end of a
		// successful onBoot and cleared by purge or a failed boot.
		return INSTANCE.isBoot();
	}
	
	public boolean isBoot() {
		return this.booted.get();
	}

	/**
	 * Returns the field as it is, with no boot check: null before boot and after purge.
	 */
	public GalnofenContext getGalnofenContext() {
		return galnofenContext;
	}
	
	public GalnofenServices getGalnofenServices() {
		return galnofenServices;
	}
	
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	// =========================================================================
	// Galnofen functions
	// =========================================================================
    /**
     * Boot Galnofen with a context.
     * 
     * @param context Context or Activity that is use to boot Galnofen
     */
    public static void boot(Context context) {
        Galnofen.boot(null, context);
    }
    
	/**
	 * Serialized on Galnofen.class and a no-op once booted, so config takes effect only on the
	 * first successful boot. After a failed boot, the next call retries.
	 */
	public static void boot(Configuration config, Context context) {

		// Concurrent first calls wait here; once one succeeds, the others find isBoot true and
		// return. The log line runs after failed boots too, because onBoot catches its own
		// exceptions.
		synchronized (Galnofen.class) {
            if (!INSTANCE.isBoot()) {
                INSTANCE.onBoot(config, context);
                log.d("Galnofen Loaded");
            }
        }
	}

	
	public static void onApplicationCreate(Application application) {
		// Does not boot: a call made before any boot, e.g. from Application.onCreate ahead of the
		// first activity, is ignored.
		if (isReady()) {
			INSTANCE.applicationLifecycleHandler.onApplicationCreate(application);
            log.d("onApplicationCreate");
		}
	}


    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        // The first activity's onCreate can boot the SDK with the activity as context. Android
        // calls onCreate on the main thread, which gives new Handler() the Looper it needs.
        Galnofen.boot(activity);     // Boot Galnofen if not
		if(isReady()){
		    INSTANCE.activityLifecycleHandler.onCreate(activity, savedInstanceState);
		    log.d("onCreate");
		}
	}

	/**
	 * This forwarder and the others below are ignored before boot, after purge and after a failed
	 * boot.
	 */
	public static void onPause(Activity activity) {
	    if(isReady()){
	        INSTANCE.activityLifecycleHandler.onPause(activity);
	        log.d("onPause");
	    }
	}

	public static void onResume(Activity activity) {
	    if(isReady()){
	        INSTANCE.activityLifecycleHandler.onResume(activity);
	        log.d("onResume");
	    }
	}
    public static void onStart(Activity activity) {
        if(isReady()){
            INSTANCE.activityLifecycleHandler.onStart(activity);
	        log.d("onStart");
        }
    }

    public static void onStop(Activity activity) {
        if(isReady()){
            INSTANCE.activityLifecycleHandler.onStop(activity);
	        log.d("onStop");
        }
    }

    public static void onDestroy(Activity activity) {
        if(isReady()){
            INSTANCE.activityLifecycleHandler.onDestroy(activity);
	        log.d("onDestroy");
        }
    }

    public static void onRestart(Activity activity) {
        if(isReady()){
            INSTANCE.activityLifecycleHandler.onRestart(activity);
	        log.d("onRestart");
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if(isReady()){
            INSTANCE.activityLifecycleHandler.onActivityResult(activity, requestCode, resultCode, data);
	        log.d("onActivityResult");
        }
    }

    public static void onSaveInstanceState(Bundle outState) {
        if(isReady()){
            INSTANCE.activityLifecycleHandler.onSaveInstanceState(outState);
	        log.d("onSaveInstanceState");
        }
    }	
	
	/**
	 * Purges only a booted instance; exceptions from purge are logged at debug level and not
	 * rethrown.
	 */
	public static void purgeInstance() {
	    try {
            if (INSTANCE.isBoot()) {
                INSTANCE.purge();
            }
	    } catch(Exception e) {
	        log.d(e);
	    }
	}
	
	
	
	
	// =========================================================================
	// Callback Methods
	// =========================================================================
	/**
	 * This is convenient method for accessing GalnofenService -> CallbackCenter
	 * service.
	 */
	private CallbackCenter getCallbackCenter() {
		// Not guarded: galnofenServices is null before boot and after purge, so callers check
		// isReady first.
		return getGalnofenServices().getCallbackCenter();
	}

    /**
     * Registers twice on the callback center, once with the event names and once through the
     * one-argument overload. Before boot it only logs a warning.
     */
    public static void addCallback(GalnofenCallback galnofenCallback, String... event) {
	    if (isReady()) {
            INSTANCE.getCallbackCenter().addCallback(galnofenCallback, event);
            INSTANCE.getCallbackCenter().addCallback(galnofenCallback);
	    }
	    else {
	        log.w("Galnofen is not ready, no callback manipulation is allowed.");
	    }
    }

	/**
	 * Same two-step pattern as addCallback, using setCallback for both calls.
	 */
	public static void setCallback(GalnofenCallback galnofenCallback, String... event) {
		if (isReady()) {
			INSTANCE.getCallbackCenter().setCallback(galnofenCallback, event);
			INSTANCE.getCallbackCenter().setCallback(galnofenCallback);
		}
		else {
			log.w("Galnofen is not ready, no callback manipulation is allowed.");
		}
	}
	
	public static void removeCallback(GalnofenCallback galnofenCallback) {
		if (isReady()) {
			INSTANCE.getCallbackCenter().removeCallback(galnofenCallback);
		}
		else {
			log.w("Galnofen is not ready, no callback manipulation is allowed.");
		}
	}
	
	public static void removeCallback(GalnofenCallback galnofenCallback, String... events) {
		if (isReady()) {
			INSTANCE.getCallbackCenter().removeCallback(galnofenCallback, events);
		}
		else {
			log.w("Galnofen is not ready, no callback manipulation is allowed.");
		}
	}
	
	
	
	
	// =========================================================================
	// Helper Methods
	// =========================================================================
	
	private void purge(){
	    // Cleared first, so isReady-guarded entry points stop using services before the fields are
	    // nulled below.
	    INSTANCE.booted.set(false);
		timer.shutdownNow();
		threadPoolExecutor.shutdown();
		// ThreadPoolExecutor.purge removes cancelled Future tasks still waiting in the queue.
		threadPoolExecutor.purge();
		apiThreadPoolExecutor.shutdown();
		
        // After these fields are nulled, the next boot call passes the isBoot check and reassigns
        // every field.
        store               = null;
        apiManager          = null;
        envars              = null;
        pluginManager       = null;
        galnofenContext      = null;
        galnofenServices     = null;
        galnofenDiscovery   = null;
        networkStatusHandler = null;
        moduleManager       = null;
        apiHandlerRegistry  = null;
        messageHandlerRegistry = null;
        activityLifecycleHandler = null;
        screenStatusHandler = null;        
	}
		
	
	/**
	 * @return JSONObject cargo in envars or empty json object {}; null if Galnofen is not ready
	 */
	public static JSONObject getCargo(){
	    // When ready, a missing or non-object entry gives {}: envars {"galnofen":{}} or
	    // {"galnofen":{"cargo":5}} both yield {}, because optJSONObject returns null for those.
	    JSONObject cargo = null;

	    if (isReady()) {
	        final JSONObject envars = INSTANCE.getGalnofenServices().getEnvars().getEnvars();
	        final JSONObject galnofenJson = envars.optJSONObject("galnofen");
	        if(galnofenJson != null){
	            cargo = galnofenJson.optJSONObject("cargo");
	        }
	        //to prevent null
	        if(cargo != null){
	            // Merges into a new JSONObject instead of returning the object found inside
	            // envars.
	            cargo = JsonHelper.mergeJSONObject(new JSONObject(), cargo);
	        }else{
	            cargo = new JSONObject();
	        }
	    }
	    else {
	        log.w("Galnofen is not ready.");
	    }
	    return cargo;
	}
	
	/**
	 * Unlike getCargo, returns the object that Envars provides without merging it into a new one.
	 */
	public static JSONObject getEnvars(){
	    // Null before a successful boot and after purge, like getCargo.
	    return isReady() ? INSTANCE.getGalnofenServices().getEnvars().getEnvars() : null;
	}
		
	/**
	 * Checking whether network is online
	 */
	public boolean isOnline(){
	    // Instance method guarded by the static flag; it returns false before boot instead of
	    // calling a null context.
	    return isReady() ? galnofenContext.isOnline() : false;
	}
        
    /**
     * Returns the instance of a module
     * @param clz Class of the module
     * @return Module
     */
	public galnofen.android.core.module.Module getModule(Class clz) throws ModuleNotFoundException{
		// No boot check: before boot or after purge moduleManager is null and this throws
		// NullPointerException. A null result for a class Foo throws ModuleNotFoundException with
		// the message "Foo module is not initialized".
		galnofen.android.core.module.Module module = moduleManager.getModule(clz);
		if (module == null) {
			throw new ModuleNotFoundException(clz.getSimpleName() + " module is not initialized");
		}
		return module;
	}
	
    
    public static DownloadManager getDownloadManager() {
    	return isReady() ? INSTANCE.getGalnofenServices().getDownloadManager() : null;
    }
    

	/**
	 * set the app status
	 * @param appStatus one of: RELEASED, DEVELOPMENT, TESTING
	 */
	public static void setAppStatus(Constants.AppStatus appStatus) {
        Galnofen.appStatus = appStatus;
    }

    public static Constants.AppStatus getAppStatus() {
        return Galnofen.appStatus;
    }

    public static DeviceId getDeviceId() {
        return isReady() ? INSTANCE.getGalnofenContext().getDeviceId() : null;
    }
	
    public static InstallationTracker getInstallationTracker() {
    	// purge keeps installTracker but clears the flag, so this still returns null after purge.
    	return isReady() ? INSTANCE.installTracker : null;
    }
    
    public static void registerApiHandler(BasicApiHandler apiHandler) {
    	// Does nothing before boot, and logs no warning.
    	if (isReady()) {
    		INSTANCE.getGalnofenServices().getApiHandlerRegistry().registerApiHandler(apiHandler);
    	}    	
    }

    public static void executeApi(String api, JSONObject data) {
        // Returns silently unless the SDK is booted and the application is authorized. An
        // ApiException is logged at debug level and not passed to the caller.
        if(! isReady() || ! getInstance().getGalnofenContext().isApplicationAuthorized()) {
            return;
        }
        try {
            INSTANCE.getGalnofenServices().getApiManager().execute(api, data);
        } catch (ApiException e) {
            log.d(e);
        }
    }
    

	public static OptOut getOptOut(){
		// Null both before boot and while the application is not authorized.
		return isReady() && getInstance().getGalnofenContext().isApplicationAuthorized()
		        ? 	INSTANCE.getGalnofenServices().getOptOut() : null;
	}
	

	
	/**
	 * @return the Geolocation set by server
	 */
	public static GeoIPLocation getGeoIPLocation(){
	    return  (isReady()) ? getInstance().getGalnofenContext().getGeoIPLocation() : null;
	}
	
	
}
