/*
 * Drags, pinches and twists a placed layer with touches sent straight to the editor. It checks
 * position, scale and rotation after each move, and that a new gesture starts from where the layer
 * stands.
 */
package com.valroro.snowdraw;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import com.valroro.editor.ImageEditor;

import org.junit.Test;

public class MultiTouchControllerTest extends AppTest
{
	/**
	 * Pointer actions that name index 1, the second finger.
	 */
	private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	@Test
	public void oneFingerDragsTwoFingersPinchAndTwistTheLayer()
	{
		startGame();
		addObject(0);
		ImageEditor.EImage layer = editor().getDraggableObjectAtPoint(null);
		float scale = layer.scale.x;
		float cx = editor().getWidth() / 2, cy = editor().getHeight() / 2;
		assertEquals(cx, layer.position.x, 0.01);

		stroke(cx, cy, cx + 20, cy + 30, cx + 40, cy + 50);
		assertEquals(cx + 40, layer.position.x, 0.01);
		assertEquals(cy + 50, layer.position.y, 0.01);
		cx += 40;
		cy += 50;

		touch(MotionEvent.ACTION_DOWN, cx - 60, cy);
		touch(SECOND_DOWN, cx - 60, cy, cx + 60, cy);
		// The fingers go from 120 to 180 apart, so the scale grows by 180 / 120 = 1.5.
		touch(MotionEvent.ACTION_MOVE, cx - 90, cy, cx + 90, cy);
		assertEquals(scale * 1.5f, layer.scale.x, 0.001);
		assertEquals(scale * 1.5f, layer.scale.y, 0.001);
		assertEquals(0, layer.rotation, 0.01);
		// The line between the fingers turns from level to upright, a quarter turn read as 90,
		// while its midpoint stays at cx.
		touch(MotionEvent.ACTION_MOVE, cx, cy - 90, cx, cy + 90);
		assertEquals(90, layer.rotation, 0.01);
		assertEquals(scale * 1.5f, layer.scale.x, 0.001);
		assertEquals(cx, layer.position.x, 0.01);
		touch(SECOND_UP, cx, cy - 90, cx, cy + 90);
		// With the second finger up, the finger left at cx anchors the drag, so moving 5 pixels
		// right moves the layer 5.
		touch(MotionEvent.ACTION_MOVE, cx + 5, cy - 90);
		assertEquals(cx + 5, layer.position.x, 0.01);
		touch(MotionEvent.ACTION_UP, cx + 5, cy - 90);

		// a new gesture starts where the layer stands: it moves by the finger's way only
		touch(MotionEvent.ACTION_DOWN, cx + 30, cy + 30);
		assertEquals(cx + 5, layer.position.x, 0.01);
		touch(MotionEvent.ACTION_MOVE, cx + 40, cy + 30);
		assertEquals(cx + 15, layer.position.x, 0.01);
		assertEquals(cy, layer.position.y, 0.01);
		assertEquals(90, layer.rotation, 0.01);
		touch(MotionEvent.ACTION_UP, cx + 40, cy + 30);
	}
}
