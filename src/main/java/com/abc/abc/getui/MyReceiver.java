/*
 * Maps relayed push events to Unity's NativeReceiver: client ids go to OnGetuiClientId and
 * messages to OnGetuiMessage. The constant is compared first, so a missing or unknown type is
 * ignored without error.
 */
package com.abc.abc.getui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import jp.valdefen.alice.StartActivity;

/**
 * IntentService からのプッシュイベントを Unity (NativeReceiver) に渡す.
 */
public class MyReceiver extends BroadcastReceiver {
	private final StartActivity activity;

	public MyReceiver(StartActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String type = intent.getStringExtra(IntentService.EXTRA_TYPE);
		String data = intent.getStringExtra(IntentService.EXTRA_DATA);
		if (IntentService.TYPE_CLIENT_ID.equals(type))
			UnityPlayer.UnitySendMessage("NativeReceiver", "OnGetuiClientId", data);
		else if (IntentService.TYPE_MESSAGE.equals(type))
			UnityPlayer.UnitySendMessage("NativeReceiver", "OnGetuiMessage", data);
	}
}
