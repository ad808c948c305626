// Plain stand-in for the push SDK's PushManager (com.igexin.sdk): not the SDK. initialize starts
// the app's push service; registerPushIntentService hands the app's event service this device's
// client id (made once, a random id kept in prefs) by starting it with an intent whose extras are
// "type" = "cid" and "data" = the id. Message payloads would come the same way ("type" = "payload").
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context, Class<?> serviceClass) {
        context.startService(new Intent(context, serviceClass));
    }

    public void registerPushIntentService(Context context, Class<?> intentServiceClass) {
        Intent intent = new Intent(context, intentServiceClass);
        intent.putExtra("type", "cid");
        intent.putExtra("data", clientId(context));
        context.startService(intent);
    }

    private static String clientId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("push_sdk", Context.MODE_PRIVATE);
        String cid = prefs.getString("client_id", null);
        if (cid == null) {
            cid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("client_id", cid).apply();
        }
        return cid;
    }
}
