/*
 * Keeps one bitmap decoded from a resource id or a file path, plus an optional copy scaled by
 * resize. setImage replaces the bitmap and clears the copy, so getImage returns the unscaled
 * bitmap until resize is called again. release recycles both bitmaps and drops the context.
 */
package net.privavel.autoresizelayout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.util.Objects;

public class SImageView extends SView {
   private static final boolean DEBUG = false;
   private static final String TAG = "SImageView";
   private Bitmap mBmp;
   private Bitmap mScaledBmp;
   private Context mContext;
   private String mFile;
   private int mResourceId;

   public SImageView(Context context, int width, int height) {
      super(width, height);
      this.mResourceId = 0;
      this.mScaledBmp = null;
      this.mFile = null;
      this.mContext = context;
      this.mWidth = width;
      this.mHeight = height;
   }

   private void releaseBmp() {
      if (this.mBmp != null) {
         if (!this.mBmp.isRecycled()) {
            this.mBmp.recycle();
         }

         this.mBmp = null;
      }

   }

   private void releaseScaledBmp() {
      if (this.mScaledBmp != null) {
         if (!this.mScaledBmp.isRecycled()) {
            this.mScaledBmp.recycle();
         }

         this.mScaledBmp = null;
      }

   }

   /**
    * Returns early when the current copy already has the target size. If there is no copy yet and
    * the source is exactly that size, the copy slot points at the source itself, and later code
    * must not recycle it as a copy. Otherwise a filtered copy is drawn through a scale matrix; for
    * example, 200x100 to 100x100 gives scaleX 0.5 and scaleY 1.0.
    */
   private void scaleBitmap(Bitmap source, int width, int height) {
      boolean hadScaled;
      if (this.mScaledBmp != null) {
         if (this.mScaledBmp.getWidth() == width && this.mScaledBmp.getHeight() == height) {
            return;
         }

         hadScaled = true;
      } else {
         hadScaled = false;
         // Source already has the requested size: use it directly without copying
         if (source.getWidth() == width && source.getHeight() == height) {
            this.mScaledBmp = source;
            return;
         }
      }

      Matrix matrix = new Matrix();
      float scaleX = (float)width / source.getWidth();
      float scaleY = (float)height / source.getHeight();
      matrix.reset();
      matrix.postScale(scaleX, scaleY);
      Bitmap previous = this.mScaledBmp;
      this.mScaledBmp = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
      // Recycle the old scaled copy, but never the source bitmap itself
      if (hadScaled && source != previous) {
         if (!previous.isRecycled()) {
            previous.recycle();
         }
      }

   }

   public Bitmap getImage() {
      return this.mScaledBmp != null ? this.mScaledBmp : this.mBmp;
   }

   public void release() {
      super.release();
      this.mContext = null;
      this.mFile = null;
      this.mResourceId = 0;
      this.mWidth = 0;
      this.mHeight = 0;
      // When the scaled slot points at the original, releaseBmp recycles it, and releaseScaledBmp
      // sees it is already recycled and only clears the field.
      this.releaseBmp();
      this.releaseScaledBmp();
   }

   public void resize(int width, int height) {
      if (this.mBmp != null) {
         this.scaleBitmap(this.mBmp, width, height);
      }

   }

   public void setImage(int resourceId) {
      // Passing the id that is already loaded does nothing. A failed decode leaves mBmp null, so
      // getImage and resize then have nothing to work on.
      if (resourceId != this.mResourceId) {
         this.releaseBmp();
         this.releaseScaledBmp();
         this.mBmp = BitmapFactory.decodeResource(this.mContext.getResources(), resourceId);
         this.mResourceId = resourceId;
         this.mFile = null;
      }
   }

   public void setImage(String file) {
      if (!Objects.equals(file, this.mFile)) {
         this.releaseBmp();
         this.releaseScaledBmp();
         this.mBmp = BitmapFactory.decodeFile(file);
         this.mFile = file;
         this.mResourceId = 0;
      }
   }
}
