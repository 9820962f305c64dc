/*
 * Holds text for an SView along with its tag-stripped form, color, typeface, reference string and
 * bounds mode, which are only stored and read back here. setText keeps the raw string and caches a
 * copy with style and color tags removed. setTextColor also forwards the color's alpha to
 * setAlpha.
 */
package net.privavel.autoresizelayout;

import android.graphics.Color;
import android.graphics.Typeface;

import java.util.regex.Pattern;

public class STextView extends SView {
   private static final boolean DEBUG = false;
   private static final String TAG = "STextView";
   /**
    * Used case-insensitively; one tag may combine a style and a color, so "<b#ff0000>" and "</>"
    * are stripped too.
    */
   private static final String TOKEN = "<(/?[biu]?)?((#[0-9a-f][0-9a-f][0-9a-f][0-9a-f][0-9a-f][0-9a-f])([0-9a-f][0-9a-f])?)?>";
   public static final int TEXT_BOUNDS_MODE_BY_BASELINE = 0;
   public static final int TEXT_BOUNDS_MODE_BY_RECT = 1;
   private String mReferenceText;
   private int mTextBoundsMode;
   private int mTextColor;
   private String mTextRemovedTags;
   private Typeface mTypeface;
   private String mText = "";

   public STextView(int width, int height) {
      super(width, height);
      this.mTextRemovedTags = "";
      this.mTextColor = Color.WHITE;
      this.mReferenceText = null;
      this.mTypeface = Typeface.DEFAULT;
      this.mTextBoundsMode = TEXT_BOUNDS_MODE_BY_BASELINE;
   }

   // Strips style tags such as <b>, </i> and color tags <#rrggbb> / <#rrggbbaa>
   private String removeTag(String text) {
      // Uppercase tags are stripped as well. For example, "<B>Hi</b><#FF0000>!" becomes "Hi!". A
      // bare "<>" also matches and is removed.
      String stripped = Pattern.compile(TOKEN, Pattern.CASE_INSENSITIVE).matcher(text).replaceAll("");
      return stripped.equals(text) ? text : stripped;
   }

   public String getText() {
      return this.mText;
   }

   public String getReferenceText() {
      return this.mReferenceText;
   }

   public int getTextBoundsMode() {
      return this.mTextBoundsMode;
   }

   public int getTextColor() {
      return this.mTextColor;
   }

   public String getTextRemovedTags() {
      return this.mTextRemovedTags;
   }

   public Typeface getTypeface() {
      return this.mTypeface;
   }

   public void release() {
      super.release();
      // After release, getText returns null rather than the empty string set at construction.
      this.mText = null;
      this.mTextRemovedTags = null;
      this.mTextColor = Color.WHITE;
      this.mReferenceText = null;
      this.mTypeface = Typeface.DEFAULT;
   }

   public void setReferenceText(String referenceText) {
      this.mReferenceText = referenceText;
   }

   public void setText(String text) {
      this.mText = text;
      // text must not be null, since removeTag passes it straight to Pattern.matcher.
      this.mTextRemovedTags = this.removeTag(text);
   }

   public void setTextBoundsMode(int textBoundsMode) {
      this.mTextBoundsMode = textBoundsMode;
   }

   public void setTextColor(int textColor) {
      this.mTextColor = textColor;
      // The unsigned shift keeps only the top byte, 0 to 255; for example, 0x80FFFFFF gives 128.
      this.setAlpha(textColor >>> 24);
   }

   public void setTypeface(Typeface typeface) {
      this.mTypeface = typeface;
   }
}
