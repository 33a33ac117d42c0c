/*
 * Boots the SDK against a local back-end server inside a Robolectric test, waits for the first
 * session and GeoIP answer, prints the results and then tears everything down.
 */
package galnofen.example;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import galnofen.android.Galnofen;
import galnofen.android.GeoIPLocation;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiSession;
import stubs.backend.BackendServer;
import stubs.runtime.ApkSourceDir;

/**
 * Runs the example app: starts the back-end stand-in, points the SDK at it, starts ExampleActivity
 * under Robolectric (which boots the SDK with the manifest's configuration) and prints what came
 * back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	@Test
	public void run() throws Exception {
		BackendServer server = new BackendServer().start();
		try {
			// Replaces the first default URL, which ApiRoute falls back to when the configuration
			// names no URLs, so calls reach the local server.
			Api.getDefaultUrls().set(0, URI.create(server.getUrl()));
			ApkSourceDir.install();
			// setup() drives create, start and resume, so the SDK boots through
			// ExampleActivity.onCreate.
			ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
			ApiSession session = null;
			// Polls at most 100 times, 50 ms apart (about 5 seconds), and stops once a session
			// exists and the GeoIP country is known.
			for (int i = 0; i < 100 && (session == null || Galnofen.getGeoIPLocation().getCountry() == null); i++) {
				Thread.sleep(50);
				// Runs the work posted to the main looper, since Robolectric does not run it by
				// itself.
				ShadowLooper.idleMainLooper();
				session = Galnofen.getInstance().getGalnofenServices().getApiManager().getApiSessionManager().getApiSession();
			}
			// If the loop ran out, the values printed below may still be null.
			GeoIPLocation geo = Galnofen.getGeoIPLocation();
			System.out.println("== Galnofen example app, back end at " + server.getUrl());
			System.out.println("isReady:   " + Galnofen.isReady());
			System.out.println("session:   " + (session == null ? null : session.getSession()));
			System.out.println("GeoIP:     " + geo.getCountry() + " / " + geo.getRegion() + " / " + geo.getCity());
			System.out.println("envars:    " + Galnofen.getEnvars());
			System.out.println("cargo:     " + Galnofen.getCargo());
			System.out.println("device id: " + Galnofen.getDeviceId().getJson());
			// Finishes the lifecycle, so Galnofen also receives onPause, onStop and onDestroy.
			controller.pause().stop().destroy();
		} finally {
			// In finally, so the SDK instance is purged and the server stopped even when a step
			// above throws.
			Galnofen.purgeInstance();
			server.stop();
		}
	}
}
