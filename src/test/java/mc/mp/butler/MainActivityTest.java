/*
 * Robolectric tests of MainActivity's layout, launch, back button, Title plugin and title
 * broadcast receiver. The tests check that the Cordova web view sits in main_layout below the
 * header and loads the start page, and that a launch flagged to start in the background moves the
 * task back. They check that the back button only goes back when there is history, and that the
 * Title plugin shows or hides the header and sets its text. The last check is that the title
 * receiver lives exactly as long as the activity.
 */
package mc.mp.butler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import mc.mp.butler.Receiver.Receiver;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own newly set-up
	 * MainActivity.
	 */
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private final MainActivity activity = controller.get();
	/**
	 * appView is not public, so it is read by reflection. The tests reach the web view and the
	 * plugin manager through it.
	 */
	private final CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");

	@Test
	public void start() {
		View webView = appView.getView();
		assertSame(activity.findViewById(R.id.main_layout), webView.getParent());
		// The header must be the first child of main_layout, placed above the web view.
		assertSame(activity.findViewById(R.id.header_layout), activity.<android.view.ViewGroup>findViewById(R.id.main_layout).getChildAt(0));
		assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) webView).getLastLoadedUrl());
		assertFalse(shadowOf(activity).isTaskMovedToBack());

		// Unlike the plain launch checked just above, a second activity started with
		// cdvStartInBackground true must move its task to the back.
		Intent background = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("cdvStartInBackground", true);
		assertTrue(shadowOf(Robolectric.buildActivity(MainActivity.class, background).setup().get()).isTaskMovedToBack());
	}

	@Test
	public void back() {
		WebView webView = (WebView) appView.getView();
		View back = activity.findViewById(R.id.tab_imageView_back);
		// With an empty history, the back button must not call goBack.
		back.performClick();
		assertEquals(0, shadowOf(webView).getGoBackInvocations());

		// Two history entries make going back possible, so the next click calls goBack once.
		shadowOf(webView).pushEntryToHistory("file:///android_asset/www/index.html");
		shadowOf(webView).pushEntryToHistory("file:///android_asset/www/next.html");
		back.performClick();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
	}

	@Test
	public void titlePlugin() throws Exception {
		PluginManager pluginManager = appView.getPluginManager();
		View header = activity.findViewById(R.id.header_layout);
		TextView title = activity.findViewById(R.id.header_title);

		// exec takes the service, the action, a callback id and the arguments as JSON text. Here
		// showTitle false hides the header, but the title text is still set.
		pluginManager.exec("Title", "title", "Title1", "[{\"showTitle\":false,\"title\":\"设置\"}]");
		// The main looper is drained before checking, so any UI work the plugin posted there has
		// run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, header.getVisibility());
		assertEquals("设置", title.getText().toString());

		pluginManager.exec("Title", "title", "Title2", "[{\"showTitle\":true,\"title\":\"我的猫\"}]");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals("我的猫", title.getText().toString());

		// The Title plugin does not know the action "close", so execute returns false.
		assertFalse(pluginManager.getPlugin("Title").execute("close", new JSONArray(), null));

		Intent broadcast = new Intent(Receiver.BRINOTRA_TITLE);
		// A receiver for the title broadcast exists while the activity lives and is gone after
		// destroy, so the activity's teardown must unregister it.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(broadcast).isEmpty());
		controller.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(broadcast).isEmpty());
	}
}
