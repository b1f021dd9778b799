/*
 * Runs the single screen of a snow drawing game: a start menu, a picture editor held in an
 * ImageEditorFragment, a share screen and a snowfall started by shaking. Most click handlers check
 * yesClick, which is cleared when a transition starts and set again by its animation end or
 * GameState callback, so a second tap cannot start an overlapping transition. A game goes from
 * onStartClick through startGame and onStartGameEnd into the editor, then from ImageEditorDone
 * through mainFinish and onFinishGameEnd to the share screen, and from mainRepeat through
 * onRepeatGameEnd back to the menu. Tutorial steps and unlocked objects are kept as string values
 * in sFun, and which ad shows depends on the parity of countGames.
 */
package com.valroro.snowdraw;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.valroro.editor.ImageEditor.Mode;
import com.valroro.editor.ImageEditorFragment;
import com.nineoldandroids.animation.Animator;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;
import com.wazzapps.sendstatlib.SendStat;

import java.util.ArrayList;
import java.util.Random;

/**
 * Implements four listener interfaces, so this one activity receives game phase callbacks from
 * GameState, editor events from the fragment, accelerometer samples and Unity Ads events.
 */
public class MainActivity extends ActionBarActivity implements GameState.GameStateCallback, ImageEditorFragment.ImageEditorCallback, SensorEventListener, IUnityAdsListener
{

  private final static String TAG = "MainActivity";
  /**
   * Passed to SendStat.setDebug in onCreate.
   */
  private static final boolean DEBUG_MODE = false;
  /**
   * Display height and width in pixels, read once in onCreate; most view sizes and margins below
   * are fractions of these two values.
   */
  private int displayH;
  private int displayW;
  /**
   * Click gate: set false when a transition or game phase starts and set true again by its end
   * callback; most click handlers do nothing while it is false.
   */
  private boolean yesClick = true;
  private String sharerText;
  /**
   * True until the first startGame call, which uses it to size some views only once.
   */
  private boolean startGame = true;
  private boolean endGame = false;
  /**
   * True on the menu and share screens; onSensorChanged ignores shakes while it is true.
   */
  private boolean mainScreen = true;
  /**
   * Number of games started; its parity picks the ad in onStartClick, onRepeatGameEnd and
   * ImageEditorDone. Example: the second start makes it 2, so adV.showAD(0) runs.
   */
  private int countGames = 0;
  /**
   * Set after the first WAStat ad in ImageEditorDone, so that ad shows at most once for this
   * activity instance.
   */
  private boolean showAdv = false;
  public Share shareAll;
  public SFun sFun;
  public GAdv adV;
  public SendStat WAStat;
  /**
   * Editor result from ImageEditorDone, shown in share_img on the share screen.
   */
  public Bitmap bitmap_share = null;
  /**
   * Snapshot of share_inner handed to the share calls; the vk and insta buttons send whatever was
   * captured last.
   */
  public Bitmap bitmap_sh = null;
  private String share_link = "";
  /**
   * Pool of snowflake drawables; startSnowAnim picks one at random for each flake view.
   */
  private ArrayList<Integer> snowflakes = new ArrayList<Integer>();
  /**
   * bgs, bgs_small and bgs_small_lock are parallel lists of categories; index i in each inner list
   * refers to the same object: the full picture, its thumbnail, and the thumbnail shown while it
   * is locked.
   */
  private ArrayList<ArrayList<Integer>> bgs = new ArrayList<ArrayList<Integer>>();
  private ArrayList<ArrayList<Integer>> bgs_small = new ArrayList<ArrayList<Integer>>();
  private ArrayList<ArrayList<Integer>> bgs_small_lock = new ArrayList<ArrayList<Integer>>();
  /**
   * Editor fragment found under R.id.editor in onCreate.
   */
  private ImageEditorFragment bg = null;
  /**
   * True when no snowfall is running; a shake starts startSnowAnim only while it is true, and each
   * flake's animation end sets it back.
   */
  private boolean startAnim = true;
  private SensorManager senSensorManager;
  private Sensor senAccelerometer;
  /**
   * Minimum shake speed, in the scaled units computed in onSensorChanged.
   */
  private static final int SHAKE_THRESHOLD = 800;
  private float sensor_x = 0;
  private float sensor_y = 0;
  private float sensor_z = 0;
  /**
   * Accelerometer values of the previous processed sample, compared with the current ones to
   * measure the change.
   */
  private float last_sensor_x = 0;
  private float last_sensor_y = 0;
  private float last_sensor_z = 0;
  /**
   * Time in milliseconds of the last processed sample; starting at 0 lets the first sample through
   * the 100 ms check.
   */
  private long lastUpdate = 0;
  private float lastSpeed = 0;
  public GameState gameState;
  /**
   * Starts true so onHide does nothing until onVideoCompleted reports a video that was not
   * skipped.
   */
  private boolean skipVideo = true;
  /**
   * Index of the locked object tapped last; openObject unlocks this index.
   */
  private int choose = 1;

  /**
   * Posting timeRun to timeHdl runs mainFinish on the thread that owns timeHdl, which is the main
   * thread since the activity creates it.
   */
  final Handler timeHdl = new Handler();
  final Runnable timeRun = new Runnable()
  {
      @Override
      public void run()
      {
          mainFinish();
      }
  };

  /**
   * Builds all screen state in order: window flags, share, ad and stat helpers, the accelerometer
   * listener, view sizes from the display size, the object and snowflake resource lists, and the
   * tutorial and brush size listeners.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
      // requestWindowFeature must run before setContentView, so the title and fullscreen flags are
      // set ahead of the layout.
      requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title bar
      this.getWindow().setFlags(
    		  WindowManager.LayoutParams.FLAG_FULLSCREEN ,
    		  WindowManager.LayoutParams.FLAG_FULLSCREEN
      );

      super.onCreate(savedInstanceState);
      
      setContentView(R.layout.activity_main);
      
      // Keeps the screen awake while this activity is visible.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
      // share
      shareAll = new Share(this);
      // ads
      adV = new GAdv(this);
      // stat
      WAStat = new SendStat(this);
      WAStat.setDebug(DEBUG_MODE);
      WAStat.setLayout(R.id.inflate_layout);
      WAStat.requestData();
      UnityAds.init(this, "YOUR_UNITY_GAME_ID", this);
      UnityAds.setListener(this);

      // sensors
	  senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	  senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	  // The listener is registered again in onResume and removed in onPause, so sampling stops
	  // while the activity is paused.
	  senSensorManager.registerListener(this, senAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);
     
      
      share_link = getResources().getString(R.string.share_link);
      
      sFun = new SFun(this);
      gameState = new GameState(this);
      // GameState reports phase ends back through onStartGameEnd, onFinishGameEnd and
      // onRepeatGameEnd on this activity.
      gameState.setCallback(this);
      
	  DisplayMetrics displaymetrics = new DisplayMetrics();
	  getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	  displayH = displaymetrics.heightPixels;
	  displayW = displaymetrics.widthPixels;
	  Log.d("display", String.valueOf(displayW)+" "+String.valueOf(displayH));

      ((TextView) findViewById(R.id.tutor_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (displayH*0.04));

      BitmapDrawable bd_start=(BitmapDrawable) this.getResources().getDrawable(R.mipmap.button1);
      // Height to width ratio of the image, used to keep the aspect when the view width is set
      // from the screen height.
      float ratio_start=(float) bd_start.getBitmap().getHeight() / bd_start.getBitmap().getWidth();
      BitmapDrawable bd_more=(BitmapDrawable) this.getResources().getDrawable(R.mipmap.button2);
      float ratio_more=(float) bd_more.getBitmap().getHeight() / bd_more.getBitmap().getWidth();
      BitmapDrawable bd_startscreen=(BitmapDrawable) this.getResources().getDrawable(R.mipmap.startscreen);
      float ratio_startscreen=(float) bd_startscreen.getBitmap().getHeight() / bd_startscreen.getBitmap().getWidth();

      // Each of the three images gets a width of 0.3 of the display height and a height scaled by
      // its ratio. Example: displayH 1920 gives width 576; a ratio of 0.5 gives height 288.
      findViewById(R.id.button1_start).getLayoutParams().width = (int) (displayH*0.3);
      findViewById(R.id.button1_start).getLayoutParams().height = (int) (displayH*0.3*ratio_start);
      findViewById(R.id.button2_more).getLayoutParams().width = (int) (displayH*0.3);
      findViewById(R.id.button2_more).getLayoutParams().height = (int) (displayH*0.3*ratio_more);
      findViewById(R.id.startscreen).getLayoutParams().width = (int) (displayH*0.3);
      findViewById(R.id.startscreen).getLayoutParams().height = (int) (displayH*0.3*ratio_startscreen);
      
	  BitmapDrawable bd_sharecare=(BitmapDrawable) this.getResources().getDrawable(R.mipmap.sharecare);
	  float ratio_sharecare=(float) bd_sharecare.getBitmap().getHeight() / bd_sharecare.getBitmap().getWidth();
      // Margins and size of sharecare are fractions of the display width; with displayW 1080 the
      // width is 432, the left margin 86 and the bottom margin 54.
      RelativeLayout.LayoutParams sharecare = (RelativeLayout.LayoutParams) findViewById(R.id.sharecare).getLayoutParams();
      sharecare.leftMargin = (int) (displayW*0.08);
      sharecare.bottomMargin = (int) (displayW*0.05);
      sharecare.width = (int) (displayW*0.4);
      sharecare.height = (int) (displayW*0.4*ratio_sharecare);
      // setLayoutParams makes the view lay out again with the changed values.
      findViewById(R.id.sharecare).setLayoutParams(sharecare);
	  
      // Only category 0 is built, and every CreateChooser call passes index 0.
      bgs.add(new ArrayList<Integer>());
      bgs.get(bgs.size() - 1).add(R.drawable.object1);
      bgs.get(bgs.size() - 1).add(R.drawable.object2);
      bgs.get(bgs.size() - 1).add(R.drawable.object3);
      bgs.get(bgs.size() - 1).add(R.drawable.object4);
      bgs.get(bgs.size() - 1).add(R.drawable.object5);
      bgs.get(bgs.size() - 1).add(R.drawable.object6);
      bgs.get(bgs.size() - 1).add(R.drawable.object7);
      bgs.get(bgs.size() - 1).add(R.drawable.object8);
      bgs.get(bgs.size() - 1).add(R.drawable.object9);
      bgs.get(bgs.size() - 1).add(R.drawable.object10);
      
      bgs_small.add(new ArrayList<Integer>());
      bgs_small.get(bgs_small.size() - 1).add(R.drawable.ic_1);
      bgs_small.get(bgs_small.size() - 1).add(R.drawable.ic_2);
      bgs_small.get(bgs_small.size() - 1).add(R.drawable.ic_3);
      bgs_small.get(bgs_small.size() - 1).add(R.drawable.ic_4);
      bgs_small.get(bgs_small.size() - 1).add(R.drawable.ic_5);
      bgs_small.get(bgs_small.size() - 1).add(R.drawable.ic_6);
      bgs_small.get(bgs_small.size() - 1).add(R.drawable.ic_7);
      bgs_small.get(bgs_small.size() - 1).add(R.drawable.ic_8);
      bgs_small.get(bgs_small.size() - 1).add(R.drawable.ic_9);
      bgs_small.get(bgs_small.size() - 1).add(R.drawable.ic_10);
      
      // Matches bgs_small except at indices 1, 6 and 9, which use lock icons; CreateChooser treats
      // exactly these three indices as lockable.
      bgs_small_lock.add(new ArrayList<Integer>());
      bgs_small_lock.get(bgs_small_lock.size() - 1).add(R.drawable.ic_1);
      bgs_small_lock.get(bgs_small_lock.size() - 1).add(R.drawable.ic_2_lock);
      bgs_small_lock.get(bgs_small_lock.size() - 1).add(R.drawable.ic_3);
      bgs_small_lock.get(bgs_small_lock.size() - 1).add(R.drawable.ic_4);
      bgs_small_lock.get(bgs_small_lock.size() - 1).add(R.drawable.ic_5);
      bgs_small_lock.get(bgs_small_lock.size() - 1).add(R.drawable.ic_6);
      bgs_small_lock.get(bgs_small_lock.size() - 1).add(R.drawable.ic_7_lock);
      bgs_small_lock.get(bgs_small_lock.size() - 1).add(R.drawable.ic_8);
      bgs_small_lock.get(bgs_small_lock.size() - 1).add(R.drawable.ic_9);
      bgs_small_lock.get(bgs_small_lock.size() - 1).add(R.drawable.ic_10_lock);
      
	  // startSnowAnim picks from these with a random index from 0 to 7.
	  snowflakes.add(R.mipmap.snowflake_1);
	  snowflakes.add(R.mipmap.snowflake_2);
	  snowflakes.add(R.mipmap.snowflake_3);
	  snowflakes.add(R.mipmap.snowflake_4);
	  snowflakes.add(R.mipmap.snowflake_5);
	  snowflakes.add(R.mipmap.snowflake_6);
	  snowflakes.add(R.mipmap.snowflake_7);
	  snowflakes.add(R.mipmap.snowflake_8);
	  
	  // Pulses sharecare between half and full opacity, one second each way, without end.
	  AlphaAnimation aa = new AlphaAnimation(0.5f, 1.0f);
	  aa.setRepeatCount(Animation.INFINITE);
	  aa.setRepeatMode(Animation.REVERSE);
	  aa.setDuration(1000);
	  findViewById(R.id.sharecare).startAnimation(aa);
	  
	  // The fragment must exist in the layout under R.id.editor; the callback lets it report add,
	  // done, undone and back events to this activity.
	  bg = (ImageEditorFragment) getSupportFragmentManager().findFragmentById(R.id.editor);
	  bg.setCallback(this);

      // Each of these empty click listeners makes its panel clickable, so taps on the panel are
      // taken by it instead of passing to views beneath.
      findViewById(R.id.loading).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v)
          {}
      });

      findViewById(R.id.menu).setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v)
              {}
      });
      
      findViewById(R.id.inner).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v)
          {}
      });
      
      findViewById(R.id.share_layout).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v)
          {}
      });
      
      findViewById(R.id.brushsize).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v)
          {}
      });

      findViewById(R.id.objects).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v)
          {}
      });
      
      // Tapping the overlay advances the tutorial: with tutor1 empty it stores 1 and shows the
      // second text and the objects hint; else with tutor2 empty it stores 1, shows the third text
      // in black and hides both hints. Once both are set, taps here change nothing; the shake
      // handling in onSensorChanged hides the overlay.
      findViewById(R.id.tutorial).setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v)
          {
        	  if(sFun.getVar("tutor1").equals("")){
        		  sFun.setVar("tutor1", "1");
        		  ((TextView) findViewById(R.id.tutor_text)).setText(getResources().getString(R.string.tutor2));
        		  findViewById(R.id.tutor_ic_brushsize).setVisibility(View.INVISIBLE);
        		  findViewById(R.id.tutor_ic_objects).setVisibility(View.VISIBLE);
        	  }
              else if(sFun.getVar("tutor2").equals(""))
              {
            	  sFun.setVar("tutor2", "1");
            	  ((TextView) findViewById(R.id.tutor_text)).setText(getResources().getString(R.string.tutor3));
        		  ((TextView) findViewById(R.id.tutor_text)).setTextColor(getResources().getColor(R.color.black_color));
        		  // Resource 0 removes the background, so the third step shows its text alone.
        		  findViewById(R.id.tutorial).setBackgroundResource(0);
        		  findViewById(R.id.tutor_ic_brushsize).setVisibility(View.INVISIBLE);
        		  findViewById(R.id.tutor_ic_objects).setVisibility(View.INVISIBLE);
              }
          }
     });

     ((SeekBar) findViewById(R.id.brushsize_value)).setProgress(displayW/20);
     ((SeekBar) findViewById(R.id.brushsize_value)).setMax(displayW/5);
     ((SeekBar) findViewById(R.id.brushsize_value)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	 // Offsets progress by 10 so the brush size never reaches 0; with max displayW/5,
        	 // displayW 1080 gives sizes 10 to 226. The listener is attached after the first
        	 // setProgress, so that starting value is not sent to the editor.
        	 int value = progress + 10;
        	 bg.setSize(value);
         }
     });

  }

    
    // click start button
    public void onStartClick(View v)
    {
        if (yesClick) {
            // startGame clears yesClick; onStartGameEnd sets it again.
            startGame();
            mainScreen = false;
            countGames++;
            // Every second start shows an ad: counts 2, 4 and 6 call adV.showAD(0), counts 1 and 3
            // do not.
            if (countGames % 2 == 0) adV.showAD(0);
    		findViewById(R.id.editor_layout).setVisibility(View.VISIBLE);
    		bg.setEditorMode(Mode.EDIT);
        }
    }

    // click more games button
    public void onMoreClick(View v)
    {
        if (yesClick) {
        	try {
        		   // Tries the store app's market scheme first; when no app handles it, the
        		   // ActivityNotFoundException leads to the web address instead.
        		   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Studio")));
        		} catch (ActivityNotFoundException anfe) {
        		   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Example+Studio")));
        		}
        }
    }

    // back button
    public void onBackClick(View v)
    {
        // mainRepeat checks yesClick and asks for confirmation when a game is in progress.
        mainRepeat();
    }
    
    // vk button
    public void onVkClick(View v)
    {
        if (yesClick) {
        	// This reuses bitmap_sh, captured when the share screen opened or by the last share or
        	// save, instead of capturing a new one.
        	shareAll.shareButtons(bitmap_sh, "vk", sharerText);
        }
    }
    
    // share button
    public void onShareClick(View v)
    {
        if (yesClick) {
            // share_inner's drawing cache is filled only while caching is on, so the order is
            // enable, read, then disable.
            findViewById(R.id.share_inner).setDrawingCacheEnabled(true);
            bitmap_sh = Bitmap.createBitmap(findViewById(R.id.share_inner).getDrawingCache());
            findViewById(R.id.share_inner).setDrawingCacheEnabled(false);
            // The capture stays in bitmap_sh, so later vk and insta taps send this same picture.
            shareAll.shareButtons(bitmap_sh, "share", sharerText);
        }
    }
    
    // insta button
    public void onInstaClick(View v)
    {
        if (yesClick) {
        	shareAll.shareButtons(bitmap_sh, "in", sharerText);
        }
    }
    
    // save button
    public void onSaveClick(View v)
    {
        if (yesClick) {
            findViewById(R.id.share_inner).setDrawingCacheEnabled(true);
            bitmap_sh = Bitmap.createBitmap(findViewById(R.id.share_inner).getDrawingCache());
            findViewById(R.id.share_inner).setDrawingCacheEnabled(false);
            // Same capture as onShareClick with the save action, also updating bitmap_sh for later
            // vk and insta taps.
            shareAll.shareButtons(bitmap_sh, "save", sharerText);
        }
    }
    
    // repeat button
    public void onRepeatClick(View v)
    {
        mainRepeat();
    }

    
    public void mainFinish()
    {
        if (yesClick) {
            // mainScreen is set so shakes are ignored on the share screen.
            endGame = true;
            mainScreen = true;
            // The share text is built before finishGame so the share buttons have it once the
            // share screen is up.
            sharerText = getString(R.string.iplay)+" "+getString(R.string.hash)+" "+share_link;
            gameState.finishGame();
        }
    }
    
    /**
     * Draws bmp1 at the origin with an identity matrix and then bmp2 over it, on a new bitmap with
     * bmp2's size and config, so parts of bmp1 beyond that size are cut off. Example: a 200x100
     * bmp1 and a 100x100 bmp2 give a 100x100 result with bmp1's left half under bmp2.
     */
    public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp2.getWidth(), bmp2.getHeight(), bmp2.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, 0, 0, null);
        return bmOverlay;
    }
    
    
    public void startGame()
    {
        // yesClick stays false until onStartGameEnd runs.
        yesClick = false;
        endGame = false;
        gameState.startGame();
        // The one-time sizing reads getWidth and getHeight of views, which are 0 before layout; it
        // runs from a click, after the first layout.
        if (startGame) {
            startGame = false;
	        // Gives the draw-state erase and undo buttons the same size as the normal erase and
	        // undo buttons.
	        findViewById(R.id.btn_erase_draw).getLayoutParams().width = findViewById(R.id.btn_erase).getWidth();
	        findViewById(R.id.btn_erase_draw).getLayoutParams().height = findViewById(R.id.btn_erase).getHeight();
	        findViewById(R.id.btn_undo_draw).getLayoutParams().width = findViewById(R.id.btn_undo).getWidth();
	        findViewById(R.id.btn_undo_draw).getLayoutParams().height = findViewById(R.id.btn_undo).getHeight();
	  
	        BitmapDrawable bd_frame=(BitmapDrawable) this.getResources().getDrawable(R.mipmap.share_frame);
	        float ratio_frame=(float) bd_frame.getBitmap().getHeight() / bd_frame.getBitmap().getWidth();
	        // Sets share_inner's width from its current height to keep the share frame's aspect:
	        // height 900 with ratio 1.5 gives width 600.
	        findViewById(R.id.share_inner).getLayoutParams().width = (int) (findViewById(R.id.share_inner).getHeight()/ratio_frame);
        }
    }
    
    public void onObjectsClick(View v) 
    {
        if (yesClick) {
        	// Clicks stay blocked until the 300 ms slide-in ends; the edit menu slides down at the
        	// same time.
        	yesClick = false;
        	
        	findViewById(R.id.objects).setVisibility(View.VISIBLE);
        	
 	        YoYo.with(Techniques.SlideInUp).duration(300).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    yesClick = true;
                }

                @Override
                public void onAnimationCancel(Animator animation) {}
            }).playOn(findViewById(R.id.objects));
 	        
 	        YoYo.with(Techniques.SlideOutDown).duration(300).playOn(findViewById(R.id.editmenu));

	        // The chooser is rebuilt on each opening, so unlock values stored in sFun are read
	        // again.
	        CreateChooser(0, bgs.get(0), bgs_small.get(0), bgs_small_lock.get(0), (LinearLayout) findViewById(R.id.objects_inner));
        }
    }
    

    /**
     * Fills v with one thumbnail per entry of items, each as large as the back_objects view, with
     * the editor_margin dimension split as half on each side and full above and below. A
     * thumbnail's click adds items.get(i) to the editor, or for a locked index asks for a rewarded
     * video.
     */
    private void CreateChooser(int category, final ArrayList<Integer> items, ArrayList<Integer> sitems, ArrayList<Integer> sitems_lock, LinearLayout v)
    {
        // The old thumbnails' bitmaps are recycled before the views are removed. The cast expects
        // every child to be an ImageView with a BitmapDrawable, as the children this method adds
        // are.
        int childCount = v.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = v.getChildAt(i);
            Bitmap mBitmap = ((BitmapDrawable) (((ImageView) child)).getDrawable()).getBitmap();
            if (mBitmap != null && !mBitmap.isRecycled()) mBitmap.recycle();
        }

        v.removeAllViews();
        for (int i=0; i<items.size(); i++) {
            // Any exception while building a thumbnail drops that thumbnail, and the loop goes on
            // with the next index.
            try {
                final ImageView catlist = new ImageView(this);
                // back_objects must already be laid out, otherwise its width and height are 0 and
                // the thumbnails get no size.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (findViewById(R.id.back_objects).getWidth()), (int) (findViewById(R.id.back_objects).getHeight()));
                int lpm = (int)getResources().getDimension(R.dimen.editor_margin);
                lp.setMargins(lpm/2, lpm, lpm/2, lpm);
                catlist.setLayoutParams(lp);
                
                // items 1, 6 and 9 stay locked until unlocked by a rewarded video
                Bitmap bm = null;
                // Indices 1, 6 and 9 show the full thumbnail only when sFun holds a non-empty
                // value under object plus the index, such as object6; otherwise they show the lock
                // icon from sitems_lock.
                if(i == 1 || i == 6 || i == 9)
                {
                	if(!sFun.getVar("object"+i).equals(""))
                	{
                		bm = BitmapFactory.decodeResource(getResources(), sitems.get(i));
                	}else
                	{
                		bm = BitmapFactory.decodeResource(getResources(), sitems_lock.get(i));
                	}
                }else
                {
                	bm = BitmapFactory.decodeResource(getResources(), sitems.get(i));
                }

                catlist.setImageBitmap(bm);

                // The anonymous listener needs a final copy of i.
                final int choosed = i;

                catlist.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        // The editor takes pictures in EDIT mode only, so the mode is set first.
                        bg.setEditorMode(Mode.EDIT);
                    	if(choosed == 1 || choosed == 6 || choosed == 9)
                    	{
                    		if(!sFun.getVar("object"+choosed).equals(""))
                    		{
                    			bg.addImageResource(items.get(choosed));
                    		}else
                    		{
                    			// choose records the tapped index so openObject, after a video
                    			// that was not skipped, unlocks this object.
                    			choose = choosed;
                    			showUnityAd();
                    		}
                    	}else
                    	{
                    		bg.addImageResource(items.get(choosed));
                    	}
                    }
                });
                v.addView(catlist);
            }catch(Exception e){}
        }
    }    
    
 
    /**
     * The panel is hidden only when the slide-out ends, so it stays visible during the animation;
     * the edit menu slides back in meanwhile.
     */
    public void onObjectsBack(View v)
    {   
        if (yesClick) {
        	yesClick = false;

	        YoYo.with(Techniques.SlideOutDown).duration(300).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                	 findViewById(R.id.objects).setVisibility(View.INVISIBLE);
                    yesClick = true;
                }

                @Override
                public void onAnimationCancel(Animator animation) {}
            }).playOn(findViewById(R.id.objects));
	        
	        YoYo.with(Techniques.SlideInUp).duration(300).playOn(findViewById(R.id.editmenu));
		}
    }
    
    /**
     * Switches the editor to DRAW mode at once while the brush panel slides in; onBrushSizeBack
     * returns it to EDIT.
     */
    public void onBrushSizeClick(View v)
    {
        if (yesClick) {
        	yesClick = false;
        	
        	findViewById(R.id.brushsize).setVisibility(View.VISIBLE);
       	
        	bg.setEditorMode(Mode.DRAW);
        	
 	        YoYo.with(Techniques.SlideInUp).duration(300).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    yesClick = true;
                }

                @Override
                public void onAnimationCancel(Animator animation) {}
            }).playOn(findViewById(R.id.brushsize));
 	        
 	        YoYo.with(Techniques.SlideOutDown).duration(300).playOn(findViewById(R.id.editmenu));
		}
    }
    
    public void onBrushSizeBack(View v)
    {
        if (yesClick) {
        	yesClick = false;

        	bg.setEditorMode(Mode.EDIT);
        	
 	        YoYo.with(Techniques.SlideOutDown).duration(300).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
              	  	findViewById(R.id.brushsize).setVisibility(View.INVISIBLE);
                    yesClick = true;
                }

                @Override
                public void onAnimationCancel(Animator animation) {}
            }).playOn(findViewById(R.id.brushsize));
	        
	        YoYo.with(Techniques.SlideInUp).duration(300).playOn(findViewById(R.id.editmenu));

		}
    }
    
    /**
     * Sets mainScreen and startAnim before any choice. When the inner game area is visible, a
     * non-cancelable dialog asks whether to quit; otherwise repeatGame runs straight away.
     */
    public void mainRepeat()
    {
        if (yesClick) {
            yesClick = false;
            mainScreen = true;
            startAnim = true;
            
            if (findViewById(R.id.inner).getVisibility() == View.VISIBLE) {
                new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("")
                .setCancelable(false)
                .setMessage(R.string.really_quit)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        gameState.repeatGame();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        // yesClick and mainScreen are restored here because the game goes on and
                        // no repeat callback will run. On "yes", onRepeatGameEnd restores yesClick.
                        yesClick = true;
                        mainScreen = false;
                        return;
                    }
                }).show();
                
            } else gameState.repeatGame();
        }
    }

    @Override
    public void onBackPressed()
    {
        // An invisible menu means a game or share screen is showing, so back returns to the menu;
        // on the menu the default back handling runs.
        if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
            mainRepeat();
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // The share helper's VK hooks follow the activity lifecycle: resume here, pause in
        // onPause, destroy in onDestroy, and results in onActivityResult.
        shareAll.resumeVK();
  	    senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        
        // unity adv
        UnityAds.changeActivity(this);
        // Unity Ads gets the current activity and listener again on each resume.
        UnityAds.setListener(this);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        shareAll.destroyVK();        
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        shareAll.pauseVK();
        // Stops accelerometer sampling while paused; onResume registers it again.
        senSensorManager.unregisterListener(this);
    }
    
    @Override
    protected void onStart() {
      super.onStart();
    }
    
    @Override
    protected void onStop() {
      super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Every activity result goes to the share helper, with no request code check here.
    	shareAll.activityResultVK(requestCode, resultCode, data);
    }

    @Override
    public void onRepeatGameEnd()
    {
       // Returns the screen to its menu state once GameState's repeat ends.
       yesClick = true;
       findViewById(R.id.tutorial).setVisibility(View.INVISIBLE);
       findViewById(R.id.editor_layout).setVisibility(View.INVISIBLE);
       findViewById(R.id.objects).setVisibility(View.INVISIBLE);
       // The scroll is posted with a 100 ms delay instead of running now, so it happens after the
       // visibility changes above have been handled.
       findViewById(R.id.objects).postDelayed(new Runnable()
       {
           @Override
           public void run()
           {
        	    ((HorizontalScrollView) findViewById(R.id.objects)).fullScroll(View.FOCUS_LEFT);
           }
       }, 100);
       
       // countGames has not changed since the start, so an even game shows an ad both at its start
       // and here.
       if (countGames % 2 == 0) adV.showAD(0);
       
       bg.reset();
       findViewById(R.id.brushsize).setVisibility(View.INVISIBLE);
    	// 10 ms animations move the brush panel back down and the edit menu back up, so the next
    	// game opens with the edit menu showing.
    	YoYo.with(Techniques.SlideOutDown).duration(10).playOn(findViewById(R.id.brushsize));
        YoYo.with(Techniques.SlideInUp).duration(10).playOn(findViewById(R.id.editmenu));
    }
    
    @Override
    public void onFinishGameEnd()
    {
       // Captures the finished share screen into bitmap_sh, which the vk and insta taps send, and
       // then opens clicks again.
       findViewById(R.id.share_inner).setDrawingCacheEnabled(true);
       bitmap_sh = Bitmap.createBitmap(findViewById(R.id.share_inner).getDrawingCache());
       findViewById(R.id.share_inner).setDrawingCacheEnabled(false);
       yesClick = true;
    }

	@Override
	public void  onStartGameEnd()
    {
        // The first tutorial step shows only while tutor1 is still empty.
        if(sFun.getVar("tutor1").equals(""))
        {
	  		((TextView) findViewById(R.id.tutor_text)).setText(getResources().getString(R.string.tutor1));
	  		findViewById(R.id.tutorial).setBackgroundColor(getResources().getColor(R.color.tutor_bg));
	  		((TextView) findViewById(R.id.tutor_text)).setTextColor(getResources().getColor(R.color.white_color));

			findViewById(R.id.tutorial).setVisibility(View.VISIBLE);
			findViewById(R.id.tutor_ic_brushsize).setVisibility(View.VISIBLE);
			findViewById(R.id.tutor_ic_objects).setVisibility(View.INVISIBLE);
	  		YoYo.with(Techniques.FadeIn).duration(300).playOn(findViewById(R.id.tutorial));
		}

	  // yesClick is set whether or not the tutorial shows.
	  yesClick = true;
	}

	@Override
	public void ImageEditorAdd() {}

	@Override
	public void ImageEditorDone()
    {
		findViewById(R.id.editor_layout).setVisibility(View.INVISIBLE);
		// FINAL mode is set before getResult; the result goes to the share screen, and mainFinish
		// then builds the share text and finishes the game.
		bg.setEditorMode(Mode.FINAL);
		bitmap_share = bg.getResult();
		((ImageView)findViewById(R.id.share_img)).setImageBitmap(bitmap_share);
		mainFinish();
		// Example: the first even count, 2, calls WAStat.showAD(500) and sets showAdv; later even
		// counts such as 4 show nothing here; odd counts call adV.showAD(0).
		if (countGames % 2 == 0 && !showAdv) {
			showAdv = true;
			WAStat.showAD(500);
		} else if (countGames % 2 !=0) adV.showAD(0);
	}

	@Override
	public void ImageEditorUnDone() {}

	@Override
	public void ImageEditorBack() {}
	
	/**
	 * Drops the snow layer into place and makes ten flake views fall over it for 3 seconds; when
	 * each flake ends it clears the editor and hides the snow, which ends the shake effect.
	 */
	private void startSnowAnim()
	{
        // Three flake sizes; with displayW 1080 they are 216, 180 and 154 pixels.
        final int snowflakeSize1 = displayW/5;
        final int snowflakeSize2 = displayW/6;
        final int snowflakeSize3 = displayW/7;

		findViewById(R.id.snow).setVisibility(View.VISIBLE);
		// The snow layer slides from one full height above its spot into place over 3 seconds,
		// slowing near the end.
		ObjectAnimator oasnow = ObjectAnimator.ofFloat(findViewById(R.id.snow), "y", -(findViewById(R.id.snow).getHeight()), 0);
		oasnow.setInterpolator(new DecelerateInterpolator());
		oasnow.setDuration(3000);
		oasnow.start();
		
		for(int i = 1; i <= 10; i++)
		{
			Random r = new Random();
			// A random index from 0 to snowflakes.size() minus 1 picks the flake image.
			int ri = r.nextInt(snowflakes.size());
            // Flake views are found by the id names snowflake1 to snowflake10, so the layout must
            // define all ten.
            final int snowflakeId = getResources().getIdentifier("snowflake"+i, "id", getPackageName());
            
            findViewById(snowflakeId).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(snowflakeId)).setImageResource(snowflakes.get(ri));
			
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) findViewById(snowflakeId).getLayoutParams();
			ObjectAnimator oa;
			
			// Flakes 1, 3 and 5 are largest, at x 0, 0.3 and 0.6 of the width; 2, 4 and 6 are
			// medium at 0.1, 0.4 and 0.7; 7 to 10 are smallest at 0.2, 0.5, 0.8 and 0.9.
			if(i == 1 || i == 3 || i == 5)
			{
		        rl.width = snowflakeSize1;
		        rl.height = snowflakeSize1;
		        if(i == 1)
		        {
		        	findViewById(snowflakeId).setX(0);
		        }else if(i == 3)
		        {
		        	findViewById(snowflakeId).setX((int) (displayW*0.3));
		        }else if(i == 5)
		        {
		        	findViewById(snowflakeId).setX((int) (displayW*0.6));
		        }
				// Each flake falls from half its size above the top to half its size above the
				// snow layer's bottom, in the same 3 seconds as the layer.
				oa = ObjectAnimator.ofFloat(findViewById(snowflakeId), "y", -(snowflakeSize1/2), findViewById(R.id.snow).getHeight()-(snowflakeSize1/2));
			}else if(i == 2 || i == 4 || i == 6)
			{
		        rl.width = snowflakeSize2;
		        rl.height = snowflakeSize2;
                if(i == 2)
                {
                    findViewById(snowflakeId).setX((int)(displayW*0.1));
                }else if(i == 4)
                {
                    findViewById(snowflakeId).setX((int)(displayW*0.4));
                }else if(i == 6)
                {
                    findViewById(snowflakeId).setX((int)(displayW*0.7));
                }
				oa = ObjectAnimator.ofFloat(findViewById(snowflakeId), "y", -(snowflakeSize2/2), findViewById(R.id.snow).getHeight()-(snowflakeSize2/2));
			}else
			{
		        rl.width = snowflakeSize3;
		        rl.height = snowflakeSize3;

				    if(i == 7)
				    {
					     findViewById(snowflakeId).setX((int)(displayW*0.2));
				    }else if(i == 8)
				    {
					     findViewById(snowflakeId).setX((int)(displayW*0.5));
				    }else if(i == 9)
				    {
    					 findViewById(snowflakeId).setX((int)(displayW*0.8));
  				  }else if(i == 10)
            {
      					findViewById(snowflakeId).setX((int)(displayW*0.9));
     			  }
				    oa = ObjectAnimator.ofFloat(findViewById(snowflakeId), "y", -(snowflakeSize3/2), findViewById(R.id.snow).getHeight()-(snowflakeSize3/2));
			}
			findViewById(snowflakeId).setLayoutParams(rl);
	        oa.setDuration(3000);
	        oa.setInterpolator(new DecelerateInterpolator());
            // Every flake's end runs this listener, so bg.reset() and hiding the snow layer happen
            // once per flake, ten times per snowfall; startAnim set to true lets the next shake
            // start another.
            oa.addListener(new android.animation.Animator.AnimatorListener()
            {
	            public void onAnimationStart(android.animation.Animator animation){}

	            public void onAnimationEnd(android.animation.Animator animation)
                {
                	startAnim = true;
					bg.reset();
					findViewById(R.id.snow).setVisibility(View.INVISIBLE);
					findViewById(snowflakeId).setVisibility(View.INVISIBLE);
	            }

	            public void onAnimationCancel(android.animation.Animator animation){}

	            public void onAnimationRepeat(android.animation.Animator animation){}
            });
			oa.start();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent)
	{
		Sensor mySensor = sensorEvent.sensor;
		// Shakes count only off the main screen and after the second tutorial step stored tutor2
		// as 1.
		if(!mainScreen && sFun.getVar("tutor2").equals("1"))
		{
		    if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER)
		    {
		    	long curTime = System.currentTimeMillis();
		        // A sample is processed only when more than 100 ms passed since the last processed
		        // one.
		        if ((curTime - lastUpdate) > 100)
		        {
		            long diffTime = (curTime - lastUpdate);
		            lastUpdate = curTime;
		
		            sensor_x = sensorEvent.values[0];
		            sensor_y = sensorEvent.values[1];
		            sensor_z = sensorEvent.values[2];
		
		            // speed is the change in the sum of the three axes per millisecond, times
		            // 10000. Example: a sum of 9.8 then 19.8 after 120 ms gives 10 / 120 * 10000,
		            // about 833, above the 800 threshold.
		            float speed = Math.abs(sensor_x + sensor_y + sensor_z - last_sensor_x - last_sensor_y - last_sensor_z) / diffTime * 10000;
		            
		            if (speed > SHAKE_THRESHOLD)
		            {
		            	if(lastSpeed < speed ) lastSpeed = speed;
		            	
		            	// The first shake after the second tutorial step ends the tutorial: it
		            	// stores tutor3 and hides the overlay.
		            	if(sFun.getVar("tutor3").equals("")){
		            		sFun.setVar("tutor3", "1");
		            		findViewById(R.id.tutorial).setVisibility(View.INVISIBLE);
		            	}
	
		                // A new snowfall starts only when none is running.
		                if(startAnim)
		                {
		                	startAnim = false;
				            startSnowAnim();
		                }
		            }
		
		            // Previous values are updated on every processed sample, shake or not.
		            last_sensor_x = sensor_x;
		            last_sensor_y = sensor_y;
		            last_sensor_z = sensor_z;
		        }
		    }
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	/**
	 * Asks in a dialog whether to watch a video; OK shows a Unity ad, and the unlock then happens
	 * through onVideoCompleted and onHide.
	 */
	public void showUnityAd() {
			
		String message = getString(R.string.video);

		final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
		builder2.setMessage(message);
		builder2.setCancelable(true);
		builder2.setPositiveButton(getString(R.string.ok),
		    new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int id) {
		    	  		// Both UnityAds.canShow and canShowAds must be true; otherwise a short
		    	  		// toast with the notdownload text appears.
		    	  		if(UnityAds.canShow() && UnityAds.canShowAds())
		    	  		{
		    	  			UnityAds.show();
		    	  		}else
		    	  		{
		       		    	Toast toast_text = Toast.makeText(getApplicationContext(), getString(R.string.notdownload), Toast.LENGTH_SHORT);  
		           		    toast_text.show();
		    	  		}
		      }
		    });
		builder2.setNegativeButton(getString(R.string.cancel),
		    new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
		      }
		    });
		final AlertDialog alert12 = builder2.create();
		alert12.show();

		// getButton is read after show(), because an AlertDialog creates its buttons when it is
		// shown.
		Button b = alert12.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button b2 = alert12.getButton(DialogInterface.BUTTON_POSITIVE);
       if (b != null) b.setBackgroundColor(Color.parseColor("#ff796a"));
       b.setTextColor(Color.parseColor("#ffffff"));
       b.setTypeface(null, Typeface.BOLD);
       b.setTextSize(15);

       if (b2 != null) b2.setBackgroundColor(Color.parseColor("#95dc72"));
       b2.setTextColor(Color.parseColor("#ffffff"));
       b2.setTypeface(null, Typeface.BOLD);
       b2.setTextSize(15);

        // yesClick is set right after the dialog appears, without waiting for the answer.
        yesClick = true;
	}
	
	private void openObject()
	{
		// Stores 1 under object plus choose, such as object9, then rebuilds the chooser so the
		// thumbnail shows unlocked.
		sFun.setVar("object"+choose, "1");
        CreateChooser(0, bgs.get(0), bgs_small.get(0), bgs_small_lock.get(0), (LinearLayout) findViewById(R.id.objects_inner));
	}
	
	@Override
	public void onHide()
	{
		// Unity Ads calls onHide when its view closes; the object unlocks only if the last
		// onVideoCompleted reported a video that was not skipped.
		if(!skipVideo) openObject();
	}

	@Override
	public void onShow() {}

	@Override
	public void onVideoStarted() {}

	@Override
	public void onVideoCompleted(String rewardItemKey, boolean skipped) {
		// skipVideo keeps this outcome for onHide.
		if (skipped) {
			Log.d("skipped","Video was skipped!");
			skipVideo = true;
		} else {
			Log.d("skipped","Video not skipped!");
			skipVideo = false;
		}
	}

	@Override
	public void onFetchCompleted() {}

	@Override
	public void onFetchFailed() {}

}
