package galnofen.android.core.plugin;

import galnofen.android.core.plugin.interfaces.SystemPlugin;

/**
 * Plugin base class for all System Plugins
 */
public abstract class BaseSystemPlugin extends BasePlugin implements
        SystemPlugin {}
