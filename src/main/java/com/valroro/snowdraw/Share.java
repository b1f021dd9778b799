package com.valroro.snowdraw;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

/**
 * The share screen's buttons: "save" puts the picture into the device's pictures, "share" opens
 * the system chooser, and "vk" and "in" send the picture and text to the VK or Instagram app, or
 * open that app's store page when it is missing. The picture is sent from the pictures collection.
 */
public class Share
{
	private static final String VK_PACKAGE = "com.vkontakte.android";
	private static final String INSTAGRAM_PACKAGE = "com.instagram.android";

	private final Activity activity;

	public Share(Activity activity)
	{
		this.activity = activity;
	}

	public void shareButtons(Bitmap bitmap, String type, String sharerText)
	{
		// The picture is inserted for every button. A null result means the insert failed.
		String saved = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap,
				activity.getString(R.string.app_name), sharerText);
		if (type.equals("save"))
		{
			Toast.makeText(activity, saved != null ? R.string.saved : R.string.notsaved, Toast.LENGTH_SHORT).show();
			return;
		}

		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("image/*");
		// When saving failed, only the text is sent.
		if (saved != null) send.putExtra(Intent.EXTRA_STREAM, Uri.parse(saved));
		// This lets the receiving app read the content URI.
		send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		send.putExtra(Intent.EXTRA_TEXT, sharerText);

		if (type.equals("share"))
		{
			activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)));
			return;
		}

		// Any type other than "save", "share" and "vk" goes to the Instagram package.
		String app = type.equals("vk") ? VK_PACKAGE : INSTAGRAM_PACKAGE;
		// With a fixed package, startActivity throws ActivityNotFoundException when that app is
		// not installed.
		send.setPackage(app);
		try {
			activity.startActivity(send);
		} catch (ActivityNotFoundException anfe) {
			openStore(app);
		}
	}

	private void openStore(String app)
	{
		try {
			// The market: scheme needs a store app. The web address is the fallback.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
		} catch (ActivityNotFoundException anfe) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app)));
		}
	}

	// The VK route needs no SDK session here, so the activity's lifecycle calls have nothing to do.
	public void resumeVK() {}

	public void pauseVK() {}

	public void destroyVK() {}

	public void activityResultVK(int requestCode, int resultCode, Intent data) {}
}
