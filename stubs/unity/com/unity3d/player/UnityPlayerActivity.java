/*
 * Stand-in for the Unity player activity (Unity itself is not rebuilt here): the loader starts it
 * once the expansion file is in place, and it only shows one line saying the game is running.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        TextView text = new TextView(this);
        text.setText("Unity player stand-in: the game is running.");
        setContentView(text);
    }
}
