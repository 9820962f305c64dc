/*
 * Implements a FrameLayout that scales itself and its whole subtree from a design size. The
 * two-argument constructor reads the design width, height and scale type from styled attributes
 * and registers a global layout listener. onMeasure then derives the size from the resolved width
 * or height, keeping the design aspect ratio, and stores the actual-to-design percentage in
 * mRatio. On the first layout with a positive size, the listener removes itself and resize walks
 * every descendant once, scaling layout sizes, FrameLayout margins and TextView font sizes by
 * mRatio.
 */
package net.privavel.autoresizelayout.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Hashtable;

import net.privavel.kfccoupon.R;

@SuppressLint("NewApi")
public class AutoResizeLayout extends FrameLayout{

	private  static final String TAG = "===AutoResizeLayout===";
	private  static final boolean DEBUG = false;
	
	public static final int SCALE_BY_WIDTH = 0;
	public static final int SCALE_BY_HEIGHT = 1;
	
	/**
	 * Design size; a design width of 0 makes onMeasure keep plain FrameLayout measurement.
	 */
	private int mDefaultW,
				mDefaultH;
	
	private int mWidth = 0,
				mHeight = 0;
	
	/**
	 * Actual size as an integer percentage of the design size, truncated, so scaled values round
	 * down.
	 */
	private int mRatio = 100;
	
	private int mScaleType = SCALE_BY_WIDTH;
	
	/**
	 * Each TextView's text size before its first rescale, so any later pass measures from the
	 * original size, not an already scaled one.
	 */
	private Hashtable<TextView,Float> mFontSizeTable = new Hashtable<TextView,Float>();
	
	private GestureDetector mGestureDetector;
	/**
	 * Returns true for every gesture, consuming all events routed to it.
	 */
	private GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener(){
			 @Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				 return true;
			 }
			 
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return true;
			 }
			
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return true;
			}
			
			@Override
			public boolean onFling(MotionEvent e1,MotionEvent e2,float x,float y) {
				return true;
			}
			
			@Override
			public void onLongPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onScroll(MotionEvent e1,MotionEvent e2,float distanceX,float distanceY ) {
				return true;
			}
			
			@Override
			public void onShowPress(MotionEvent e) {
				
			}
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}
		};
	
	private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){
		
		@Override
		public void onGlobalLayout(){				
			// Runs after each layout pass until both dimensions are positive; removing the
			// listener before resize keeps the tree from being scaled more than once.
			mWidth = getWidth();
			mHeight = getHeight();
			
			if(mWidth>0&&mHeight>0){
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				resize(AutoResizeLayout.this);
			}
		}
	};
	
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener(){

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			mGestureDetector.onTouchEvent(event);
			
			return true;
		} 
		
	};
	
	public AutoResizeLayout( Context context) {
		super(context);
	}

	/**
	 * Only this constructor reads the design size and registers the layout listener; with the
	 * one-argument constructor no automatic resize happens.
	 */
	public AutoResizeLayout( Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.AutoResizeLayout, 0,0);
	    try {
	    	// Attributes are read by index: 1 is the design width, 0 the design height and 3 the
	    	// scale type.
	    	int dw = a.getInteger(1, 0);
	        int dh = a.getInteger(0,0);
	        mScaleType = a.getInteger(3, SCALE_BY_WIDTH);
	        setDefaultDimension(dw,dh);
	    } finally {
	        a.recycle();
	    }
	    getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
	    
	}
	
	
	 @Override
     public void onAttachedToWindow() {
		 super.onAttachedToWindow();
		 
	 }
	
	 @Override
     public void onFinishInflate() {		 
		 super.onFinishInflate();
	 }
	
	 @Override
     public void onLayout(boolean changed, int l, int t, int r, int b) {		 
		 super.onLayout(changed, l, t, r, b);
	 }

	 @Override
     public void onMeasure(int wms,int hms) {
		 super.onMeasure(wms,hms);
		 if(mDefaultW==0){
			 return ;
		 }
		 
		 if(mScaleType == SCALE_BY_WIDTH){
			 // Example: with a 720×1280 design and 1080 px of width, h = 1280×1080/720 = 1920 and
			 // mRatio = 1080×100/720 = 150.
			 mWidth = resolveSize(mDefaultW,wms);
			 int h = mDefaultH*mWidth/mDefaultW;
			 mHeight = resolveSize(h,hms);
			 // keep the aspect ratio regardless of the resolved height
			 mHeight = h;
			 mRatio = mWidth*100/mDefaultW;
		 }else{			 
			 mHeight = resolveSize(mDefaultH,hms);
			 // Height-driven path; mDefaultH must be non-zero here because it is a divisor.
			 int w = mDefaultW*mHeight/mDefaultH;
			 mWidth = resolveSize(w,wms);
			 // keep the aspect ratio regardless of the resolved width
			 mWidth = w;
			 mRatio = mHeight*100/mDefaultH;
		 }	
		 
		 setMeasuredDimension(mWidth, mHeight);
	 }
	 
	public void setDefaultDimension(int w,int h){
		 mDefaultW = w;
		 mDefaultH = h;
	 }
	 
	 @Override
     public void onDraw(Canvas c) {
		 
		 super.onDraw(c);
		
	 }
	 
	private void updateFontSize(View v ){
		if(!(v instanceof TextView)){
			return ;
		}
		TextView tv = (TextView)v;
		Paint p = tv.getPaint();
		String s = tv.getText().toString();
		// Empty text is left untouched and never enters mFontSizeTable.
		if(s!=null && s.length()!=0){
			if(mFontSizeTable.get(tv) == null){
				mFontSizeTable.put(tv, tv.getTextSize());
			}
			// The paint goes back to the original size so the target width is original width ×
			// mRatio/100.
			p.setTextSize(mFontSizeTable.get(tv));
			float width =  p.measureText(s)*mRatio/100;
			float size;
			int i = 1;
			// Steps through whole-pixel sizes from 1 upward and keeps the last one within the target
			// width.
			do{
				p.setTextSize(i);
				size = p.measureText(s);
				i++;
			}while(size<=width);
			// The loop exits one step after the first size that overshoots. If sizes up to 30 fit,
			// i is 32 at exit, so 30 is applied.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,i-2);
		}	
	}
	
	private void resize(ViewGroup v){
		// Child sizes are read from the current layout, so this only gives useful values after a
		// layout pass, which is why the global layout listener triggers it.
		for(int i = 0; i<v.getChildCount(); i++){			
			View view = v.getChildAt(i);
			int w = view.getWidth();
			int h = view.getHeight();
			// TODO check the type of widget
			if(view instanceof ViewGroup){
				if(view instanceof AutoResizeLayout ){
					throw new UnsupportedOperationException("Not yet supported");
				}
				updateFontSize(view);
				// Example: a 200 px wide child at mRatio 150 gets 200×150/100 = 300.
				updateView(view, w*mRatio/100, h*mRatio/100);
				resize((ViewGroup)view);
			}else{
				updateFontSize(view);
				updateView(view, w*mRatio/100, h*mRatio/100);
			}
			resetMargin(view);
		}
	}
	
	/**
	 * Only children of a FrameLayout have their margins scaled, because the params are cast to
	 * FrameLayout.LayoutParams.
	 */
	private void resetMargin(View v){
		if(v.getParent() == null){
			return ;
		}else if(!(v.getParent() instanceof FrameLayout)){
			return ;
		}else{
			LayoutParams params = (LayoutParams)v.getLayoutParams();			
			params.leftMargin = params.leftMargin*mRatio/100;
			params.rightMargin = params.rightMargin*mRatio/100;
			params.topMargin = params.topMargin*mRatio/100;
			params.bottomMargin = params.bottomMargin*mRatio/100;
			v.setLayoutParams(params);
		}  
	}
	
	private void setOnTouch(View v){
		 v.setOnTouchListener(mOnTouchListener);
		 v.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
			}
			});
	}
	
	
	/**
	 * Writes fixed pixel sizes, so MATCH_PARENT or WRAP_CONTENT on a child is replaced by its
	 * measured size after scaling.
	 */
	private void updateView(View v, int w ,int h){
		ViewGroup.LayoutParams p = v.getLayoutParams();
		p.width = w;
		p.height = h;
		v.setLayoutParams(p);
	}

	@Override
    public void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		// With mDefaultW reset to 0, onMeasure falls back to FrameLayout measurement until
		// setDefaultDimension is called again.
		mFontSizeTable.clear();		
		mDefaultW = 0; 
		mDefaultH = 0; 
		mWidth = 0;  
		mHeight = 0; 
		mRatio = 100;
		
	}
}
