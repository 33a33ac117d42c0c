package galnofen.android.core.mediation;

/**
 * A group of named lifecycle event types.
 * 
 */
public enum Lifecycle {
    // Activity lifecycle
    onStart,

    onStop,

    onCreate,

    onPause,

    onResume,

    onDestroy,

    onRestart,

    /**
     * Grouped with the lifecycle events, though Android delivers it as a result callback.
     */
    onActivityResult;
}
