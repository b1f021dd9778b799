package com.valroro.snowdraw;

import android.app.Activity;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

/**
 * The moves between the start screen (menu), the game screen (inner) and the share screen
 * (share_layout). A hidden screen is INVISIBLE, so views in it can still be measured. Each move
 * fades the new screen in and calls its callback once the fade has ended.
 */
public class GameState
{
	/**
	 * The step tells onAnimationEnd which callback to call.
	 */
	private static final int START = 0;
	private static final int FINISH = 1;
	private static final int REPEAT = 2;

	private final Activity activity;
	private GameStateCallback callback;

	public GameState(Activity activity)
	{
		this.activity = activity;
	}

	public void setCallback(GameStateCallback callback)
	{
		this.callback = callback;
	}

	public void startGame()
	{
		move(START, R.id.inner, R.id.menu);
	}

	public void finishGame()
	{
		move(FINISH, R.id.share_layout, R.id.inner);
	}

	public void repeatGame()
	{
		move(REPEAT, R.id.menu, R.id.inner, R.id.share_layout);
	}

	/**
	 * Every screen in hide is hidden before show is made visible, so the fade plays on a visible
	 * view.
	 */
	private void move(final int step, int show, int... hide)
	{
		for (int id : hide)
		{
			activity.findViewById(id).setVisibility(View.INVISIBLE);
		}
		View screen = activity.findViewById(show);
		screen.setVisibility(View.VISIBLE);

		// setCallback must have been called before the 300 ms fade ends. A cancelled fade calls
		// nothing.
		YoYo.with(Techniques.FadeIn).duration(300).withListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				if (step == START) callback.onStartGameEnd();
				else if (step == FINISH) callback.onFinishGameEnd();
				else callback.onRepeatGameEnd();
			}

			@Override
			public void onAnimationCancel(Animator animation) {}
		}).playOn(screen);
	}

	public interface GameStateCallback
	{
		public void onStartGameEnd();
		public void onFinishGameEnd();
		public void onRepeatGameEnd();
	}
}
