// Stand-in for Unity's player class (the Unity engine is not rebuilt here); compiled for tests only, not shipped.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    /** The Unity activity, set by UnityPlayerNativeActivity when it is created. */
    public static Activity currentActivity;

    /** Unity would call method on gameObject with message; here each message is only logged. */
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
