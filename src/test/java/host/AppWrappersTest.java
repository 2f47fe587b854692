/*
 * Starts the app's Android components the way Android would: the application, activities, the
 * widget receiver and its configure activity, a service, view renderers, a web client, a socket
 * factory and function handlers. It checks what each forwarded by reading lines appended to
 * mono.android.Runtime.log. Each line names an event kind (load, register, activate or call), the
 * target type with its constructor signature or method, and the Java class with the arguments
 * passed. The @Before hook records the log's length, so recorded searches only lines written
 * during the current test. recordedEver searches the whole log, for events that may have happened
 * before this test.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's wrappers, started as Android starts them, forwarding to the host stand-in. */
@RunWith (RobolectricTestRunner.class)
public class AppWrappersTest {
	// The runtime's static list, shared by every test in the process, so it keeps growing from
	// test to test.
	private List<String> log;
	// Index of the first line written during the current test.
	private int from;

	@Before
	public void mark ()
	{
		log = mono.android.Runtime.log;
		from = log.size ();
	}

	private boolean recorded (String line)
	{
		// subList from the marked index to the current size limits the search to this test; if
		// nothing was written, the range is empty and the result is false.
		return log.subList (from, log.size ()).contains (line);
	}

	private boolean recordedEver (String line)
	{
		// Used for registrations and activations that can happen only once per process or at
		// application creation, before the test body runs.
		return log.contains (line);
	}

	@Test
	public void appStartLoadsRegistersAndLaunches () throws Exception
	{
		// The application was created from the manifest before this test: loaded, registered, onCreate forwarded.
		int load = log.lastIndexOf ("load braroro.PSApplication");
		// The load must be followed immediately, at load + 1, by the register line that binds the
		// Java class to this type and its n_onCreate()V method, and the onCreate call must come
		// later in the log.
		String app = "PSCompanion.Droid.PSApplication, PSCompanion.Droid, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null";
		assertTrue (load >= 0);
		assertEquals ("register " + app + " -> braroro.PSApplication [n_onCreate()V]", log.get (load + 1));
		assertTrue (log.lastIndexOf ("call " + app + " n_onCreate []") > load);

		// The launched activity must be the StartupActivity wrapper and end resumed; its
		// registration can date from an earlier test, hence recordedEver.
		Activity launched = AppStart.launch ();
		assertEquals (braroro.StartupActivity.class, launched.getClass ());
		assertTrue (recordedEver ("register PSCompanion.Droid.StartupActivity, PSCompanion.Droid -> braroro.StartupActivity [n_onCreate(Landroid/os/Bundle;)V]"));
		assertTrue (recorded ("activate PSCompanion.Droid.StartupActivity, PSCompanion.Droid () for braroro.StartupActivity []"));
		// The [null] argument is the saved-state Bundle, which is null on a first create.
		assertTrue (recorded ("call PSCompanion.Droid.StartupActivity, PSCompanion.Droid n_onCreate [null]"));
		// Only the subclass is activated, and the launcher base's onCreate is overridden.
		assertFalse (recorded ("call Belteria.Companion.Droid.StartupActivity, Belteria.Companion.Droid n_onCreate [null]"));
		assertTrue (launched.isResumed ());
	}

	@Test
	public void screensStartAndForwardActivityResults ()
	{
		// setup runs the activity through create, start and resume.
		braroro.MainActivity main = Robolectric.buildActivity (braroro.MainActivity.class, new Intent (Intent.ACTION_MAIN)).setup ().get ();
		assertTrue (recorded ("activate PSCompanion.Droid.MainActivity, PSCompanion.Droid () for braroro.MainActivity []"));
		assertTrue (recorded ("call PSCompanion.Droid.MainActivity, PSCompanion.Droid n_onCreate [null]"));

		Robolectric.buildActivity (lanlaza.AndroidSidebarMessageOfTheDay.class).setup ();
		assertTrue (recorded ("activate Com.Belteria.Companion.Droid.Util.AndroidSidebarMessageOfTheDay, Belteria.Companion.Droid () for lanlaza.AndroidSidebarMessageOfTheDay []"));
		// Its base activation is left to the subclass.
		assertFalse (recorded ("activate Belteria.Companion.Droid.CompanionActivity, Belteria.Companion.Droid () for lanlaza.AndroidSidebarMessageOfTheDay []"));

		Intent pick = new Intent ("pick");
		// Request code 7 and RESULT_OK, whose value is -1, reach the base activity's
		// n_onActivityResult as [7, -1, data], so MainActivity inherits that forwarding.
		main.startActivityForResult (pick, 7);
		Intent data = new Intent ("picked");
		shadowOf (main).receiveResult (pick, Activity.RESULT_OK, data);
		assertTrue (recorded ("call Com.Belteria.Common.Droid.BelteriaActivity, Belteria.Common.Droid n_onActivityResult [7, -1, " + data + "]"));
	}

	@Test
	public void departureWidgetReceivesUpdatesAndItsConfigureActivityStarts ()
	{
		Application app = RuntimeEnvironment.getApplication ();
		// Exactly one receiver must answer APPWIDGET_UPDATE, and it must be the widget class; it
		// is built from the manifest, so its activation can predate this test.
		List<BroadcastReceiver> receivers = shadowOf (app).getReceiversForIntent (new Intent (AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		assertEquals (1, receivers.size ());
		assertEquals (seltedor.PSDepartureWidget.class, receivers.get (0).getClass ());
		assertTrue (recordedEver ("activate PSCompanion.Droid.Widget.PSDepartureWidget, PSCompanion.Droid () for seltedor.PSDepartureWidget []"));
		// setPackage keeps the broadcast inside the app, and idling the main looper delivers it to
		// the receiver.
		app.sendBroadcast (new Intent (AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage (app.getPackageName ()));
		shadowOf (android.os.Looper.getMainLooper ()).idle ();

		// Widget id 3 travels in the extra under which Android hands it to a configure activity.
		Intent configure = new Intent (AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra (AppWidgetManager.EXTRA_APPWIDGET_ID, 3);
		Robolectric.buildActivity (com.belteria.companion.CompanionDepartureWidgetConfigureActivity.class, configure).setup ();
		assertTrue (recorded ("activate PSCompanion.Droid.Widget.PSDepartureWidgetConfigureActivity, PSCompanion.Droid () for com.belteria.companion.CompanionDepartureWidgetConfigureActivity []"));
		assertTrue (recorded ("call PSCompanion.Droid.Widget.PSDepartureWidgetConfigureActivity, PSCompanion.Droid n_onCreate [null]"));
	}

	@Test
	public void pushServiceIsCreatedByItsLifecycle ()
	{
		// The service is activated during create; destroy completes the lifecycle.
		Robolectric.buildService (braroro.PSFirebaseMessagingService.class).create ().destroy ();
		assertTrue (recorded ("activate PSCompanion.Droid.PSFirebaseMessagingService, PSCompanion.Droid () for braroro.PSFirebaseMessagingService []"));
	}

	@Test
	public void renderersClientsAndHandlersForward () throws Exception
	{
		Application context = RuntimeEnvironment.getApplication ();
		// Each constructor activates the matching constructor on the other side; the log lists its
		// parameter types and the passed values, for example the context, a null attribute set and
		// the int 0.
		new fenvezo.AndroidBelteriaWebViewRenderer (context);
		new fenvezo.AndroidBelteriaTicketingWebViewRenderer (context, null);
		new fenvezo.AndroidCameraViewRenderer (context, null, 0);
		assertTrue (recorded ("activate Com.Belteria.Common.Droid.ViewRenderers.AndroidBelteriaWebViewRenderer, Belteria.Common.Droid (Android.Content.Context, Mono.Android) for fenvezo.AndroidBelteriaWebViewRenderer [" + context + "]"));
		assertTrue (recorded ("activate Com.Belteria.Common.Droid.ViewRenderers.AndroidBelteriaTicketingWebViewRenderer, Belteria.Common.Droid (Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android) for fenvezo.AndroidBelteriaTicketingWebViewRenderer [" + context + ", null]"));
		assertTrue (recorded ("activate Com.Belteria.Common.Droid.ViewRenderers.AndroidCameraViewRenderer, Belteria.Common.Droid (Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib) for fenvezo.AndroidCameraViewRenderer [" + context + ", null, 0]"));

		WebView view = new WebView (context);
		// False leaves loading to the WebView itself; the view and the URL are forwarded
		// unchanged.
		assertFalse (new fenvezo.AndroidBelteriaTicketingWebViewRenderer_Client ().shouldOverrideUrlLoading (view, "https://shop.example/pay"));
		assertTrue (recorded ("call Com.Belteria.Common.Droid.ViewRenderers.AndroidBelteriaTicketingWebViewRenderer+Client, Belteria.Common.Droid n_shouldOverrideUrlLoading [" + view + ", https://shop.example/pay]"));

		// The host and port reach n_createSocket as plain arguments.
		new http.TLSSocketFactoryAndroid4 ().createSocket ("localhost", 443);
		assertTrue (recorded ("call Com.Belteria.Common.Droid.Http.TLSSocketFactoryAndroid4, Belteria.Common.Droid n_createSocket [localhost, 443]"));

		new alsavik.Function1Handler ().invoke ("token");
		new alsavik.Function2Handler ().invoke ("a", 2);
		// These handlers appear in the log without a namespace.
		assertTrue (recorded ("call Function1Handler, Ticketing.Android n_invoke [token]"));
		assertTrue (recorded ("call Function2Handler, Ticketing.Android n_invoke [a, 2]"));
	}
}
