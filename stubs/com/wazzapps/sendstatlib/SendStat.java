/*
 * Stand-in for the SendStat statistics and cross-promotion ad library, which is not rebuilt here.
 * It keeps the calls that MainActivity makes, sends nothing and shows no ad.
 */
package com.wazzapps.sendstatlib;

import android.content.Context;

public class SendStat
{
	public SendStat(Context context) {}

	public void setDebug(boolean debug) {}

	public void setLayout(int layoutId) {}

	public void requestData() {}

	public void showAD(int delay) {}
}
