// Stand-in for Unity's activity (the Unity engine is not rebuilt here); compiled for tests only, not shipped.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Unlike Unity's activity, this one builds no player view.
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
