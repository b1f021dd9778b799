package com.valroro.snowdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void launchShowsTheStartScreen()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.inner).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.share_layout).getVisibility());
		assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.editor));
	}
}
