/*
 * Drives the game's screens through the real activity. One test plays a single game: start leaves
 * the menu for the game screen at the first tutorial step, the done button shows the picture on
 * the share screen, and repeat returns to the menu with every layer removed. The other test swaps
 * both ad senders for counters and checks their totals after each step of four games in a row.
 */
package com.valroro.snowdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wazzapps.sendstatlib.SendStat;

import org.junit.Test;

public class GameStateTest extends AppTest
{
	@Test
	public void startFinishAndRepeatMoveBetweenTheScreens()
	{
		startGame();
		assertEquals(View.INVISIBLE, view(R.id.menu).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.inner).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.tutorial).getVisibility());
		assertEquals(activity.getString(R.string.tutor1), ((TextView) view(R.id.tutor_text)).getText().toString());

		addObject(0); // input is open again: the objects panel opens and places an object
		assertEquals(1, ((ViewGroup) fragmentView(R.id.thumbs)).getChildCount());

		fragmentView(R.id.btn_ok).performClick();
		idle();
		assertEquals(View.INVISIBLE, view(R.id.inner).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.share_layout).getVisibility());
		Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.share_img)).getDrawable()).getBitmap();
		assertEquals(editor().getWidth(), shown.getWidth());
		// The share image has the editor's width and, at the centre, the same colour as a fresh
		// drawing of the editor.
		assertEquals(snapshot().getPixel(editor().getWidth() / 2, editor().getHeight() / 2),
				shown.getPixel(editor().getWidth() / 2, editor().getHeight() / 2));

		tap(R.id.button_repeat);
		assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.share_layout).getVisibility());
		assertEquals(0, ((ViewGroup) fragmentView(R.id.thumbs)).getChildCount());
		assertNull(editor().getDraggableObjectAtPoint(null));
	}

	@Test
	public void adsFollowTheGameParity()
	{
		// One-element arrays, because the anonymous subclasses below may change an element but not
		// a captured local int.
		final int[] interstitials = {0};
		final int[] stats = {0};
		activity.adV = new GAdv(activity) {
			@Override
			public void showAD(int delay)
			{
				interstitials[0]++;
			}
		};
		activity.WAStat = new SendStat(activity) {
			@Override
			public void showAD(int delay)
			{
				stats[0]++;
			}
		};
		int[][] expected = {
				// after start, after done, after repeat: interstitials then stats
				{0, 1, 1, 0, 0, 0},
				{2, 2, 3, 0, 1, 1},
				{3, 4, 4, 1, 1, 1},
				{5, 5, 6, 1, 1, 1}};
		// Totals carry on from game to game. In the second row, start adds an interstitial (1 to
		// 2), done adds the first stat (0 to 1) and repeat adds another interstitial (2 to 3).
		for (int[] game : expected)
		{
			startGame();
			assertEquals(game[0], interstitials[0]);
			assertEquals(game[3], stats[0]);
			fragmentView(R.id.btn_ok).performClick();
			idle();
			assertEquals(game[1], interstitials[0]);
			assertEquals(game[4], stats[0]);
			tap(R.id.button_repeat);
			assertEquals(game[2], interstitials[0]);
			assertEquals(game[5], stats[0]);
		}
	}
}
