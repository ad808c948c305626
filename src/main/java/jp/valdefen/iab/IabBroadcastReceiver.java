/*
 * Broadcast receiver that ignores the contents of the received intent and forwards every delivery
 * to the single listener given at construction; with a null listener, each delivery does nothing.
 */
package jp.valdefen.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 購入更新 (com.android.vending.billing.PURCHASES_UPDATED) を受けてリスナーに知らせる.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
	public interface IabBroadcastListener {
		void receivedBroadcast();
	}

	private final IabBroadcastListener mListener;

	public IabBroadcastReceiver(IabBroadcastListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mListener != null) {
			mListener.receivedBroadcast();
		}
	}
}
