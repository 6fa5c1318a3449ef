/*
 * Hosts the Cordova web view inside main_layout, below a native header bar that broadcasts can
 * show, hide and retitle. onCreate inflates the layout and finds the header views. It can send the
 * task to the background, registers the title receiver, loads launchUrl, and then attaches the web
 * view itself. The back image steps back through the web view's history. The receiver registered
 * in onCreate is unregistered in onDestroy through the same Receiver helper.
 */
package mc.mp.butler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mc.mp.butler.Receiver.Receiver;
import mc.mp.butler.util.Common;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;

public class MainActivity extends CordovaActivity implements View.OnClickListener {

	/**
	 * Found in onCreate; the broadcast receiver later changes headerLayout's visibility and
	 * headerTitle's text.
	 */
	private LinearLayout layout;
	private ImageView back;
	private TextView headerTitle;
	private RelativeLayout headerLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		layout = findViewById(R.id.main_layout);
		back = findViewById(R.id.tab_imageView_back);
		headerTitle = findViewById(R.id.header_title);
		headerLayout = findViewById(R.id.header_layout);
		// enable Cordova apps to be started in the background
		Bundle bundle = getIntent().getExtras();
		// A missing extra reads as false, so the activity stays in front; passing true moves the
		// task back even when this activity is not the task's root.
		if (bundle != null && bundle.getBoolean("cdvStartInBackground", false)) {
			moveTaskToBack(true);
		}
		// Registered before loadUrl, so title broadcasts sent while the page starts are already
		// received.
		registerReceiver();
		Common.println(launchUrl);
		loadUrl(launchUrl);
		// Full-size params make the web view fill main_layout; it is added by hand because
		// createViews does nothing.
		appView.getView().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout.addView(appView.getView());
		back.setOnClickListener(this);
	}

	// the web view goes into main_layout below the header, not in place of main_activity
	@Override
	protected void createViews() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_imageView_back:
			// With no history the tap is ignored, so the button never leaves the first page.
			if (appView.canGoBack()) {
				// The cast relies on the system web view engine backing appView.
				SystemWebView wv = (SystemWebView) appView.getView();
				wv.goBack();
			}
			break;

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the receiver instance stored in mBroadcastReceiver.
		unRegisterReceiver();
	}

	/**
	 * A non-static inner class, so onReceive can reach the enclosing activity's header views.
	 */
	class BrinotraBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Common.println("action:" + intent.getAction());
			if (intent.getAction().equals(Receiver.BRINOTRA_TITLE)) {
				Bundle bundle = intent.getExtras();
				// A missing showTitle hides the header, and a missing title falls back to a fixed
				// default text.
				boolean showTitle = bundle.getBoolean("showTitle", false);
				String title = bundle.getString("title", "猫管家");
				if (showTitle) {
					headerLayout.setVisibility(View.VISIBLE);
				} else {
					headerLayout.setVisibility(View.GONE);
				}
				headerTitle.setText(title);
			}
		}
	}

	/**
	 * Kept so that onDestroy unregisters the same instance that was registered.
	 */
	private BrinotraBroadcastReceiver mBroadcastReceiver;

	private void registerReceiver() {
		mBroadcastReceiver = new BrinotraBroadcastReceiver();
		new Receiver().registerTitleBroadcastReceiver(this, mBroadcastReceiver);
	}

	private void unRegisterReceiver() {
		new Receiver().unRegisterBroadcastReceiver(this, mBroadcastReceiver);
	}
}
