/*
 * Runs a cross-promotion dialog as a five-state cycle driven by timers, HTTP callbacks and WebView
 * page events, all sharing static fields. REQUEST posts the device id and app key to the current
 * base URL, and a good reply stores and persists a page id and download URL. RESPONE reports that
 * page id, LOADING loads the page into the dialog's WebView, WAITING holds until display() shows
 * it, and DISPLAY wraps back to REQUEST. HTTP failures rotate among three base URLs and restart at
 * REQUEST, while a failed page rotates and reloads. start() must run first, since it creates the
 * dialog and base URLs every later step uses.
 */
package com.seltenix.tool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.seltenix.app.SelteNixActivity;
import com.seltenix.lib.R;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled") public class SelteNixPublisher {
	
	private static final String TAG = SelteNixPublisher.class.getSimpleName();
	
	/**
	 * Read once when the class is initialised, as is sUserId below, which is sent as "userid" with
	 * every post.
	 */
	private static Activity sActivity = Cocos2dxHelper.getActivity();
	
	private static PrivateDialog sDialog;
	
	private static String sAppKey;
	
	private static String sUserId = SelteNixActivity.getOpenUDID();
	
	private static AsyncHttpClient sHttpClient = new AsyncHttpClient();
	
	/**
	 * Base URL for every post and page load; changeUrl() cycles it among the three defaults.
	 */
	private static String sCurrentUrl;
	
	private static String sDefaultUrl0;

	private static String sDefaultUrl1;
	
	private static String sDefaultUrl2;

	/**
	 * Starts at LOADING so that start() can load a page persisted by an earlier run before sending
	 * any request.
	 */
	private static int sWebViewState = SelteNixPublisher.STATE_LOADING;
	
	/**
	 * Modulus used by enterNextState(); it must equal the number of STATE_ constants below.
	 */
	private static final int TOTAL_STATE_COUNT = 5;
	
	private static final int STATE_REQUEST = 0;
	private static final int STATE_RESPONE = 1;
	private static final int STATE_LOADING = 2;
	private static final int STATE_WAITING = 3;
	private static final int STATE_DISPLAY = 4;
	
	/**
	 * Newest page id and download URL from the server; onRequest() persists them, so a later
	 * launch can load them at once.
	 */
	private static String sLoadPageId0 = Cocos2dxHelper.getStringForKey("LoadPageId", null);
	/**
	 * The *1 pair is what startLoading() last put into the WebView, so display and click reports
	 * name the page on screen even after a newer reply replaces the *0 pair.
	 */
	private static String sLoadPageId1 = null;
	
	private static String sDownloadUrl0 = Cocos2dxHelper.getStringForKey("DownloadUrl", null);
	private static String sDownloadUrl1 = null;
	
	/**
	 * Set instead of advancing while the dialog is showing, so a new page is not loaded under the
	 * user; Close clears it and advances one state.
	 */
	private static boolean sStateMachinePaused = false;
	
	/**
	 * Start Publisher
	 */
	public static void start(){
		// Without the SELTENIX_APPKEY meta value nothing is set up and the machine never starts.
		sAppKey = Cocos2dxHelper.getMetaValue("SELTENIX_APPKEY");
		if (sAppKey != null) {
			sDefaultUrl0 = sActivity.getString(R.string.seltenix_publisher_url0);
			sDefaultUrl1 = sActivity.getString(R.string.seltenix_publisher_url1);
			sDefaultUrl2 = sActivity.getString(R.string.seltenix_publisher_url2);
			sCurrentUrl = sDefaultUrl0;
			sDialog = new PrivateDialog.Builder(sActivity)
            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// resumeStateMachine() advances only if a step paused while the dialog was
                	// open.
                	resumeStateMachine();
                    dialog.dismiss();
                }
            })
            .setNegativeButton("Go", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// Go opens the download URL of the page on screen and reports the click, but
                	// leaves the dialog open.
                	SelteNixWebView.openLocalBrowser(sDownloadUrl1);
                	sendClicked();
                }
            })
            .create();
			// Together with the empty onBackPressed(), this leaves the Close button as the way to
			// dismiss the dialog.
			sDialog.setCanceledOnTouchOutside(false);
			WebView webview = sDialog.getWebView();
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			// Colour 0 is fully transparent.
			webview.setBackgroundColor(0);
			webview.setHorizontalScrollBarEnabled(false);
        	webview.setVerticalScrollBarEnabled(false);
        	webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			webview.setWebViewClient(new PrivateWebViewClient());
			
			// With a persisted page, the WebView loads it and display() is tried after 2 s;
			// without one, setting DISPLAY and advancing wraps (4 + 1) % 5 to REQUEST.
			if (startLoading() == false) {
				sWebViewState = STATE_DISPLAY;
				enterNextState();
			} else {
				new Handler().postDelayed(new Runnable(){
					public void run() {
						SelteNixPublisher.display();
					}
				}, 2000);
			}
		}
	}
	
	/**
	 * STATE_REQUEST
	 */
	private static void sendRequest() {
		// new Handler() binds to the calling thread's Looper. The post waits 5 s and is dropped if
		// the state has moved on meanwhile; its reply goes to PrivateAsyncHttpResponseHandler, the
		// only handler that drives the machine.
		new Handler().postDelayed(new Runnable(){
			public void run() {
				if (sWebViewState == STATE_REQUEST) {
					Log.v(TAG, "sendRequest userid:[" + sUserId + "] appkey:[" + sAppKey + "]");
					RequestParams params = new RequestParams();
					params.put("userid", sUserId);
					params.put("appkey", sAppKey);
					sHttpClient.post(sCurrentUrl + "publish/request.rpy", params, new PrivateAsyncHttpResponseHandler());
				}
			}
		}, 5000);
    }
	
	/**
	 * STATE_RESPONE
	 */
	private static void sendRespone() {
		new Handler().postDelayed(new Runnable(){
			public void run() {
				if (STATE_RESPONE == sWebViewState) {
					Log.v(TAG, "sendRespone userid:[" + sUserId + "] appkey:[" + sAppKey + "] pageid:[" + sLoadPageId0 + "]");
					RequestParams params = new RequestParams();
					params.put("userid", sUserId);
					params.put("appkey", sAppKey);
					params.put("pageid", sLoadPageId0);
					// A plain handler receives this reply, so it does not advance the machine; the
					// step below does.
					sHttpClient.post(sCurrentUrl + "publish/respone.rpy", params, new AsyncHttpResponseHandler());
					
					// While the dialog is up, pause rather than load the new page under it; Close
					// later advances to LOADING.
					if (true == sDialog.isShowing()) {
						pauseStateMachine();
					} else {
						enterNextState();
					}
				}
			}
		}, 5000);
	}
	
	/**
	 * Reports a click on the page last loaded; called from Go and from a link to the download URL
	 * inside the page. The reply is not handled.
	 */
	private static void sendClicked() {
		Log.v(TAG, "sendClicked userid:[" + sUserId + "] appkey:[" + sAppKey + "] pageid:[" + sLoadPageId1 + "]");
		RequestParams params = new RequestParams();
		params.put("userid", sUserId);
		params.put("appkey", sAppKey);
		params.put("pageid", sLoadPageId1);
		sHttpClient.post(sCurrentUrl + "publish/clicked.rpy", params, new AsyncHttpResponseHandler());
	}
	
	/**
	 * STATE_DISPLAY
	 */
	private static void sendDisplay() {
		// Reports that the dialog was shown for the loaded page; the reply is not handled.
		Log.v(TAG, "sendDisplay userid:[" + sUserId + "] appkey:[" + sAppKey + "] pageid:[" + sLoadPageId1 + "]");
		RequestParams params = new RequestParams();
		params.put("userid", sUserId);
		params.put("appkey", sAppKey);
		params.put("pageid", sLoadPageId1);
		sHttpClient.post(sCurrentUrl + "publish/display.rpy", params, new AsyncHttpResponseHandler());
	}
	
	/**
	 * STATE_LOADING
	 */
	private static boolean startLoading() {
		// Returns false and does nothing unless the state is LOADING and both a page id and
		// download URL are known. On success it fixes the *1 pair to the page being loaded; the
		// state stays LOADING until onPageFinished() advances it.
		boolean ret = false;
		if (STATE_LOADING == sWebViewState && sLoadPageId0 != null && sDownloadUrl0 != null) {
			sLoadPageId1 = sLoadPageId0;
			sDownloadUrl1 = sDownloadUrl0;
			Log.v(TAG, "[startLoading] LoadingUrl : " + sLoadPageId0);
			sDialog.getWebView().loadUrl(sCurrentUrl + "apps/" + sLoadPageId0);
			ret = true;
		}
		return ret;
	}
	
	public static void display() {
		// Acts only in WAITING, reached after onPageFinished() leaves LOADING; in any other state
		// the call is dropped. Showing sets DISPLAY and advancing wraps to REQUEST, so the next
		// fetch starts while the dialog is open.
		if (STATE_WAITING == sWebViewState) {
			sActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Checked again on the UI thread so that two queued calls show the dialog and
					// report the display only once: the first moves the state on from WAITING.
					if (STATE_WAITING == sWebViewState) {
						sWebViewState = STATE_DISPLAY;
						sDialog.show();
						sendDisplay();
						enterNextState();
					}
				}
			});
		}
	}
	
	private static void enterNextState() {
		// From DISPLAY (4), (4 + 1) % 5 = 0 gives REQUEST. Callers set a state and call this to
		// run the state after it, so setting DISPLAY means go to REQUEST and setting RESPONE means
		// go to LOADING.
		sWebViewState = (sWebViewState + 1) % TOTAL_STATE_COUNT;
		Log.v(TAG, "[enterNextState] : " + sWebViewState);
		switch (sWebViewState) {
		case STATE_REQUEST:
			sendRequest();
			break;
		case STATE_RESPONE:
			sendRespone();
			break;
		case STATE_LOADING:
			startLoading();
			break;
		// WAITING and DISPLAY start no work here.
		case STATE_WAITING:
			break;
		case STATE_DISPLAY:
			break;
		default:
			break;
		}
	}
	
	private static void onRequest(JSONObject json) throws JSONException {
		// A non-zero result retries from REQUEST after another 5 s on the same base URL. Zero
		// stores and persists the new pair, then RESPONE reports it. A missing key throws to the
		// caller, which also restarts at REQUEST.
		int result = json.getInt("result");
		if (result != 0) {
			sWebViewState = STATE_DISPLAY;
			enterNextState();
			return;
		} else {
			sLoadPageId0 = json.getString("pageid");
			sDownloadUrl0 = json.getString("url");
		
			Cocos2dxHelper.setStringForKey("LoadPageId", sLoadPageId0);
			Cocos2dxHelper.setStringForKey("DownloadUrl", sDownloadUrl0);
		
			enterNextState();
		}
	}

	private static void onRespone(JSONObject json) throws JSONException {
		// A non-zero result sets REQUEST and advances to RESPONE, which re-posts the report for
		// sLoadPageId0. On zero it advances one state from wherever it is, or pauses while the
		// dialog shows.
		if (json.getInt("result") != 0) {
			sWebViewState = STATE_REQUEST;
			enterNextState();
		} else {
			if (true == sDialog.isShowing()) {
				pauseStateMachine();
			} else {
				enterNextState();
			}
		}
	}
	
	private static void pauseStateMachine() {
		sStateMachinePaused = true;
	}
	
	private static void resumeStateMachine() {
		Log.v(TAG, "[resumeStateMachine] sStateMachinePaused : " + sStateMachinePaused);
		// Close on a dialog that no step paused leaves the state alone.
		if (true == sStateMachinePaused) {
			sStateMachinePaused = false;
			enterNextState();
		}
	}
	
	private static void changeUrl() {
		// Cycles url0 to url1 to url2 and back; any value equal to neither of the first two, url2
		// included, resets to url0.
		if (true == sCurrentUrl.equals(sDefaultUrl0)) {
			sCurrentUrl = sDefaultUrl1;
		} else if (true == sCurrentUrl.equals(sDefaultUrl1)) {
			sCurrentUrl = sDefaultUrl2;
		} else {
			sCurrentUrl = sDefaultUrl0;
		}
	}
	
	private static class PrivateDialog extends Dialog {
        public PrivateDialog(Context context, int theme) {
            super(context, theme);
        }
        
        public PrivateDialog(Context context) {
            super(context);
        }

        public WebView getWebView() {
            // Looked up through the window, so it finds the view only after create() has set the
            // layout.
            return getWindow().findViewById(R.id.seltenix_publisher_webview);
        }

        /**
         * Swallows the back key, so it cannot dismiss the dialog.
         */
        @Override
        public void onBackPressed() {

        }

        public static class Builder {
            private Context context;
            private String positiveButtonText;
            private OnClickListener positiveButtonClickListener;
            private String negativeButtonText;
            private OnClickListener negativeButtonClickListener;

            public Builder(Context context) {
                this.context = context;
            }

            public Builder setPositiveButton(String positiveButtonText, OnClickListener listener) {
                this.positiveButtonText = positiveButtonText;
                this.positiveButtonClickListener = listener;
                return this;
            }

            public Builder setNegativeButton(String negativeButtonText, OnClickListener listener) {
                this.negativeButtonText = negativeButtonText;
                this.negativeButtonClickListener = listener;
                return this;
            }

            public PrivateDialog create() {
                // The inflated layout must contain the WebView and both button ids used below.
                final PrivateDialog dialog = new PrivateDialog(context, R.style.dialog_style);
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.seltenix_publisher, null);
                dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                Button buttonPositive = layout.findViewById(R.id.seltenix_publisher_close);
                // A null text hides the button; a text without a listener shows a button that does
                // nothing. The wrapper passes the dialog and BUTTON_POSITIVE, as a DialogInterface
                // listener expects.
                if (positiveButtonText != null) {
                	buttonPositive.setText(positiveButtonText);
                    if (positiveButtonClickListener != null) {
                    	buttonPositive.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                            }
                        });
                    }
                } else {
                	buttonPositive.setVisibility(View.GONE);
                }
                Button buttonNegative = layout.findViewById(R.id.seltenix_publisher_open);
                if (negativeButtonText != null) {
                	buttonNegative.setText(negativeButtonText);
                    if (negativeButtonClickListener != null) {
                    	buttonNegative.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                            	negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                            }
                        });
                    }
                } else {
                	buttonNegative.setVisibility(View.GONE);
                }
                dialog.setContentView(layout);
                return dialog;
            }
        }
	}
	
	/**
	 * Used only for request.rpy posts, so it is the one path by which server replies move the
	 * machine.
	 */
	private static class PrivateAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(String response) {
			Log.v(TAG, "PrivateAsyncHttpResponseHandler onSuccess response :" + response);
			try {
				// Dispatches on the first element of the "tag" array. Other tags are ignored. A
				// JSON error is logged and, like a non-zero result, asks again 5 s later.
				JSONObject json = new JSONObject(response);
				JSONArray array = json.getJSONArray("tag");
				String tag = array.getString(0);
				if (true == tag.equals("request")) {
					SelteNixPublisher.onRequest(json);
				} else if (true == tag.equals("respone")) {
					SelteNixPublisher.onRespone(json);
				}
			} catch (JSONException e) {
				Log.e(TAG, "PrivateAsyncHttpResponseHandler onSuccess JSONException");
				e.printStackTrace();
				sWebViewState = STATE_DISPLAY;
				enterNextState();
			}
		}
		
		@Override
		public void onFailure(int statusCode, Throwable error,String content) {
			// A status of zero or more rotates to the next base URL and retries from REQUEST after
			// 5 s; a negative status changes nothing.
			if (statusCode >= 0) {
				Log.v(TAG, "PrivateAsyncHttpResponseHandler onFailure statusCode : [" + statusCode + "] Url : " + sCurrentUrl);
				changeUrl();
				sWebViewState = STATE_DISPLAY;
				enterNextState();
			}
		}
	}
	
	private static class PrivateWebViewClient extends WebViewClient {
		private boolean isProcessed;
		private boolean isReceivedError;
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load pages from any of the three base URLs and
			// clears the error flag. Any other URL goes to the external browser while the WebView
			// stays put, with a click reported first when it is the current download URL.
			boolean ret = true;
			Log.v(TAG, "shouldOverrideUrlLoading " + url);
			if (true == url.contains(sDefaultUrl0) || true == url.contains(sDefaultUrl1) || url.contains(sDefaultUrl2)) {
				isReceivedError = false;
				ret = false;
			} else {
				if (true == url.equals(sDownloadUrl1)) {
					sendClicked();
				}
				SelteNixWebView.openLocalBrowser(url);
			}
			return ret;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.v(TAG, "[onPageStarted] " + url);
			isProcessed = false;
			isReceivedError = false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.v(TAG, "[onPageFinished] " + url + " isReceivedError : " + isReceivedError );
			// Only a load that LOADING started moves the machine. A redirect, an extra finish or a
			// link followed inside the page in any other state leaves it where it is.
			if (STATE_LOADING != sWebViewState) {
				return;
			}
			// isProcessed and isReceivedError are cleared in onPageStarted, so a failed page switches
			// the base URL once per load attempt. Setting RESPONE then advancing reaches LOADING,
			// which retries the same page on the next base URL.
			if (isReceivedError == true) {
				if (true != isProcessed) {
					Log.v(TAG, "[isProcessed]");
					isProcessed = true;
					SelteNixPublisher.changeUrl();
					sWebViewState = STATE_RESPONE;
					enterNextState();
				}
			} else {
				// Success moves LOADING to WAITING, where display() can show the page.
				enterNextState();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Log.v(TAG, "onReceivedError " + failingUrl + "errorCode[" + errorCode + "] description : " + description);
			// Only negative codes, the WebViewClient ERROR_* constants, mark the load as failed
			// for onPageFinished().
			if (errorCode < 0) {
				isReceivedError = true;
			}
		}
	}

}
