package galnofen.android.core.mediation;

/**
 * A null from next() means no keys are left; Mediation then stops retrying.
 */
public interface Selector {
    /**
     * Each Selectors will determine their own way of choosing the next plugin
     * 
     * @return next plugin key as String
     */
    String next();
}
