/*
 * Each shadow replaces one wrapper's native n_* method and records the call through Host.forward;
 * the activity shadows also run Activity's own onCreate through Host.onCreate. Robolectric applies
 * a shadow only to the class its @Implements names.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * How the wrappers' native n_* methods reach the managed stand-in (Host) under Robolectric: one
 * shadow a wrapper, listed in robolectric.properties.
 */
public final class Shadows {
	private Shadows ()
	{
	}

	@Implements (braroro.PSApplication.class)
	public static class PSApplication extends ShadowApplication {
		@Implementation
		protected void n_onCreate ()
		{
			Host.forward (braroro.PSApplication.class, "n_onCreate");
		}
	}

	@Implements (launcher.StartupActivity.class)
	public static class LauncherStartupActivity extends ShadowActivity {
		@RealObject Activity real;

		@Implementation
		protected void n_onCreate (Bundle savedInstanceState)
		{
			Host.onCreate (real, launcher.StartupActivity.class, savedInstanceState);
		}
	}

	@Implements (braroro.StartupActivity.class)
	public static class StartupActivity extends LauncherStartupActivity {
		@RealObject Activity real;

		@Implementation
		protected void n_onCreate (Bundle savedInstanceState)
		{
			Host.onCreate (real, braroro.StartupActivity.class, savedInstanceState);
		}
	}

	@Implements (braroro.MainActivity.class)
	public static class MainActivity extends BelteriaActivity {
		@RealObject Activity real;

		@Implementation
		protected void n_onCreate (Bundle savedInstanceState)
		{
			Host.onCreate (real, braroro.MainActivity.class, savedInstanceState);
		}
	}

	@Implements (com.belteria.companion.CompanionDepartureWidgetConfigureActivity.class)
	public static class WidgetConfigureActivity extends BelteriaActivity {
		@RealObject Activity real;

		@Implementation
		protected void n_onCreate (Bundle savedInstanceState)
		{
			Host.onCreate (real, com.belteria.companion.CompanionDepartureWidgetConfigureActivity.class, savedInstanceState);
		}
	}

	@Implements (cyvatia.BelteriaActivity.class)
	public static class BelteriaActivity extends ShadowActivity {
		@Implementation
		protected void n_onActivityResult (int requestCode, int resultCode, Intent data)
		{
			Host.forward (cyvatia.BelteriaActivity.class, "n_onActivityResult", requestCode, resultCode, data);
		}
	}

	@Implements (fenvezo.AndroidBelteriaTicketingWebViewRenderer_Client.class)
	public static class TicketingWebViewClient {
		@Implementation
		protected boolean n_shouldOverrideUrlLoading (WebView view, String url)
		{
			Host.forward (fenvezo.AndroidBelteriaTicketingWebViewRenderer_Client.class, "n_shouldOverrideUrlLoading", view, url);
			// This is always false, whatever the URL, so under Android's WebViewClient contract
			// the WebView goes on to load every URL itself.
			return false;
		}
	}

	@Implements (http.TLSSocketFactoryAndroid4.class)
	public static class TLSSocketFactoryAndroid4 {
		private static final Class<?> PEER = http.TLSSocketFactoryAndroid4.class;

		@Implementation
		protected String[] n_getDefaultCipherSuites ()
		{
			// Host.forward always returns null, so this and each n_createSocket below hand back
			// null instead of cipher suites or a socket.
			return (String[]) Host.forward (PEER, "n_getDefaultCipherSuites");
		}

		@Implementation
		protected String[] n_getSupportedCipherSuites ()
		{
			return (String[]) Host.forward (PEER, "n_getSupportedCipherSuites");
		}

		@Implementation
		protected java.net.Socket n_createSocket (java.net.Socket socket, String host, int port, boolean autoClose)
		{
			return (java.net.Socket) Host.forward (PEER, "n_createSocket", socket, host, port, autoClose);
		}

		@Implementation
		protected java.net.Socket n_createSocket (String host, int port)
		{
			return (java.net.Socket) Host.forward (PEER, "n_createSocket", host, port);
		}

		@Implementation
		protected java.net.Socket n_createSocket (String host, int port, java.net.InetAddress localAddress, int localPort)
		{
			return (java.net.Socket) Host.forward (PEER, "n_createSocket", host, port, localAddress, localPort);
		}

		@Implementation
		protected java.net.Socket n_createSocket (java.net.InetAddress address, int port)
		{
			return (java.net.Socket) Host.forward (PEER, "n_createSocket", address, port);
		}

		@Implementation
		protected java.net.Socket n_createSocket (java.net.InetAddress address, int port, java.net.InetAddress localAddress, int localPort)
		{
			return (java.net.Socket) Host.forward (PEER, "n_createSocket", address, port, localAddress, localPort);
		}
	}

	@Implements (alsavik.Function1Handler.class)
	public static class Function1Handler {
		@Implementation
		protected Object n_invoke (Object arg)
		{
			return Host.forward (alsavik.Function1Handler.class, "n_invoke", arg);
		}
	}

	@Implements (alsavik.Function2Handler.class)
	public static class Function2Handler {
		@Implementation
		protected Object n_invoke (Object arg1, Object arg2)
		{
			return Host.forward (alsavik.Function2Handler.class, "n_invoke", arg1, arg2);
		}
	}

	@Implements (zennolia.Controller.class)
	public static class CiBoController {
		private static final Class<?> PEER = zennolia.Controller.class;

		@Implementation
		protected void n_onCheckInFailed (net.belteria.cibo.Error error)
		{
			Host.forward (PEER, "n_onCheckInFailed", error.getCode ());
		}

		@Implementation
		protected void n_onCheckOutFailed (net.belteria.cibo.Error error)
		{
			Host.forward (PEER, "n_onCheckOutFailed", error.getCode ());
		}

		@Implementation
		protected void n_onDidCheckIn (net.belteria.cibo.CheckInData checkInData, net.belteria.cibo.Ticket ticket)
		{
			Host.forward (PEER, "n_onDidCheckIn", checkInData.getStop ().getGlobalId (), ticket.getTripId ());
		}

		@Implementation
		protected void n_onDidCheckOut (net.belteria.cibo.CheckOutData checkOutData, net.belteria.cibo.CheckInData checkInData)
		{
			Host.forward (PEER, "n_onDidCheckOut", checkOutData.getTripId (), checkOutData.getPrice ());
		}

		@Implementation
		protected void n_onDidLogin ()
		{
			Host.forward (PEER, "n_onDidLogin");
		}

		@Implementation
		protected void n_onDidLogout ()
		{
			Host.forward (PEER, "n_onDidLogout");
		}

		@Implementation
		protected void n_onDisplayNotification (net.belteria.cibo.Notification notification)
		{
			Host.forward (PEER, "n_onDisplayNotification", notification.getCode ());
		}

		@Implementation
		protected void n_onLoginFailed (net.belteria.cibo.Error error)
		{
			Host.forward (PEER, "n_onLoginFailed", error.getCode ());
		}
	}

	@Implements (zennolia.Controller_Function1Handler.class)
	public static class CiBoFunction1Handler {
		@Implementation
		protected Object n_invoke (Object argument)
		{
			return Host.forward (zennolia.Controller_Function1Handler.class, "n_invoke", argument);
		}
	}

	@Implements (zennolia.Controller_Function2Handler.class)
	public static class CiBoFunction2Handler {
		@Implementation
		protected Object n_invoke (Object first, Object second)
		{
			return Host.forward (zennolia.Controller_Function2Handler.class, "n_invoke", first, second);
		}
	}

	@Implements (zennolia.Controller_Function3Handler.class)
	public static class CiBoFunction3Handler {
		@Implementation
		protected Object n_invoke (Object first, Object second, Object third)
		{
			return Host.forward (zennolia.Controller_Function3Handler.class, "n_invoke", first, second, third);
		}
	}

	/** Android demands a notification of a foreground service: the builder it hands over builds one. */
	@Implements (zennolia.ServiceNotificationBuilder.class)
	public static class ServiceNotificationBuilder {
		private static final Class<?> PEER = zennolia.ServiceNotificationBuilder.class;

		@Implementation
		protected android.app.Notification n_buildServiceStartedNotification (android.content.Context context, android.app.Notification.Builder builder)
		{
			Host.forward (PEER, "n_buildServiceStartedNotification");
			// The notification is built from the handed-over builder unchanged.
			return builder.build ();
		}

		@Implementation
		protected android.app.Notification n_buildUserCheckedInNotification (android.content.Context context, net.belteria.cibo.CheckInData checkInData, net.belteria.cibo.Ticket ticket, android.app.Notification.Builder builder)
		{
			Host.forward (PEER, "n_buildUserCheckedInNotification", ticket.getTripId ());
			return builder.build ();
		}
	}

	@Implements (zennolia.NotificationReceiver.class)
	public static class NotificationReceiver extends ShadowBroadcastReceiver {
		@Implementation
		protected void n_onReceive (android.content.Context context, Intent intent)
		{
			Host.forward (zennolia.NotificationReceiver.class, "n_onReceive", intent.getExtras ());
		}
	}

	@Implements (zennolia.AndroidCiBoWebView_Client.class)
	public static class CiBoWebViewClient {
		@Implementation
		protected boolean n_shouldOverrideUrlLoading (WebView view, android.webkit.WebResourceRequest request)
		{
			Host.forward (zennolia.AndroidCiBoWebView_Client.class, "n_shouldOverrideUrlLoading", request.getUrl ());
			// This is also always false, and only the request's URL is recorded.
			return false;
		}
	}
}
