/*
 * Stand-in for the app's interstitial ad, whose ad network is not rebuilt here. MainActivity asks
 * it for an ad by game parity; it shows none.
 */
package com.valroro.snowdraw;

import android.content.Context;

public class GAdv
{
	public GAdv(Context context) {}

	public void showAD(int delay) {}
}
