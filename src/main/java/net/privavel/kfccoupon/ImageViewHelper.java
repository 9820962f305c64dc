/*
 * Lets the user pan and zoom a bitmap inside an ImageView through one shared Matrix. The
 * constructor wires the two zoom buttons and a touch listener, then scales the image to fit the
 * display, or enlarges it 1.5x when it already fits, and centers it. A touch gesture copies the
 * matrix into savedMatrix when it starts and rebuilds from that copy on every move. One finger
 * drags the image, and two fingers pinch-scale it about their midpoint. onPause drops all
 * references.
 */
package net.privavel.kfccoupon;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

public class ImageViewHelper {
	private ImageView imageView;
	private Bitmap bitmap;
	private ImageButton zoomInButton;
	private ImageButton zoomOutButton;
	/**
	 * Set by minZoom to the smaller of the display-to-bitmap width and height ratios.
	 */
	private float minScaleR;			// 最小缩放比率 
	
	/**
	 * matrix is the live transform shown by the view, and savedMatrix is its snapshot at the start
	 * of a gesture.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private DisplayMetrics dm;
	
	private static final int NONE = 0;				//初始状态
	private static final int DRAG = 1;				//拖动
	private static final int ZOOM = 2;				//缩放
	private int mode = NONE;
	private PointF prev = new PointF();
	private PointF mid = new PointF();
	/**
	 * The finger distance when the second pointer went down; pinch scale is measured against it.
	 */
	private float dist = 1f;
	
	public ImageViewHelper(DisplayMetrics dm, ImageView simpleImageView, Bitmap bitmap, ImageButton btnZoomIn, ImageButton btnZoomOut) {
		
		this.dm = dm;
		this.imageView = simpleImageView;
		this.bitmap = bitmap;
		this.zoomInButton = btnZoomIn;
		this.zoomOutButton = btnZoomOut;
		
		// Listeners are wired first, then the fit and centering run in that order, because center
		// measures the image through the matrix that minZoom has just scaled.
		setImageSize();
		
		minZoom();							//最小缩放  
		center();							//居中显示  
		
		imageView.setImageMatrix(matrix);
	}
	
	/**
	 * Once these are null, touch events are ignored, because the touch listener checks both
	 * matrices first.
	 */
	public void onPause() {
		dm = null;
		imageView = null;
		bitmap = null;
		zoomInButton = null;
		zoomOutButton = null;
		matrix = null;
		savedMatrix = null;
		prev = null;
		mid = null;
		
		System.gc();
		
		return ;
	}

	public Matrix getMatrix() {
		return matrix;
	}
	
	// 放大
	public void setZoomIn() {
		// With no pivot the scale is about the view's origin, and zooming in then out gives 1.2 ×
		// 0.8 = 0.96, not the starting size.
		matrix.postScale(1.2f, 1.2f);
	}
	
	// 縮小
	public void setZoomOut() {
		matrix.postScale(0.8f, 0.8f);
	}
	
	// 最小呈现比率
	public void minZoom() {
		// On a 720×1280 display a 1440×1920 bitmap gives min(0.5, 0.667) = 0.5, so it is shown at
		// 720×960. A 360×640 bitmap gives 2.0, which is above 1, so it is scaled by 1.5 instead.
		minScaleR = Math.min((float) dm.widthPixels / (float) bitmap.getWidth(), (float) dm.heightPixels / (float) bitmap.getHeight());
		if (minScaleR <= 1.0) {
			matrix.postScale(minScaleR, minScaleR);
		}
		else {
			matrix.postScale(1.5f, 1.5f);
		}
	}

	// 置中
	public void center() {
		center(true, true);
	}

	public void center(boolean horizontal, boolean vertical) {
		// The copy is used only to map the bitmap's bounds to where they currently appear; the
		// matrix itself changes only through the final translation.
		Matrix m = new Matrix();
		m.set(matrix);
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		m.mapRect(rect);

		float height = rect.height();
		float width = rect.width();

		float deltaX = 0, deltaY = 0;

		if (vertical) {
			// 图片小于屏幕大小，则居中显示。大于屏幕，上方移动。下方填充
			int screenHeight = dm.heightPixels;
			if (height < screenHeight) {
				// A 960-pixel-tall image with its top at 0 on a 1280-pixel display moves down
				// (1280 − 960) / 2 − 0 = 160 pixels.
				deltaY = (screenHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < screenHeight) {
				// For bottom alignment this branch uses the view's height, while the other
				// branches use the display height.
				deltaY = imageView.getHeight() - rect.bottom;
			}
		}

		if (horizontal) {
			int screenWidth = dm.widthPixels;
			if (width < screenWidth) {
				deltaX = (screenWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < screenWidth) {
				deltaX = screenWidth - rect.right;
			}
		}
		// Both offsets go into one translation; an axis not asked for, or already fitting, moves
		// 0.
		matrix.postTranslate(deltaX, deltaY);
	}

	// 触碰两点间距离
	public float spacing(MotionEvent event) {
		// Reads pointers 0 and 1, so the event must carry at least two pointers. Points (0,0) and
		// (30,40) are 50 apart.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	// 取手势中心点
	public void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	/**
	 * 設定元件的功能動作
	 **/
	public void setImageSize() {

		zoomInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setZoomIn();
				imageView.setImageMatrix(matrix);
			}
		});

		zoomOutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setZoomOut();
				imageView.setImageMatrix(matrix);
			}
		});

		imageView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if ((matrix != null) && (savedMatrix != null)) {
					// ACTION_MASK removes the pointer-index bits, so a second finger going down on
					// any index matches ACTION_POINTER_DOWN.
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						savedMatrix.set(matrix);
						prev.set(event.getX(), event.getY());
						mode = DRAG;
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						// The distance is stored even when it is 10 or less, but ZOOM is entered
						// only above 10, so very close fingers do not start a pinch.
						dist = spacing(event);
						// 如果连续两点距离大于10，则判定为多点模式
						if (spacing(event) > 10f) {
							savedMatrix.set(matrix);
							midPoint(mid, event);
							mode = ZOOM;
						}
						break;
					case MotionEvent.ACTION_UP:
					// Lifting any finger ends the gesture; the remaining finger does not drag
					// until a new ACTION_DOWN.
					case MotionEvent.ACTION_POINTER_UP:
						mode = NONE;
						break;
					case MotionEvent.ACTION_MOVE:
						if (mode == DRAG) {
							matrix.set(savedMatrix);
							// Each move applies the total offset since the gesture began to the
							// snapshot, so the offsets do not build up over many move events.
							matrix.postTranslate(event.getX() - prev.x, event.getY() - prev.y);
						}
						else if (mode == ZOOM) {
							float newDist = spacing(event);
							if (newDist > 10f) {
								matrix.set(savedMatrix);
								// Fingers spread from 100 to 150 pixels scale the snapshot by 1.5
								// about their starting midpoint.
								float tScale = newDist / dist;
								matrix.postScale(tScale, tScale, mid.x, mid.y);
							}
						}
						break;
					}
					imageView.setImageMatrix(matrix);
				}
				// Returning true claims the gesture, so the view keeps getting its later move and
				// up events.
				return true;
			}
		});

	}
	
}
