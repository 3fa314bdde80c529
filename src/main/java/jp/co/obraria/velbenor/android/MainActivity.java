/*
 * Passes every activity result on to AndroidBlueTooth after Unity's own handling. This way the
 * user's answer to the Bluetooth turn-on request reaches the plug-in, which then starts or reports
 * the device disabled.
 */
package jp.co.obraria.velbenor.android;

import android.content.Intent;

import com.unity3d.player.UnityPlayerNativeActivity;

import jp.co.obraria.velbenor.AndroidBlueTooth;

/**
 * The game's activity: hands the answer to the Bluetooth turn-on request on to AndroidBlueTooth.
 */
public class MainActivity extends UnityPlayerNativeActivity
{
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        AndroidBlueTooth.onActivityResult(requestCode, resultCode, data);
    }
}
