/*
 * Stand-in for the Unity Ads rewarded video network, which is not rebuilt here. It keeps the calls
 * that MainActivity makes and never has a video ready, so the player is told the video is not
 * downloaded and nothing is unlocked by this class itself.
 */
package com.unity3d.ads.android;

import android.app.Activity;

public class UnityAds
{
	public static void init(Activity activity, String gameId, IUnityAdsListener listener) {}

	public static void setListener(IUnityAdsListener listener) {}

	public static void changeActivity(Activity activity) {}

	/**
	 * Always false here, unlike Unity Ads, which reports readiness.
	 */
	public static boolean canShow()
	{
		return false;
	}

	public static boolean canShowAds()
	{
		return false;
	}

	public static boolean show()
	{
		return false;
	}
}
