/*
 * Builds the order summary screen in code. It loads the downloaded file names and the saved order
 * string, then adds an image and a text line for each ordered coupon to a vertical layout, and
 * ends with a line showing the total of the sums. The layout is placed in a ScrollView so a long
 * order can scroll. Pressing back reopens the selector screen and closes this one.
 */
package net.privavel.kfccoupon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/*----------
 * OrderActivity class: the ordered coupons and the total of their sums
 */
public class OrderActivity extends Activity
{
    private static final String TAG = "===OrderActivity===";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateView();
    }

    /**
     * Reads the order that SelectorLayout saved, "index,count,price,sum" records joined by '|',
     * where index is the coupon's place in the downloaded list.
     */
    public void updateView() {
        Application app = (Application) getApplication();
        List<String> files = Util.loadDownloadFiles(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        int total = 0;
        // An empty saved order splits into one empty record, which has a single field and is
        // skipped, so the screen then shows only a total of 0.
        String[] items = Util.getOrder(this).split("[|]");
        for (int i=0;i<items.length;i++) {
            String[] item = items[i].split("[,]");
            if (item.length > 1) {
                int index = Integer.parseInt(item[0]);
                int sum = Integer.parseInt(item[3]);
                // A record whose index lies past the current download list, as after a later
                // download with fewer coupons, is left out of both the list and the total.
                if (index >= files.size())
                    continue;

                ImageView image = new ImageView(this);
                image.setAdjustViewBounds(true);
                // The path is the app's image directory, then the stored name, then ".jpg", the
                // same name the downloader writes: for example, c1.jpg is read from c1.jpg.jpg.
                image.setImageBitmap(ImageUtil.readImagePackagePath(
                    app.getImageDir() + files.get(index) + ".jpg"));
                TextView text = new TextView(this);
                text.setText(getString(R.string.amount) + " : " + item[1]
                    + "   " + getString(R.string.price) + " : " + item[2]
                    + "   " + getString(R.string.sum) + " : " + sum);
                layout.addView(image);
                layout.addView(text);
                // For the records 0,2,50,100 and 1,1,80,80 the total is 100 + 80 = 180.
                total += sum;
            }
        }

        TextView totalText = new TextView(this);
        totalText.setText(getString(R.string.total) + " : " + total);
        layout.addView(totalText);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    @Override
    public void onBackPressed() {
        // The selector finished itself when it opened this screen, so back starts it again.
        Intent intent = new Intent();
        intent.setClassName(this, SelectorActivity.class.getName());
        startActivity(intent);
        finish();
    }
}
