/*
 * Turns two JPush broadcasts into in-app local broadcasts named by StartActivity's action
 * constants. One carries a new registration ID, which is also stored in the database; the other
 * carries a custom message with optional extras. Every other action is ignored.
 */
package com.mitevik.wieds.home.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.mitevik.wieds.home.StartActivity;
import com.mitevik.wieds.home.util.DBManager;

/**
 * 接收JPush的注册ID和自定义消息
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			// 保存注册ID，交给打开的StartActivity发送到服务器，下次启动时也发送
			String rid = intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID);
			new DBManager(context).saveJPushRegisterId(rid);
			LocalBroadcastManager.getInstance(context).sendBroadcast(
					new Intent(StartActivity.JPRID_RECEIVED_ACTION).putExtra(StartActivity.KEY_MESSAGE, rid));
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Intent msgIntent = new Intent(StartActivity.MESSAGE_RECEIVED_ACTION);
			// The message text is copied as-is, even when the extra is absent and so null.
			msgIntent.putExtra(StartActivity.KEY_MESSAGE, intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
			String extras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
			// Extras are attached only when non-blank, so receivers can read a missing KEY_EXTRAS
			// as no extras.
			if (!ExampleUtil.isEmpty(extras)) {
				msgIntent.putExtra(StartActivity.KEY_EXTRAS, extras);
			}
			LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
		}
	}
}
