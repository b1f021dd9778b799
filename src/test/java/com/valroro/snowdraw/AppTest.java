package com.valroro.snowdraw;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valroro.editor.ImageEditor;
import com.valroro.editor.ImageEditorFragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/**
 * Starts MainActivity as the launcher does, on a device with an accelerometer, and drives it as a
 * player would. Pixels are drawn for real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest
{
	protected static final int SNOW = 0xFFFAFDFF; // the colour of the edit_back pattern

	/**
	 * This must be added to the sensor manager before the activity starts, or the activity finds
	 * no accelerometer.
	 */
	protected final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void launch()
	{
		// This runs before relaunch so MainActivity can register on the sensor.
		shadowOf(sensors()).addSensor(accelerometer);
		relaunch();
	}

	protected void relaunch()
	{
		// setup() runs the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	/** Lets the animations and posted work run to their end. */
	protected void idle()
	{
		// This advances the paused main looper by 4 s and runs everything due, such as the 300 ms
		// screen fades.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
	}

	protected SensorManager sensors()
	{
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** One accelerometer reading, over 100 ms of the wall clock after the last one. */
	protected void shake(float x, float y, float z) throws InterruptedException
	{
		// This is a real sleep, since looper time does not move the wall clock. 120 ms keeps each
		// reading more than 100 ms after the last.
		Thread.sleep(120);
		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
	}

	protected View view(int id)
	{
		return activity.findViewById(id);
	}

	protected void tap(int id)
	{
		view(id).performClick();
		idle();
	}

	protected ImageEditorFragment fragment()
	{
		return (ImageEditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.editor);
	}

	protected ImageEditor editor()
	{
		// The editor is the first child of the fragment's root view.
		return (ImageEditor) ((ViewGroup) fragment().getView()).getChildAt(0);
	}

	protected View fragmentView(int id)
	{
		return fragment().getView().findViewById(id);
	}

	/** Sends one touch event; xy holds an x and a y for each finger. */
	protected void touch(int action, float... xy)
	{
		// With an odd number of values, the last one is ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			// Ids follow the index, so pointer index 1 also has id 1.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		// downTime equals eventTime for every event, and all meta, button, device, edge, source
		// and flag values are 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		// The event goes straight to the editor, not through the activity.
		editor().dispatchTouchEvent(event);
		event.recycle();
	}

	/** A one-finger stroke through the given points. */
	protected void stroke(float... xy)
	{
		touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2)
		{
			touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		}
		// The last point is repeated on ACTION_UP. A single point gives a tap: ACTION_DOWN then
		// ACTION_UP.
		touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	protected void startGame()
	{
		tap(R.id.button1_start);
	}

	/** Opens the objects panel and taps the icon at index. */
	protected void addObject(int index)
	{
		// The panel button is tapped only when the panel is not already showing.
		if (view(R.id.objects).getVisibility() != View.VISIBLE) tap(R.id.button_objects);
		((ViewGroup) view(R.id.objects_inner)).getChildAt(index).performClick();
		idle();
	}

	/** The editor as the screen draws it. */
	protected Bitmap snapshot()
	{
		// ARGB_8888 keeps alpha, so an untouched pixel reads as 0.
		Bitmap bitmap = Bitmap.createBitmap(editor().getWidth(), editor().getHeight(), Bitmap.Config.ARGB_8888);
		editor().draw(new Canvas(bitmap));
		return bitmap;
	}
}
