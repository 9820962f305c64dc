/*
 * AutoResizeView is a View that draws a list of lightweight text and image items straight onto its
 * own canvas, and scales every size, padding and gap from a base design dimension to the measured
 * size. onMeasure turns the base dimension and the measure specs into a pixel size, and stores the
 * scale as an integer percentage in mRatio. onDraw walks mViews in list order: it places each
 * visible item by gravity or against the stored region of an anchor item, draws it, and records
 * its region. Those regions drive anchoring and the touch hit tests. onDetachedFromWindow releases
 * the items and nulls the paint, list and work rect.
 */
package net.privavel.autoresizelayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.privavel.kfccoupon.R;

/**
 * 指定したスケールに伴って全ての要素のサイズを自動的に変換する.
 */
public class AutoResizeView extends View {
	private static final String TAG = "AutoResizeLayout";
	/**
	 * デバッグ用にフラグを用意<br>
	 */
	private static final boolean DEBUG = false;
	/**
	 * リサイズの基準となる設定幅.
	 */
	private int									mDefaultW;
	/**
	 * リサイズの基準となる設定高さ.
	 */
	private int									mDefaultH;
	/**
	 * 画面幅.
	 */
	private int									mWidth					= 0;
	/**
	 * 画面高さ.
	 */
	private int									mHeight					= 0;
	/**
	 * スケール.
	 */
	private int									mRatio;
	/**
	 * タイポグラフィ.
	 */
	private float								mFontScale				= 1.0f;
	/**
	 * 座標情報で使用する定義.<br>
	 * X0:左上X座標<br>
	 * Y0:左上Y座標<br>
	 * X1:右下X座標<br>
	 * Y1:右下Y座標
	 */
	private static final int					REGION_X0				= 0;
	private static final int					REGION_Y0				= 1;
	private static final int					REGION_X1				= 2;
	private static final int					REGION_Y1				= 3;
	/**
	 * 描画対象となる全ての親要素（テキスト、画像に関わらず）を保持するリスト.
	 */
	private List<SView>							mViews					= null;
	/**
	 * 描画に利用するペイント.
	 */
	private Paint								mPaint					= null;
	/** スケールタイプ：幅に基づいたスケールを採用. */
	public static final int						SCALE_BY_WIDTH			= 0;
	/** スケールタイプ：高さに基づいたスケールを採用. */
	public static final int						SCALE_BY_HEIGHT			= 1;
	/** スケールタイプ. */
	private int									mScaleType				= SCALE_BY_WIDTH;
	/** テキスト内の装飾タグ（太字・斜体・下線・色）にマッチする正規表現. */
	private static final String					TOKEN					= "<(/?[biu]?)?((#[0-9a-f][0-9a-f][0-9a-f][0-9a-f][0-9a-f][0-9a-f])([0-9a-f][0-9a-f])?)?>";
	/** 文字サイズ判定用ワーク Rect. */
	private Rect								mRect					= new Rect();

	/**
	 * Width and height are the base design dimensions. The scale type stays SCALE_BY_WIDTH until
	 * setScaleType is called. The system font scale is read only once, here.
	 */
	public AutoResizeView(Context context, int width, int height) {
		super(context);
		this.mViews = new ArrayList<SView>();
		this.mPaint = new Paint();
		this.mPaint.setAntiAlias(true);
		this.mPaint.setStyle(Paint.Style.FILL);
		detectLargeText();
		setDefaultDimension(width, height);
	}

	public AutoResizeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mViews = new ArrayList<SView>();
		this.mPaint = new Paint();
		this.mPaint.setAntiAlias(true);
		this.mPaint.setStyle(Paint.Style.FILL);
		detectLargeText();
		// Attributes are read by position in the AutoResizeLayout styleable: index 1 is the base
		// width, index 0 the base height and index 3 the scale type. A missing width stays 0,
		// which makes onMeasure keep the default measurement.
		TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AutoResizeLayout, 0, 0);
		try {
			int width = arr.getInteger(1, 0);
			int height = arr.getInteger(0, 0);
			this.mScaleType = arr.getInteger(3, SCALE_BY_WIDTH);
			setDefaultDimension(width, height);
		} finally {
			// Recycling in finally returns the TypedArray even when reading an attribute throws.
			arr.recycle();
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onFinishInflate() {
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Without a base width, the size measured by super stands, and mWidth, mHeight and mRatio
		// keep their earlier values.
		if (this.mDefaultW == 0) {
			return;
		}
		if (this.mScaleType == SCALE_BY_WIDTH) {
			// Example: with base 320x480 and an exact width of 640, mWidth is 640. The wanted
			// height is 480*640/320 = 960, which resolveSize may clamp to the height spec. mRatio
			// is 64000/320 = 200, so every base unit becomes 2 px. Integer math truncates, so a
			// width of 500 gives 156, not 156.25.
			this.mWidth = resolveSize(this.mDefaultW, widthMeasureSpec);
			this.mHeight = resolveSize(this.mDefaultH * this.mWidth / this.mDefaultW, heightMeasureSpec);
			this.mRatio = (this.mWidth * 100) / this.mDefaultW;
		} else {
			// Mirror of the width case: height drives the scale, and the width follows the base
			// aspect ratio.
			this.mHeight = resolveSize(this.mDefaultH, heightMeasureSpec);
			this.mWidth = resolveSize(this.mDefaultW * this.mHeight / this.mDefaultH, widthMeasureSpec);
			this.mRatio = (this.mHeight * 100) / this.mDefaultH;
		}
		// Replaces whatever super.onMeasure set with the scaled size.
		setMeasuredDimension(this.mWidth, this.mHeight);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
	}

	/**
	 * 基準とするレイアウトサイズを設定します.<br>
	 * 例えば縦横共に100%でUIデータを作成した場合、このレイアウトサイズに従って全ての要素サイズをリサイズします.
	 * @param width
	 * @param height
	 */
	public void setDefaultDimension(int width, int height) {
		// Neither call requests a layout, so the new base size applies from the next measure pass.
		this.mDefaultW = width;
		this.mDefaultH = height;
	}

	/**
	 * システムの文字サイズ設定（フォントスケール）を取得します.
	 */
	private void detectLargeText() {
		// fontScale multiplies the fitted text size in getTextPosition, so it can push text past
		// its target width.
		this.mFontScale = getResources().getConfiguration().fontScale;
	}

	/**
	 * テキストの描画をします.
	 * @param canvas
	 * @param stv
	 */
	private void drawText(Canvas canvas, STextView stv) {
		// getTextPosition must run first because it sets the paint's text size, which the baseline
		// and getFontHeight below depend on. It also records the item's region.
		int pos[] = getTextPosition(canvas, stv);
		int x = pos[0];
		int y = pos[1];
		int baseline = 0;

		// Color is set after getTextPosition because its background drawing leaves the background
		// color in mPaint.
		this.mPaint.setColor(stv.getTextColor());
		// Alpha must follow setColor, since setColor replaces the alpha as well.
		this.mPaint.setAlpha(stv.getAlpha());
		this.mPaint.setTypeface(stv.getTypeface());
		String text = stv.getTextRemovedTags();
		switch (stv.getTextBoundsMode()) {
		case STextView.TEXT_BOUNDS_MODE_BY_BASELINE:
			// The ascent is negative, so the baseline lands one ascent below the top y. For
			// example, ascent -30 at y 100 gives a baseline of 130.
			baseline = y - this.mPaint.getFontMetricsInt().ascent;
			break;
		case STextView.TEXT_BOUNDS_MODE_BY_RECT:
			baseline = y + getFontHeight(stv);
			break;
		}

		// The raw text is parsed only when stripping tags changed it.
		if (!text.equals(stv.getText())) {
			//タグあり
			text = stv.getText();
			Pattern pt = Pattern.compile(TOKEN, Pattern.CASE_INSENSITIVE);
			Matcher m = pt.matcher(text);
			int start = 0;
			int tmpWidth = 0;
			int bold = 0;
			int italic = 0;
			try {
				// Each match draws the plain run before the tag at the running x and advances x by
				// the run's measured width. The tag is then applied to the paint so it affects
				// only the runs after it. For "a<b>c", "a" is drawn plain, then bold is set, and
				// "c" is drawn by the tail step below at x plus the width of "a".
				while (m.find()) {
					String tmp = text.substring(start, m.start());
					canvas.drawText(tmp, x + tmpWidth, baseline, this.mPaint);
					// The cast truncates, so each run's start can drift by less than a pixel.
					tmpWidth += (int) this.mPaint.measureText(tmp);
					start = m.end();
					// The bold and italic flags let a closing tag restore the other style.
					// Combined faces are built from Typeface.DEFAULT, so the item's own typeface
					// is dropped once a style tag appears.
					if (m.group().equalsIgnoreCase("<b>")) {
						bold = 1;
						if (italic != 0) {
							this.mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
						} else {
							this.mPaint.setTypeface(Typeface.DEFAULT_BOLD);
						}
					} else if (m.group().equalsIgnoreCase("</b>")) {
						bold = 0;
						if (italic != 0) {
							this.mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
						} else {
							this.mPaint.setTypeface(Typeface.DEFAULT);
						}
					} else if (m.group().equalsIgnoreCase("<i>")) {
						italic = 1;
						if (bold != 0) {
							this.mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
						} else {
							this.mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
						}
					} else if (m.group().equalsIgnoreCase("</i>")) {
						italic = 0;
						if (bold != 0) {
							this.mPaint.setTypeface(Typeface.DEFAULT_BOLD);
						} else {
							this.mPaint.setTypeface(Typeface.DEFAULT);
						}
					} else if (m.group().equalsIgnoreCase("<u>")) {
						// Underline is toggled on its own and does not interact with the bold and
						// italic flags.
						this.mPaint.setUnderlineText(true);
					} else if (m.group().equalsIgnoreCase("</u>")) {
						this.mPaint.setUnderlineText(false);
					} else if (m.group().contains("<#")) {
						String hex = m.group();
						hex = hex.replaceAll("<#", "");
						hex = hex.replaceAll(">", "");
						try {
							// Up to eight hex digits fit in a long, and the cast keeps the low 32
							// bits.
							int hexToInt = (int) Long.parseLong(hex, 16);
							// Eight digits are the color followed by its alpha, rrggbbaa, which
							// Paint takes as aarrggbb.
							// A six-digit color parses below 0x1000000 and carries no alpha.
							// Subtracting 0x1000000 wraps the int so the top byte becomes 0xFF.
							// For example, #ff0000 gives 0xFF0000 - 0x1000000 = 0xFFFF0000, which
							// is opaque red.
							if (hex.length() == 8) {
								// Example: #ff000080 parses to 0xff000080, and rotating right by 8
								// gives 0x80ff0000, which is red at about half alpha.
								hexToInt = Integer.rotateRight(hexToInt, 8);
							} else if (Math.abs(hexToInt) < 0x1000000) {
								hexToInt -= 0x1000000;
							}
							this.mPaint.setColor(hexToInt);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Draws whatever text follows the last tag.
				if (start < text.length()) {
					String tmp = text.substring(start, text.length());
					canvas.drawText(tmp, x + tmpWidth, baseline, this.mPaint);
				}
			} catch (Exception e) {
				// An exception here stops the remaining runs of this item from drawing, but the
				// style reset below still runs.
				e.printStackTrace();
			}
			// Resets style so later items start plain. Color, size and typeface are set again for
			// each item.
			this.mPaint.setTypeface(Typeface.DEFAULT);
			this.mPaint.setUnderlineText(false);
		} else {
			//タグなし
			canvas.drawText(stv.getText(), x, baseline, this.mPaint);
		}
	}

	/**
	 * テキストの描画座標を算出し、テキストの座標を保存します.
	 * @param canvas
	 * @param stv
	 * @return 配置位置座標
	 */
	private int[] getTextPosition(Canvas canvas, STextView stv) {
		int x = 0;
		int y = 0;
		int textWidth = 0;
		// The multiplication and division are integer math before conversion to float. For
		// example, a width of 150 at ratio 156 gives 234.
		float targetWidth = stv.getWidth() * this.mRatio / 100;
		if (stv.getReferenceText() != null) {
			// A reference text, when set, decides the font size in place of the item's own
			// content.
			textWidth = determineMaxTextSize(stv.getReferenceText(), targetWidth);
		} else {
			textWidth = determineMaxTextSize(stv.getTextRemovedTags(), targetWidth);
		}
		// Font scale applies after fitting. For example, a fitted size of 20 with fontScale 1.3
		// becomes 26.
		this.mPaint.setTextSize((int) (textWidth * this.mFontScale));
		// From here textWidth holds the pixel width of the stripped text at the final size, not a
		// font size.
		textWidth = (int) this.mPaint.measureText(stv.getTextRemovedTags());
		int textHeight = getFontHeight(stv);
		int tPaddingLeft = stv.getPaddingLeft();
		int tPaddingRight = stv.getPaddingRight();
		int tPaddingTop = stv.getPaddingTop();
		int tPaddingBottom = stv.getPaddingBottom();
		SView centerView = stv.getToCenterOf();
		SView rightView = stv.getToRightOf();
		SView leftView = stv.getToLeftOf();
		SView aboveView = stv.getAbove();
		SView belowView = stv.getBelow();
		stv.setScaleRatio(this.mRatio);
		// With no anchor, the text is placed within the whole view by gravity. Only the gravity
		// values listed match. Others, such as CENTER_VERTICAL alone or START/END combinations,
		// fall to full centering. Only the padding on the gravity's side is used, scaled by
		// mRatio.
		if ((centerView == null) && (rightView == null) && (leftView == null) && (aboveView == null) && (belowView == null)) {
			int gravity = stv.getGravity();
			switch (gravity) {
			case Gravity.BOTTOM:
			case Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL:
				// BOTTOM alone, like BOTTOM|CENTER_HORIZONTAL, centers horizontally.
				x = (this.mWidth - textWidth) / 2;
				y = this.mHeight - tPaddingBottom * this.mRatio / 100 - textHeight;
				break;
			case Gravity.BOTTOM | Gravity.LEFT:
				x = tPaddingLeft * this.mRatio / 100;
				y = this.mHeight - tPaddingBottom * this.mRatio / 100 - textHeight;
				break;
			case Gravity.BOTTOM | Gravity.RIGHT:
				x = this.mWidth - tPaddingRight * this.mRatio / 100 - textWidth;
				y = this.mHeight - tPaddingBottom * this.mRatio / 100 - textHeight;
				break;
			case Gravity.TOP:
			case Gravity.TOP | Gravity.CENTER_HORIZONTAL:
				x = (this.mWidth - textWidth) / 2;
				y = tPaddingTop * this.mRatio / 100;
				break;
			case Gravity.TOP | Gravity.LEFT:
				x = tPaddingLeft * this.mRatio / 100;
				y = tPaddingTop * this.mRatio / 100;
				break;
			case Gravity.TOP | Gravity.RIGHT:
				x = this.mWidth - tPaddingRight * this.mRatio / 100 - textWidth;
				y = tPaddingTop * this.mRatio / 100;
				break;
			case Gravity.CENTER:
			case Gravity.CENTER_HORIZONTAL:
				x = (this.mWidth - textWidth) / 2;
				y = (this.mHeight - textHeight) / 2;
				break;
			case Gravity.LEFT:
			case Gravity.CENTER_VERTICAL | Gravity.LEFT:
				x = tPaddingLeft * this.mRatio / 100;
				y = (this.mHeight - textHeight) / 2;
				break;
			case Gravity.RIGHT:
			case Gravity.CENTER_VERTICAL | Gravity.RIGHT:
				x = this.mWidth - tPaddingRight * this.mRatio / 100 - textWidth;
				y = (this.mHeight - textHeight) / 2;
				break;
			default:
				x = (this.mWidth - textWidth) / 2;
				y = (this.mHeight - textHeight) / 2;
				break;
			}
		} else {
			// Anchors are checked in the order center, right, left, above, below. Each non-null
			// one overwrites both x and y, so when several are set the last one wins. getRegion is
			// read as {x0, y0, x1, y1} through the REGION_* indexes.
			if (centerView != null) {
				int[] rect = centerView.getRegion();
				int w = rect[REGION_X1] - rect[REGION_X0];
				int h = rect[REGION_Y1] - rect[REGION_Y0];
				x = rect[REGION_X0] + (w - textWidth) / 2;
				y = rect[REGION_Y0] + (h - textHeight) / 2;
			}
			if (rightView != null) {
				int[] rect = rightView.getRegion();
				int h = rect[REGION_Y1] - rect[REGION_Y0];
				switch (stv.getAlign()) {
				case Gravity.TOP:
					// Starts at the anchor's right edge plus the scaled gap. Align picks top,
					// bottom or vertical center. For example, an anchor spanning y 100..200 with a
					// text height of 30 centers at y = 135.
					x = rect[REGION_X1] + stv.getToRightOfValue() * this.mRatio / 100;
					y = rect[REGION_Y0];
					break;
				case Gravity.BOTTOM:
					x = rect[REGION_X1] + stv.getToRightOfValue() * this.mRatio / 100;
					y = rect[REGION_Y0] + (h - textHeight);
					break;
				default:
					x = rect[REGION_X1] + stv.getToRightOfValue() * this.mRatio / 100;
					y = rect[REGION_Y0] + (h - textHeight) / 2;
					break;
				}
			}
			if (leftView != null) {
				int[] rect = leftView.getRegion();
				int h = rect[REGION_Y1] - rect[REGION_Y0];
				switch (stv.getAlign()) {
				case Gravity.TOP:
					// The text's right edge sits the scaled gap to the left of the anchor's left
					// edge.
					x = rect[REGION_X0] - stv.getToLeftOfValue() * this.mRatio / 100 - textWidth;
					y = rect[REGION_Y0];
					break;
				case Gravity.BOTTOM:
					x = rect[REGION_X0] - stv.getToLeftOfValue() * this.mRatio / 100 - textWidth;
					y = rect[REGION_Y0] + (h - textHeight);
					break;
				default:
					x = rect[REGION_X0] - stv.getToLeftOfValue() * this.mRatio / 100 - textWidth;
					y = rect[REGION_Y0] + (h - textHeight) / 2;
					break;
				}
			}
			if (aboveView != null) {
				int[] rect = aboveView.getRegion();
				int w = rect[REGION_X1] - rect[REGION_X0];
				// The text's bottom edge is placed on the anchor's top edge.
				switch (stv.getAlign()) {
				case Gravity.RIGHT:
					x = rect[REGION_X1] - textWidth;
					y = rect[REGION_Y0] - textHeight;
					break;
				case Gravity.LEFT:
					x = rect[REGION_X0];
					y = rect[REGION_Y0] - textHeight;
					break;
				default:
					x = rect[REGION_X0] + w / 2 - textWidth / 2;
					y = rect[REGION_Y0] - textHeight;
					break;
				}
			}
			if (belowView != null) {
				int[] rect = belowView.getRegion();
				int w = rect[REGION_X1] - rect[REGION_X0];
				int h = rect[REGION_Y1] - rect[REGION_Y0];
				switch (stv.getAlign()) {
				case Gravity.RIGHT:
					x = rect[REGION_X1] - textWidth;
					// rect[Y0] + h equals the anchor's bottom edge, and the scaled gap is added
					// below it.
					y = rect[REGION_Y0] + h + stv.getBelowValue() * this.mRatio / 100;
					break;
				case Gravity.LEFT:
					x = rect[REGION_X0];
					y = rect[REGION_Y0] + h + stv.getBelowValue() * this.mRatio / 100;
					break;
				default:
					x = rect[REGION_X0] + w / 2 - textWidth / 2;
					y = rect[REGION_Y0] + h + stv.getBelowValue() * this.mRatio / 100;
					break;
				}
			}
		}
		//移動オフセット
		int boundMode = stv.getTextBoundsMode();
		// Move offsets are added in pixels as given, without scaling by mRatio.
		x = (int) (x + stv.getMoveOffsetX());
		y = (int) (y + stv.getMoveOffsetY());
		//背景
		if (stv.getBackgroundColor() != 0) {
			this.mPaint.setColor(stv.getBackgroundColor());
			this.mPaint.setAlpha(stv.getAlpha());
			switch (boundMode) {
			case STextView.TEXT_BOUNDS_MODE_BY_BASELINE:
				canvas.drawRect(x, y, x + textWidth, y + textHeight, this.mPaint);
				break;
			case STextView.TEXT_BOUNDS_MODE_BY_RECT:
				canvas.drawRect(x, y, x + textWidth, y + textHeight + 2, this.mPaint);
				break;
			}
		}
		switch (boundMode) {
		case STextView.TEXT_BOUNDS_MODE_BY_BASELINE:
			// The stored region is what anchored items and the touch hit tests read, so it has to
			// match the drawn box.
			stv.setRegion(x, y, x + textWidth, y + textHeight);
			break;
		case STextView.TEXT_BOUNDS_MODE_BY_RECT:
			stv.setRegion(x, y, x + textWidth, y + textHeight + 2);
			break;
		}
		return new int[] { x, y };
	}

	/**
	 * 各文字のボディ領域のサイズから最大サイズを取得します.
	 * @param stv
	 * @return
	 */
	private int getFontHeight(STextView stv) {
		int textHeight = 0;
		int boundMode = stv.getTextBoundsMode();
		switch (boundMode) {
		case STextView.TEXT_BOUNDS_MODE_BY_BASELINE:
			Paint.FontMetrics fm = this.mPaint.getFontMetrics();
			// Example: ascent -28.1 and descent 7.4 give 35.5, and ceil makes it 36.
			textHeight = (int) Math.ceil(fm.descent - fm.ascent);
			break;
		case STextView.TEXT_BOUNDS_MODE_BY_RECT:
			//文字毎の高さでもっとも大きいものを取得
			String referenceText = stv.getText();
			for (int i = 0; i < referenceText.length(); i++) {
				this.mPaint.getTextBounds(referenceText.substring(i, i + 1), 0, 1, this.mRect);
				if (this.mRect.height() > textHeight) {
					textHeight = this.mRect.height();
				}
			}
			break;
		default:
			// Any other mode measures the same way as BY_BASELINE.
			fm = this.mPaint.getFontMetrics();
			textHeight = (int) Math.ceil(fm.descent - fm.ascent);
			break;
		}
		return textHeight;
	}

	/**
	 * 画像の描画をします.
	 * @param canvas
	 * @param siv
	 */
	private void drawImage(Canvas canvas, SImageView siv) {
		// The scaled pixel size is passed to siv.resize on every draw.
		int width = siv.getWidth() * this.mRatio / 100;
		int height = siv.getHeight() * this.mRatio / 100;
		siv.resize(width, height);
		int x = 0;
		int y = 0;
		int tPaddingLeft = siv.getPaddingLeft();
		int tPaddingRight = siv.getPaddingRight();
		int tPaddingTop = siv.getPaddingTop();
		int tPaddingBottom = siv.getPaddingBottom();
		SView centerView = siv.getToCenterOf();
		SView rightView = siv.getToRightOf();
		SView leftView = siv.getToLeftOf();
		SView aboveView = siv.getAbove();
		SView belowView = siv.getBelow();
		if ((centerView == null) && (rightView == null) && (leftView == null) && (aboveView == null) && (belowView == null)) {
			int gravity = siv.getGravity();
			switch (gravity) {
			// The image gravity list has fewer combinations than the text one.
			// BOTTOM|CENTER_HORIZONTAL, TOP|CENTER_HORIZONTAL and the CENTER_VERTICAL combinations
			// fall to the default, full centering.
			case Gravity.BOTTOM:
				x = (this.mWidth - width) / 2;
				y = this.mHeight - tPaddingBottom * this.mRatio / 100 - height;
				break;
			case Gravity.BOTTOM | Gravity.LEFT:
				x = tPaddingLeft * this.mRatio / 100;
				y = this.mHeight - tPaddingBottom * this.mRatio / 100 - height;
				break;
			case Gravity.BOTTOM | Gravity.RIGHT:
				x = this.mWidth - tPaddingRight * this.mRatio / 100 - width;
				y = this.mHeight - tPaddingBottom * this.mRatio / 100 - height;
				break;
			case Gravity.TOP:
				x = (this.mWidth - width) / 2;
				y = tPaddingTop * this.mRatio / 100;
				break;
			case Gravity.TOP | Gravity.LEFT:
				x = tPaddingLeft * this.mRatio / 100;
				y = tPaddingTop * this.mRatio / 100;
				break;
			case Gravity.TOP | Gravity.RIGHT:
				x = this.mWidth - tPaddingRight * this.mRatio / 100 - width;
				y = tPaddingTop * this.mRatio / 100;
				break;
			case Gravity.CENTER:
			case Gravity.CENTER_HORIZONTAL:
				x = (this.mWidth - width) / 2;
				y = (this.mHeight - height) / 2;
				break;
			case Gravity.LEFT:
				x = tPaddingLeft * this.mRatio / 100;
				y = (this.mHeight - height) / 2;
				break;
			case Gravity.RIGHT:
				x = this.mWidth - tPaddingRight * this.mRatio / 100 - width;
				y = (this.mHeight - height) / 2;
				break;
			default:
				x = (this.mWidth - width) / 2;
				y = (this.mHeight - height) / 2;
				break;
			}
		} else {
			if (centerView != null) {
				int[] rect = centerView.getRegion();
				int w = rect[REGION_X1] - rect[REGION_X0];
				int h = rect[REGION_Y1] - rect[REGION_Y0];
				x = rect[REGION_X0] + (w - width) / 2;
				y = rect[REGION_Y0] + (h - height) / 2;
			}
			if (rightView != null) {
				int[] rect = rightView.getRegion();
				int h = rect[REGION_Y1] - rect[REGION_Y0];
				switch (siv.getAlign()) {
				case Gravity.TOP:
					x = rect[REGION_X1] + siv.getToRightOfValue() * this.mRatio / 100;
					y = rect[REGION_Y0];
					break;
				case Gravity.BOTTOM:
					x = rect[REGION_X1] + siv.getToRightOfValue() * this.mRatio / 100;
					// rect[Y1] - height equals rect[Y0] + h - height, so the image's bottom lines
					// up with the anchor's bottom.
					y = rect[REGION_Y1] - height;
					break;
				default:
					x = rect[REGION_X1] + siv.getToRightOfValue() * this.mRatio / 100;
					y = rect[REGION_Y0] + (h - height) / 2;
					break;
				}
			}
			if (leftView != null) {
				int[] rect = leftView.getRegion();
				int h = rect[REGION_Y1] - rect[REGION_Y0];
				switch (siv.getAlign()) {
				case Gravity.TOP:
					x = rect[REGION_X0] - siv.getToLeftOfValue() * this.mRatio / 100 - width;
					y = rect[REGION_Y0];
					break;
				case Gravity.BOTTOM:
					x = rect[REGION_X0] - siv.getToLeftOfValue() * this.mRatio / 100 - width;
					y = rect[REGION_Y1] - height;
					break;
				default:
					x = rect[REGION_X0] - siv.getToLeftOfValue() * this.mRatio / 100 - width;
					y = rect[REGION_Y0] + (h - height) / 2;
					break;
				}
			}
			if (aboveView != null) {
				int[] rect = aboveView.getRegion();
				int w = rect[REGION_X1] - rect[REGION_X0];
				switch (siv.getAlign()) {
				case Gravity.RIGHT:
					x = rect[REGION_X1] - width;
					// The image's bottom sits the scaled above-gap over the anchor's top edge.
					y = rect[REGION_Y0] - height - siv.getAboveValue() * this.mRatio / 100;
					break;
				case Gravity.LEFT:
					x = rect[REGION_X0];
					y = rect[REGION_Y0] - height - siv.getAboveValue() * this.mRatio / 100;
					break;
				default:
					x = rect[REGION_X0] + w / 2 - width / 2;
					y = rect[REGION_Y0] - height - siv.getAboveValue() * this.mRatio / 100;
					break;
				}
			}
			if (belowView != null) {
				int[] rect = belowView.getRegion();
				int w = rect[REGION_X1] - rect[REGION_X0];
				switch (siv.getAlign()) {
				case Gravity.RIGHT:
					x = rect[REGION_X1] - width;
					// The image's top sits the scaled below-gap under the anchor's bottom edge.
					y = rect[REGION_Y1] + siv.getBelowValue() * this.mRatio / 100;
					break;
				case Gravity.LEFT:
					x = rect[REGION_X0];
					y = rect[REGION_Y1] + siv.getBelowValue() * this.mRatio / 100;
					break;
				default:
					x = rect[REGION_X0] + w / 2 - width / 2;
					y = rect[REGION_Y1] + siv.getBelowValue() * this.mRatio / 100;
					break;
				}
			}
		}
		//移動オフセット
		x = (int) (x + siv.getMoveOffsetX());
		y = (int) (y + siv.getMoveOffsetY());
		//背景
		if (siv.getBackgroundColor() != 0) {
			this.mPaint.setColor(siv.getBackgroundColor());
			this.mPaint.setAlpha(siv.getAlpha());
			canvas.drawRect(x, y, x + width, y + height, this.mPaint);
		}
		// The region is recorded before the bitmap check, so anchoring and touch still work when
		// no bitmap is drawn.
		siv.setRegion(x, y, x + width, y + height);
		// The bitmap is drawn only when present and not recycled, using the item's alpha on the
		// shared paint.
		if ((siv.getImage() != null) && (!siv.getImage().isRecycled())) {
			this.mPaint.setAlpha(siv.getAlpha());
			canvas.drawBitmap(siv.getImage(), x, y, this.mPaint);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// mViews is null after detach, so a detached view draws nothing.
		if (this.mViews == null) {
			return;
		}
		// List order is paint order, so later items cover earlier ones. Hidden items are skipped
		// and keep the region from their last draw.
		for (int i = 0; i < this.mViews.size(); i++) {
			SView np = this.mViews.get(i);
			if (np.getVisibility() == View.VISIBLE) {
				if (np instanceof STextView) {
					drawText(canvas, (STextView) np);
				}
				if (np instanceof SImageView) {
					drawImage(canvas, (SImageView) np);
				}
			}
		}
		//Touchイベント切り替え
		enableTouchListener();
	}

	/**
	 * Touchイベントを有効にするかどうかを切り替えます.
	 */
	private void enableTouchListener() {
		// The check runs after every draw, so click listeners added to items take effect from the
		// next draw. A single item with listeners is enough.
		boolean enable = false;
		for (int i = 0; i < this.mViews.size(); i++) {
			if (this.mViews.get(i).hasOnClickListeners()) {
				enable = true;
			}
		}
		if (enable) {
			setOnTouchListener(this.mOnTouchListener);
		} else {
			setOnTouchListener(null);
		}
	}

	/**
	 * この親要素に対して子要素を追加します.
	 * @param v
	 */
	public void addView(SView v) {
		// Duplicates, judged by equals, are ignored. Insertion order sets both draw order and
		// anchor lookup order. invalidate schedules a draw that gives the new item its region.
		if (this.mViews.contains(v)) {
			return;
		}
		this.mViews.add(v);
		this.invalidate();
	}

	/**
	 * 子要素を削除します.
	 * @param v
	 */
	public void removeView(SView v) {
		// Removing an absent item changes nothing but still schedules a redraw.
		this.mViews.remove(v);
		this.invalidate();
	}

	/**
	 * 指定位置の子要素を取得します.
	 * @param position
	 * @return
	 */
	public SView getView(int position) {
		// An index out of range throws IndexOutOfBoundsException from the list.
		return this.mViews.get(position);
	}

	/**
	 * 指定幅に達する文字サイズを取得します.
	 * @param text
	 * @param maxWidth
	 * @return
	 */
	private int determineMaxTextSize(String text, float maxWidth) {
		// Finds the first integer size, from 2 upward, at which the text reaches maxWidth; it
		// returns 2 when maxWidth is 0 or less or the text is empty. A fresh Paint keeps mPaint's
		// typeface and size out of the measurement.
		Paint paint = new Paint();
		// Example: if the text measures 230 px at size 25 and 239 px at size 26, a maxWidth of 234
		// returns 26. The result is the first size that reaches or passes the width.
		int size = 1;
		do {
			size++;
			paint.setTextSize(size);
		} while (text.length() > 0 && paint.measureText(text) < maxWidth);
		return size;
	}

	/**
	 * このViewのリサイズに必要となるパレメータを設定します.
	 * @param width リサイズ後のView幅
	 * @param height リサイズ後のView高さ
	 */
	public void resize(int width, int height) {
		// The cast assumes the parent is a ViewGroup. The new params replace the old ones,
		// dropping margins, weights and rules. Parents other than LinearLayout and RelativeLayout
		// are left unchanged.
		ViewGroup vg = (ViewGroup) getParent();
		if (vg == null) {
			return;
		}
		if (vg instanceof LinearLayout) {
			vg.updateViewLayout(this, new LinearLayout.LayoutParams(width, height));
		} else if (vg instanceof RelativeLayout) {
			vg.updateViewLayout(this, new RelativeLayout.LayoutParams(width, height));
		}
	}

	/**
	 * スケールタイプ（幅サイズ基準、高さサイズ基準）を設定します.<br>
	 * @param stype
	 */
	public void setScaleType(int stype) {
		// No layout is requested, so the new type applies from the next measure pass.
		this.mScaleType = stype;
	}

	/**
	 * タッチリスナ.
	 */
	private OnTouchListener	mOnTouchListener	= new OnTouchListener() {
													@Override
													public boolean onTouch(View v, MotionEvent event) {
														// getAction keeps the pointer-index bits, so only
														// plain DOWN, UP and MOVE values reach the cases
														// below.
														final int action = event.getAction();
														boolean r = false;
														switch (action) {
														case MotionEvent.ACTION_DOWN:
															//押下
															if (AutoResizeView.this.mViews == null) {
																break;
															}
															if (AutoResizeView.this.mViews.size() > 0) {
																//まず、レイヤーからタッチした箇所を探索
																for (int i = AutoResizeView.this.mViews.size() - 1; i >= 0; i--) {
																	SView v1 = AutoResizeView.this.mViews.get(i);
																	if (v1.getVisibility() == View.VISIBLE) {
																		if (v1.contain(event.getX(), event.getY())) {
																			v1.onActionDown(event.getX(), event.getY());
																			if (v1.hasOnClickListeners()) {
																				//このViewにてタッチアクション処理を消費
																				r = true;
																				v1.onActionDown(event.getX(), event.getY());
																				break;
																			}
																		}
																	}
																}
															}
															break;
														case MotionEvent.ACTION_UP:
															//リリース
															if (AutoResizeView.this.mViews == null) {
																break;
															}
															if (AutoResizeView.this.mViews.size() > 0) {
																//まず、レイヤーからタッチした箇所を探索
																for (int i = AutoResizeView.this.mViews.size() - 1; i >= 0; i--) {
																	SView v1 = AutoResizeView.this.mViews.get(i);
																	if (v1.getVisibility() == View.VISIBLE) {
																		if (v1.contain(event.getX(), event.getY())) {
																			if (v1.hasOnClickListeners()) {
																				//このViewにてタッチアクション処理を消費
																				r = true;
																				v1.onActionUp(event.getX(), event.getY());
																				break;
																			}
																		} else {
																			//すべての対象範囲を探索して、アクションが発生しないので一応キャンセルモーション
																			v1.cancelLongPress();
																		}
																	}
																}
															}
															break;
														case MotionEvent.ACTION_MOVE:
															//プッシュスワイプ
															if (AutoResizeView.this.mViews == null) {
																break;
															}
															if (AutoResizeView.this.mViews.size() > 0) {
																//まず、レイヤーからタッチした箇所を探索
																for (int i = AutoResizeView.this.mViews.size() - 1; i >= 0; i--) {
																	SView v1 = AutoResizeView.this.mViews.get(i);
																	if (v1.getVisibility() == View.VISIBLE) {
																		if (!v1.contain(event.getX(), event.getY())) {
																			//対象外の場合、とりあえず長押しキャンセル
																			v1.cancelLongPress();
																		} else {
																			v1.onActionMove(event.getX(), event.getY());
																		}
																	}
																}
															}
															break;
														default:
															break;
														}
														// Returning false lets the event go on to this
														// view's own onTouchEvent.
														return r;
													}
												};

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Scale state goes back to its starting values, with mRatio at 100 and font scale at 1.
		this.mDefaultW = 0;
		this.mDefaultH = 0;
		this.mWidth = 0;
		this.mHeight = 0;
		this.mRatio = 100;
		this.mFontScale = 1.0f;
		if (this.mRect != null) {
			this.mRect.setEmpty();
		}
		this.mRect = null;
		// The listener is cleared before being nulled, so the view keeps no reference to it.
		setOnTouchListener(null);
		this.mOnTouchListener = null;
		if (this.mPaint != null) {
			this.mPaint.reset();
		}
		this.mPaint = null;
		if (this.mViews != null) {
			for (int i = 0; i < this.mViews.size(); i++) {
				SView s = this.mViews.get(i);
				// Each item is released before the list is cleared and dropped.
				s.release();
			}
			this.mViews.clear();
		}
		this.mViews = null;
	}
}
