// Stand-in for the Android support library's android.support.v4.app.Fragment; FacebookPlugin only checks
// that the app carries it (its @Plugin ensureExist), so it has no members.
package android.support.v4.app;

public class Fragment {
}
