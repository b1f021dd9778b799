/*
 * Checks the activity around the game. Tutorial steps survive a relaunch and end on a shake. A
 * shake makes snow only during a game. Back asks before quitting a game. The second menu button
 * opens a market search, and the overlay combines two bitmaps.
 */
package com.valroro.snowdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTest
{
	/**
	 * Checks that the newest dialog is the quit question, presses the given button and lets the
	 * result settle.
	 */
	private void answer(int button)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.really_quit), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void tutorialStepsAreKeptAcrossLaunchesAndAShakeEndsThem() throws Exception
	{
		startGame();
		TextView text = (TextView) view(R.id.tutor_text);
		assertEquals(View.VISIBLE, view(R.id.tutor_ic_brushsize).getVisibility());
		tap(R.id.tutorial);
		assertEquals(activity.getString(R.string.tutor2), text.getText().toString());
		// Each step hides the icon of the step before and shows its own.
		assertEquals(View.INVISIBLE, view(R.id.tutor_ic_brushsize).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.tutor_ic_objects).getVisibility());
		tap(R.id.tutorial);
		assertEquals(activity.getString(R.string.tutor3), text.getText().toString());
		assertEquals(View.INVISIBLE, view(R.id.tutor_ic_objects).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.tutorial).getVisibility());
		// A shake at the third step hides the tutorial.
		shake(0, 0, 9.8f);
		shake(60, 60, 9.8f);
		assertEquals(View.INVISIBLE, view(R.id.tutorial).getVisibility());

		// The activity is torn down and a new one launched, so the hidden tutorial must come from
		// stored state.
		controller.pause().stop().destroy();
		relaunch();
		startGame();
		assertEquals(View.INVISIBLE, view(R.id.tutorial).getVisibility());
	}

	@Test
	public void shakeLetsItSnowInAGameAndThenClearsThePicture() throws Exception
	{
		startGame();
		tap(R.id.tutorial);
		tap(R.id.tutorial);
		addObject(0);
		activity.onBackPressed();
		answer(DialogInterface.BUTTON_NEGATIVE); // the game goes on, and so does shaking

		shake(0, 0, 9.8f);
		// A change of 0.5 on x is too small to start snow; the jump to 60, 60 starts it.
		shake(0.5f, 0, 9.8f);
		assertEquals(View.INVISIBLE, view(R.id.snow).getVisibility());
		shake(60, 60, 9.8f);
		assertEquals(View.VISIBLE, view(R.id.snow).getVisibility());
		ViewGroup snow = (ViewGroup) view(R.id.snow);
		// The first ten children of the snow view are all shown.
		for (int i = 0; i < 10; i++)
		{
			assertEquals(View.VISIBLE, snow.getChildAt(i).getVisibility());
		}
		// Four seconds later, the snow is gone and no layer is left.
		idle();
		assertEquals(View.INVISIBLE, view(R.id.snow).getVisibility());
		assertNull(editor().getDraggableObjectAtPoint(null));

		tap(R.id.button_back);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Once the game has been left, the same shake starts no snow.
		shake(0, 0, 9.8f);
		shake(60, 60, 9.8f);
		assertEquals(View.INVISIBLE, view(R.id.snow).getVisibility());
	}

	@Test
	public void backAsksDuringAGameAndLeavesFromTheStartScreen()
	{
		startGame();
		addObject(0);
		activity.onBackPressed();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(View.VISIBLE, view(R.id.inner).getVisibility());
		tap(R.id.button_brushsize); // input is open again
		assertEquals(View.VISIBLE, view(R.id.brushsize).getVisibility());

		tap(R.id.brushsize_back);
		tap(R.id.button_back);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.inner).getVisibility());
		// Leaving the game removes every thumbnail.
		assertEquals(0, ((ViewGroup) fragmentView(R.id.thumbs)).getChildCount());

		// On the start screen, back finishes the activity without asking.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void moreGamesOpensTheMarketSearch()
	{
		tap(R.id.button2_more);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pub:Example+Studio", market.getDataString());
	}

	@Test
	public void overlayDrawsTheSecondBitmapOverTheFirst()
	{
		Bitmap under = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		under.eraseColor(Color.RED);
		Bitmap over = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
		over.setPixel(5, 3, Color.BLUE);
		// The result takes the second bitmap's size, 6 by 4. Pixel (0, 0) is clear there and shows
		// red from below, while (5, 3) keeps its blue.
		Bitmap result = MainActivity.overlay(under, over);
		assertEquals(6, result.getWidth());
		assertEquals(4, result.getHeight());
		assertEquals(Color.RED, result.getPixel(0, 0));
		assertEquals(Color.BLUE, result.getPixel(5, 3));
	}
}
