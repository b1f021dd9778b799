/*
 * Hosts an ImageEditor view with a thumbnail strip and buttons that add image layers, choose one,
 * reorder, erase, remove and finish. The images list and the thumbs strip stay in the same order,
 * so one index names the same layer in both, and currentImage is that index or -1. Each add or
 * single removal goes to the editor, then to both lists, then through setCurrentImage, which tells
 * the editor the chosen layer; checkLayers then refreshes which buttons show. onCreateView must
 * run before the public methods other than hide, show and setCallback, since they use the views it
 * finds.
 */
package com.valroro.editor;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.valroro.editor.ImageEditor.Mode;
import com.valroro.snowdraw.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;

import java.util.ArrayList;
import java.util.Collections;

public class ImageEditorFragment extends Fragment
{
	private static final String TAG = "ImageEditorFragment";

	private View rootView = null;
	private ImageEditor editor = null;

	private ImageView btn_ok = null;
	private ImageView btn_undo = null;
	private ImageView btn_undo_draw = null;
	private ImageView btn_erase = null;
	private ImageView btn_erase_draw = null;
	private ImageView btn_remove = null;
	private ImageView btn_layer_up = null;
	private ImageView btn_layer_down = null;

	private RelativeLayout bot_layout;

	private LinearLayout thumbs = null;
	/**
	 * Square thumb size in pixels; stays 0 by 0 until initSizes copies the strip's height into
	 * both sides.
	 */
	private Point thumb_size = new Point();

	/**
	 * Layer records in the same order as the children of thumbs; every add, swap, removal and
	 * reset changes both together.
	 */
	private ArrayList<EditorImage> images = new ArrayList<EditorImage>();

 	/**
 	 * Index of the chosen layer in images and thumbs, or -1 when none is chosen.
 	 */
 	private int currentImage = -1;

 	private ImageEditorCallback callback;

 	@Override
 	public void onCreate(Bundle savedInstanceState)
 	{
 		super.onCreate(savedInstanceState);
 	}
 	
 	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
 	{
 		rootView = inflater.inflate(R.layout.fragment_image_editor, container, false);
 		editor = (ImageEditor) rootView.findViewById(R.id.editor);
 		btn_ok = (ImageView) rootView.findViewById(R.id.btn_ok);
 		btn_undo = (ImageView) rootView.findViewById(R.id.btn_undo);
 		btn_erase = (ImageView) rootView.findViewById(R.id.btn_erase);
 		btn_layer_up = (ImageView) rootView.findViewById(R.id.btn_layer_up);
 		btn_layer_down = (ImageView) rootView.findViewById(R.id.btn_layer_down);
 		btn_remove = (ImageView) rootView.findViewById(R.id.btn_remove);
		thumbs = (LinearLayout) rootView.findViewById(R.id.thumbs);
		bot_layout = (RelativeLayout)rootView.findViewById(R.id.bot_layout);
		btn_undo_draw = (ImageView) rootView.findViewById(R.id.btn_undo_draw);
		btn_erase_draw = (ImageView) rootView.findViewById(R.id.btn_erase_draw);
		
		
		btn_layer_up.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Needs a layer above the chosen one: with 3 images, currentImage must be 0 or 1.
				// Editor, list and strip each move one step, then currentImage rises so it still
				// names the same image, whose thumb keeps its highlight because the view itself
				// moved.
				if (currentImage >= 0 && currentImage < images.size() - 1)
				{
					setEditorMode(Mode.EDIT);
					editor.bringLayerUp(images.get(currentImage).layerId);

					Collections.swap(images, currentImage, currentImage + 1);
					swapViews(currentImage, currentImage + 1);
					currentImage++;
				}
				
			}
		});

		editor.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_UP:
					// A touch in EDIT mode may have chosen another layer (selectObject), so the
					// thumbs follow the editor's current layer.
					ImageEditor.EImage chosen = editor.getDraggableObjectAtPoint(null);
					// Each record's layerId is compared with the id of the object the editor
					// returns; a null result selects nothing.
					for (int i = 0; chosen != null && i < images.size(); i++)
					{
						if (images.get(i).layerId == chosen.id)
						{
							setCurrentImage(thumbs.getChildAt(i));
						}
					}
					checkLayers();
					break;

				default:
					break;
				}
				// Returning false leaves the touch for the editor's own handling. This listener
				// only reacts to ACTION_UP to follow the chosen layer and refresh the buttons.
				return false;
			}
		});
		
		btn_layer_down.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Mirror of layer up: with 3 images currentImage must be 1 or 2, and it drops by
				// one after the swap.
				if (currentImage > 0 && currentImage < images.size())
				{
					setEditorMode(Mode.EDIT);
					editor.bringLayerDown(images.get(currentImage).layerId);

					Collections.swap(images, currentImage, currentImage - 1);
					swapViews(currentImage, currentImage - 1);
					currentImage--;
				}
				
			}
		});

		// Starts hidden; setEditorMode shows it only in ERASE and hides it in EDIT.
		btn_undo.setVisibility(View.INVISIBLE);
		btn_erase.setImageResource(R.mipmap.btn_erase);
		
		btn_erase.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// Toggles ERASE and EDIT only while a layer is chosen; in other modes the click
				// does nothing.
				if (currentImage >= 0 && currentImage < images.size())
				{
					if (editor.getMode() == Mode.ERASE)
					{
						setEditorMode(Mode.EDIT);
					}
					else if (editor.getMode() == Mode.EDIT)
					{
						setEditorMode(Mode.ERASE);
					}
				}

			}
		});
		
		btn_undo.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				if (currentImage >= 0 && currentImage < images.size())
				{
					if (editor.getMode() == Mode.ERASE)
					{
						editor.undoErase();
					}
				}
			}
		});



		btn_undo_draw.setVisibility(View.INVISIBLE);
		btn_erase_draw.setImageResource(R.mipmap.btn_erase);
		
		btn_erase_draw.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				// Toggles DRAW and DRAW_ERASE; unlike the layer erase button it needs no chosen
				// image.
				if (editor.getMode() == Mode.DRAW_ERASE)
				{
					setEditorMode(Mode.DRAW);
				}
				else if (editor.getMode() == Mode.DRAW)
				{
					setEditorMode(Mode.DRAW_ERASE);
				}
			}
			
		});
		
		btn_undo_draw.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				if (editor.getMode() == Mode.DRAW_ERASE || editor.getMode() == Mode.DRAW)
				{
					editor.undoEraseDraw();
					// The undo may leave no drawing, which hides this button and can fade out OK.
					checkLayers();
					
				}
			}
		});

		btn_remove.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (currentImage >= 0 && currentImage < images.size())
				{
					setEditorMode(Mode.EDIT);
					// The editor removes its own current layer, which is the one currentImage
					// points to: setCurrentImage chooses it, and a touch that chooses another
					// layer moves currentImage with it.
					editor.removeCurrent();
					// The same index leaves the editor, the records and the strip; then the first
					// remaining thumb is chosen, so removing index 2 of 3 chooses index 0.
					images.remove(currentImage);
					thumbs.removeViewAt(currentImage);

					if (thumbs.getChildCount() > 0)
					{
						setCurrentImage(thumbs.getChildAt(0));
					}
					else
					{
						currentImage = -1;
					}
					checkLayers();
				}
			}
		});

		btn_ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setEditorMode(Mode.FINAL);
				
				if (callback != null)
				{
					callback.ImageEditorDone();
				}
			}
		});
		
		// With no images or drawing yet, OK fades out and the other buttons hide.
		checkLayers();
		setEditorMode(Mode.EDIT);
		
		return rootView;
 	}

 	/**
 	 * Updates button visibility from the current state: the image count and whether hasDrawing()
 	 * reports drawing. Call it after any change to images or drawing.
 	 */
 	public void checkLayers()
 	{
 		if (!hasDrawing() && images.size() < 1)
 		{
 			// OK only turns INVISIBLE when the fade-out ends, and the else branch acts only on
 			// INVISIBLE, so a call during the fade finds it VISIBLE and does nothing; the recheck
 			// on end covers that.
 			YoYo.with(Techniques.FadeOut).duration(300).withListener(new AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					btn_ok.setVisibility(View.INVISIBLE);
					// Content added while the button faded out brings it back.
					if (hasDrawing() || images.size() >= 1) checkLayers();
				}
				@Override
				public void onAnimationCancel(Animator animation) {
				}
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			}).playOn(btn_ok);
		}
		else
		{
			if (btn_ok.getVisibility() == View.INVISIBLE)
			{
				btn_ok.setVisibility(View.VISIBLE);
				YoYo.with(Techniques.FadeIn).duration(300).playOn(btn_ok);
			}
		}
 		
 		// Erase and remove need one image; moving layers needs two.
 		if (images.size() >= 1)
 		{
 			btn_erase.setVisibility(View.VISIBLE);
 			btn_remove.setVisibility(View.VISIBLE);
 		}
 		else
 		{
 			btn_erase.setVisibility(View.INVISIBLE);
 			btn_remove.setVisibility(View.INVISIBLE);
 		}
 		if(hasDrawing()){
 			btn_undo_draw.setVisibility(View.VISIBLE);
 		}
 		else{
 			btn_undo_draw.setVisibility(View.INVISIBLE);
 		}
 		
 		if (images.size() > 1)
 		{
 			btn_layer_up.setVisibility(View.VISIBLE);
 			btn_layer_down.setVisibility(View.VISIBLE);
 		}
 		else
 		{
 			btn_layer_up.setVisibility(View.INVISIBLE);
 			btn_layer_down.setVisibility(View.INVISIBLE);
 		}
 	}
 	
 	private void initSizes()
 	{
 		// Retried at each add until the strip reports a non-zero height, then kept for all later
 		// thumbs.
 		if (thumb_size.x == 0)
 		{
 			thumb_size.x = thumbs.getHeight();
 			thumb_size.y = thumbs.getHeight();
 		}
 	}
 	
 	public void hide()
 	{
 		// rootView is null until onCreateView has run, so earlier calls do nothing.
 		if (rootView != null)
 		{
 			rootView.setVisibility(View.INVISIBLE);
 		}
 	}
 	
 	public void show()
 	{
 		if (rootView != null)
 		{
 			rootView.setVisibility(View.VISIBLE);
 		}
 	} 	
 	
 	public void reset()
 	{
 		// Erasing needs a chosen layer, so a picture cleared while erasing goes back to EDIT.
 		if (editor.getMode() == Mode.ERASE)
 		{
 			setEditorMode(Mode.EDIT);
 		}
 		thumbs.removeAllViews();
 		images.clear();
 		editor.reset();
 		checkLayers();
 	}
 	
 	public void setCallback(ImageEditorCallback callback)
 	{
 		this.callback = callback;
 	}
 	
 	public Bitmap getResult()
 	{
 		// FINAL hides the bottom bar before the drawing is captured; the mode stays FINAL
 		// afterwards.
 		setEditorMode(Mode.FINAL);
 		editor.setDrawingCacheEnabled(true);
 	    // The bitmap is built while the cache is enabled, since the next line turns it off.
 	    Bitmap bitmap = Bitmap.createBitmap(editor.getDrawingCache()); 
 	    editor.setDrawingCacheEnabled(false); 
 	                
 	    return bitmap;
 	}
 	
 	public void setEditorMode(Mode mode)
	{
		// Icons and the bottom bar are set first, then the editor gets the mode; DRAW modes touch
		// only the drawing erase icon, ERASE and EDIT only the layer erase icon and undo.
		if (mode == Mode.DRAW_ERASE)
		{
			btn_erase_draw.setImageResource(R.mipmap.btn_erase_on);
			bot_layout.setVisibility(View.VISIBLE);
		}
		else if (mode == Mode.DRAW)
		{
			btn_erase_draw.setImageResource(R.mipmap.btn_erase);
			bot_layout.setVisibility(View.VISIBLE);
		}
		else if (mode == Mode.ERASE)
		{
			btn_erase.setImageResource(R.mipmap.btn_erase_on);
			btn_undo.setVisibility(View.VISIBLE);
			bot_layout.setVisibility(View.VISIBLE);
		}
		else if (mode == Mode.EDIT)
		{
			btn_erase.setImageResource(R.mipmap.btn_erase);
			btn_undo.setVisibility(View.INVISIBLE);
			bot_layout.setVisibility(View.VISIBLE);
		}
		else if (mode == Mode.FINAL)
		{
			bot_layout.setVisibility(View.INVISIBLE);
		}
		editor.setMode(mode);
	}
 	
 	public void setSize(int value)
 	{
 		editor.setSize(value);
 	}
 	
 	public boolean hasDrawing()
 	{
 		// True when erase_mode_snow holds at least one null entry; an empty list or one without
 		// null gives false.
 		if(editor.erase_mode_snow.size()>0){
 			for(int i=0;i<editor.erase_mode_snow.size();i++){
 				if(editor.erase_mode_snow.get(i) == null){
 					return true;
 				}
 			}
 		}
 		return false;
 	}
 	
 	public void addImageResource(int res)
 	{
 		addImageResource(res, true);
 	}
 	
 	public void addImageResource(int res, boolean isActive)
 	{
 		initSizes();
 		// The returned layer id lets a thumb index be turned into a layer for chooseLayer,
 		// bringLayerUp and bringLayerDown.
 		int layerId = editor.addImageResource(res, isActive);
 		// An inactive image goes to index 0 of both records and strip, an active one to the end,
 		// keeping them aligned.
 		if(!isActive){
 			images.add(0, new EditorImage(res, isActive, layerId));
 		}
 		else{
 			images.add(new EditorImage(res, isActive, layerId));
 		}
 		
 		ImageView thumb = new ImageView(getActivity());
 		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumb_size.x,thumb_size.y);
 		thumb.setScaleType(ScaleType.CENTER_CROP);
 		
 		thumb.setImageResource(res);
 		lp.rightMargin = 5;
 		thumb.setLayoutParams(lp);
 		thumb.setOnClickListener(thumb_click);
 		thumb.setPadding(10, 10, 10, 10);
 		if(!isActive){
 			thumbs.addView(thumb, 0);
 		}
 		else{
 			thumbs.addView(thumb);
 		}
 		setCurrentImage(thumb);
 		checkLayers();
  	}
 	
 	public void addImageBitmap(Bitmap res)
 	{
 		addImageBitmap(res, true);
 	}
 	
 	public void addImageBitmap(Bitmap res, boolean isActive)
 	{
 		initSizes();
 		int layerId = editor.addImageBitmap(res, isActive);
 		// Unlike the resource version, record and thumb are always appended; isActive reaches only
 		// the editor and the record.
 		images.add(new EditorImage(res, isActive, layerId));
 		
 		ImageView thumb = new ImageView(getActivity());
 		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumb_size.x,thumb_size.y);
 		lp.rightMargin = 3;
 		thumb.setScaleType(ScaleType.CENTER_CROP);
 		
 		thumb.setImageBitmap(res);
 		thumb.setLayoutParams(lp);
 		thumb.setOnClickListener(thumb_click);
 		thumb.setPadding(10, 10, 10, 10);
 		thumbs.addView(thumb);
 		setCurrentImage(thumb);
 		checkLayers();
  	}
 	
	View.OnClickListener thumb_click = new View.OnClickListener() {
 		
 		
		@Override
		public void onClick(View view) {
			
			setCurrentImage(view);
		}
	};

 	
 	/**
 	 * One entry per layer, from a resource id or a bitmap; layerId links it to the editor's layer.
 	 */
 	private class EditorImage
 	{
 		private int resId = -1;
 		private int layerId = -1;
 		private Bitmap bitmap = null;
 		private boolean isActive = true;
 		
 		public EditorImage(int resId, boolean isActive, int layerId)
 		{
 			this.resId = resId;
 			this.isActive = isActive;
 			this.layerId = layerId;
 		}
 		
 		public EditorImage(Bitmap bitmap, boolean isActive, int layerId)
 		{
 			this.bitmap = bitmap;
 			this.isActive = isActive;
 			this.layerId = layerId;
 		}
 	}
 	
 	private void swapViews(int v1, int v2)
 	{
 		// Removing v1 and reinserting at v2 swaps neighbours: 2 and 3 puts old 3 at 2 and old 2 at
 		// 3. Equal indices, or one past the child count, leave the strip alone.
 		if (v1 == v2 || thumbs.getChildCount() <= Math.max(v1, v2))
 		{
 			return;
 		}
 		
 		ImageView iv = (ImageView)thumbs.getChildAt(v1);
 		thumbs.removeViewAt(v1);
 		
 		thumbs.addView(iv, v2);
 	}

 	private void setCurrentImage(View view)
 	{
 		// Views are compared by identity; the match is highlighted and its layer chosen, all
 		// others shown normal. A view no longer in the strip highlights none and leaves
 		// currentImage unchanged.
 		for (int i = 0; i < thumbs.getChildCount(); i++)
 		{
 			if (thumbs.getChildAt(i).equals(view))
 			{
 				thumbs.getChildAt(i).setBackgroundResource(R.mipmap.item_current);
 				editor.chooseLayer(images.get(i).layerId);
 				currentImage = i;
 			}
 			else
 			{
 				thumbs.getChildAt(i).setBackgroundResource(R.mipmap.item_normal);
 			}
 		}
 		
 	}
 	
 	/**
 	 * Only ImageEditorDone is called in this class, from the OK button.
 	 */
 	public interface ImageEditorCallback
 	{
 		public void ImageEditorBack();
 		public void ImageEditorAdd();
 		public void ImageEditorDone();
 		public void ImageEditorUnDone();
 	}
}
