/*
 * Lets a task accept the listener it reports completion or errors to.
 */
package net.privavel.kfccoupon;

public interface IOnCallBack {
	public void setOnCallBackListener(IOnCallBackListener listener);
}
