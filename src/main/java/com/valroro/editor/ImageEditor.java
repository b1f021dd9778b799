/*
 * A custom Android view that stacks bitmap layers, lets the user move, scale and rotate the
 * selected layer with multi-touch, rub transparent holes into a layer, and draw or wipe dashed,
 * bitmap-patterned strokes beneath the layers. The Mode value decides how onTouchEvent uses input:
 * EDIT hands events to a MultiTouchController built with this view, whose interface methods here
 * supply and update the selected layer; ERASE adds paths in the layer's own bitmap coordinates to
 * that layer; DRAW and DRAW_ERASE append to four parallel stroke lists. onDraw rebuilds the
 * picture on each frame: strokes first, then each layer with its holes punched in again, then a
 * dashed outline round the selected layer. Layers are addressed internally by list index
 * (currentLayer) and by the public API through a never-reused id. Brush sizes come from the view
 * width on the first draw, and addImageBitmap places and scales layers by the view's size at the
 * time of the call.
 */
package com.valroro.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.valroro.snowdraw.R;

import java.util.ArrayList;
import java.util.Collections;

public class ImageEditor extends View implements MultiTouchController.MultiTouchObjectCanvas<ImageEditor.EImage> {

    /**
     * Receives touch events only while mode is EDIT; see onTouchEvent.
     */
    private MultiTouchController<EImage> multiTouchController = new MultiTouchController(this);


    private static String TAG = "ImageEditor";

    public enum Mode {
        FINAL, EDIT, ERASE, DRAW, DRAW_ERASE
    }

    /**
     * Lower bound applied to a new front layer's fitted scale in addImageBitmap.
     */
    private float minScale = 0.1F;
    /**
     * Index into images, not a layer id. removeCurrent on the last layer leaves it at -1, and
     * reset leaves it at 0 with an empty list, so readers check the range first.
     */
    private int currentLayer = 0;
    /**
     * Id counter read by getLayerId; reset does not clear it, so ids keep rising.
     */
    private int maxLayer = 0;
    /**
     * Start point of the current stroke, used by isScratch. It is in bitmap coordinates in ERASE
     * and in view coordinates in DRAW and DRAW_ERASE.
     */
    private float startX = 0.0F;
    private float startY = 0.0F;
    /**
     * Shared by every drawing mode. Starts true, so the very first stroke grows at once; each
     * ACTION_UP sets it false, so later strokes wait for the finger to travel past mRevealSize.
     */
    private boolean mScratchStart = true;
    /**
     * Stroke width of the hole-punching paint, in layer bitmap pixels, and the travel threshold in
     * isScratch. Replaced by a tenth of the view width on the first draw.
     */
    private int mRevealSize = 10;
    /**
     * Width given to new DRAW and DRAW_ERASE strokes; set by setSize and replaced by a twentieth
     * of the view width on the first draw.
     */
    private int mRevealSize_snow = 10;

    /**
     * The stroke being extended. The same object is also stored in a layer's path list or in
     * erase_path_snow, so lineTo on it changes what the next onDraw paints.
     */
    private Path path;
    private Bitmap tmpBitmap;
    private Canvas tmpCanvas;
    private PointF eraserPos = new PointF();
    /**
     * Touch point for the current event: layer bitmap coordinates in ERASE, raw view coordinates
     * in the other drawing modes.
     */
    private PointF localPos = new PointF();



    /**
     * These four lists run in parallel, one entry per stroke: width, path, transfer mode (null to
     * paint, CLEAR to wipe) and dash effect (null for no dash). Both drawing modes append to all
     * four and undoEraseDraw removes from all four, which keeps index i pointing at the same
     * stroke.
     */
    private ArrayList<Integer> erase_size_snow = new ArrayList();
    private ArrayList<Path> erase_path_snow = new ArrayList();
    public ArrayList<PorterDuffXfermode> erase_mode_snow = new ArrayList();
    public ArrayList<DashPathEffect> erase_effect_snow = new ArrayList();

    private Mode mode = Mode.EDIT;
    /**
     * Mode to return to from FINAL; written only by finalize and reset.
     */
    private Mode oldMode = Mode.EDIT;
    /**
     * Draw order: index 0 is painted first, so it sits at the bottom, and the last entry is on
     * top.
     */
    private ArrayList<EImage> images = new ArrayList();
    /**
     * False until the first onDraw, which sizes the brushes from the view width.
     */
    private boolean isInited = false;

    private Paint paint = new Paint();
    private Paint paintBorder = new Paint();
    /**
     * Strokes drawn with this paint erase pixels (CLEAR) instead of painting, which is how holes
     * are cut into a layer's working copy.
     */
    private Paint mOverlayPaint = new Paint();
    /**
     * The bitmap shader set in init fills these strokes with the pattern, so the black colour does
     * not show.
     */
    private Paint mOverlayPaint_snow = new Paint();

    /**
     * Reused for every layer in onDraw and reset before each one.
     */
    Matrix matrix = new Matrix();

    public ImageEditor(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ImageEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ImageEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Shared by all three constructors. It sets up the fixed paint settings; widths set here are
     * placeholders until the first draw.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Forces software rendering for this view on API 11 and later, so every drawPath and
            // drawBitmap with a PorterDuff mode runs on a software canvas.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        getContext().obtainStyledAttributes(
                attrs, R.styleable.ImageEditor, defStyle, 0).recycle();

        paint.setColor(Color.RED);
        paint.setAntiAlias(true);

        paintBorder.setAntiAlias(true);
        paintBorder.setColor(Color.BLACK);
        paintBorder.setStrokeWidth(1);
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setPathEffect(new DashPathEffect(new float[] {2, 2}, 0));

        mOverlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mOverlayPaint.setStyle(Paint.Style.STROKE);
        mOverlayPaint.setStrokeCap(Paint.Cap.ROUND);
        mOverlayPaint.setStrokeJoin(Paint.Join.ROUND);
        mOverlayPaint.setAntiAlias(true);
        mOverlayPaint.setStrokeWidth(mRevealSize);

        // Only a starting value: onDraw sets each stroke's own effect before drawing it.
        mOverlayPaint_snow.setPathEffect(new DashPathEffect(new float[] {10, 10}, 0));
        mOverlayPaint_snow.setColor(Color.BLACK);
        mOverlayPaint_snow.setStyle(Paint.Style.STROKE);
        mOverlayPaint_snow.setStrokeCap(Paint.Cap.ROUND);
        mOverlayPaint_snow.setStrokeJoin(Paint.Join.ROUND);
        mOverlayPaint_snow.setAntiAlias(true);
        mOverlayPaint_snow.setStrokeWidth(mRevealSize_snow);

        // strokes are filled with a repeating pattern from the edit_back bitmap
        Bitmap shader_bitmap = BitmapFactory.decodeResource(context
                .getResources(), R.mipmap.edit_back);
        BitmapShader fillBMPshader = new BitmapShader(shader_bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mOverlayPaint_snow.setShader(fillBMPshader);
    }

    /**
     * Affects only strokes started later, since each stroke stores its width at ACTION_DOWN. A
     * value set before the first draw is overwritten by width / 20.
     */
    public void setSize(int value){
        mRevealSize_snow = value;
        mOverlayPaint_snow.setStrokeWidth(mRevealSize_snow);
    }

    private void initGraph() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        if (isInEditMode()) {
            canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), paint);
        }

        if (!isInited) {
            initGraph();
            // Runs once, at the first draw, when getWidth is known. For a view 1080 px wide this
            // gives a hole brush of 108 px and a stroke width of 54 px.
            tmpBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            tmpCanvas = new Canvas(tmpBitmap);
            mRevealSize = getWidth() / 10;
            mOverlayPaint.setStrokeWidth(mRevealSize);
            mRevealSize_snow = getWidth() / 20;
            mOverlayPaint_snow.setStrokeWidth(mRevealSize_snow);
            isInited = true;
        }

        // The condition lists every Mode, and mode is never null, so the strokes are drawn in
        // every mode.
        if (mode == Mode.DRAW||mode == Mode.EDIT||mode == Mode.ERASE||mode == Mode.DRAW_ERASE||mode == Mode.FINAL) {
            for(int i=0;i<erase_path_snow.size();i++)
            {
                // Each guard checks that the list has an entry for stroke i; if it does not, the
                // paint keeps the setting left by the previous stroke.
                if(i<erase_size_snow.size()) mOverlayPaint_snow.setStrokeWidth(erase_size_snow.get(i));
                if(i<erase_effect_snow.size()) mOverlayPaint_snow.setPathEffect(erase_effect_snow.get(i));
                if(i<erase_mode_snow.size())
                {
                    // A null mode means normal painting; a CLEAR stroke wipes whatever is already
                    // on the canvas beneath it, such as earlier strokes.
                    if(erase_mode_snow.get(i)!=null) mOverlayPaint_snow.setXfermode(erase_mode_snow.get(i));
                    else mOverlayPaint_snow.setXfermode(null);
                }
                // Strokes are drawn in list order and before the layers, so the layers always
                // appear over the strokes and later strokes cover or wipe earlier ones.
                canvas.drawPath(erase_path_snow.get(i),mOverlayPaint_snow);
            }
        }

        for (int i = 0; i < images.size(); i += 1) {
            // The matrix ends as: scale the bitmap, rotate it about its scaled centre, then move
            // that centre to position. For a 200 by 100 bitmap at scale 0.5 and position (540,
            // 960) the scaled box is 100 by 50, rotates about (50, 25) and is shifted by (490,
            // 935).
            matrix.reset();
            matrix.postTranslate(-images.get(i).size.x * images.get(i).scale.x / 2, -images.get(i).size.y * images.get(i).scale.y / 2);
            matrix.setScale(images.get(i).scale.x, images.get(i).scale.y);
            matrix.postRotate(images.get(i).rotation, images.get(i).size.x * images.get(i).scale.x / 2, images.get(i).size.y * images.get(i).scale.y / 2);
            matrix.postTranslate(images.get(i).position.x - images.get(i).size.x * images.get(i).scale.x / 2, images.get(i).position.y - images.get(i).size.y * images.get(i).scale.y / 2);

            // Layers with erase paths are drawn from the working copy. The copy is rebuilt from
            // the untouched original on every frame, so removing a path in undoErase restores
            // those pixels on the next draw.
            if (images.get(i).path.size() != 0 && images.get(i).canvas != null) {
                // Clears the copy first; without this, holes from paths already removed would
                // remain.
                images.get(i).canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                images.get(i).canvas.drawBitmap(images.get(i).image,0.0f, 0.0f, paint);

                for(Path p:images.get(i).path){
                    // Paths are in bitmap coordinates, so the hole width is mRevealSize bitmap
                    // pixels and looks thinner on screen when the layer is scaled down.
                    images.get(i).canvas.drawPath(p, mOverlayPaint);
                }
                canvas.drawBitmap(images.get(i).erase, matrix, paint);

            } else{ //Images.get(i).path.size() = 0
                // Layers with no erase paths skip the copy and draw the original directly.
                canvas.drawBitmap(images.get(i).image, matrix, paint);
            }

        }

        // dashed outline around the selected layer
        if ((mode == Mode.EDIT||mode == Mode.ERASE) && (currentLayer >= 0 && currentLayer < images.size())) {
            // The four lines join the corners of the scaled, rotated layer. Each corner lies at
            // half the diagonal from the centre, at rotation plus 180 + corner, minus corner, plus
            // corner and plus 180 - corner degrees (minus 180 - corner is the same angle as plus
            // 180 - corner), where corner is the diagonal's angle to the width: 45 for a square.
            // For example, a 200 by 100 px layer at scale 1 puts the corners about 111.8 px from
            // the centre, with corner about 26.6 degrees.
            double corner = Math.atan2(images.get(currentLayer).size.y * images.get(currentLayer).scale.y, images.get(currentLayer).size.x * images.get(currentLayer).scale.x) * 180 / Math.PI;
            // With rotation 0 and the 200 by 100 example, this line runs from (-100, -50) to (100,
            // -50) relative to the centre, the top edge, since screen y grows downward.
            canvas.drawLine((float)(images.get(currentLayer).position.x + Math.sqrt(images.get(currentLayer).size.x * images.get(currentLayer).scale.x * images.get(currentLayer).size.x * images.get(currentLayer).scale.x + images.get(currentLayer).size.y * images.get(currentLayer).scale.y * images.get(currentLayer).size.y * images.get(currentLayer).scale.y) / 2 * Math.cos((images.get(currentLayer).rotation+180+corner)/180*Math.PI)),
                    (float)(images.get(currentLayer).position.y + Math.sqrt(images.get(currentLayer).size.x * images.get(currentLayer).scale.x * images.get(currentLayer).size.x * images.get(currentLayer).scale.x + images.get(currentLayer).size.y * images.get(currentLayer).scale.y * images.get(currentLayer).size.y * images.get(currentLayer).scale.y) / 2 * Math.sin((images.get(currentLayer).rotation+180+corner)/180*Math.PI)),
                    (float)(images.get(currentLayer).position.x + Math.sqrt(images.get(currentLayer).size.x * images.get(currentLayer).scale.x * images.get(currentLayer).size.x * images.get(currentLayer).scale.x + images.get(currentLayer).size.y * images.get(currentLayer).scale.y * images.get(currentLayer).size.y * images.get(currentLayer).scale.y) / 2 * Math.cos((images.get(currentLayer).rotation-corner)/180*Math.PI)),
                    (float)(images.get(currentLayer).position.y + Math.sqrt(images.get(currentLayer).size.x * images.get(currentLayer).scale.x * images.get(currentLayer).size.x * images.get(currentLayer).scale.x + images.get(currentLayer).size.y * images.get(currentLayer).scale.y * images.get(currentLayer).size.y * images.get(currentLayer).scale.y) / 2 * Math.sin((images.get(currentLayer).rotation-corner)/180*Math.PI)),
                    paintBorder);

            // Same example: from (100, -50) to (100, 50), the right edge.
            canvas.drawLine((float)(images.get(currentLayer).position.x + Math.sqrt(images.get(currentLayer).size.x * images.get(currentLayer).scale.x * images.get(currentLayer).size.x * images.get(currentLayer).scale.x + images.get(currentLayer).size.y * images.get(currentLayer).scale.y * images.get(currentLayer).size.y * images.get(currentLayer).scale.y) / 2 * Math.cos((images.get(currentLayer).rotation-corner)/180*Math.PI)),
                    (float)(images.get(currentLayer).position.y + Math.sqrt(images.get(currentLayer).size.x * images.get(currentLayer).scale.x * images.get(currentLayer).size.x * images.get(currentLayer).scale.x + images.get(currentLayer).size.y * images.get(currentLayer).scale.y * images.get(currentLayer).size.y * images.get(currentLayer).scale.y) / 2 * Math.sin((images.get(currentLayer).rotation-corner)/180*Math.PI)),
                    (float)(images.get(currentLayer).position.x + Math.sqrt(images.get(currentLayer).size.x * images.get(currentLayer).scale.x * images.get(currentLayer).size.x * images.get(currentLayer).scale.x + images.get(currentLayer).size.y * images.get(currentLayer).scale.y * images.get(currentLayer).size.y * images.get(currentLayer).scale.y) / 2 * Math.cos((images.get(currentLayer).rotation+corner)/180*Math.PI) ),
                    (float)(images.get(currentLayer).position.y + Math.sqrt(images.get(currentLayer).size.x * images.get(currentLayer).scale.x * images.get(currentLayer).size.x * images.get(currentLayer).scale.x + images.get(currentLayer).size.y * images.get(currentLayer).scale.y * images.get(currentLayer).size.y * images.get(currentLayer).scale.y) / 2 * Math.sin((images.get(currentLayer).rotation+corner) /180*Math.PI)),
                    paintBorder);

            // Same example: from (100, 50) to (-100, 50), the bottom edge; rotation - 180 - corner
            // is the same angle as rotation + 180 - corner.
            canvas.drawLine((float)(images.get(currentLayer).position.x + Math.sqrt(images.get(currentLayer).size.x * images.get(currentLayer).scale.x * images.get(currentLayer).size.x * images.get(currentLayer).scale.x + images.get(currentLayer).size.y * images.get(currentLayer).scale.y * images.get(currentLayer).size.y * images.get(currentLayer).scale.y) / 2 * Math.cos((images.get(currentLayer).rotation+corner)/180*Math.PI)),
                    (float)(images.get(currentLayer).position.y + Math.sqrt(images.get(currentLayer).size.x * images.get(currentLayer).scale.x * images.get(currentLayer).size.x * images.get(currentLayer).scale.x + images.get(currentLayer).size.y * images.get(currentLayer).scale.y * images.get(currentLayer).size.y * images.get(currentLayer).scale.y) / 2 * Math.sin((images.get(currentLayer).rotation+corner)/180*Math.PI)),
                    (float)(images.get(currentLayer).position.x + Math.sqrt(images.get(currentLayer).size.x * images.get(currentLayer).scale.x * images.get(currentLayer).size.x * images.get(currentLayer).scale.x + images.get(currentLayer).size.y * images.get(currentLayer).scale.y * images.get(currentLayer).size.y * images.get(currentLayer).scale.y) / 2 * Math.cos((images.get(currentLayer).rotation-180-corner)/180*Math.PI)),
                    (float)(images.get(currentLayer).position.y + Math.sqrt(images.get(currentLayer).size.x * images.get(currentLayer).scale.x * images.get(currentLayer).size.x * images.get(currentLayer).scale.x + images.get(currentLayer).size.y * images.get(currentLayer).scale.y * images.get(currentLayer).size.y * images.get(currentLayer).scale.y) / 2 * Math.sin((images.get(currentLayer).rotation-180-corner)/180*Math.PI)),
                    paintBorder);

            // Same example: from (-100, -50) to (-100, 50), the left edge, closing the box.
            canvas.drawLine((float)(images.get(currentLayer).position.x + Math.sqrt(images.get(currentLayer).size.x * images.get(currentLayer).scale.x * images.get(currentLayer).size.x * images.get(currentLayer).scale.x + images.get(currentLayer).size.y * images.get(currentLayer).scale.y * images.get(currentLayer).size.y * images.get(currentLayer).scale.y) / 2 * Math.cos((images.get(currentLayer).rotation+180+corner)/180*Math.PI)),
                    (float)(images.get(currentLayer).position.y + Math.sqrt(images.get(currentLayer).size.x * images.get(currentLayer).scale.x * images.get(currentLayer).size.x * images.get(currentLayer).scale.x + images.get(currentLayer).size.y * images.get(currentLayer).scale.y * images.get(currentLayer).size.y * images.get(currentLayer).scale.y) / 2 * Math.sin((images.get(currentLayer).rotation+180+corner)/180*Math.PI)),
                    (float)(images.get(currentLayer).position.x + Math.sqrt(images.get(currentLayer).size.x * images.get(currentLayer).scale.x * images.get(currentLayer).size.x * images.get(currentLayer).scale.x + images.get(currentLayer).size.y * images.get(currentLayer).scale.y * images.get(currentLayer).size.y * images.get(currentLayer).scale.y) / 2 * Math.cos((images.get(currentLayer).rotation+180-corner)/180*Math.PI)),
                    (float)(images.get(currentLayer).position.y + Math.sqrt(images.get(currentLayer).size.x * images.get(currentLayer).scale.x * images.get(currentLayer).size.x * images.get(currentLayer).scale.x + images.get(currentLayer).size.y * images.get(currentLayer).scale.y * images.get(currentLayer).size.y * images.get(currentLayer).scale.y) / 2 * Math.sin((images.get(currentLayer).rotation+180-corner)/180*Math.PI)),
                    paintBorder);


        }

    }

    /**
     * Each drawing mode builds strokes from DOWN, MOVE and UP. EDIT returns the controller's
     * result. FINAL matches no case and falls through to return true, so touches are consumed
     * without effect.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (mode) {
            // Needs a valid currentLayer: with no layers, images.get throws
            // IndexOutOfBoundsException. The layer's active flag is not checked here.
            case ERASE:
                eraserPos.x = event.getX();
                eraserPos.y = event.getY();
                // map the touch point into the unrotated, unscaled bitmap coordinates of the current layer
                double oangle = Math.atan2(event.getY() - images.get(currentLayer).position.y ,event.getX() - images.get(currentLayer).position.x);
                double nangle = images.get(currentLayer).rotation * Math.PI / 180;
                double diff = oangle-nangle;
                // Example: a 200 by 100 layer at scale 0.5, rotation 90 and position (540, 960),
                // touched at (540, 1010): oangle is 90 degrees, diff is 0 and radius is 50, so
                // localPos is ((50 + 50) / 0.5, (25 + 0) / 0.5) = (200, 50), the middle of the
                // bitmap's right edge.
                double radius = Math.hypot(event.getX() - images.get(currentLayer).position.x, event.getY() - images.get(currentLayer).position.y);
                localPos.x = (float)(images.get(currentLayer).image.getWidth() * images.get(currentLayer).scale.x / 2 + Math.cos(diff)*radius)/images.get(currentLayer).scale.x;
                localPos.y = (float)(images.get(currentLayer).image.getHeight() * images.get(currentLayer).scale.y / 2 + Math.sin(diff)*radius)/images.get(currentLayer).scale.y;

                // getAction is compared without masking, so secondary-pointer events carry other
                // values, match no case and are ignored.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        eraserPos.x = 0;
                        eraserPos.y = 0;
                        // The new path joins the layer's list at once, but nothing is redrawn
                        // until the first MOVE.
                        path = new Path();
                        path.moveTo(localPos.x, localPos.y);
                        startX = localPos.x;
                        startY = localPos.y;
                        images.get(currentLayer).path.add(path);
                        break;

                    case MotionEvent.ACTION_UP:
                        eraserPos.x = 0;
                        eraserPos.y = 0;
                        // From now on each new stroke must travel past mRevealSize before it
                        // starts growing.
                        mScratchStart = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Once the threshold is passed, the flag stays true for the rest of the
                        // stroke. The line jumps from the down point to the current point, so the
                        // skipped travel is not lost.
                        if (mScratchStart) {
                            path.lineTo(localPos.x, localPos.y);

                        } else {
                            if (isScratch(startX, localPos.x, startY, localPos.y)) {
                                mScratchStart = true;
                                path.lineTo(localPos.x, localPos.y);
                            }
                        }
                        invalidate();
                        break;
                }
                return true;

            case DRAW:
                // DRAW strokes stay in view coordinates and do not follow any layer.
                localPos.x = event.getX();
                localPos.y = event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        path = new Path();
                        path.moveTo(localPos.x, localPos.y);
                        startX = localPos.x;
                        startY = localPos.y;
                        erase_path_snow.add(path);
                        // Width and dash are fixed here, so later setSize calls leave this stroke
                        // unchanged.
                        erase_size_snow.add(mRevealSize_snow);
                        erase_mode_snow.add(null);
                        // Dash and gap are each half the width, using integer division: a width of
                        // 54 gives 27 on, 27 off, and a width of 1 gives 0 and 0.
                        erase_effect_snow.add(new DashPathEffect(new float[] {mRevealSize_snow/2, mRevealSize_snow/2}, 0));
                        break;

                    case MotionEvent.ACTION_UP:
                        mScratchStart = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mScratchStart) {
                            path.lineTo(localPos.x, localPos.y);
                        } else {
                            if (isScratch(startX, localPos.x, startY, localPos.y)) {
                                mScratchStart = true;
                                path.lineTo(localPos.x, localPos.y);
                            }
                        }
                        invalidate();
                        break;
                }
                return true;

            case DRAW_ERASE:
                localPos.x = event.getX();
                localPos.y = event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        path = new Path();
                        path.moveTo(localPos.x, localPos.y);
                        startX = localPos.x;
                        startY = localPos.y;
                        erase_path_snow.add(path);
                        erase_size_snow.add(mRevealSize_snow);
                        // Marks this stroke as a wipe; onDraw uses CLEAR to remove earlier strokes
                        // beneath it.
                        erase_mode_snow.add(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        // A null effect makes onDraw draw the wipe as a solid line.
                        erase_effect_snow.add(null);
                        break;

                    case MotionEvent.ACTION_UP:
                        mScratchStart = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mScratchStart) {
                            path.lineTo(localPos.x, localPos.y);
                        } else {
                            if (isScratch(startX, localPos.x, startY, localPos.y)) {
                                mScratchStart = true;
                                path.lineTo(localPos.x, localPos.y);
                            }
                        }
                        invalidate();
                        break;
                }
                return true;

            case EDIT:
                // Selection, dragging, pinch-scaling and rotation of the current layer happen
                // through the controller's use of the interface methods below.
                return multiTouchController.onTouchEvent(event);
        }

        return true;
    }

    /**
     * Straight-line distance compared with mRevealSize. Example: start (0, 0) and point (60, 80)
     * are 100 apart, which is not past a 108 px threshold.
     */
    private boolean isScratch(float oldX, float x, float oldY, float y) {
        float distance = (float) Math.sqrt( Math.pow(oldX - x, 2) + Math.pow(oldY - y, 2) );
        return distance > mRevealSize;
    }

    @Override
    public ImageEditor.EImage getDraggableObjectAtPoint(MultiTouchController.PointInfo pt) {
        // Ignores the touch point: the object to drag is always the current layer, or null when
        // currentLayer is out of range.
        if (currentLayer >= 0 && currentLayer < images.size()) {
            return images.get(currentLayer);
        } else {
            return null;
        }
    }

    @Override
    public void selectObject(ImageEditor.EImage img, MultiTouchController.PointInfo touchPoint) {
        // Ignores img and selects the layer whose centre is nearest the touch. The 999 starting
        // bound means layers further than that are never picked, and ties keep the lowest index.
        double distance = 999.0;
        int sel = -1;
        for (int i = 0; i < images.size(); i++) {
            float disX = images.get(i).position.x - touchPoint.getX();
            float disY = images.get(i).position.y - touchPoint.getY();
            double dis = Math.sqrt(disX * disX + disY * disY);
            if (dis < distance) {
                distance = dis;
                sel = i;
            }
        }
        // The nearest centre must also be under half the view width away, for example 540 px on a
        // 1080 px view; otherwise the selection stays as it was.
        if (sel >= 0 && distance < getWidth() / 2) {
            currentLayer = sel;
            invalidate();
        }
    }

    @Override
    public void getPositionAndScale(ImageEditor.EImage img, MultiTouchController.PositionAndScale objPosAndScaleOut) {
        // Reports uniform scale from scale.x only, and converts rotation from degrees to radians:
        // 90 degrees becomes about 1.5708.
        objPosAndScaleOut.set(img.position.x, img.position.y, true,
                img.scale.x, false, 0, 0,
                true, (float)(img.rotation / 180 * Math.PI));
    }

    @Override
    public boolean setPositionAndScale(ImageEditor.EImage img, MultiTouchController.PositionAndScale newImgPosAndScale, MultiTouchController.PointInfo touchPoint) {
        // Inactive layers (those added as background) are left unchanged, but true is still
        // returned.
        if (img.active) {
            img.scale.x = newImgPosAndScale.getScale();
            img.scale.y = newImgPosAndScale.getScale();
            img.position.x = newImgPosAndScale.getXOff();
            img.position.y = newImgPosAndScale.getYOff();

            // The controller's angle arrives in radians and is stored in degrees, the unit onDraw
            // and onTouchEvent use.
            img.rotation = (float)(newImgPosAndScale.getAngle() * 180 /  Math.PI);

            Log.d(TAG,"scale: " +img.scale);
            Log.d(TAG,"position: " +img.position);
            Log.d(TAG,"rotation: " +img.rotation);
            invalidate();
        }
        return true;
    }

    public int addImageBitmap(Bitmap res) {
        return addImageBitmap(res, true);
    }

    /**
     * Switches the mode to EDIT even from FINAL. res must not be null, since its size is read at
     * once. The id comes from the running counter, not the list position.
     */
    public int addImageBitmap(Bitmap res, boolean activeImage) {
        mode = Mode.EDIT;
        EImage newImage = new EImage();
        newImage.image = res;
        newImage.size = new PointF(newImage.image.getWidth(), newImage.image.getHeight());
        newImage.position = new PointF(getWidth()/2, getHeight()/2);
        newImage.id = getLayerId();

        // Fits the bitmap inside a square one third of the view width on each side. For a 1080 px
        // view and a 720 by 360 bitmap, sX is 0.5 and sY is 1, so the scale is 0.5 and the layer
        // shows as 360 by 180.
        float sX = (float) (getWidth()/3) / newImage.size.x;
        float sY = (float) (getWidth()/3) / newImage.size.y;
        newImage.scale = new PointF( Math.min(sX, sY), Math.min(sX, sY) );
        // Example: a 4000 px wide bitmap on a 1080 px view would get 0.09 and is raised to 0.1,
        // showing 400 px wide. Before layout the width is 0, so the scale is 0 and becomes 0.1.
        if (newImage.scale.x < minScale || newImage.scale.y < minScale) {
            newImage.scale.x = minScale;
            newImage.scale.y = minScale;
        }

        // A front layer goes on top of the stack and becomes the selected one.
        if (activeImage) {
            images.add(newImage);
            currentLayer = images.size() - 1;
            if (currentLayer < 0) {
                currentLayer = 0;
            }
        } else {
            // A background layer goes to the bottom, while the selection moves to the top layer.
            images.add(0, newImage);
            currentLayer = images.size() - 1;
            if (currentLayer < 0) {
                currentLayer = 0;
            }
            // The fitted scale is replaced by a cover scale, the larger of the two ratios: a 1000
            // by 1000 bitmap on a 1080 by 1920 view gets 1.92 and fills the view. The layer is
            // then marked inactive so setPositionAndScale leaves it alone.
            sX = (float) getWidth() / newImage.size.x;
            sY = (float) getHeight() / newImage.size.y;
            newImage.scale = new PointF( Math.max(sX, sY), Math.max(sX, sY) );
            newImage.active = false;
        }

        // Must come after image is set, because the working copy is sized from it.
        newImage.initEraser();

        invalidate();
        return newImage.id;
    }

    public int addImageResource(int res) {
        return addImageResource(res, true);
    }

    /**
     * Returns -1 when the mode is not EDIT or when anything throws. For example, BitmapFactory
     * returns null for a resource it cannot decode, and addImageBitmap then fails on that null.
     */
    public int addImageResource(int res, boolean toFront) {
        if (mode == Mode.EDIT) {
            try {
                return addImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), res), toFront);
            } catch (Exception e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns the counter's value before incrementing it: 0, then 1, and so on.
     */
    private int getLayerId() {
        maxLayer += 1;
        return maxLayer - 1;
    }

    /**
     * After removal the top layer becomes current; removing the only layer leaves currentLayer at
     * -1.
     */
    public void removeCurrent() {
        if (currentLayer >= 0 && currentLayer < images.size()) {
            images.remove(currentLayer);
            currentLayer = images.size() - 1;
            invalidate();
        }
    }

    /**
     * Moves the layer at list index layer, not an id, to the end so it is drawn last, and selects
     * it. An index out of range throws.
     */
    private void bringLayerToFront(int layer) {
        EImage img = images.get(layer);
        images.remove(layer);
        images.add(img);
        currentLayer = images.size() - 1;
        invalidate();
    }

    /**
     * Looks the layer up by id and swaps it one step toward the top, keeping it selected. A top
     * layer or an unknown id changes nothing, and the selection stays as it was.
     */
    public void bringLayerUp(int layerId) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).id == layerId) {
                if (i < images.size() - 1) {
                    Collections.swap(images, i, i + 1);
                    currentLayer = i + 1;
                    invalidate();
                }
                break;
            }
        }
    }

    /**
     * Mirror of bringLayerUp: swaps one step toward the bottom; a bottom layer or an unknown id
     * changes nothing.
     */
    public void bringLayerDown(int layerId) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).id == layerId) {
                if (i > 0) {
                    Collections.swap(images, i, i - 1);
                    currentLayer = i - 1;
                    invalidate();
                }
                break;
            }
        }
    }

    /**
     * Maps an id to its current list index; an unknown id leaves the selection unchanged.
     */
    public void chooseLayer(int layerId) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).id == layerId) {
                currentLayer = i;
                invalidate();
                break;
            }
        }
    }

    /**
     * Undoes the most recent erase path of the current layer only; the next draw rebuilds its copy
     * without that path.
     */
    public void undoErase() {
        if (currentLayer >= 0 && currentLayer < images.size() && images.get(currentLayer).path.size() > 0) {
            images.get(currentLayer).path.remove(images.get(currentLayer).path.size() - 1);
            invalidate();
        }
    }

    /**
     * Drops the last entry of all four stroke lists together so their indexes stay aligned, and
     * redraws even when the lists were already empty.
     */
    public void undoEraseDraw() {
        if(erase_path_snow.size()>0) erase_path_snow.remove(erase_path_snow.size()-1);
        if(erase_size_snow.size()>0) erase_size_snow.remove(erase_size_snow.size()-1);
        if(erase_mode_snow.size()>0) erase_mode_snow.remove(erase_mode_snow.size()-1);
        if(erase_effect_snow.size()>0) erase_effect_snow.remove(erase_effect_snow.size()-1);
        invalidate();
    }

    /**
     * Clears layers and strokes but keeps the current mode and the id counter. Storing mode in
     * oldMode means a later definalize returns to the mode in force at reset.
     */
    public void reset() {
        currentLayer = 0;
        images.clear();
        erase_path_snow.clear();
        erase_size_snow.clear();
        erase_mode_snow.clear();
        erase_effect_snow.clear();
        oldMode = mode;
        invalidate();
    }

    /**
     * Saves the current mode and enters FINAL, which hides the selection outline and ignores
     * touches. Calling it while already FINAL stores FINAL in oldMode, so definalize would then
     * stay in FINAL.
     */
    @Override
    public void finalize() {
        oldMode = mode;
        mode = Mode.FINAL;
        invalidate();
    }

    /**
     * Restores the mode saved by finalize or reset.
     */
    public void definalize() {
        mode = oldMode;
        invalidate();
    }

    /**
     * For the four editing modes, definalize runs first and its mode is then overwritten, so the
     * net result is mode = m with oldMode unchanged. Example: ERASE, then FINAL (oldMode becomes
     * ERASE), then DRAW gives mode DRAW with oldMode still ERASE.
     */
    public void setMode(Mode m) {
        switch (m) {
            case ERASE:
                definalize();
                mode = Mode.ERASE;
                break;
            case EDIT:
                definalize();
                mode = Mode.EDIT;
                break;
            case DRAW:
                definalize();
                mode = Mode.DRAW;
                break;
            case DRAW_ERASE:
                definalize();
                mode = Mode.DRAW_ERASE;
                break;
            case FINAL:
                finalize();
                break;
        }
        invalidate();
    }

    public Mode getMode() {
        return mode;
    }

    public boolean isFinalized() {
        return mode == Mode.FINAL;
    }

    /**
     * One layer. image is the original bitmap; erase is a working copy of the same size that
     * onDraw redraws with holes; canvas draws into erase.
     */
    public class EImage {
        public Bitmap image = null;
        public Bitmap erase = null;
        public Canvas canvas = null;
        /**
         * Centre of the layer in view coordinates; onDraw, selectObject and the ERASE mapping all
         * treat it as the centre.
         */
        public PointF position = new PointF();
        public PointF scale = new PointF();
        /**
         * Bitmap size in pixels before scaling, used by onDraw for the matrix and the outline.
         */
        public PointF size = new PointF();
        /**
         * Degrees, converted to and from radians at the controller interface.
         */
        public float rotation = 0.0f;
        /**
         * False for background layers, which the controller cannot move.
         */
        public boolean active = true;
        public int id = -1;

        /**
         * Erase paths in bitmap coordinates, oldest first; undoErase removes the last.
         */
        public ArrayList<Path> path = new ArrayList();

        public EImage() {}

        /**
         * Shares the position, scale and size PointF objects with another, so changing one layer's
         * fields moves the other too. The path list is a new ArrayList holding the same Path
         * objects. The working copy is a new blank bitmap, and another.image must not be null.
         */
        public EImage(EImage another) {
            image = another.image;
            position = another.position;
            scale = another.scale;
            size = another.size;
            rotation = another.rotation;
            active = another.active;
            id = another.id;
            path = (ArrayList<Path>) another.path.clone();

            erase = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(erase);
        }

        /**
         * Replaces the working copy with a new blank bitmap the size of image; onDraw draws only
         * from it once canvas is set.
         */
        public void initEraser() {
            erase = Bitmap.createBitmap(image.getWidth(),image.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(erase);
        }
    }
}
