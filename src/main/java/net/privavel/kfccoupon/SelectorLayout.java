/*
 * Lays out downloaded coupon images in a four-column grid, keeps an ordered count and price for
 * each, and persists those orders as one delimited string. Once the first global layout gives the
 * view a nonzero size, the listener removes itself and builds the grid. It reads the file list,
 * sizes the grid view to the row count, adds an image and a count label per file, then restores
 * saved orders. Tapping an image opens a single reused dialog whose OK button writes the entered
 * count and price back to that item. The lists of files, labels and orders are filled in step, so
 * one index names the same item in all three.
 */
package net.privavel.kfccoupon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.privavel.autoresizelayout.AutoResizeView;
import net.privavel.autoresizelayout.SImageView;
import net.privavel.autoresizelayout.SOnClickListener;
import net.privavel.autoresizelayout.STextView;
import net.privavel.autoresizelayout.SView;

/*----------
 * SelectorLayout class
 */
public class SelectorLayout extends LinearLayout
{
    private static final String TAG = "===SelectorLayout===";

    private static final boolean DEBUG = false;

    private static final int ORDER_NONE_COLOR = 0x88FFFFFF;
    private static final int ORDER_COLOR = Color.RED;

    /**
     * Grid geometry in units of the 640-wide reference width: 150 by 100 images separated by an
     * 8-unit gap, starting 60 units from the top.
     */
    private final int OFFSET_TOP = 60;
    private final int IMAGE_W = 150;
    private final int IMAGE_H = 100;
    private final int GATE = 8;
    List<String> mBmpFiles = new ArrayList<String>();
    List<STextView> mTextList = new ArrayList<STextView>();
    List<Order> mOrderList = new ArrayList<Order>();
    private int mRow = 0;
    private AutoResizeView mGridView;

    private final int GRID_VIEW_WIDTH = 640;
    private ScrollView mScrollView;
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener =
        new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {
                mWidth = getWidth();
                mHeight = getHeight();

                if (mWidth > 0 && mHeight > 0) {
                    // Removing the listener here makes initialLayout run once per registration;
                    // later layout passes, which also fire this callback, do not rebuild the grid.
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    initialLayout();
                }
            }
        };

    private int mWidth;
    private int mHeight;
    private int mDialogIndex;
    private List<String> mLimitTimes;

/////////////////////////////////////////
// Class constructor
/////////////////////////////////////////
    private Context mContext;
    public SelectorLayout(Context context) {
        super(context);
        mContext = context;
        //---Wait until all of the resizing done
        getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }
    public SelectorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

/////////////////////////////////////////
// Resize
/////////////////////////////////////////
    public void resize(final int WIDTH, final int HEIGHT) {
        mWidth = WIDTH;
        mHeight = HEIGHT;
        updateView(this, mWidth, mHeight);
        invalidate();
    }
    private void updateView(View view, final int WIDTH, final int HEIGHT) {
        // The cast requires the view's current layout params to be LinearLayout.LayoutParams, as a
        // LinearLayout parent gives it.
        LayoutParams param = (LayoutParams)view.getLayoutParams();
        param.width = WIDTH;
        param.height = HEIGHT;
        view.setLayoutParams(param);
    }

/////////////////////////////////////////
// Initialize
/////////////////////////////////////////
    private void initBmpFileList() {
        List<String> list = Util.loadDownloadFiles(mContext);
        // With no downloaded files the list stays empty and mRow stays 0, so the grid gets no
        // cells.
        if (list.size() < 1)
            return;

        Application app = Application.getInstance();
        for (int i=0; i<list.size();i++)
            mBmpFiles.add(app.getImageDir()+list.get(i)+".jpg");

        // Rounds the row count up for four columns: for 10 files, ROW is 2, mRow becomes (10-2)/4
        // = 2, then 3 for the partial row.
        final int SIZE = mBmpFiles.size();
        final int ROW = SIZE % 4;
        mRow = (SIZE - ROW ) / 4;
        if (ROW != 0)
            mRow += 1;
    }

    private void initialLayout() {

        initBmpFileList();

        //-----Resize
        mGridView = (AutoResizeView)findViewById(R.id.gridview);
        // Height in reference units is the rows plus one trailing gap and 120 extra units, then
        // scaled by mWidth/640: 3 rows at width 1080 give (324+8+120)*1080/640 = 762.
        final int H = ( mRow * (IMAGE_H+GATE)
                + GATE + 3 * 40) * mWidth / GRID_VIEW_WIDTH;
        updateView(mGridView, mWidth, H);

        initialGridView();
    }
    private void initialGridView() {
        final int SIZE = mBmpFiles.size();
        for (int row=0;row<mRow;row++) {
            for (int col=0;col<4;col++) {
                // Cells are filled row by row, so file i sits in row i/4 and column i%4; the break
                // stops the last, partial row.
                final int INDEX = row * 4 + col;
                if (INDEX >= SIZE)
                    break;

                SImageView img = new SImageView(mContext, IMAGE_W, IMAGE_H);
                img.setImage(mBmpFiles.get(INDEX));
                // Column 2 starts at 2*150 + 3*8 = 324 and row 1 at 60 + 100 + 2*8 = 176, so each
                // cell has a gap before it.
                final int OFFSET_LEFT = col * IMAGE_W + (col+1) * GATE;
                img.setPaddingLeft(OFFSET_LEFT);
                final int OFFSET_H = OFFSET_TOP + row*IMAGE_H + (row+1) * GATE;
                img.setPaddingTop(OFFSET_H);
                img.setGravity(Gravity.LEFT|Gravity.TOP);
                mGridView.addView(img);
                // The view id is the item index, which the click handler passes on to find the
                // file and order for this image.
                img.setId(INDEX);
                img.setOnClickListener(new SOnClickListener() {
                    @Override
                    public void onClick(SView view) {
                        showDialog(view.getId());
                    }
                });
                // The label takes the same offsets as its image; appending it and a blank Order
                // here keeps mTextList and mOrderList index-aligned with mBmpFiles.
                STextView text = new STextView(IMAGE_W, IMAGE_H);
                mTextList.add(text);
                text.setText(" x 0");
                text.setTextColor(ORDER_NONE_COLOR);
                text.setReferenceText(" x 20");
                text.setPaddingLeft(OFFSET_LEFT);
                text.setPaddingTop(OFFSET_H);
                text.setGravity(Gravity.LEFT|Gravity.TOP);
                mGridView.addView(text);
                mOrderList.add(new Order());
            }
        }

        // Runs only after every label and Order exists, since restoring indexes into both lists.
        loadOrder();
    }

    /**
     * Clears every item and label, then stores an empty string, which loadOrder treats as no saved
     * order.
     */
    public void resetOrder() {
        for (int i=0;i<mOrderList.size(); i++) {
            mOrderList.get(i).clear();
            updateText(i,0,0);
        }
        Util.saveOrder(mContext, "");
    }
    public void loadOrder() {
        String order = Util.getOrder(mContext);

        if (order == null || order.length() <= 0)
            return;

        // Items are separated by '|' and fields by ',', in the form index,count,price,sum as
        // saveOrder writes them: "0,2,50,100|3,1,80,80" restores item 0 with 2 at 50 and item 3
        // with 1 at 80.
        String[] items = order.split("[|]");
        for (int i=0;i<items.length;i++) {
            String[] item = items[i].split("[,]");
            if (item.length > 1) {
                int index = Integer.parseInt(item[0]);
                int count = Integer.parseInt(item[1]);
                int price = Integer.parseInt(item[2]);
                int sum = Integer.parseInt(item[3]);

                // An index past the current grid stops restoring the remaining items as well, not
                // just this one.
                if (index>= mOrderList.size())
                    return;

                Order newOrder = mOrderList.get(index);
                newOrder.setCount(count);
                newOrder.setPrice(price);
                newOrder.setSum(sum);
                // The label shows the count only when both count and price are positive; otherwise
                // updateText clears the Order just filled.
                updateText(index, count, price);
            }
        }
    }

/////////////////////////////////////////
/*
 * Show dialog
 */
/////////////////////////////////////////
    private AlertDialog mDialog;
    private LinearLayout mDialogLayout;
    private ImageView mDialogImage;
    private String mDialogImageFile;
    private EditText mCount;
    private EditText mPrice;
    private TextView mLimitTime;

    public void hideDialog() {
        if (mDialog != null)
            mDialog.cancel();
    }
    /**
     * Shows the count in red for an item with a positive count and price; any other input resets
     * that Order to empty and shows x 0 in the faded color, so a half-filled entry is never kept.
     */
    private void updateText(int index, int count, int price) {
        Order order = mOrderList.get(index);
        if (count> 0 && price > 0) {
            mTextList.get(index).setText(" x "+count);
            mTextList.get(index).setTextColor(ORDER_COLOR);
        } else {
            order.clear();
            mTextList.get(index).setText(" x 0");
            mTextList.get(index).setTextColor(ORDER_NONE_COLOR);
        }
        mGridView.invalidate();
        invalidate();
    }
    public void showDialog(int index) {
        // Stored in a field because the single dialog's OK handler reads it when clicked, applying
        // input to the item opened last.
        mDialogIndex = index;
        List<String> limitTimes = Util.loadLimitTimes(mContext);
        String file = mBmpFiles.get(index);

        // The dialog and its views are built on the first call only; later calls refill the same
        // fields and show it again.
        if (mDialog == null) {
            mScrollView = new ScrollView(mContext);
            mDialogLayout = new LinearLayout(mContext);
            mDialogLayout.setOrientation(LinearLayout.VERTICAL);
            mDialogImage = new ImageView(mContext);
            mLimitTime = new TextView(mContext);
            if (limitTimes.size() > index)
                mLimitTime.setText(getResources().getString(R.string.limit_time)
                    + " : " + limitTimes.get(index));

            mCount = new EditText(mContext);
            mPrice = new EditText(mContext);
            mCount.setInputType(InputType.TYPE_CLASS_NUMBER);
            mPrice.setInputType(InputType.TYPE_CLASS_NUMBER);
            mCount.setHint(R.string.amount);
            mPrice.setHint(R.string.price);

            mDialogLayout.addView(mDialogImage);
            mDialogLayout.addView(mLimitTime);
            mDialogLayout.addView(mCount);
            mDialogLayout.addView(mPrice);
            mScrollView.addView(mDialogLayout);

            mDialog = new AlertDialog.Builder(mContext)
                .setView(mScrollView)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                     // Does nothing if the index is past the order list, for example after the
                     // lists were cleared when the view was detached.
                     if (mOrderList == null || mOrderList.size() <= mDialogIndex)
                         return;

                     Order order = mOrderList.get(mDialogIndex);
                     // Leaving either field empty removes the item from the order, the same as
                     // entering a zero.
                     if (TextUtils.isEmpty(mCount.getText())
                         || TextUtils.isEmpty(mPrice.getText())) {
                         updateText(mDialogIndex,0,0);
                         hideDialog();
                         return;
                     }

                     // The input type allows only digits. A value beyond int range leaves the
                     // item as it was.
                     int count;
                     int price;
                     try {
                         count = Integer.parseInt(mCount.getText().toString());
                         price = Integer.parseInt(mPrice.getText().toString());
                     } catch (NumberFormatException e) {
                         hideDialog();
                         return;
                     }

                     if (count > 0 && price > 0) {
                         order.setCount(count);
                         order.setPrice(price);
                         // The stored sum is count times price, for example 2 at 50 gives 100.
                         order.setSum(count * price);

                         updateText(mDialogIndex, count, price);
                         hideDialog();
                     } else  {
                         updateText(mDialogIndex,0,0);
                         hideDialog();
                     }
                 }
             }).show();
        }

        Order order = mOrderList.get(mDialogIndex);
        int count = order.getCount();
        int price = order.getPrice();
        // Prefills the fields from the item's Order, leaving them blank when nothing is ordered so
        // the hints show.
        if (count <= 0) mCount.setText("");
        else mCount.setText(Integer.toString(count));
        if (price <= 0) mPrice.setText("");
        else mPrice.setText(Integer.toString(price));

        // Compared by reference; every call takes the string from mBmpFiles, so reopening the same
        // item skips decoding and scaling.
        if (mDialogImageFile != file) {
            mDialogImageFile = file;
            Bitmap img = BitmapFactory.decodeFile(file);
            if (img == null)
                return;

            int width  = img.getWidth();
            int height = img.getHeight();
            Application app = Application.getInstance();
            int app_width = app.getWinWidth();
            // Images narrower than the window are scaled up to its width with the aspect ratio
            // kept: a 400x300 image at width 1080 becomes 1080x(1080/400*300) = 1080x810. Wider
            // images are shown as decoded.
            if (width < app_width) {
                int app_height = (int) ((float)app_width/width*height);
                Bitmap scaled = Util.scaleBitmap(img,app_width,app_height);
                img.recycle();
                img = scaled;
            }
            mDialogImage.setImageBitmap(img);
        }

        // Refreshed on each call because the text set during creation reflects only the first item
        // opened; items past the limit-time list get an empty line.
        if (limitTimes.size() > index)
            mLimitTime.setText(getResources().getString(R.string.limit_time)
                + " : " + limitTimes.get(index));
        else
            mLimitTime.setText("");


        mDialog.show();
    }

    public void saveOrder() {
        // With no grid built, nothing is written and the stored order is kept as it was.
        if (mOrderList == null || mOrderList.size() <= 0) {
            return;
        }

        // Only items with a positive count are written, each as index,count,price,sum followed by
        // '|'; the trailing '|' is removed, and when nothing is ordered an empty string is stored.
        String saveData = "";
        for (int i=0; i<mOrderList.size(); i++) {
            Order order = mOrderList.get(i);
            if (order.getCount() > 0) {
                saveData += i+",";
                saveData += order.getCount()+",";
                saveData += order.getPrice()+",";
                saveData += order.getSum()+"|";
            }
        }
        if (saveData.length() > 0)
            saveData = saveData.substring(0, saveData.length()-1);

        Util.saveOrder(mContext, saveData);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Releases each label view and empties the three index-aligned lists, so a saveOrder after
        // this point writes nothing.
        mWidth = 0;
        mHeight = 0;
        mDialogIndex = 0;
        mRow = 0;

        mContext = null;

        mBmpFiles.clear();
        for (int i=0;i<mTextList.size();i++) {
            SView view = mTextList.get(i);
            view.release();
        }
        mTextList.clear();
        for (int i=0;i<mOrderList.size();i++) {
            Order order = mOrderList.get(i);
            order.clear();
        }
        mOrderList.clear();

        hideDialog();
        mScrollView = null;
        mDialogImage = null;
        mDialogLayout = null;
        mCount = null;
        mPrice = null;
    }
}
