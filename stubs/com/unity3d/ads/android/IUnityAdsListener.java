/*
 * Stand-in for the Unity Ads listener interface: the calls the ad network makes on the app.
 */
package com.unity3d.ads.android;

public interface IUnityAdsListener
{
	public void onHide();
	public void onShow();
	public void onVideoStarted();
	public void onVideoCompleted(String rewardItemKey, boolean skipped);
	public void onFetchCompleted();
	public void onFetchFailed();
}
