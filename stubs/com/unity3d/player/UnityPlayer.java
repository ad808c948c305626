// Plain stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer): not the engine.
// It keeps the activity that made it as currentActivity, logs each UnitySendMessage to the
// messages list (so the start and the tests can show what reached Unity) and each call the activity
// forwards to the calls list, and gives a plain view that fills its frame. It renders nothing.
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Every message sent to Unity, as "object.method(message)", in order. */
    public static final List<String> messages = new ArrayList<String>();
    /** Every call the activity forwarded to the player, such as "pause" or "keyDown 4". */
    public final List<String> calls = new ArrayList<String>();

    private final View view;
    private final Bundle settings = new Bundle();

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
        view = new View(activity);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (messages) {
            messages.add(gameObject + "." + method + "(" + message + ")");
        }
    }

    public Bundle getSettings() { return settings; }

    public View getView() { return view; }

    public void windowFocusChanged(boolean hasFocus) { calls.add("windowFocusChanged " + hasFocus); }

    public void resume() { calls.add("resume"); }

    public void pause() { calls.add("pause"); }

    public void configurationChanged(Configuration config) { calls.add("configurationChanged"); }

    public boolean injectEvent(InputEvent event) {
        calls.add("injectEvent");
        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        calls.add("keyDown " + keyCode);
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        calls.add("keyUp " + keyCode);
        return true;
    }
}
