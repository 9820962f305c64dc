/*
 * Holds one coupon line of an order as three ints, count, price and sum, all starting at zero. The
 * setters store values as given, so sum is whatever the caller sets and is never computed from
 * count and price; clear resets all three.
 */
package net.privavel.kfccoupon;

/*----------
 * Order class: one coupon's amount, price and their sum.
 */
public class Order
{
    private int mCount = 0;
    private int mPrice = 0;
    private int mSum = 0;

    public int getCount() {
        return mCount;
    }
    public void setCount(int count) {
        mCount = count;
    }
    public int getPrice() {
        return mPrice;
    }
    public void setPrice(int price) {
        mPrice = price;
    }
    public int getSum() {
        return mSum;
    }
    public void setSum(int sum) {
        mSum = sum;
    }

    public void clear() {
        mCount = 0;
        mPrice = 0;
        mSum = 0;
    }
}
