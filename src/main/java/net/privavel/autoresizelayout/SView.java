/*
 * Models a lightweight element that is not an Android View: it holds a size, padding, gravity,
 * alignment, colour, alpha, visibility and references to sibling elements with offsets for
 * relative placement, plus a hit rectangle set through setRegion. Touch input arrives as
 * onActionDown, then any number of onActionMove, then onActionUp. These calls become a click, a
 * long click posted on a Handler after 800 ms, or move callbacks carrying a drag offset that
 * accumulates across gestures. Down must come first because it records the start point and arms
 * the long-click timer that move and up rely on.
 */
package net.privavel.autoresizelayout;

import android.os.Handler;
import android.view.View;

public class SView {
	private static final String TAG = "SView";
	private static final boolean DEBUG = false;
	
	/**
	 * Same values as the Android Gravity constants; CENTER is CENTER_VERTICAL|CENTER_HORIZONTAL,
	 * 16|1 = 17.
	 */
	public static final int LEFT = 3;
	public static final int RIGHT = 5;
	public static final int TOP = 48;
	public static final int BOTTOM = 80;
	public static final int CENTER_VERTICAL = 16;
	public static final int CENTER_HORIZONTAL = 1;
	public static final int CENTER = 17;
	
	public static final int ALIGN_TOP = TOP;
	public static final int ALIGN_BOTTOM = BOTTOM;
	public static final int ALIGN_LEFT = LEFT;
	public static final int ALIGN_RIGHT = RIGHT;
	public static final int ALIGN_CENTER = CENTER;
	
	/**
	 * Milliseconds between onActionDown and the long-click callback unless up or cancelLongPress
	 * removes it first.
	 */
	private static final long ON_LONG_CLICK_DELAY_TIME = 800;
	
	/**
	 * Percentage scale where 100 means unscaled; in this class it is only stored and reset.
	 */
	protected int mRatio = 100;
	
	protected int mPaddingLeft = 0;
	protected int mPaddingRight = 0;
	protected int mPaddingTop = 0;
	protected int mPaddingBottom = 0;
	
	protected int mWidth;
	protected int mHeight;
	
	protected int mGravity = CENTER;
	
	protected int mColor = 0;
	
	/**
	 * Corners of the hit rectangle used by contain; set only through setRegion.
	 */
	protected int mX0,mX1,mY0,mY1;
	
	protected int mId;
	
	private int mAlpha = 255;
	
	private int mVisible = View.VISIBLE;
	
	private SView mLeftOf;
	private SView mRightOf;
	private SView mAbove;
	private SView mBelow;
	
	/**
	 * Distances paired with the matching reference above; stored as given and returned unchanged
	 * by the getters.
	 */
	private int mLeftOfValue = 0;
	private int mRightOfValue = 0;
	private int mAboveValue = 0;
	private int mBelowValue = 0;
	
	private SView mCenterOf;
	
	private int mAlign = ALIGN_CENTER;
	
	private SOnClickListener mOnClickListener;
	private SOnLongClickListener mOnLongClickListener;
	private SOnMoveListener mOnMoveListener;
	
	/**
	 * Set when the long click fires so the up that ends the same press does not also deliver a
	 * click; cleared on every down.
	 */
	private boolean mCancelOnClickFunc = false;
	
	/**
	 * Created with the looper of the constructing thread, so the long-click runnable runs on that
	 * thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Total drag offset reported to callers; it persists between gestures.
	 */
	private float mMoveOffsetX = 0;
	private float mMoveOffsetY = 0;
	
	/**
	 * Position of the last down; -1 until the first one.
	 */
	private float mActionDownX = -1;
	private float mActionDownY = -1;
	
	/**
	 * Offset at the moment of the last down, the base that onActionMove adds the new drag distance
	 * to.
	 */
	private float mMoveOffsetXSave = 0;
	private float mMoveOffsetYSave = 0;
	
	public SView(int w,int h) {
		mWidth = w;
		mHeight = h;
	}
	
	public void setScaleRatio(int r){
		mRatio = r;
	}
	
	public void setGravity(int g){
		mGravity = g;
	}
	public int getGravity(){
		return mGravity;
	}
	public void setAlign(int a){
		mAlign = a;
	}
	public int getAlign(){
		return mAlign;
	}
	public void setAlpha(int alpha){
		mAlpha = alpha;
	}
	public int getAlpha(){
		return mAlpha;
	}
	public void setVisibility(int v){
		mVisible =v;
	}
	public int getVisibility(){
		return mVisible;
	}
	public void setPaddingLeft(int p){
		mPaddingLeft = p;
	}
	public void setPaddingRight(int p){
		mPaddingRight = p;
	}
	public void setPaddingTop(int p){
		mPaddingTop = p;
	}
	public void setPaddingBottom(int p){
		mPaddingBottom = p;
	}
	
	public void setWidth(int w){
		mWidth = w;
	}
	public void setHeight(int h){
		mHeight = h;
	}
	
	public int getPaddingLeft(){
		return mPaddingLeft;
	}
	public int getPaddingRight(){
		return mPaddingRight;
	}
	public int getPaddingTop(){
		return mPaddingTop;
	}
	public int getPaddingBottom(){
		return mPaddingBottom;
	}
	
	public void setCenterOf(SView v){
		mCenterOf = v;
	}
	public void setToLeftOf(SView v ,int w){
		mLeftOf = v;
		mLeftOfValue = w;
	}
	public void setToRightOf(SView v, int w){
		mRightOf = v;
		mRightOfValue = w;
	}
	public void setAbove(SView v,int h ){
		mAbove = v;
		mAboveValue = h;
	}
	public void setBelow(SView v,int h ){
		mBelow = v;
		mBelowValue = h;
	}
	
	public SView getToCenterOf(){
		return mCenterOf;
	}
	public SView getToLeftOf(){
		return mLeftOf;
	}
	public SView getToRightOf(){
		return mRightOf;
	}
	public SView getAbove(){
		return mAbove;
	}
	public SView getBelow(){
		return mBelow;
	}
	
	public int getToLeftOfValue(){
		return mLeftOfValue;
	}
	public int getToRightOfValue(){
		return mRightOfValue;
	}
	public int getAboveValue(){
		return mAboveValue;
	}
	public int getBelowValue(){
		return mBelowValue;
	}
	
	public int getWidth(){
		return mWidth;
	}
	
	public int getHeight(){
		return mHeight;
	}
	
	public int getBackgroundColor(){	
		return mColor;  
	}
	
	public void setBackgroundColor(int c){
		mColor = c;
	}
	
	public void setRegion(int x0,int y0,int x1, int y1){
		mX0 = x0;
		mY0 = y0;
		mX1 = x1;
		mY1 = y1;
	}
	
	public int[] getRegion(){		
		return new int[]{mX0,mY0,mX1,mY1};		
	}
	
	/**
	 * Edges are inclusive: with region (10,20,110,70), the point (110,70) is inside.
	 */
	public boolean contain(float x,float y){	
		return x>=mX0&&x<=mX1&&y>=mY0&&y<=mY1;
	}
	
	public void setId(int id){
		mId = id;
	}
	public int getId(){
		return mId;
	}
	
	public void setOnClickListener(SOnClickListener listener){
		mOnClickListener = listener; 
	}
	
	public void setOnLongClickListener(SOnLongClickListener listener){
		mOnLongClickListener = listener;
	}
	
	public void setOnMoveListener(SOnMoveListener listener){
		mOnMoveListener = listener;
	}
	
	private void setMoveOffset(float mx, float my){
		mMoveOffsetX = mx;
		mMoveOffsetY = my;
		
	}
	public float getMoveOffsetX(){		
		return mMoveOffsetX;
	}
	
	public float getMoveOffsetY(){		
		return mMoveOffsetY;
	}
	
	/**
	 * True if any of the three listeners is set, not only the click listener.
	 */
	public boolean hasOnClickListeners(){
		return mOnClickListener!=null||mOnLongClickListener!=null||mOnMoveListener!=null;
	}

	/**
	 * Posted by onActionDown; when it runs it suppresses the pending click before calling the
	 * long-click listener.
	 */
	private Runnable mRunnable = new Runnable() {
		
		@Override
		public void run() {			
			if(mOnLongClickListener!=null){
				mCancelOnClickFunc = true;
				mOnLongClickListener.onLongClick(SView.this);
			}
		}

	};
	
	
	public void onActionDown(float x, float y) {
		// Removing any pending callback first means a repeated down restarts the 800 ms timer
		// instead of queuing a second long click.
		mHandler.removeCallbacks(mRunnable);
		mCancelOnClickFunc = false;
		mActionDownX = x;
		mActionDownY = y;
		mMoveOffsetXSave = mMoveOffsetX;
		mMoveOffsetYSave = mMoveOffsetY;
		if(mOnLongClickListener!=null){			
			mHandler.postDelayed(mRunnable, ON_LONG_CLICK_DELAY_TIME);
		}
	}
	
	public float getActionDownX(){
		return mActionDownX;
	}
	
	public float getActionDownY(){
		return mActionDownY;
	}
	
	public void cancelLongPress(){
		if(mHandler!=null){
			mHandler.removeCallbacks(mRunnable);
		}
	}

	/**
	 * Moving does not cancel the long-click timer; callers must call cancelLongPress if a drag
	 * should not turn into a long click.
	 */
	public void onActionMove(float x, float y) {
		if(mOnMoveListener!=null){
			
			// Offset = saved + (x − downX): with saved 5, down at 100 and move to 130, the X
			// offset becomes 35. Nothing changes without a move listener.
			setMoveOffset(mMoveOffsetXSave+x-mActionDownX ,mMoveOffsetYSave+y-mActionDownY);
			mOnMoveListener.onMove(this, mActionDownX, mActionDownY, x, y);
		}
		
	}

	/**
	 * No check against contain here; the caller decides whether the up belongs to this element.
	 */
	public void onActionUp(float x, float y) {
		mHandler.removeCallbacks(mRunnable);
		if(mOnClickListener!=null&&!mCancelOnClickFunc){
			mOnClickListener.onClick(this);
		}
	}
	
	/**
	 * Resets the layout and touch fields to their initial values and drops the listeners and
	 * references. It also nulls the Handler and the runnable after removing any pending long
	 * click.
	 */
	public void release(){
		mRatio = 100 ;
		
		mPaddingLeft = 0 ;
		mPaddingRight = 0 ;
		mPaddingTop = 0 ;
		mPaddingBottom = 0 ;
		
		mWidth = 0 ;
		mHeight = 0 ;
		
		mGravity = CENTER ;
		
		mColor = 0 ;
		
		mId = 0 ;
		
		mX0 = 0 ;
		mY0 = 0 ;
		mX1 = 0 ;
		mY1 = 0 ;
		
		mId = 0 ;
		
		mVisible  = View.VISIBLE ;
		
		mLeftOf = null ;
		mRightOf = null ;
		mAbove = null ;
		mBelow = null ;
		
		mLeftOfValue = 0 ;
		mRightOfValue = 0 ;
		mAboveValue = 0 ;
		mBelowValue = 0 ;
		
		
		mOnClickListener = null ;
		mOnLongClickListener = null ;
		mOnMoveListener = null ;
		
		if(mHandler!=null)
			mHandler.removeCallbacks(mRunnable);
		mHandler = null ;
		mRunnable = null ;
		mCenterOf = null;
		mLeftOf = null;
		mRightOf = null;
		mAbove = null;
		mBelow = null;
	}
	
}
