/*
 * Downloads one URL with HTTP GET into a directory, naming the file after the URL's last path
 * segment plus ".jpg". startDownloadFile hands the constructor's URL and directory to
 * downloadFileByUrl, which blocks the calling thread for the whole transfer. After a successful
 * save the listener gets OnCallBack with the URL. A timeout starts a recursive retry; the count is
 * kept in mRetry, which only the constructor resets. When the retries run out, OnCallBack is still
 * called. With no listener set, no retry happens and nothing is reported.
 */
package net.privavel.kfccoupon;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;

public class Downloader implements IOnCallBack {
	private static final String TAG = "=== Downloader ===";
	
	private static final int CONNECTION_TIMEOUT = 3000;
	private static final int SOCKET_TIMEOUT = 5000;
	/**
	 * Counts extra attempts: with 3, a URL that keeps timing out is requested at most four times.
	 */
	private static final int RETRIES = 3;
	
	private boolean DEBUG = false;
	
	private String mSrcUrl;
	private String mDir;
	
	private IOnCallBackListener mListener;
	
	/**
	 * Shared by every recursive attempt, so the retry limit applies to one Downloader as a whole.
	 */
	private int mRetry = 0;
	
	Downloader(String dir, String url) {
		mSrcUrl = url;
		mDir = dir;
		mRetry = 0;
	}
	
	public void debug(String msg) {
		if(DEBUG) Log.v(TAG, msg);
	}
	
	public void startDownloadFile() {
		downloadFileByUrl(mSrcUrl, mDir);
	}
	
	public void downloadFileByUrl(final String url, final String path) {
		String[] array = null;
		String token = "\\/";
		String filename = null;
		String type = null;
		
		// non-zero when the download timed out and should be retried
		int statusCode = 0;
		
		debug("downloadFileByUrl = " + url + "  filePath = " + path);
		
		try {
			URL imgurl = new URL(url);
			HttpURLConnection urlConnection = null;
			
			try {
				urlConnection = (HttpURLConnection) imgurl.openConnection();
				// The connect timeout and the read timeout both use SOCKET_TIMEOUT, 5000 ms.
				urlConnection.setConnectTimeout(SOCKET_TIMEOUT);
				urlConnection.setReadTimeout(SOCKET_TIMEOUT);
				urlConnection.setUseCaches(true);
				urlConnection.setRequestMethod("GET");
				urlConnection.setRequestProperty("Content-Type", "application/json");
				urlConnection.addRequestProperty("Connection", "Keep-Alive");
				urlConnection.connect();
				if (urlConnection.getResponseCode() == 200) { // 讀取資料時成功的。
					
					array = url.split(token);
					
					debug(" array.length = " + array.length);
					
					if(array.length == 8 || array.length == 7) {
						filename = array[array.length-1];
						type = "jpg";
					}
					
					if(array.length == 5) {
						filename = array[array.length-1];
						type = "jpg";
					}
					
					File file = null;
					FileOutputStream fos = null;
					InputStream in = null;
					byte[] buffer = new byte[1024 * 2];
					
					try {
						file = new File(path + filename + "." + type);
					}
					catch(IncompatibleClassChangeError e) {
						if(mListener != null) {
							mListener.OnError(e.getMessage().toString(), null);
						}
						return ;
					}
					
					if(file == null) {
						if(mListener != null) {
							mListener.OnError("file_is_not_exists", path + filename + "." + type);
						}
						return ;
					}
					
					debug("Save file = " + path + filename + "." + type);
					
					// Any old file with this name is removed before the new bytes are written.
					if (file.exists()) {
						file.delete();
					}
					
					try {
						fos = new FileOutputStream(file);
						
						in = urlConnection.getInputStream();
						
						int count;
						// Copies in 2 KB chunks until read returns -1 at the end of the stream.
						while ((count = in.read(buffer)) != -1) {
							fos.write(buffer, 0, count);
						}
						
					} catch (SocketTimeoutException e) {
						// Only timeouts mark the attempt for a retry; other IO errors are just
						// logged, and the attempt is then reported as finished.
						statusCode = -1;
						e.printStackTrace();
					} catch (ConnectTimeoutException e) {
						statusCode = -1;
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// This runs on success and on failure alike, closing the file and dropping
						// the connection before the listener is told anything.
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
						urlConnection.disconnect();
					}
					
					if(mListener != null) {
						if(statusCode != 0) {
							// mRetry goes 0→1→2→3 over three retries, and a fourth timeout falls
							// through to OnCallBack. Retries always use the constructor's URL and
							// directory, not this call's arguments.
							if(mRetry < RETRIES) {
								mRetry++;
								downloadFileByUrl(mSrcUrl, mDir);
							}
							else {
								mListener.OnCallBack(url);
							}
						}
						else {
							mListener.OnCallBack(url);
						}
					}
				}
				else {
					// On a non-200 response the failure is only logged and the listener is not
					// called.
					Log.e("downloadFile", "Download " + url + " fail!!");
				}
				
				urlConnection.disconnect();
			} catch (SocketTimeoutException e) {
				// A timeout while connecting or waiting for the response is retried like one while reading.
				if(mListener != null) {
					if(mRetry < RETRIES) {
						mRetry++;
						downloadFileByUrl(mSrcUrl, mDir);
					}
					else {
						mListener.OnCallBack(url);
					}
				}
			} catch (Exception e) {
				Log.e("downloadFile", e.toString());
			}
		} catch (Exception e) {
			Log.e("downloadFile", e.toString());
		}
		
	}

	@Override
	public void setOnCallBackListener(IOnCallBackListener listener) {
		mListener = listener;
	}
}
