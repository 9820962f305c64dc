/*
 * Downloads coupon data and assembles it into one grid image. getCouponDataSetup fetches a tag
 * file that can overwrite the page address, markers and search lengths, plus an extra list of
 * images with limit times. When it finishes, getCouponPageData scrapes image names and limit times
 * from the coupon page into three parallel lists, adds the extra entries, saves the lists and
 * starts one download task per image. Each download reports back through OnCallBack or OnError.
 * getCouponImage later reads the saved lists and draws the downloaded pictures in a five-column
 * grid, caching the result in mBmp.
 */
package net.privavel.kfccoupon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements both callback interfaces: it is passed to each Downloader as its listener through
 * mCoupon, and it forwards a count to the listener given in setOnCallBackListener.
 */
public class KFCCoupon implements IOnCallBack, IOnCallBackListener {
	private final static String TAG = "=== KFCCoupon ===";
	private final static Boolean DEBUG = false;
	// 資料頁網址
	private String COUPON_PAGE = "http://www.kfcclub.com.tw/tw/Coupon/";

	// 圖片網址
	private String COUPON_IMAGE_URL = "https://storage.googleapis.com/kfcoosfs/";
	
	// 額外圖片網址
	private String COUPON_EXTRA_IMAGE_URL = "https://coupon-raw.example/kfc/main/imgs/";

	// optionCouponData
	private final static String COUPON_DATA_SETUP = "https://coupon-data.example/kfc/blob/main/kfccoupontag.txt";
	// optionCouponExtra
	private final static String COUPON_DATA_EXTRA = "https://coupon-data.example/kfc/blob/main/README.md";

	// 分割字串
	private String COUPON_SPLIT = "<div class=\"coupon_prdimg\">";
	// 使用期限開始字串與結尾字串
	private String COUPON_LIMIT_TIME_START = "<p>使用期限：";
	/**
	 * The markers above and below are compiled with Pattern.compile in the page scan, so values
	 * supplied by the setup file are read as regular expressions.
	 */
	private String COUPON_LIMIT_TIME_END = "</p>";

	// 取得圖片網址開頭字串與結尾字串
	private String IMAGE_START = "<img border=\"0\" height=\"320\" src=\"https://coupon-data.example/kfc/raw/main/imgs/";
	/**
	 * Used both as the pattern that ends a file name and as the suffix appended to the encoded
	 * name.
	 */
	private String IMAGE_END = ".jpg";

	/**
	 * The scan window ends IMAGE_LENGTH characters after the start of an IMAGE_START match, so
	 * this must be at least IMAGE_START's length or substring throws.
	 */
	private  int IMAGE_LENGTH = 100;
	// 搜尋限制時間的範圍
	private int LIMIT_TIME_LENGTH = 100;

	// 下載完成的類型編號
	private final static int GET_COUPON_DATA_SETUP = 1;
	/**
	 * These kinds select the branch taken in both doInBackground and onPostExecute.
	 */
	private final static int GET_PAGE_DATA = 2;
	private final static int GET_COUPON_IMAGES = 3;

	/**
	 * Parallel lists: index i in each holds the same coupon's encoded file name, full download URL
	 * and limit time (which may be null); OnCallBack later removes finished URLs from mCouponFiles
	 * only.
	 */
	private List<String> mCouponFiles;
	private List<String> mCouponFilesName;
	private List<String> mCouponLimitTimes;

	/**
	 * Set by createBmp to the size actually allocated; mOffset is the height of the top band above
	 * the grid.
	 */
	private int mWidth;
	private int mHeight;
	private int mOffset;
	/**
	 * Holds the last scale factor computed in getCouponImage; createPaint multiplies font sizes by
	 * it, so text size is 0 before any image has been scaled.
	 */
	private double mRatio;

	private IOnCallBackListener mListener;
	private Bitmap mBmp;

	private Activity mActivity;
	private KFCCoupon mCoupon;
	private Application mApp;

	// 使用者自行放置的圖片網址
	private List<String> mCouponExtraFiles = new ArrayList<String>();
	// 取得圖片的名稱
	private List<String> mCouponExtraFilesName = new ArrayList<String>();
	// 取得限時資料
	private List<String> mCouponExtraLimitTimes = new ArrayList<String>();

	/**
	 * The cast requires the activity's application object to be this package's Application type;
	 * mCoupon lets the inner task pass this instance as a download listener.
	 */
	KFCCoupon(Activity activity) {
		mActivity = activity;
		mApp = (Application) mActivity.getApplication();
		
		mCoupon = this;
	}

	private void debug(String msg) {
		if (DEBUG)
			Log.v(TAG, msg);
	}
	/**
	 * Callers treat a null result as a failed fetch.
	 */
	public String httpClient(String urlStr) {
		
		return Util.requestGet(urlStr);
	}
	
	//  顯示錯誤的 toast 
	private void showToast() {
		// Called from doInBackground, so the toast is posted to the UI thread.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(mActivity,  R.string.can_not_connect_coupon_page, Toast.LENGTH_LONG).show();
			}
		});
	}

	//刪除圖片目錄下的所有檔案
	private void deleteFiles() {
		// An existing plain file at the path is deleted without creating the directory; a missing
		// path gets mkdir, which needs the parent directory to exist.
		File fileDir = new File(mApp.getImageDir());
		if (fileDir.exists() == true) {
			if (fileDir.isDirectory() == false) {
				fileDir.delete();
			} else {
				String[] files = fileDir.list();
				for (int i = 0; i < files.length; i++) {
					File deleteFile = new File(mApp.getImageDir() + "/"
							+ files[i]);
					deleteFile.delete();
				}
			}
 
		} else {
			fileDir.mkdir();
		}

	}

	// 執行下載與文字分析等工作
	public void getCouponDataSetup() {

		QueryTask task = new QueryTask(GET_COUPON_DATA_SETUP);
		// The task reads strs[0] as the setup file and strs[1] as the extra list.
		task.execute(COUPON_DATA_SETUP, COUPON_DATA_EXTRA);

	}

	// 取得網頁資料
	public void getCouponPageData() {
		QueryTask task = new QueryTask(GET_PAGE_DATA);
		task.execute(COUPON_PAGE);

	}

	// 執行多重執行緒下載工作
	public void getCouponImages() {
	
		// 刪除所有下載的檔案
		deleteFiles();

		((KFCCouponActivity) mActivity)
				.setDownloadImageCount(mCouponFiles.size());

		// One task per URL; each task's onPostExecute notifies mListener once.
		for (int i = 0; i < mCouponFiles.size(); i++) {
			debug("getCouponImages=" + mCouponFiles.get(i));
			QueryTask task = new QueryTask(GET_COUPON_IMAGES);
			task.execute(mCouponFiles.get(i));
		}

	}

	/**
	 * Runs one of three jobs off the UI thread, chosen by mKind, and chains the next step in
	 * onPostExecute.
	 */
	private class QueryTask extends AsyncTask<String, Integer, Integer> {
		private  int mKind = 1;
		QueryTask(int kind) {
			mKind = kind;
			// The lists are replaced on the calling thread before background work starts, so a new
			// page scan never appends to earlier results.
			if (mKind == GET_PAGE_DATA) {
				mCouponFiles = new ArrayList<String>();
				mCouponFilesName = new ArrayList<String>();
				mCouponLimitTimes = new ArrayList<String>();
			}
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Integer doInBackground(String... strs) {
			// Returning null still lets onPostExecute run for this kind.
			if (strs.length < 1)
				return null;
			switch (mKind) {
			case GET_COUPON_DATA_SETUP:
				// 網頁標記的下載網址
				debug("GET_COUPON_DATA_SETUP url = " + strs[0]);
				debug("doInBackground = GET_COUPON_DATA_SETUP");

				// 取得網頁資料
				String setupResult = httpClient(strs[0]);
				if (setupResult != null) {
					// 恢復雙引號
					setupResult = setupResult.replace("&quot;", "\"");
					// 取得標記資料
					String[] setupResultStr = setupResult.split("＜COUPON_DATA＞");
					// Length 2 needs exactly one opening tag with text after it; e.g.
					// "a＜COUPON_DATA＞b＜/COUPON_DATA＞c" gives "b". String.split drops trailing
					// empty strings, so a closing tag at the very end leaves one piece and the
					// data is ignored.
					if (setupResultStr.length == 2) {
						String[] setupResultStr2 = setupResultStr[1]
								.split("＜/COUPON_DATA＞");
						if (setupResultStr2.length == 2) {
							getCouponSetupDatas(setupResultStr2[0]);
						}
					}

				}

				// 額外資料的下載網址 , 並忽略額外資料下載失敗
				String extraResult = httpClient(strs[1]);
				
				// The extra list is fetched and parsed even when the setup fetch failed.
				if (extraResult != null) {
					String[] extraResultStr = extraResult.split("＜COUPON_EXTRA＞");
					if (extraResultStr.length == 2) {
						String[] extraResultStr2 = extraResultStr[1].split("＜/COUPON_EXTRA＞");
						if (extraResultStr2.length == 2)
							getCouponExtraDatas(extraResultStr2[0]);
					}
				}
		

				break;
			case GET_PAGE_DATA:
				debug("GET_PAGE_DATA url = " + strs[0]);

				// 取得網頁資料
				String result = httpClient(strs[0]);
				// The toast only warns; an empty non-null result still goes through the scan
				// below.
				if (result == null || result.length() < 1)
					showToast();
				debug("result=" + result);
			
				if (result != null) {

					String[] list = result.split(COUPON_SPLIT);
					StringBuilder sb = new StringBuilder();

					// list[0] is the text before the first marker and is dropped; joining the rest
					// removes every marker.
					for (int i = 1; i < list.length; i++) {
						sb.append(list[i]);
					}

					Pattern pStart = Pattern.compile(IMAGE_START);
					Pattern pEnd = Pattern.compile(IMAGE_END);

					Pattern pLimitStart = Pattern.compile(COUPON_LIMIT_TIME_START);
					Pattern pLimitEnd = Pattern.compile(COUPON_LIMIT_TIME_END);

					Matcher mStart = pStart.matcher(sb);
					// The image and limit-time matchers advance independently: each file name
					// found consumes the next limit-time match, so the n-th name pairs with the
					// n-th limit time.
					Matcher mLimitTimeStart = pLimitStart.matcher(sb);

					String couponText = sb.toString();

					// 找不到新的使用期限時沿用前一個值
					String limitTime = null;

					while (mStart.find()) {

						// The window starts right after the marker and ends IMAGE_LENGTH
						// characters after the marker's start.
						String imageText = couponText.substring(mStart.start()
								+ IMAGE_START.length(), mStart.start()
								+ IMAGE_LENGTH);

						Matcher mEnd = pEnd.matcher(imageText);

						// Every IMAGE_END match in the window yields a candidate name from the
						// window start up to that match.
						while (mEnd.find()) {

							String fileUrl = imageText.substring(0, mEnd.start());

							if (mLimitTimeStart.find()) {
								String limitText = couponText
										.substring(
												mLimitTimeStart.start()
														+ COUPON_LIMIT_TIME_START
																.length(),
												mLimitTimeStart.start()
														+ LIMIT_TIME_LENGTH);

								Matcher mLimitTimeEnd = pLimitEnd
										.matcher(limitText);

								while (mLimitTimeEnd.find()) {

									limitTime = limitText.substring(0,
											mLimitTimeEnd.start());

									// For text "A-B" only "B" is kept; with no hyphen or with
									// several, the whole text is kept.
									String[] limitTimes = limitTime.split("\\-");

									if (limitTimes.length == 2) {
										limitTime = limitTimes[1];
									}
								}
							}

							try {
								// URLEncoder writes spaces as "+", which are turned into %20; e.g.
								// "a b" becomes "a%20b.jpg".
								fileUrl = URLEncoder.encode(fileUrl, "UTF-8");
								fileUrl = fileUrl.replace("+", "%20");
								fileUrl = fileUrl + IMAGE_END;
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							// Names are compared after encoding, so a repeated image adds nothing
							// to any of the three lists.
							if (mCouponFilesName.contains(fileUrl) == false) {
								// 儲存圖片檔案名稱
								mCouponFilesName.add(fileUrl);
								// 儲存圖片URL
								mCouponFiles.add(COUPON_IMAGE_URL + fileUrl);
								// 儲存使用期限字串
								mCouponLimitTimes.add(limitTime);
								debug("fileUrl = " + fileUrl + "   limitTime = "
										+ limitTime);
							}

						}

					}

				}
				
				// 處理使用者額外圖片資料
				
				
				if (mCouponExtraFilesName.size() > 0) {
					String file = mCouponExtraFilesName.get(0);
			
					if (mCouponFilesName.contains(file)) {
						Log.v("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!","file = " + file + " " +mCouponFilesName.size());
					} else {
						Log.v("00000000000000000000000000","file = " + file + " " +mCouponFilesName.size());
					}
				}
				
				// Extra entries are appended after the scraped ones, keeping the three lists
				// index-aligned only if the extra lists have equal lengths.
				mCouponFilesName.addAll(mCouponExtraFilesName);
				mCouponFiles.addAll(mCouponExtraFiles);
				mCouponLimitTimes.addAll(mCouponExtraLimitTimes);
			
				
				
				
				debug("mCouponFilesName = " + mCouponFilesName.size());
				debug("mCouponFiles = " + mCouponFiles.size());
				debug("mCouponLimitTimes = " + mCouponLimitTimes.size());

				break;
			case GET_COUPON_IMAGES:
			
				// 下載圖檔
				Downloader dt = new Downloader(mApp.getImageDir(), strs[0]);
				dt.setOnCallBackListener(mCoupon);
			
				dt.startDownloadFile();
				break;

			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... process) {

		}

		// 根據以下的參數取得資料
		// ＜COUPON_PAGE＞...＜/COUPON_PAGE＞
		private String getData(String type, String resultStr) {
		
			String result = null;
			// For "x＜A＞v＜/A＞y" and type A, the result is "v"; a missing or repeated tag returns
			// null so the field keeps its value, and full-width brackets become ASCII so the file
			// can carry HTML markers.
			String[] list = resultStr.split("＜" + type + "＞");
			if (list.length == 2) {
				result = list[1].split("＜/" + type + "＞")[0];
				if (list.length == 2) {
					result = result.replace("＜", "<");
					result = result.replace("＞", ">");
					return result;
				}
			}
	
			return null;
		}

		// 取得 COUPON_PAGE 標記內容
		// ＜COUPON_PAGE＞...＜/COUPON_PAGE＞
		// ＜COUPON_IMAGE_URL＞...＜/COUPON_IMAGE_URL＞
		// ＜COUPON_SPLIT＞...＜/COUPON_SPLIT＞
		// ＜COUPON_LIMIT_TIME_START＞...＜/COUPON_LIMIT_TIME_START＞
		// ＜COUPON_LIMIT_TIME_END＞...＜/COUPON_LIMIT_TIME_END＞
		// ＜IMAGE_START＞...＜/IMAGE_START＞
		// ＜IMAGE_END＞...＜/IMAGE_END＞
		// ＜IMAGE_LENGTH＞...＜/IMAGE_LENGTH＞
		// ＜LIMIT_TIME_LENGTH＞...＜/LIMIT_TIME_LENGTH＞

		private void getCouponSetupDatas(String setupResultStr) {
	
			debug("getCouponSetupDatas = " + setupResultStr);
			String str = getData("COUPON_PAGE", setupResultStr);
			if (str != null) {
				COUPON_PAGE = str;
				debug(" COUPON_PAGE = " + COUPON_PAGE);
			}
			str = getData("COUPON_IMAGE_URL", setupResultStr);
			if (str != null) {
				COUPON_IMAGE_URL = str;
				debug(" COUPON_IMAGE_URL = " + COUPON_IMAGE_URL);
			}
			str = getData("COUPON_SPLIT", setupResultStr);
			if (str != null) {
				COUPON_SPLIT = str;
				debug(" COUPON_SPLIT = " + COUPON_SPLIT);
			}
			str = getData("COUPON_LIMIT_TIME_START", setupResultStr);
			if (str != null) {
				COUPON_LIMIT_TIME_START = str;
				debug(" COUPON_LIMIT_TIME_START = " + COUPON_LIMIT_TIME_START);
			}

			str = getData("COUPON_LIMIT_TIME_END", setupResultStr);
			if (str != null) {
				COUPON_LIMIT_TIME_END = str;
				debug(" COUPON_LIMIT_TIME_END = " + COUPON_LIMIT_TIME_END);
			}

			str = getData("IMAGE_START", setupResultStr);
			if (str != null) {
				IMAGE_START = str;
				debug(" IMAGE_START = " + IMAGE_START);
			}

			str = getData("IMAGE_END", setupResultStr);
			if (str != null) {
				IMAGE_END = str;
				debug(" IMAGE_END = " + IMAGE_END);
			}

			str = getData("IMAGE_LENGTH", setupResultStr);
			if (str != null) {
				// The tag text must be a plain integer or Integer.parseInt throws.
				IMAGE_LENGTH = Integer.parseInt(str);
				debug(" IMAGE_LENGTH = " + IMAGE_LENGTH);
			}

			str = getData("LIMIT_TIME_LENGTH", setupResultStr);
			if (str != null) {
				LIMIT_TIME_LENGTH = Integer.parseInt(str);
				debug(" LIMIT_TIME_LENGTH = " + LIMIT_TIME_LENGTH);
			}

		}
		
		// 取得額外圖片資料
		private void getCouponExtraDatas(String resultStr) {
			// mCouponExtraFilesName is not cleared, so names seen in earlier calls are skipped
			// while their files and limits stay cleared.
			mCouponExtraFiles.clear();
			mCouponExtraLimitTimes.clear();
			// Both splits run over the same text and are paired by index i; piece 0 of each is the
			// text before its first tag.
			String[] limitTimes = resultStr.split("＜LIMIT＞");
			String[] imgs = resultStr.split("＜IMG＞");
			
			// With no LIMIT tag nothing is added and the two cleared lists stay empty.
			if (limitTimes.length < 2)
				return;
			
			for (int i = 0; i < limitTimes.length && i < imgs.length; i++) {
				String[] imgData = imgs[i].split("＜/IMG＞");
				if (imgData.length == 2) {
					// 已存在的圖片連同其限時資料一併略過
					if (mCouponExtraFilesName.contains(imgData[0]))
						continue;
					debug("img= " + imgData[0]);
					mCouponExtraFilesName.add(imgData[0]);
					mCouponExtraFiles.add(COUPON_EXTRA_IMAGE_URL + imgData[0]);
				}
				String[] limitTimeData = limitTimes[i].split("＜/LIMIT＞");
				if (limitTimeData.length == 2) {
					debug("limit = " + limitTimeData[0]);
					mCouponExtraLimitTimes.add(limitTimeData[0]);
				}
				
			}
			debug("mCouponExtraFilesName = " + mCouponExtraFilesName.size());
			debug("mCouponExtraFiles = " + mCouponExtraFiles.size());
			debug("mCouponExtraLimitTimes = " + mCouponExtraLimitTimes.size());
			
		}

		@Override
		protected void onPostExecute(Integer result) {
	
			switch (mKind) {
			case GET_COUPON_DATA_SETUP:
				debug("onPostExecute = GET_COUPON_DATA_SETUP");
				// Starting the page fetch only after setup finishes makes any overridden markers
				// apply to the scan.
				getCouponPageData();
				break;
			case GET_PAGE_DATA:
				// 儲存下載的檔案名稱與限制時間
				if (mCouponFiles.size() > 0) {
					Util.saveFileList(mActivity, mCouponFilesName,
							mCouponLimitTimes);
					getCouponImages();
				}
				break;
			case GET_COUPON_IMAGES:
	
				// Reports the number of URLs still in mCouponFiles; setOnCallBackListener must
				// have been called before any download finishes.
				mListener.OnCallBack(mCouponFiles.size() + "");
				break;
			}
		}

	}

	@Override
	public void setOnCallBackListener(IOnCallBackListener listener) {

		mListener = listener;
	}

	@Override
	public void OnCallBack(String type) {
		// Finished URLs are removed only while a listener is set.
		if (mListener != null) {
			for (int i = 0; i < mCouponFiles.size(); i++) {
				if (mCouponFiles.get(i).equals(type)) {
					mCouponFiles.remove(i);
				}
			}
		}
		debug("Download " + type + " finish!" + mCouponFiles.size());

	}

	@Override
	public void OnError(final String type, final String fileName) {
		Log.v("OnError  ", type + " " + fileName);
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				String msg = type;
				// Only this key is turned into a formatted message naming the file; any other type
				// is shown as its raw text.
				if (type.equals("file_is_not_exists"))
					msg = String.format(mActivity.getResources().getString(
							R.string.file_is_not_exists), fileName);

				Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
			}
		});

	}

	//  建立畫筆
	public Paint createPaint(int color, int fontSize) {

		Paint p = new Paint();
		p.setColor(color);
		p.setStrokeWidth(2);
		p.setAntiAlias(true);
		// 根據比例調整字型的大小
		p.setTextSize((int) (fontSize * mRatio));
		return p;
	}

	// 建立畫板，如果建立失敗，則調整高與寬的長度
	public Bitmap createBmp(int w, int h, int offsetY) {
		Bitmap bm = null;

		// Each failed try shrinks all three sizes by 10%, e.g. 2160x900 with offset 50 becomes
		// 1944x810 with offset 45. The sizes also shrink after a success, so the log shows 90% of
		// what was allocated; the fields keep the real values. Returns null once width or height
		// falls below 50.
		while (bm == null) {
			try {
				bm = Bitmap.createBitmap(w, h + offsetY, Bitmap.Config.RGB_565);
				mWidth = w;
				mHeight = h;
				mOffset = offsetY;
			} catch (java.lang.OutOfMemoryError outOfError) {

			}
			w = w * 90 / 100;
			h = h * 90 / 100;
			offsetY = offsetY * 90 / 100;
			if (w < 50 || h < 50)
				return null;
		}

		debug("createBmp = " + w + " " + h + " " + offsetY);
		return bm;
	}

	// 取得圖案並處理圖片大小
	public Bitmap getCouponImage() {
		File f = new File(mApp.getImageDir());
		debug("getCouponImage");
		if (f.exists() == false) {
			debug("getCouponImage = !file.exists()");
			return null;
		}
		// A cached, unrecycled bitmap is returned as is, without rereading files.
		if (mBmp == null || mBmp.isRecycled()) {
			List<String> files = Util.loadDownloadFiles(mActivity);
			List<String> limitTimes = Util.loadLimitTimes(mActivity);

			List<Bitmap> bmpList = new ArrayList<Bitmap>();

			if (files.size() >= 1) {
				for (int i = 0; i < files.size(); i++) {
					// Each saved name gets ".jpg" appended to form the local path; a failed read
					// is kept as null to preserve the index.
					bmpList.add(ImageUtil.readImagePackagePath(mApp.getImageDir() + "/" + files.get(i) + ".jpg"));
				}
			} else {
				debug("getCouponImage size = " + files.size());
				return null;
			}

			float w = mApp.getWinWidth();
			// 畫板的預設寬度是螢幕的 2 倍寬
			if (w < 1500) {
				w *= 2;
			} else {
				w *= 1.5f;
			}
			// Five columns with a cell ratio of 263:215; for w=2160, w2=432 and h≈353.2.
			float w2 = w / 5;
			float h = 215 * w2 / 263;

			float h5;

			// 取得高度
			if (files.size() % 5 == 0) {

				h5 = h * (files.size() / 5);
			} else {

				h5 = h * (files.size() / 5 + 1);
			}
			// 畫板的高度

			debug("getCouponImage : bmpW=" + w + " bmpH=" + h5 + " offsetY=50");
			mBmp = createBmp((int) w, (int) h5, 50);
			if (mBmp == null) {
				debug("getCouponImage : mBmp == null");
				return null;
			}
			// 根據屏幕的寬度比例縮放圖片
			for (int i = 0; i < bmpList.size(); i++) {
				if (bmpList.get(i) != null) {
					Bitmap bm = bmpList.get(i);

					// The larger ratio makes the image fit the cell both ways, e.g. 600x400 in
					// 432x353.2 gives 1.389 and a 432x288 result; a ratio below 1 enlarges the
					// image.
					float w3 = bm.getWidth() / w2;

					float h3 = bm.getHeight() / h;
					if (w3 > h3) {
						mRatio = w3;
					} else {
						mRatio = h3;
					}

					Bitmap scaled = Util.scaleBitmap(bm, (int) (bm.getWidth() / mRatio),
							(int) (bm.getHeight() / mRatio));

					// Replaced at the same index so position i still matches limitTimes.get(i).
					bmpList.remove(i);
					bmpList.add(i, scaled);

					if (bm.isRecycled() == false) {
						bm.recycle();
						System.gc();
					}
				}
			}

			// 在新的畫板上繪圖

			int nWidth = 0;
			int nHeight = 0;
			int nCount = 0;
			Canvas c = new Canvas(mBmp);
			c.drawColor(Color.WHITE);
			// nCount counts images in the current row; the sixth drawn image resets nWidth, moves
			// down one row and sets nCount back to 1. Null entries are skipped without taking a
			// cell.
			for (int i = 0; i < bmpList.size(); i++) {
				if (bmpList.get(i) != null) {
					// 取得圖片寬與高
					int width = bmpList.get(i).getWidth();
					int height = bmpList.get(i).getHeight();

					// 置中的偏移量
					int offsetW = 0;
					int offsetH = 0;
					// 小於指定的長與款時才調整偏移量
					if (width < w2) {

						// Centres an image smaller than its cell.
						offsetW = (int) (w2 - width) / 2;
					}
					// 小於指定的長與款時才調整偏移量
					if (height < h) {

						offsetH = (int) (h - height) / 2;

					}
					// 根據所在的位置調整

					if (nCount < 5) {

						c.drawBitmap(bmpList.get(i), nWidth + offsetW,
								mOffset + nHeight + offsetH, null);
						if (limitTimes.size() >= i + 1) {

							// The limit text sits at the cell's bottom-left corner.
							drawLimitTimeText(c, limitTimes.get(i), nWidth,
									mOffset + nHeight + (int) h);
						}

						nWidth += w2;

						// 換行調整的高度
					} else {
						nWidth = 0;
						nHeight += h;
						c.drawBitmap(bmpList.get(i), nWidth + offsetW, mOffset
								+ nHeight + offsetH, null);
						if (limitTimes.size() >= i + 1) {
							drawLimitTimeText(c, limitTimes.get(i), nWidth,
									mOffset + nHeight + (int) h);
						}
						nWidth += w2;
						nCount = 0;
					}
					nCount++;

				}

			}

			// 左上角 50 的位置繪出版權資訊
			Paint p = createPaint(Color.WHITE, 20);

			// Paints the top band white under the title text; p uses a font size scaled by mRatio.
			c.drawRect(0, 0, w, mOffset, p);

			Paint p2 = createPaint(Color.BLUE, 20);
			c.drawText(
					"KFC Coupon by   Example Works   http://www.coupon-maker.example",
					20, 30, p2);

			// 回收記憶體
			releaseImages(bmpList);

		}

		// The cached bitmap is shared with every caller until it is recycled.
		return mBmp;
	}

	private void drawLimitTimeText(Canvas canvas, String limitTime, int width,
			int height) {

		Paint p3 = createPaint(Color.BLUE, 15);
		// Insets the text by one pixel from the cell's corner.
		int x = width + 1;
		int y = height - 1;
		canvas.drawText(limitTime, x, y, p3);

	}

	// 回收記憶體
	private void releaseImages(List<Bitmap> list) {
		// Empties the list while recycling each non-null bitmap.
		while (list.size() > 0) {
			Bitmap bm = list.get(0);
			list.remove(0);
			if (bm != null) {
				if (bm.isRecycled() == false) {
					bm.recycle();
				}
			}
			System.gc();
		}
	}


}
