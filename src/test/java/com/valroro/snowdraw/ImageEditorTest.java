/*
 * Plays the editor on the game screen and reads the outcome from drawn pixels, icon pixels and the
 * number of thumbnails, which matches the number of layers placed. The tests cover brush width,
 * drawing, erasing and undoing snow, and locked objects with their video unlock. They also cover
 * choosing, reordering and removing layers by thumbnail or by touch, erasing within one layer, the
 * shake reset, and the outline of a wide layer.
 */
package com.valroro.snowdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.valroro.editor.ImageEditor;
import com.valroro.editor.ImageEditor.Mode;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ImageEditorTest extends AppTest
{
	private static final int RED = 0xFFE53935; // object1, a square
	private static final int YELLOW = 0xFFFDD835; // object3, a triangle
	/**
	 * The colour at pixel (2, 2) of a locked icon; open icons show something else there.
	 */
	private static final int LOCK = 0xFF757575;

	private void click(int id)
	{
		fragmentView(id).performClick();
		idle();
	}

	private int icon(int index)
	{
		ImageView icon = (ImageView) ((ViewGroup) view(R.id.objects_inner)).getChildAt(index);
		return ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(2, 2);
	}

	private int thumbs()
	{
		return ((ViewGroup) fragmentView(R.id.thumbs)).getChildCount();
	}

	@Test
	public void brushPanelSetsTheWidthOfTheNextStroke()
	{
		startGame();
		snapshot(); // the first frame
		tap(R.id.button_brushsize);
		assertEquals(View.VISIBLE, view(R.id.brushsize).getVisibility());
		assertEquals(Mode.DRAW, editor().getMode());

		((SeekBar) view(R.id.brushsize_value)).setProgress(30); // a width of 40
		stroke(40, 100, 120, 100, 200, 100, 280, 100);
		// The stroke runs along y = 100. A pixel 14 below lies inside half the width and is snow;
		// one 26 below lies outside and stays clear.
		assertEquals(SNOW, snapshot().getPixel(160, 114));
		assertEquals(0, snapshot().getPixel(160, 126));

		tap(R.id.brushsize_back);
		assertEquals(Mode.EDIT, editor().getMode());
		assertEquals(View.INVISIBLE, view(R.id.brushsize).getVisibility());
	}

	@Test
	public void snowIsDrawnErasedAndUndone()
	{
		startGame();
		tap(R.id.button_brushsize);
		assertEquals(View.INVISIBLE, fragmentView(R.id.btn_undo_draw).getVisibility());
		stroke(40, 100, 120, 100, 200, 100, 280, 100);
		assertEquals(SNOW, snapshot().getPixel(160, 100));
		assertEquals(View.VISIBLE, fragmentView(R.id.btn_undo_draw).getVisibility());

		click(R.id.btn_erase_draw);
		assertEquals(Mode.DRAW_ERASE, editor().getMode());
		// A vertical erase stroke crosses the snow line only at x = 160, so x = 60 on the line
		// keeps its snow.
		stroke(160, 40, 160, 100, 160, 160);
		assertEquals(0, snapshot().getPixel(160, 100));
		assertEquals(SNOW, snapshot().getPixel(60, 100));
		click(R.id.btn_erase_draw);
		assertEquals(Mode.DRAW, editor().getMode());

		// The first undo takes back the erase and the second takes back the snow stroke itself;
		// after that, undo hides again.
		click(R.id.btn_undo_draw);
		assertEquals(SNOW, snapshot().getPixel(160, 100));
		click(R.id.btn_undo_draw);
		assertEquals(0, snapshot().getPixel(160, 100));
		assertEquals(View.INVISIBLE, fragmentView(R.id.btn_undo_draw).getVisibility());
	}

	@Test
	public void objectsPanelPlacesObjectsAndAFullVideoUnlocksOne()
	{
		startGame();
		tap(R.id.button_objects);
		assertEquals(View.VISIBLE, view(R.id.objects).getVisibility());
		assertEquals(10, ((ViewGroup) view(R.id.objects_inner)).getChildCount());
		for (int i = 0; i < 10; i++)
		{
			// Only icons 1, 6 and 9 start locked.
			assertEquals("icon " + i, i == 1 || i == 6 || i == 9, icon(i) == LOCK);
		}
		addObject(0);
		assertEquals(1, thumbs());

		addObject(6);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.video), shadowOf(dialog).getMessage().toString());
		// With no video ready, agreeing to watch only shows the notdownload toast and places
		// nothing.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(activity.getString(R.string.notdownload), ShadowToast.getTextOfLatestToast());
		assertEquals(1, thumbs());

		// Icon 6 stays locked after onVideoCompleted with true, and opens after the same call with
		// false; each call is followed by onHide.
		activity.onVideoCompleted("reward", true);
		activity.onHide();
		assertEquals(LOCK, icon(6));
		activity.onVideoCompleted("reward", false);
		activity.onHide();
		assertNotEquals(LOCK, icon(6));
		addObject(6);
		assertEquals(2, thumbs());
	}

	@Test
	public void thumbsChooseReorderAndRemoveLayers()
	{
		startGame();
		addObject(0);
		// A null point returns the chosen layer, which here is the one just placed.
		ImageEditor.EImage red = editor().getDraggableObjectAtPoint(null);
		addObject(2);
		int cx = editor().getWidth() / 2, cy = editor().getHeight() / 2;
		assertEquals(YELLOW, snapshot().getPixel(cx, cy));

		ViewGroup thumbs = (ViewGroup) fragmentView(R.id.thumbs);
		View redThumb = thumbs.getChildAt(0);
		// Choosing red by its thumbnail and raising it puts red on top and moves its thumbnail to
		// second place. The choice stays, so lowering undoes both.
		redThumb.performClick();
		assertSame(red, editor().getDraggableObjectAtPoint(null));
		click(R.id.btn_layer_up);
		assertEquals(RED, snapshot().getPixel(cx, cy));
		assertSame(redThumb, thumbs.getChildAt(1));
		assertSame(red, editor().getDraggableObjectAtPoint(null));
		click(R.id.btn_layer_down);
		assertEquals(YELLOW, snapshot().getPixel(cx, cy));
		assertSame(redThumb, thumbs.getChildAt(0));

		// Remove takes the chosen red layer, not the one added last, together with its thumbnail.
		click(R.id.btn_remove);
		assertEquals(1, thumbs.getChildCount());
		assertNotEquals(redThumb, thumbs.getChildAt(0));
		assertEquals(0, snapshot().getPixel(cx - 45, cy - 45)); // a corner of the red square
		assertEquals(YELLOW, snapshot().getPixel(cx, cy));
	}

	@Test
	public void eraseTakesAStrokeFromTheChosenLayerOnlyAndUndoGivesItBack()
	{
		startGame();
		addObject(0);
		addObject(2);
		int cx = editor().getWidth() / 2, cy = editor().getHeight() / 2;
		snapshot(); // the first frame
		click(R.id.btn_erase);
		assertEquals(Mode.ERASE, editor().getMode());
		assertEquals(View.VISIBLE, fragmentView(R.id.btn_undo).getVisibility());

		// The stroke five pixels below the centre cuts the chosen yellow triangle and shows red
		// beneath it until undo.
		stroke(cx - 60, cy + 5, cx, cy + 5, cx + 60, cy + 5);
		assertEquals(RED, snapshot().getPixel(cx, cy + 5));
		click(R.id.btn_undo);
		assertEquals(YELLOW, snapshot().getPixel(cx, cy + 5));

		stroke(cx - 60, cy, cx, cy, cx + 60, cy); // along the layer's centre row
		// Red still shows 20 pixels to each side, so the red layer under the stroke lost nothing.
		assertEquals(RED, snapshot().getPixel(cx - 20, cy));
		assertEquals(RED, snapshot().getPixel(cx + 20, cy));
		click(R.id.btn_erase);
		assertEquals(Mode.EDIT, editor().getMode());
	}

	@Test
	public void aLayerTouchedOnThePictureIsTheOneThatRemoveTakes()
	{
		startGame();
		addObject(0);
		int cx = editor().getWidth() / 2, cy = editor().getHeight() / 2;
		// The drag follows the finger 100 pixels to the left, which takes the square's centre
		// clear of where the triangle will be placed.
		stroke(cx, cy, cx - 50, cy, cx - 100, cy); // the red square goes aside
		addObject(2);
		stroke(cx - 100, cy); // chooses the red square
		click(R.id.btn_remove);

		assertEquals(1, thumbs());
		ImageView thumb = (ImageView) ((ViewGroup) fragmentView(R.id.thumbs)).getChildAt(0);
		assertEquals(YELLOW, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(80, 100));
		assertEquals(0, snapshot().getPixel(cx - 100, cy));
		assertEquals(YELLOW, snapshot().getPixel(cx, cy));
	}

	@Test
	public void aShakeWhileErasingLeavesAClearPictureInEdit() throws Exception
	{
		startGame();
		// Two taps bring the tutorial to its third step.
		tap(R.id.tutorial);
		tap(R.id.tutorial);
		addObject(0);
		click(R.id.btn_erase);
		// A reading at rest, then a large jump. The shake removes the layer, leaves erase for EDIT
		// and hides undo.
		shake(0, 0, 9.8f);
		shake(60, 60, 9.8f);
		idle();
		assertEquals(0, thumbs());
		assertEquals(Mode.EDIT, editor().getMode());
		assertEquals(View.INVISIBLE, fragmentView(R.id.btn_undo).getVisibility());

		stroke(100, 100, 160, 100);
		addObject(2);
		assertEquals(1, thumbs());
		assertEquals(YELLOW, snapshot().getPixel(editor().getWidth() / 2, editor().getHeight() / 2));
	}

	@Test
	public void anObjectTappedWhileErasingBecomesANewLayer()
	{
		startGame();
		addObject(0);
		ImageEditor.EImage first = editor().getDraggableObjectAtPoint(null);
		click(R.id.btn_erase);
		// Tapping an object while erasing places and chooses a second layer and returns to EDIT.
		addObject(3);
		assertEquals(2, thumbs());
		assertNotSame(first, editor().getDraggableObjectAtPoint(null));
		assertEquals(Mode.EDIT, editor().getMode());
	}

	@Test
	public void aWideLayerIsOutlinedAlongItsOwnEdges()
	{
		startGame();
		fragment().addImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)); // clear, so only the outline shows
		ImageEditor.EImage layer = editor().getDraggableObjectAtPoint(null);
		// The top edge on screen is the centre less half the 100-pixel height, times the vertical
		// scale.
		int cx = editor().getWidth() / 2, top = (int) (editor().getHeight() / 2 - 50 * layer.scale.y);
		int quarter = (int) (50 * layer.scale.x); // a quarter of the layer's width
		Bitmap picture = snapshot();
		int drawn = 0;
		// Counts drawn pixels within one row of the top edge across the middle half of the width.
		// If scale.x were 1.5, quarter would be 75, so 150 columns of 3 rows are read and more
		// than 37 must be drawn.
		for (int x = cx - quarter; x < cx + quarter; x++)
		{
			for (int y = top - 1; y <= top + 1; y++)
			{
				if (picture.getPixel(x, y) != 0) drawn++;
			}
		}
		assertTrue(drawn > quarter / 2); // the dashes along the top edge
	}
}
