// Plain stand-in for the Unity engine's activity class (com.unity3d.player.UnityPlayerActivity): not the engine.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here; Unity's activity makes its UnityPlayer and forwards lifecycle calls to it.
 */
public class UnityPlayerActivity extends Activity {
}
