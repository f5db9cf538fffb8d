/*
 * Runs a polling state machine on a Handler that fetches, confirms, preloads and then shows a web
 * page in a modal dialog. init reads the app key and any stored URLs, builds the dialog and tick
 * Runnable, and picks the starting state; ticks begin once onResume posts the Runnable, and each
 * tick reposts itself after 3 s. Each tick dispatches on sPushState, and the async HTTP callbacks
 * and WebView callbacks advance that state for the next tick. Shows of the dialog and clicks on
 * the page are each reported to the server and retried every 5 s until it answers with result 0.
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

import java.util.Random;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class SelteNixAdPush {

	private static final String TAG = SelteNixAdPush.class.getSimpleName();
	private static final int PUSH_STATE_UNKNOWN = 0;
	private static final int PUSH_STATE_REPLACE = 1;
	private static final int PUSH_STATE_REQUEST  = 2;
	private static final int PUSH_STATE_RESPONE  = 3;
	private static final int PUSH_STATE_LOADING  = 4;
	private static final int PUSH_STATE_DISPLAY  = 5;
	private static final int PUSH_STATE_WAITING  = 6;
	private static final int TOTAL_PUSH_STATE_COUNT  = 7;

	/**
	 * Starts at REQUEST; init changes it to REPLACE when no push URL is stored, or to LOADING when
	 * a page is stored.
	 */
	private static int sPushState = PUSH_STATE_REQUEST;
	/**
	 * State dispatched on the previous tick, compared with the current one to spot states that did
	 * not advance.
	 */
	private static int sLastState = PUSH_STATE_UNKNOWN;
	/**
	 * Captured once, when the class is initialized, so later changes of the helper's activity are
	 * not seen here.
	 */
	private static Activity sActivity = Cocos2dxHelper.getActivity();
	/**
	 * Created when the class is initialized, so it binds to that thread's Looper; every tick and
	 * every retry runs there.
	 */
	private static Handler sBackstage = new Handler();
	private static long sDelayMillis = 3000;
	private static PrivateDialog sDialog;
	private static Runnable sPushStateMachine;
	private static String sAppKey;
	private static String sPageId;
	private static String sUserId;
	private static String sPushUrl;
	private static String sLoadUrl;
	private static String sLinkUrl;
	/**
	 * Set only when init restores a stored page, so that page's first successful load shows the
	 * dialog without waiting for display().
	 */
	private static boolean sImmediateDisplay = false;
	private static AsyncHttpClient sHttpClient = new AsyncHttpClient();
	/**
	 * notifyChangeUrl picks one of these at random, and the body of its reply becomes the base
	 * push URL.
	 */
	private static String[] sReplaceUrls = {
		"http://alpha.adpush.example:8001/adpush/replace",
		"http://beta.adpush.example:8001/adpush/replace",
		"http://gamma.adpush.example:8001/adpush/replace"
	};

	/**
	 * Dialog that holds the page WebView and two buttons; the back key is ignored, so only the
	 * buttons' listeners can dismiss it.
	 */
	private static class PrivateDialog extends Dialog {

		public PrivateDialog(Context context, int theme) {
			super(context, theme);
		}

		public PrivateDialog(Context context) {
			super(context);
		}

		public WebView getWebView() {
			// Valid only after the layout has been set as content, which create() does before it
			// returns.
			return getWindow().findViewById(R.id.seltenix_publisher_webview);
		}

		@Override
		public void onBackPressed() {
			// prohibit click back key of phone
		}

		/**
		 * A button whose text stays null is hidden with GONE; a button that has text but no
		 * listener is shown but does nothing.
		 */
		public static class Builder {
			private Context context;
			private String positiveButtonText;
			private String negativeButtonText;
			private OnClickListener positiveButtonClickListener;
			private OnClickListener negativeButtonClickListener;

			public Builder(Context context) {
				this.context = context;
			}

			public Builder setPositiveButton(String text, OnClickListener listener) {
				positiveButtonText = text;
				positiveButtonClickListener = listener;
				return this;
			}

			public Builder setNegativeButton(String text, OnClickListener listener) {
				negativeButtonText = text;
				negativeButtonClickListener = listener;
				return this;
			}

			@SuppressLint("SetJavaScriptEnabled")
			public PrivateDialog create() {
				final PrivateDialog dialog = new PrivateDialog(context, R.style.dialog_style);
				LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.seltenix_publisher, null);
				dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

				// The close view is the positive button and the open view is the negative one;
				// doInBackground labels them "Close" and "Go".
				Button positiveButton = layout.findViewById(R.id.seltenix_publisher_close);
				if (positiveButtonText != null) {
					positiveButton.setText(positiveButtonText);
					if (positiveButtonClickListener != null) {
						positiveButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
							}
						});
					}
				} else {
					positiveButton.setVisibility(View.GONE);
				}

				Button negativeButton = layout.findViewById(R.id.seltenix_publisher_open);
				if (negativeButtonText != null) {
					negativeButton.setText(negativeButtonText);
					if (negativeButtonClickListener != null) {
						negativeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
							}
						});
					}
				} else {
					negativeButton.setVisibility(View.GONE);
				}

				dialog.setContentView(layout);
				// Touches outside the dialog do not cancel it, so the buttons are the only way
				// out.
				dialog.setCanceledOnTouchOutside(false);
				WebView webview = dialog.getWebView();
				webview.getSettings().setJavaScriptEnabled(true);
				// LOAD_CACHE_ELSE_NETWORK uses any cached copy even if it has expired, and goes to
				// the network only when nothing is cached.
				webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
				// A transparent background lets the dialog theme show through where the page draws
				// nothing.
				webview.setBackgroundColor(0);
				webview.setHorizontalScrollBarEnabled(false);
				webview.setVerticalScrollBarEnabled(false);
				webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				return dialog;
			}
		}
	}

	/**
	 * Without SELTENIX_APPKEY nothing is built, sPushStateMachine stays null, and onResume and
	 * onPause then do nothing.
	 */
	public static void init() {
		sAppKey = Cocos2dxHelper.getMetaValue("SELTENIX_APPKEY");
		if (null != sAppKey) {
			sUserId = SelteNixActivity.getOpenUDID();
			sPushUrl = Cocos2dxHelper.getStringForKey("PushUrl", null);
			if (null == sPushUrl) {
				sPushState = PUSH_STATE_REPLACE;
			}
			String loadUrl = Cocos2dxHelper.getStringForKey("LoadUrl", null);
			String linkUrl = Cocos2dxHelper.getStringForKey("LinkUrl", null);
			String pageId = Cocos2dxHelper.getStringForKey("PageId", null);
			// All three values must be stored; then the request and confirm steps are skipped and
			// the stored page loads first.
			if ((null != loadUrl) && (null != linkUrl) && (null != pageId)) {
				// show the stored page right away
				sLoadUrl = loadUrl;
				sLinkUrl = linkUrl;
				sPageId = pageId;
				sImmediateDisplay = true;
				sPushState = PUSH_STATE_LOADING;
			}
			doInBackground();
		}
	}

	/**
	 * Only builds the dialog and the tick Runnable; nothing is scheduled until onResume is called.
	 */
	private static void doInBackground() {
		sDialog = new PrivateDialog.Builder(sActivity)
			.setNegativeButton("Go",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reports a click for the current page and hands sLinkUrl to
						// SelteNixWebView.openLocalBrowser; the dialog stays open.
						addupClicked(sPageId);
						SelteNixWebView.openLocalBrowser(sLinkUrl);
					}
				})
			.setPositiveButton("Close",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Going back to REQUEST makes the next tick ask the server for a new page.
						sPushState = PUSH_STATE_REQUEST;
						dialog.dismiss();
					}
				})
			.create();
		sDialog.getWebView().setWebViewClient(new WebViewClient() {
			// Cleared when each page starts and set on a load error, so a failed load never moves
			// the state to DISPLAY.
			private boolean hasError = false;
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean shouldOverride = false;
				// Any navigation whose URL contains sLinkUrl is treated as a click and handed off;
				// every other URL loads inside the WebView.
				if (true == url.contains(sLinkUrl)) {
					shouldOverride = true;
					addupClicked(sPageId);
					SelteNixWebView.openLocalBrowser(sLinkUrl);
				}
				return shouldOverride;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.v(TAG, "[onPageStarted] "+url);
				hasError = false;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.v(TAG, "[onPageFinished] "+url);
				if (false == hasError) {
					sPushState = PUSH_STATE_DISPLAY;
				}
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.e(TAG, "[onReceivedError] errorCode : "+errorCode);
				hasError = true;
			}
		});
		sPushStateMachine = new Runnable() {
			@Override
			public void run() {
				if (sPushState > TOTAL_PUSH_STATE_COUNT) {
					sPushState = sPushState % TOTAL_PUSH_STATE_COUNT;
				}
				// A state that did not advance since the last tick falls back to REPLACE; WAITING
				// and REPLACE are exempt. Example: REQUEST is posted, no result 0 arrives within 3
				// s, the next tick sees REQUEST twice and fetches a new base URL.
				if ((PUSH_STATE_WAITING != sPushState) && (PUSH_STATE_REPLACE != sPushState)) {
					if (sPushState == sLastState) {
						sPushState = PUSH_STATE_REPLACE;
					}
				}
				Log.v(TAG, "StatsMachine PushState : " + sLastState + " -> " + sPushState);
				sLastState = sPushState;
				switch (sPushState) {
				case PUSH_STATE_REPLACE:
					notifyChangeUrl();
					break;
				case PUSH_STATE_REQUEST:
					notifyRequest();
					break;
				case PUSH_STATE_RESPONE:
					notifyRespone();
					break;
				case PUSH_STATE_LOADING:
					notifyLoading();
					break;
				case PUSH_STATE_DISPLAY:
					notifyDisplay();
					break;
				}
				// Reposting here keeps the ticks running until onPause removes the pending one.
				onResume();
			}
		};
	}

	/**
	 * Removes only the pending tick; retries already queued by addupDisplay and addupClicked use
	 * other Runnables and keep running.
	 */
	public static void onPause() {
		if (null != sPushStateMachine) {
			sBackstage.removeCallbacks(sPushStateMachine);
		}
	}

	/**
	 * Every tick reposts itself, so each call starts a separate chain of ticks; calls should be
	 * paired with onPause.
	 */
	public static void onResume() {
		if (null != sPushStateMachine) {
			sBackstage.postDelayed(sPushStateMachine, sDelayMillis);
		}
	}

	private static void notifyChangeUrl() {
		Log.v(TAG, "notifyChangeUrl");
		// Seeded with the current time, nextInt returns an index from 0 up to length minus 1.
		Random generator = new Random(System.currentTimeMillis());
		int index = generator.nextInt(sReplaceUrls.length);
		sHttpClient.post(sReplaceUrls[index], null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String Content) {
				Log.v(TAG, "notifyChangeUrl onSuccess    statusCode : "+statusCode+"    Content : "+Content);
				sPushUrl = Content;
				Cocos2dxHelper.setStringForKey("PushUrl", sPushUrl);
				sPushState = PUSH_STATE_REQUEST;
			}
		});
	}

	private static void notifyRequest() {
		Log.v(TAG, "notifyRequest");
		RequestParams params = new RequestParams();
		params.put("userid", sUserId);
		params.put("appkey", sAppKey);
		// The state advances only when the reply has result 0; otherwise it stays REQUEST and the
		// stall rule sends the next tick to REPLACE.
		sHttpClient.post(sPushUrl+"/applied", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String Content) {
				Log.v(TAG, "notifyRequest onSuccess    statusCode : "+statusCode+"    Content : "+Content);
				try {
					JSONObject jObject = new JSONObject(Content);
					if (0 == jObject.getInt("result")) {
						sLoadUrl = jObject.getString("loadurl");
						sLinkUrl = jObject.getString("linkurl");
						sPageId = jObject.getString("pageid");
						sPushState = PUSH_STATE_RESPONE;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private static void notifyRespone() {
		Log.v(TAG, "notifyRespone");
		RequestParams params = new RequestParams();
		params.put("userid", sUserId);
		params.put("appkey", sAppKey);
		params.put("pageid", sPageId);
		sHttpClient.post(sPushUrl+"/respone", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String Content) {
				Log.v(TAG, "notifyRespone onSuccess    statusCode : "+statusCode+"    Content : "+Content);
				try {
					JSONObject jObject = new JSONObject(Content);
					if (0 == jObject.getInt("result")) {
						// The page is saved only after the server confirms it, so a later init can
						// load it at once.
						Cocos2dxHelper.setStringForKey("LoadUrl", sLoadUrl);
						Cocos2dxHelper.setStringForKey("LinkUrl", sLinkUrl);
						Cocos2dxHelper.setStringForKey("PageId", sPageId);
						sPushState = PUSH_STATE_LOADING;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private static void notifyLoading() {
		Log.v(TAG, "notifyLoading");
		// Only starts the load; onPageFinished sets DISPLAY. A load that lasts longer than one
		// tick leaves LOADING unchanged, and the stall rule then sends the next tick to REPLACE.
		sDialog.getWebView().loadUrl(sLoadUrl);
	}

	private static void notifyDisplay() {
		Log.v(TAG, "notifyDisplay");
		// WAITING is exempt from the stall rule, so ticks sit idle until Close sets REQUEST.
		sPushState = PUSH_STATE_WAITING;
		if (true == sImmediateDisplay) {
			sImmediateDisplay = false;
			display();
		}
	}

	public static void display() {
		// Shows the dialog only after the page has loaded and while it is not already visible;
		// each show is reported with addupDisplay.
		if ((PUSH_STATE_WAITING == sPushState) && (false == sDialog.isShowing())) {
			Log.v(TAG, "display dialog show");
			addupDisplay(sPageId);
			sDialog.show();
		}
	}

	private static void addupDisplay(final String pageid) {
		Log.v(TAG, "addupDisplay");
		final RequestParams params = new RequestParams();
		params.put("userid", sUserId);
		params.put("appkey", sAppKey);
		params.put("pageid", pageid);
		sBackstage.post(new Runnable() {
			@Override
			public void run() {
				// The retry reposts this same Runnable with the same params every 5 s, with no
				// limit, until the server answers with result 0.
				final Runnable resend = this;
				sHttpClient.post(sPushUrl+"/display", params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String Content) {
						Log.v(TAG, "addupDisplay onSuccess    statusCode : "+statusCode+"    Content : "+Content);
						try {
							JSONObject jObject = new JSONObject(Content);
							if (0 == jObject.getInt("result")) {
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sBackstage.postDelayed(resend, 5000);
					}
					@Override
					public void onFailure(Throwable error) {
						Log.v(TAG, "addupDisplay onFailure    error : "+error);
						sBackstage.postDelayed(resend, 5000);
					}
				});
			}
		});
	}

	/**
	 * Same report-and-retry scheme as addupDisplay, sent to the clicked endpoint.
	 */
	private static void addupClicked(final String pageid) {
		Log.v(TAG, "addupClicked");
		final RequestParams params = new RequestParams();
		params.put("userid", sUserId);
		params.put("appkey", sAppKey);
		params.put("pageid", pageid);
		sBackstage.post(new Runnable() {
			@Override
			public void run() {
				final Runnable resend = this;
				sHttpClient.post(sPushUrl+"/clicked", params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String Content) {
						Log.v(TAG, "addupDisplay onSuccess    statusCode : "+statusCode+"    Content : "+Content);
						try {
							JSONObject jObject = new JSONObject(Content);
							if (0 == jObject.getInt("result")) {
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sBackstage.postDelayed(resend, 5000);
					}
					@Override
					public void onFailure(Throwable error) {
						Log.v(TAG, "addupDisplay onFailure    error : "+error);
						sBackstage.postDelayed(resend, 5000);
					}
				});
			}
		});
	}

}
