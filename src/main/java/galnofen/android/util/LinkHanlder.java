/*
 * Decides what happens to a link by passing it along a chain of handlers, each holding the next
 * one. handle asks its own handleLink first: a non-null Boolean ends the chain with that result,
 * null passes link and host on, and the end of the chain yields false. HmiLinkHandler claims
 * galnofen+hmi links and routes them through MethodRouter, WebLinkHandler claims http and about
 * links with false, and ExternalLinkHandler hands a link to another app through an ACTION_VIEW
 * intent.
 */
package galnofen.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.lang.ref.WeakReference;
import java.util.List;

import galnofen.android.GalnofenException;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.method.MethodHandlerRegistry;
import galnofen.android.core.method.MethodRouter;

public class LinkHanlder {
	public abstract static class AbstractLinkHandler {
		private AbstractLinkHandler nextHandler;

		public AbstractLinkHandler(AbstractLinkHandler nextHandler) {
			this.nextHandler = nextHandler;
		}

		/**
		 * Example: in a chain built as Hmi, then Web, then External, a "mailto:" link gets null
		 * from the first two and is decided by External.
		 */
		public Boolean handle(String link, String host) throws GalnofenException {
			Boolean result = handleLink(link, host);
			if (result == null) {
				if (nextHandler != null) {
					result = nextHandler.handle(link, host);
				} else {
					result = false;
				}
			}
			return result;
		}

		/**
		 * Return TRUE or FALSE to end the chain with that result, or null to defer to the next
		 * handler.
		 */
		protected abstract Boolean handleLink(String link, String host) throws GalnofenException;
	}

	public static class HmiLinkHandler extends AbstractLinkHandler {

		// true if hmi links are only accepted from the allowed hosts.
		private final boolean shouldCheckHost;
		private final boolean isUseMethodInvocation;
		private final String takeoverId;
		private final MethodHandlerRegistry methodHandlerRegistry;

		public HmiLinkHandler(AbstractLinkHandler handler, final boolean shouldCheckHost, final boolean isUseMethodInvocation, String takeoverId, MethodHandlerRegistry methodHandlerRegistry) {
			super(handler);
			this.shouldCheckHost = shouldCheckHost;
			this.isUseMethodInvocation = isUseMethodInvocation;
			this.takeoverId = takeoverId;
			this.methodHandlerRegistry = methodHandlerRegistry;
		}

		@Override
		public Boolean handleLink(String link, String host) {
			// Claims every "galnofen+hmi" link, even one that is not routed, so later handlers
			// never see these links.
			if (link.startsWith("galnofen+hmi")) {
				boolean validHost = true;
				// When checking is on, only the listed domains and their subdomains pass and a
				// null host fails. Matching is case-sensitive and by suffix, so "a.studio.example"
				// passes while "studio.example.other" does not.
				if (shouldCheckHost) {
					String currentWebviewHost = host;
					if (currentWebviewHost != null) {
						if (currentWebviewHost.endsWith(".platform.example") || currentWebviewHost.equals("platform.example") || currentWebviewHost.endsWith(".short-platform.example") || currentWebviewHost.equals("short-platform.example")
						    || currentWebviewHost.endsWith(".studio.example") || currentWebviewHost.equals("studio.example") || currentWebviewHost.endsWith(".partner.example") || currentWebviewHost.equals("partner.example")
						    || currentWebviewHost.endsWith(".partner-net.example") || currentWebviewHost.equals("partner-net.example")) {
							validHost = true;
						} else {
							validHost = false;
						}
					} else
						validHost = false;
				}

				// Routing happens only when method invocation is enabled and the host passed;
				// otherwise the link is still claimed with false.
				return isUseMethodInvocation && validHost ? MethodRouter.routeHmi(takeoverId, Uri.parse(link), methodHandlerRegistry) : false;
			}
			return null;
		}
	}

	public static class WebLinkHandler extends AbstractLinkHandler {

		public WebLinkHandler(AbstractLinkHandler handler) {
			super(handler);
		}

		@Override
		public Boolean handleLink(String link, String host) {
			if (link.toLowerCase().startsWith("http") || link.toLowerCase().startsWith("about")) {
				return false;
			}
			return null;
		}
	}

	public static class ExternalLinkHandler extends AbstractLinkHandler {
		private static final Logger LOGGER = new Logger(ExternalLinkHandler.class);
		private final WeakReference<CallbackCenter> callbackCenterRef;
		private final WeakReference<Context> contextRef;
		private final boolean noHistory;
		private final String id;

		public ExternalLinkHandler(AbstractLinkHandler handler, Context context, String id, boolean noHistory, WeakReference<CallbackCenter> callbackCenterRef) {
			super(handler);
			this.callbackCenterRef = callbackCenterRef;
			this.contextRef = new WeakReference<Context>(context);
			this.noHistory = noHistory;
			this.id = id;
		}

		@Override
		public Boolean handleLink(String link, String host) throws GalnofenException {
			// Every failure, including the GalnofenException below and a Context that has been
			// collected, is caught and turned into false, so this handler never defers and never
			// throws; a handler placed after it is never reached.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(link));
				if (noHistory) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				}
				// Checks that some activity can view the URI before starting one, so startActivity
				// is only attempted when the intent resolves.
				List<ResolveInfo> intentActivities = contextRef.get().getPackageManager().queryIntentActivities(intent, 0);
				if (intentActivities.size() < 1) {
					LOGGER.d("Can not handle intent, there might be some restriction or no receiver for this intent:" + intent.toString());
					throw new GalnofenException("Cannot open URL");
				} else {
					contextRef.get().startActivity(intent);
					// The callback fires only after the activity started and only while the
					// CallbackCenter is still referenced; it is looked up for the channel named by
					// id.
					if (callbackCenterRef.get() != null) {
						((ExternalLinkHandlerCallback) callbackCenterRef.get().getCallback(ExternalLinkHandlerCallback.class, callbackCenterRef
							.get()
							.getChannel(id))).onExternalLinkHandle();
					}
				}
			} catch (Exception e) {
				LOGGER.d(e);
				return false;
			}
			return true;
		}

		public static interface ExternalLinkHandlerCallback extends GalnofenCallback {
			void onExternalLinkHandle();
		}
	}
}
