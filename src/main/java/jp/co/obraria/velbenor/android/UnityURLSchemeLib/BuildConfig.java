package jp.co.obraria.velbenor.android.UnityURLSchemeLib;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
