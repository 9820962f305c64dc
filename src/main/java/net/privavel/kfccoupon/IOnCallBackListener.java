/*
 * Receives either completion with its URL or an error message.
 */
package net.privavel.kfccoupon;

public interface IOnCallBackListener {
	public void OnCallBack(final String url);
	public void OnError(final String msg, final String url);
}
