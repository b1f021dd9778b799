/*
 * Robolectric tests that finish a one-object game and then check what the share screen's save,
 * share, VK and Instagram buttons do, and the store fallback when VK is absent. Each test
 * registers an in-memory stream for the first pictures-collection entry before playing. That way
 * the bitmap the app writes can be decoded and compared against share_inner's size.
 */
package com.valroro.snowdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

public class ShareTest extends AppTest
{
	/**
	 * Receives the bytes the app writes for the picture. JUnit 4 makes a fresh instance per test,
	 * so each test starts with it empty.
	 */
	private final ByteArrayOutputStream stored = new ByteArrayOutputStream();

	private void finishGame()
	{
		// the first picture the app puts into the pictures collection
		shadowOf(activity.getContentResolver()).registerOutputStream(
				Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), stored);
		startGame();
		addObject(0);
		fragmentView(R.id.btn_ok).performClick();
		idle();
	}

	private String text()
	{
		// Expected EXTRA_TEXT is the three strings joined by single spaces.
		return activity.getString(R.string.iplay) + " " + activity.getString(R.string.hash) + " "
				+ activity.getString(R.string.share_link);
	}

	private void assertSends(Intent send, String app)
	{
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(app, send.getPackage());
		// The stream extra is a Uri, so both sides are compared as strings. A missing extra
		// becomes "null" and fails with a readable mismatch.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1",
				String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));
		assertEquals(text(), send.getStringExtra(Intent.EXTRA_TEXT));
		assertStoredPicture();
	}

	/** The pictures collection received a picture of share_inner's size. */
	private void assertStoredPicture()
	{
		Bitmap picture = BitmapFactory.decodeByteArray(stored.toByteArray(), 0, stored.size());
		assertNotNull(picture);
		assertEquals(view(R.id.share_inner).getWidth(), picture.getWidth());
		assertEquals(view(R.id.share_inner).getHeight(), picture.getHeight());
	}

	@Test
	public void saveStoresThePictureAndSaysSo()
	{
		finishGame();
		tap(R.id.button_save);
		assertStoredPicture();
		assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareOpensTheChooserWithPictureAndText()
	{
		finishGame();
		tap(R.id.button_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The inner send intent of the chooser names no package.
		assertSends((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT), null);
	}

	@Test
	public void vkTappedFirstSendsThePictureToVk()
	{
		finishGame();
		tap(R.id.button_vk);
		assertSends(shadowOf(activity).getNextStartedActivity(), "com.vkontakte.android");
	}

	@Test
	public void instagramTappedFirstSendsThePictureToInstagram()
	{
		finishGame();
		tap(R.id.button_insta);
		assertSends(shadowOf(activity).getNextStartedActivity(), "com.instagram.android");
	}

	@Test
	public void aMissingAppOpensItsStorePage()
	{
		finishGame();
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.vkontakte.android"));
		ResolveInfo market = new ResolveInfo();
		market.activityInfo = new ActivityInfo();
		market.activityInfo.packageName = "market";
		market.activityInfo.name = "Store";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, market);
		// With checking on, starting an intent that nothing resolves throws. The VK send fails
		// while the registered store intent can still start.
		shadowOf(activity.getApplication()).checkActivities(true);
		tap(R.id.button_vk);
		// Only the data is compared.
		assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}
}
