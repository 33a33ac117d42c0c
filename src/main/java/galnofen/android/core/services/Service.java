/*
 * Contract for core services: one init method with no arguments or result.
 */
package galnofen.android.core.services;

public interface Service {
    void init() ;
}
