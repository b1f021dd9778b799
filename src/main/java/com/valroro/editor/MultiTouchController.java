package com.valroro.editor;

import android.view.MotionEvent;

/**
 * Turns touches into moves of one object on a canvas: one finger drags it, two fingers scale it by
 * the change of their distance and turn it by the change of the angle of the line between them,
 * while their midpoint moves it. Each gesture, and each change in the number of fingers, starts
 * from where the object stands then, so it never jumps.
 */
public class MultiTouchController<T>
{
	/**
	 * Callbacks into the canvas happen on the thread that delivers the touch events.
	 */
	private final MultiTouchObjectCanvas<T> canvas;

	private T selected = null;
	private final PointInfo current = new PointInfo();
	private final PointInfo start = new PointInfo();
	private final PositionAndScale startPos = new PositionAndScale();
	private final PositionAndScale newPos = new PositionAndScale();

	public MultiTouchController(MultiTouchObjectCanvas<T> canvas)
	{
		this.canvas = canvas;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			current.set(event, -1);
			// The old choice is cleared before the object under the finger is looked up, so a
			// touch on empty canvas leaves nothing chosen.
			canvas.selectObject(null, current);
			selected = canvas.getDraggableObjectAtPoint(current);
			// The gesture is measured from the object's place at this moment, so only the finger's
			// way is added to it.
			anchor();
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// The fingers that stay on the screen start a new step from where the object is now.
			current.set(event, action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1);
			anchor();
			break;

		case MotionEvent.ACTION_MOVE:
			if (selected != null)
			{
				current.set(event, -1);
				// Both ends must have two fingers, since a one-finger PointInfo has no real
				// distance or angle. A start distance of 0 would divide by zero.
				boolean pinch = current.count > 1 && start.count > 1 && start.distance > 0;
				// For example, fingers 120 px apart at the anchor and 180 px now give
				// startPos.scale × 1.5.
				float scale = pinch ? startPos.scale * current.distance / start.distance : startPos.scale;
				float angle = pinch ? startPos.angle + current.angle - start.angle : startPos.angle;
				// The midpoint's shift moves the object. With two fingers it both drags and
				// pinches.
				newPos.set(startPos.xOff + current.x - start.x, startPos.yOff + current.y - start.y,
						true, scale, false, 0, 0, true, angle);
				canvas.setPositionAndScale(selected, newPos, current);
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Later ACTION_MOVE events are ignored until the next ACTION_DOWN finds an object.
			selected = null;
			break;
		}
		// Returning true, even on ACTION_DOWN with nothing chosen, keeps the view receiving the
		// rest of the gesture.
		return true;
	}

	private void anchor()
	{
		if (selected != null)
		{
			canvas.getPositionAndScale(selected, startPos);
			// This copies the values, not the reference, because current is overwritten by every
			// event.
			start.copy(current);
		}
	}

	public interface MultiTouchObjectCanvas<T>
	{
		public T getDraggableObjectAtPoint(PointInfo touchPoint);

		public void selectObject(T obj, PointInfo touchPoint);

		public void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

		public boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);
	}

	/**
	 * The touch in view pixels: the midpoint of the fingers, with the distance between the first two
	 * and the angle of the line between them in radians.
	 */
	public static class PointInfo
	{
		private float x, y, distance, angle;
		private int count;

		/**
		 * Only the first two fingers that are not skipped are read. A skip of -1 skips none.
		 */
		private void set(MotionEvent event, int skip)
		{
			float[] px = new float[2];
			float[] py = new float[2];
			count = 0;
			x = 0;
			y = 0;
			for (int i = 0; i < event.getPointerCount(); i++)
			{
				if (i == skip) continue;
				if (count < 2)
				{
					px[count] = event.getX(i);
					py[count] = event.getY(i);
					x += px[count];
					y += py[count];
					count++;
				}
			}
			// count is at least 1 here: ACTION_POINTER_UP always leaves another finger down.
			x /= count;
			y /= count;
			// With one finger the second slot stays 0, so distance and angle are read only when
			// count > 1.
			distance = (float) Math.hypot(px[1] - px[0], py[1] - py[0]);
			// Screen y grows downward. Fingers at (cx, cy-90) and (cx, cy+90) give atan2(180, 0) =
			// π/2.
			angle = (float) Math.atan2(py[1] - py[0], px[1] - px[0]);
		}

		private void copy(PointInfo other)
		{
			x = other.x;
			y = other.y;
			distance = other.distance;
			angle = other.angle;
			count = other.count;
		}

		public float getX()
		{
			return x;
		}

		public float getY()
		{
			return y;
		}
	}

	/**
	 * Where an object stands: its centre, its uniform scale and its angle in radians. Only a
	 * uniform scale is used, so scaleX and scaleY are not kept.
	 */
	public static class PositionAndScale
	{
		private float xOff, yOff, scale, angle;

		public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
				float scaleX, float scaleY, boolean updateAngle, float angle)
		{
			this.xOff = xOff;
			this.yOff = yOff;
			this.scale = scale;
			this.angle = angle;
		}

		public float getXOff()
		{
			return xOff;
		}

		public float getYOff()
		{
			return yOff;
		}

		public float getScale()
		{
			return scale;
		}

		public float getAngle()
		{
			return angle;
		}
	}
}
