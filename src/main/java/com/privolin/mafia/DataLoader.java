/*
 * Loads an XML document from the game server in a background task and hands the outcome to a
 * listener as one of the RESULT codes. A caller builds it with an address and optional form
 * fields, may set a listener, a delay and a progress dialog, and then calls start. With no
 * network, start offers a retry dialog instead. Otherwise the task sends a GET when there are no
 * fields and a POST when there are, adds the markup type and session id, and parses the reply.
 * onPostExecute then shows any toast, calls the listener and closes the dialog. stop cancels the
 * running call and marks the loader so the result reads as canceled.
 */
package com.privolin.mafia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class DataLoader {

	public static final int RESULT_OK = 0;
	public static final int RESULT_NO_INTERNET = 1;
	public static final int RESULT_BAD_ANSWER = 2;
	public static final int RESULT_CANCELED = 3;
	public static final int RESULT_EMPTY_DOCUMENT = 4;
	public static final int RESULT_ERROR = 5;

	private final int TIMEOUT = 30 * 1000;

	private OnFinishListener mOnFinishListener;
	private Context mContext;
	private String mAddress;
	private HashMap<String, String> mPost;
	private ProgressDialog progressDialog;
	/**
	 * stop writes this on the UI thread and the background thread reads it, hence volatile. Once
	 * it is set, a later parse or failure is reported as RESULT_CANCELED.
	 */
	private volatile boolean isStopped = false;
	private long delay = 0;
	private volatile Call mCall;

	/**
	 * Shared by every loader in the process and built by the first init call that finds it empty.
	 */
	private static String USER_AGENT;

	DataLoader(Context context, String address) {
		mContext = context;
		mAddress = address;
		mPost = new HashMap<>();
		init();
	}

	DataLoader(Context context, String address, HashMap<String, String> post) {
		mContext = context;
		mAddress = address;
		mPost = post;
		init();
	}

	public static String getUserAgent() {
		return USER_AGENT;
	}

	private void init() {
		if (TextUtils.isEmpty(USER_AGENT)) {
			USER_AGENT = "Mafia Game Client " + Utils.getVersionName(mContext)
					+ " (Android " + Build.VERSION.RELEASE + " ("
					+ Build.VERSION.SDK_INT + ");" + Build.MODEL + ";"
					+ Build.MANUFACTURER + ";" + Build.PRODUCT + ";"
					+ Utils.getDeviceId() + ")";
		}
	}

	public void showProgress() {
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setMessage(mContext.getString(R.string.wait));
		// Cancelling the dialog, for example with back, calls stop, so a load that is still
		// running reports RESULT_CANCELED instead of a document.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				stop();
			}
		});
		progressDialog.show();
	}

	public void setOnFinishListener(OnFinishListener onFinishListener) {
		mOnFinishListener = onFinishListener;
	}

	public void stop() {
		// Cancels a call only if one exists and is not already cancelled. The flag is set even
		// before any call exists, so a later result still reads as canceled.
		if (mCall != null && !mCall.isCanceled()) {
			mCall.cancel();
		}
		isStopped = true;
	}

	@SuppressLint("NewApi")
	public void start() {
		if (isInternetAvailable()) {

			AsyncTask<Void, Void, Result> task = new AsyncTask<Void, Void, DataLoader.Result>() {

				@Override
				protected Result doInBackground(Void... params) {
					Log.d("Mafia", "doInBackground");
					Result result = new Result();
					// The optional delay from setDelay runs on the background thread before the
					// request; an interrupt only cuts it short.
					if (delay > 0)
						try {
							Thread.sleep(delay);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					try {
						String address = mAddress;

						String sid = ((MyApplication) mContext
								.getApplicationContext()).getSID();

						if (mPost.isEmpty()) {
							Log.d("Mafia", "Method: GET");
							// A separator is added only when needed: x.php becomes
							// x.php?setMarkupType=xml, x.php?a=1 becomes
							// x.php?a=1&setMarkupType=xml, and an address ending in ? or & is used
							// as it is.
							if (!address.endsWith("?")
									&& !address.endsWith("&")) {
								if (address.contains("?")) {
									address += "&";
								} else {
									address += "?";
								}
							}
							address += "setMarkupType=xml";
							if (!TextUtils.isEmpty(sid)) {
								address += "&PHPSESSID=" + sid;
							}
						}

						OkHttpClient client = new OkHttpClient();

						Request.Builder requestBuilder = new Request.Builder();
						requestBuilder.addHeader("User-Agent", USER_AGENT);
						requestBuilder.url(address);

						if (!mPost.isEmpty()) {
							final FormBody.Builder formBodyBuilder = new FormBody.Builder();
							for (Map.Entry<String, String> entry : mPost
									.entrySet()) {
								formBodyBuilder
										.add(entry.getKey(), entry.getValue());
							}
							// A POST sends the same markup type and session id as form fields
							// instead of query parameters.
							formBodyBuilder.add("setMarkupType", "xml");
							if (!TextUtils.isEmpty(sid)) {
								formBodyBuilder.add("PHPSESSID", sid);
							}

							requestBuilder.post(formBodyBuilder.build());
						}

						// The call is kept in a field so that stop, on the UI thread, can cancel
						// this blocking execute, which then throws into the catch below.
						mCall = client.newCall(requestBuilder.build());
						Response response = mCall.execute();

						// The session id is kept out of the log
						Log.d("Mafia", mAddress);

						// A status outside 200–299 gives RESULT_BAD_ANSWER and a toast carrying
						// the code, for example 500.
						if (!response.isSuccessful()) {
							int statusCode = response.code();
							Log.d("Mafia", "Status code: " + statusCode);
							result.toast = String.format(mContext.getString(R.string.server_error), statusCode);
							result.result = RESULT_BAD_ANSWER;
							response.close();
						} else {
							final String xmlString = response.body().string();

							DocumentBuilderFactory factory = DocumentBuilderFactory
									.newInstance();
							factory.setExpandEntityReferences(false);
							DocumentBuilder db = factory.newDocumentBuilder();
							InputSource inStream = new InputSource();
							inStream.setCharacterStream(new StringReader(
									xmlString));
							Document document = db.parse(inStream);

							// The stop flag is checked after parsing, so a reply that arrives
							// after stop is still dropped.
							if (isStopped) {
								result.result = RESULT_CANCELED;
							} else if (document == null) {
								result.result = RESULT_EMPTY_DOCUMENT;
							} else {
								result.result = RESULT_OK;
								result.document = document;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception, including the one caused by cancelling the call, becomes
						// RESULT_CANCELED if stop was called, and otherwise RESULT_ERROR with a
						// generic toast.
						if (isStopped) {
							result.result = RESULT_CANCELED;
						} else {
							result.result = RESULT_ERROR;
							result.toast = mContext.getString(R.string.error_query);
						}
					}
					return result;
				}

				@Override
				protected void onPostExecute(Result result) {
					super.onPostExecute(result);
					if (!TextUtils.isEmpty(result.toast)) {
						Toast.makeText(mContext, result.toast,
								Toast.LENGTH_SHORT).show();
					}
					// Runs on the UI thread, and the listener is called before the dialog is
					// dismissed.
					if (mOnFinishListener != null) {
						mOnFinishListener.onFinish(result.result,
								result.document);
					}
					// An IllegalArgumentException from dismissing the dialog is caught and only
					// logged.
					try {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}

			};

			// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
			// executor lets several loads run in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						(Void[]) null);
			} else {
				task.execute((Void[]) null);
			}
		} else {
			try {
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setMessage(R.string.internet_not_available);
				alert.setTitle(R.string.app_name);
				alert.setPositiveButton(R.string.retry,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								start();
							}
						});
				alert.setNegativeButton(R.string.quit,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Choosing quit reports RESULT_NO_INTERNET with a null document.
								if (mOnFinishListener != null)
									mOnFinishListener.onFinish(RESULT_NO_INTERNET, null);
							}
						});
				alert.show();
			} catch (NullPointerException e) {
				try {
					Toast.makeText(MyApplication.getContext(), R.string.internet_connection_error,
							Toast.LENGTH_SHORT).show();
				} catch (RuntimeException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	private boolean isInternetAvailable() {
		try {
			ConnectivityManager cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null && cm.getActiveNetworkInfo() != null &&
					cm.getActiveNetworkInfo().isAvailable() &&
					cm.getActiveNetworkInfo().isConnected()) {
				return true;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setDelay(int ms) {
		delay = ms;
	}

	public interface OnFinishListener {
		void onFinish(int result, Document document);
	}

	private class Result {
		int result;
		Document document;
		String toast;
	}
}
