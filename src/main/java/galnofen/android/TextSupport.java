/*
 * Contract for objects that return text for a given language argument.
 */
package galnofen.android;

import galnofen.android.util.annotations.AsurClass;

@AsurClass
public interface TextSupport {
    public String getText(String lang);
}
