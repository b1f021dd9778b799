/*
 * Checks the launch state. Only the menu shows, the editor fragment exists, and both menu buttons
 * are 0.3 of the display height wide, truncated. The sharecare view also has an animation, and the
 * activity listens to the accelerometer.
 */
package com.valroro.snowdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

public class LaunchTest extends AppTest
{
	@Test
	public void launchShowsTheStartScreen()
	{
		assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.inner).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.share_layout).getVisibility());
		assertNotNull(fragment());

		int displayH = activity.getResources().getDisplayMetrics().heightPixels;
		assertEquals((int) (displayH * 0.3), view(R.id.button1_start).getWidth());
		assertEquals((int) (displayH * 0.3), view(R.id.button2_more).getWidth());
		assertNotNull(view(R.id.sharecare).getAnimation());
		assertTrue(shadowOf(sensors()).hasListener(activity, accelerometer));
	}
}
