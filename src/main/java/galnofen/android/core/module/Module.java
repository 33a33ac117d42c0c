package galnofen.android.core.module;

import galnofen.android.Galnofen;

/**
 * Interface for all Galnofen modules
 */
public interface Module {
    /**
     * boot the module
     * 
     * @param galnofen
     */
    public void boot(Galnofen galnofen);
}
