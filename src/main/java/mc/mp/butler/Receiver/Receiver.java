/*
 * Sends, registers and unregisters broadcasts for one title action. The class holds no state, so a
 * fresh instance per call behaves the same as a shared one.
 */
package mc.mp.butler.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class Receiver {

	/**
	 * The only action the registered filter accepts; an Intent given to sendTitleBroadcastReceiver
	 * reaches that receiver only if it carries this action.
	 */
	public static final String BRINOTRA_TITLE = "com.brinotra.title";

	/**
	 * 发送广播
	 * 
	 * @param context
	 *            当前操作了广播的上下文（activity/fragment）
	 * @param intent
	 *            包含的数据
	 */
	public void sendTitleBroadcastReceiver(Context context, Intent intent) {
		context.sendBroadcast(intent);
	}

	/**
	 * 注册广播
	 * 
	 * @param context
	 *            上下文
	 * @param mBroadcastReceiver
	 *            广播对象，创建需要继承BroadCastReceiver
	 */
	public void registerTitleBroadcastReceiver(Context context, BroadcastReceiver mBroadcastReceiver) {
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(BRINOTRA_TITLE);
		context.registerReceiver(mBroadcastReceiver, mFilter);
	}

	/**
	 * 注销广播接收器
	 * 
	 * @param context
	 *            希望接收广播的上下文
	 * @param mBroadcastReceiver
	 *            广播对象
	 */
	public void unRegisterBroadcastReceiver(Context context, BroadcastReceiver mBroadcastReceiver) {
		// A null receiver is skipped. Android throws IllegalArgumentException for a receiver that
		// was never registered.
		if (mBroadcastReceiver != null) {
			context.unregisterReceiver(mBroadcastReceiver);
		}
	}
}
