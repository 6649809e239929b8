/*
 * Exposes native Android features to JavaScript running in a WebView. Each annotated method takes
 * a JSON string, parses it with Util.stringToJSON, and then either hands the object to a module
 * class or does the work itself. Script calls arrive on the WebView's bridge thread, not the UI
 * thread, so almost every method posts its work through the handler made in the constructor. Only
 * autoComplete runs on the calling thread, because it must return a value. Empty or unparsable
 * arguments always end in the same native error dialog. History navigation reads and changes
 * static state in MainActivity (pagerList, mIndex, mSlidingMenu) and shares the isAnimating flag
 * between back and forward; answers to script are sent by loading a javascript: URL.
 */
package com.evratia.mplanet.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.evratia.mplanet.MainActivity;
import com.evratia.mplanet.activity.ImgViewerActivity;
import com.evratia.mplanet.activity.QrReaderActivity;
import com.evratia.mplanet.common.ComWebView;
import com.evratia.mplanet.common.Util;
import com.evratia.mplanet.common.vo.ComPageVO;
import com.evratia.mplanet.modules.AddContact;
import com.evratia.mplanet.modules.AutoComplete;
import com.evratia.mplanet.modules.ChangePage;
import com.evratia.mplanet.modules.CurrentLocation;
import com.evratia.mplanet.modules.ExecuteQuery;
import com.evratia.mplanet.modules.JumpPage;
import com.evratia.mplanet.modules.LoadFileViewer;
import com.evratia.mplanet.modules.LoadImgView;
import com.evratia.mplanet.modules.LoadMhtView;
import com.evratia.mplanet.modules.MediaAccess;
import com.evratia.mplanet.modules.MultiViewer;
import com.evratia.mplanet.modules.NativePopup;
import com.evratia.mplanet.modules.NetworkStatus;
import com.evratia.mplanet.modules.OpenPopup;
import com.evratia.mplanet.modules.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView Interface.
 * <p>JS and Android Interface</p>
 */
public class ScriptBridge {
	public static final String NAME ="android";
	/**
	 * Bound to the Looper of the thread that runs the constructor. Every Runnable posted here runs
	 * on that thread in posting order, so it must be the UI thread for the dialogs, views and
	 * activity launches below to work.
	 */
	private Handler handler = null;
	/**
	 * Serves as the dialog context, the source for string and anim resources looked up by name,
	 * and the launcher for activities and broadcasts.
	 */
	private Activity activity = null;
	/**
	 * Passed to the module classes that take a WebView. getDistance and getDeviceInfo answer
	 * through the current page's WebView from MainActivity instead.
	 */
	private WebView webView = null;
	/**
	 * Shared by historyBack and historyForward. It is set when a transition animation starts and
	 * cleared only after the outgoing page is removed; while it is set, further back or forward
	 * calls are ignored.
	 */
	private boolean isAnimating = false;
	
	/**
	 * Constructer - ScriptBridge
	 * 
	 * @param activity : Current activity
	 * @param webView : Current WebView
	 **/
	public ScriptBridge(Activity activity, WebView webView){
		// The no-argument Handler captures the current thread's Looper, so constructing the bridge
		// on a thread without a Looper throws.
		this.handler = new Handler();
		this.activity = activity;
		this.webView = webView;
	}
	
	/**
	 * Error message Alert
	 * 
	 * @param 	message : error message
	 **/
	private void errorMessageAlert(String message){
		// Shared error dialog for every method. Title and button text are looked up by resource
		// name at runtime, so CT00004 and CBT00001 must exist as string resources. Otherwise
		// getIdentifier returns 0 and getString throws.
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(activity.getString(activity.getResources().getIdentifier("CT00004", "string", activity.getPackageName())));
		alert.setMessage(message);
		// The single neutral button only dismisses the dialog; nothing is reported back to script.
		alert.setNeutralButton(activity.getString(activity.getResources().getIdentifier("CBT00001", "string", activity.getPackageName())), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.show();
	}
	
	/**
	 * Show Alert Popup in WebView
	 * 
	 * @param arguments	: 	{title: {String}, content: {message content}}
	 **/
	@JavascriptInterface
	public void openAlert(final String arguments) {
		// Posted because a dialog has to be built and shown on the Looper thread, while this
		// method is entered on the bridge thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				JSONObject parameter = Util.stringToJSON(arguments);
				// A null result and an object with no members, such as "{}", are both rejected the
				// same way with the generic CME00001 message.
				if(parameter == null || parameter.length() == 0){
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				} else {
					try {
						AlertDialog.Builder alert = new AlertDialog.Builder(activity);
						// getString throws JSONException when title or content is missing. That
						// lands in the catch below, which shows the generic error instead of a
						// half-filled alert.
						alert.setTitle(parameter.getString("title"));
						alert.setMessage(parameter.getString("content"));
						alert.setNeutralButton(activity.getString(activity.getResources().getIdentifier("CBT00001", "string", activity.getPackageName())), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alert.show();
					} catch (JSONException e) {
						errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
					}
				}
			}
		});
	}
	
	@JavascriptInterface
	public void exitApp(){
		// Uses MainActivity.getContext() rather than the bridge's own activity. That context must
		// be a MainActivity instance, or the cast throws ClassCastException.
		handler.post(new Runnable() {
			@Override
			public void run() {
				((MainActivity) MainActivity.getContext()).confirmAppExit();
			}
		});
	}

	/**
	 * Request Server address with parameter
	 * 
	 * @param arguments : JSON string of request parameters
	 **/
	@JavascriptInterface
	public void request(final String arguments) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				JSONObject parameter = Util.stringToJSON(arguments);
				if(parameter == null || parameter.length() == 0){
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				} else {
					// A new Request is made per call, so several requests from script never share
					// an instance. No keys are checked here; any non-empty object is passed on.
					Request req = new Request(activity, webView);
					req.execute(parameter);
				}
			}
		});
	}

	/**
	 * GetData from database
	 * @param arguments : JSON string of query parameters
	 **/
	@JavascriptInterface
	public void executeQuery(final String arguments) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				JSONObject parameter = Util.stringToJSON(arguments);
				if(parameter == null || parameter.length() == 0){
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				} else {
					// Same pattern as request: a fresh ExecuteQuery per call, which gets the
					// bridge's webView and the unchecked parsed object.
					ExecuteQuery query = new ExecuteQuery(activity, webView);
					query.execute(parameter);
				}
			}
		});
	}
	
	/**
	 * Change Page
	 * @param arguments : JSON string of page parameters
	 **/
	@JavascriptInterface
	public void changePage(final String arguments) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The open right-side menu is closed before the arguments are checked, so even a
				// malformed call still closes it. The same step opens the other navigation and
				// viewer methods below.
				if(MainActivity.mSlidingMenu != null && !MainActivity.mSlidingMenu.isClosed()){
					MainActivity.mSlidingMenu.closeRightSide();
				}
				JSONObject parameter = Util.stringToJSON(arguments);
				if(parameter == null || parameter.length() == 0){
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				} else {
					// ChangePage receives only the activity, not the WebView.
					ChangePage page = new ChangePage(activity);
					page.execute(parameter);	
				}
			}
		});
	}
	
	/**
	 * Load MHT View
	 * @param arguments : JSON string of view parameters
	 **/
	@JavascriptInterface
	public void loadMhtView( final String arguments) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(MainActivity.mSlidingMenu != null && !MainActivity.mSlidingMenu.isClosed()){
					MainActivity.mSlidingMenu.closeRightSide();
				}
				JSONObject parameter = Util.stringToJSON(arguments);
				if(parameter == null || parameter.length() == 0){
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				} else {
					// LoadMhtView is given the bridge's webView along with the parsed object.
					LoadMhtView page = new LoadMhtView(activity, webView);
					page.execute(parameter);	
				}
			}
		});
	}
	
	/**
	 * Load Image View
	 * @param arguments : JSON string of view parameters
	 **/
	@JavascriptInterface
	public void loadImgView( final String arguments) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(MainActivity.mSlidingMenu != null && !MainActivity.mSlidingMenu.isClosed()){
					MainActivity.mSlidingMenu.closeRightSide();
				}
				JSONObject parameter = Util.stringToJSON(arguments);
				if(parameter == null || parameter.length() == 0){
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				} else {
					// Same flow as loadMhtView, with LoadImgView as the handler.
					LoadImgView page = new LoadImgView(activity, webView);
					page.execute(parameter);	
				}				
			}
		});
	}
	
	/**
	 * loadView FileViewer in mobile
	 * @param arguments : JSON string of viewer parameters
	 **/
	@JavascriptInterface
	public void loadFileViewer( final String arguments) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(MainActivity.mSlidingMenu != null && !MainActivity.mSlidingMenu.isClosed()){
					MainActivity.mSlidingMenu.closeRightSide();
				}
				JSONObject parameter = Util.stringToJSON(arguments);
				if(parameter == null || parameter.length() == 0){
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				} else {
					// Same flow as loadMhtView, with LoadFileViewer as the handler.
					LoadFileViewer page = new LoadFileViewer(activity, webView);
					page.execute(parameter);	
				}
			}
		});
	}
	
	/**
	 * JUMP ANOTHER PAGE
	 * @param arguments : JSON string of page parameters
	 **/
	@JavascriptInterface
	public void jumpPage( final String arguments) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(MainActivity.mSlidingMenu != null && !MainActivity.mSlidingMenu.isClosed()){
					MainActivity.mSlidingMenu.closeRightSide();
				}
				JSONObject parameter = Util.stringToJSON(arguments);
				if(parameter == null || parameter.length() == 0){
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				} else {
					// Like ChangePage, JumpPage is built with the activity alone.
					JumpPage page = new JumpPage(activity);
					page.execute(parameter);	
				}
			}
		});
	}
	
	/**
	 * autoComplete
	 * 
	 * @param arguments : JSON string of search parameters
	 **/
	@JavascriptInterface
	public String autoComplete(final String arguments) {
		// Runs directly on the bridge thread, not through the handler, because its value has to go
		// back to the calling script synchronously. Only the error dialog is posted, since it must
		// be shown on the Looper thread.
		JSONObject parameter = Util.stringToJSON(arguments);
		String result = "";
		if(parameter == null || parameter.length() == 0){
			handler.post(new Runnable() {
				@Override
				public void run() {
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				}
			});
		} else {
			AutoComplete autoComplete = new AutoComplete(activity);
			result = autoComplete.execute(parameter);	
			// Script always receives a non-null String: invalid arguments and a null module result
			// both give back the empty string.
			if(result == null){
				result = "";
			}
		}
		
		return result;
	}
	
	/**
	 * Open popup
	 * @param arguments : JSON string of popup parameters
	 **/
	@JavascriptInterface
	public void openPopup(final String arguments) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(MainActivity.mSlidingMenu != null && !MainActivity.mSlidingMenu.isClosed()){
					MainActivity.mSlidingMenu.closeRightSide();
				}
				JSONObject parameter = Util.stringToJSON(arguments);
				if(parameter == null || parameter.length() == 0){
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				} else {
					// OpenPopup gets the bridge's webView; NativePopup below gets only the
					// activity.
					OpenPopup popup = new OpenPopup(activity, webView);
					popup.execute(parameter);
				}
			}
		});
	}
	
	/**
	 * Open Native popup
	 * @param arguments : JSON string of popup parameters
	 **/
	@JavascriptInterface
	public void openNativePopup(final String arguments) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(MainActivity.mSlidingMenu != null && !MainActivity.mSlidingMenu.isClosed()){
					MainActivity.mSlidingMenu.closeRightSide();
				}
				JSONObject parameter = Util.stringToJSON(arguments);
				if(parameter == null || parameter.length() == 0){
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				} else {
					NativePopup nativePopup = new NativePopup(activity);
					nativePopup.execute(parameter);
				}
			}
		});
	}
	
	/**
	 * History Go Back
	 **/
	@JavascriptInterface
	public void historyBack(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Works on the page stack of the pager at MainActivity.mIndex. pageIndex 0 is the
				// first page, so there is nothing to go back to there.
				ComPageVO comPageVO = MainActivity.pagerList.get(MainActivity.mIndex);
				if(comPageVO.getPageIndex() != 0 && !isAnimating){
					
					// Captured before the index changes: this is the page being left, which is
					// removed once the animation ends.
					final WebView webView = comPageVO.getPageList().get(comPageVO.getPageIndex());
					
					// Example: with three pages and pageIndex 2, page 2 is held as outgoing and
					// pageIndex becomes 1. Page 1 is then added over the content with full-size
					// layout params, so it covers the outgoing page while it slides in.
					comPageVO.setPageIndex(comPageVO.getPageIndex()-1);
					ComWebView comWebView = comPageVO.getPageList().get(comPageVO.getPageIndex());
					activity.addContentView(comWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					// The appear_from_left anim resource is looked up by name and must exist in
					// the package.
					Animation animation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("appear_from_left", "anim", activity.getPackageName()));
					animation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							isAnimating = true;
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							// Removal is deferred to a new message on the current Looper rather
							// than done inside the callback, so the hierarchy is not changed while
							// the animation callback is still running. isAnimating is cleared only
							// after the old page has been detached.
							new Handler().post(new Runnable() {
								@Override
								public void run() {
							        ViewGroup viewGroup = (ViewGroup) webView.getParent();
							        viewGroup.removeView(webView);
							        isAnimating = false;
								}
							});
						}
					});
					comWebView.startAnimation(animation);
				}
			}
		});
	}
	
	/**
	 * History Go Forward
	 **/
	@JavascriptInterface
	public void historyForward(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				ComPageVO comPageVO = MainActivity.pagerList.get(MainActivity.mIndex);
				// The last index, size-1, is the newest page. Example: with size 3, pageIndex 2
				// does nothing, while pageIndex 1 moves to 2 and adds page 2 on top.
				if(comPageVO.getPageIndex() != comPageVO.getPageList().size()-1 && !isAnimating){
					
					// Mirrors historyBack: the page being left is kept so the end callback can
					// detach it from its parent.
					final WebView webView = comPageVO.getPageList().get(comPageVO.getPageIndex());

					comPageVO.setPageIndex(comPageVO.getPageIndex()+1);
					ComWebView comWebView = comPageVO.getPageList().get(comPageVO.getPageIndex());
					activity.addContentView(comWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					// Same listener logic as historyBack, but with the appear_from_right
					// animation.
					Animation animation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("appear_from_right", "anim", activity.getPackageName()));
					animation.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
							isAnimating = true;
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							new Handler().post(new Runnable() {
								@Override
								public void run() {
							        ViewGroup viewGroup = (ViewGroup) webView.getParent();
							        viewGroup.removeView(webView);
							        isAnimating = false;
								}
							});
						}
					});
					comWebView.startAnimation(animation);
				}
			}
		});
	}
	
	/**
	 * Check WebView's History
	 **/
	@JavascriptInterface
	public void checkNavi(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Only ever switches navigation buttons on, and nothing here hides them. With one
				// page (index 0, size 1) neither function runs; with size 3 and index 1, both
				// $.showBack() and $.showForward() run in the current page.
				ComPageVO comPageVO = MainActivity.pagerList.get(MainActivity.mIndex);
				if(comPageVO.getPageIndex() != 0){
					comPageVO.getPageList().get(comPageVO.getPageIndex()).loadUrl("javascript:$.showBack();");
				}
				
				if(comPageVO.getPageIndex() != comPageVO.getPageList().size()-1){
					comPageVO.getPageList().get(comPageVO.getPageIndex()).loadUrl("javascript:$.showForward();");
				}
			}
		});
	}
	
	/**
	 * MEDIA ACCESS
	 * @param arguments : JSON string of media parameters
	 **/
	@JavascriptInterface
	public void mediaAccess( final String arguments) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				JSONObject parameter = Util.stringToJSON(arguments);
				if(parameter == null || parameter.length() == 0){
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				} else {
					// MediaAccess gets the bridge's webView and the unchecked parsed object.
					MediaAccess mediaAccess = new MediaAccess(activity, webView);
					mediaAccess.execute(parameter);	
				}
			}
		});
	}
	
	/**
	 * openMultiViewer
	 **/
	@JavascriptInterface
	public void openMultiViewer(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(MainActivity.mSlidingMenu != null && !MainActivity.mSlidingMenu.isClosed()){
					MainActivity.mSlidingMenu.closeRightSide();
				}
				// Takes no arguments, so there is no validation step; the menu is closed and
				// MultiViewer runs directly.
				MultiViewer multiViewer = new MultiViewer(activity);
				multiViewer.execute();
			}
		});
	}
	
	/**
	 * toggle side menu
	 **/
	@JavascriptInterface
	public void openSideMenu(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Unlike the methods above, mSlidingMenu is used without a null check, so it must
				// be set before script calls this.
				MainActivity.mSlidingMenu.toggleRightDrawer();
			}
		});
	}
	
	/**
	 * refresh side menu
	 **/
	@JavascriptInterface
	public void refreshSideMenu(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Same precondition as openSideMenu: mSlidingMenu must already be set.
				MainActivity.mSlidingMenu.reloadBehindView();
			}
		});
	}
	
	/**
	 * Add Contact
	 * 
	 * @param arguments : JSON string of contact parameters
	 **/
	@JavascriptInterface
	public void addContact(final String arguments) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				JSONObject parameter = Util.stringToJSON(arguments);
				if(parameter == null || parameter.length() == 0){
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				} else {
					// AddContact is built with the activity alone.
					AddContact addContact = new AddContact(activity);
					addContact.execute(parameter);	
				}
			}
		});
	}
	
	/**
	 * currentLocation
	 * 
	 * @param arguments : JSON string of location parameters
	 **/
	@JavascriptInterface
	public void currentLocation(final String arguments){
		handler.post(new Runnable() {
			@Override
			public void run() {
				JSONObject parameter = Util.stringToJSON(arguments);
				if(parameter == null || parameter.length() == 0){
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				} else {
					// CurrentLocation gets the bridge's webView, unlike getDistance, which answers
					// through MainActivity's current page.
					CurrentLocation curLoc = new CurrentLocation(activity, webView);
					curLoc.execute(parameter);	
				}
			}
		});
	}
	
	/**
	 * getDistance
	 * 
	 * @param arguments : { callback : (callback func name), param : (JSONObject->lat1, lon1, lat2, lon2) }
	 **/
	@JavascriptInterface
	public void getDistance(final String arguments){
		handler.post(new Runnable() {
			@Override
			public void run() {
				JSONObject parameter = Util.stringToJSON(arguments);
				if(parameter == null || parameter.length() == 0){
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				} else {
					String callbackFunc = null;
					// The -1 defaults are never used in a calculation: any missing key throws
					// JSONException, and the method returns after the error dialog.
					double lat1 = -1;
					double lon1 = -1;
					double lat2 = -1;
					double lon2 = -1;
					try {
						// Expects param as a nested object, such as
						// {"callback":"onDist","param":{"lat1":0,"lon1":0,"lat2":0,"lon2":1}},
						// with values in degrees.
						JSONObject param = parameter.getJSONObject("param");
						lat1 = param.getDouble("lat1");
						lon1 = param.getDouble("lon1");
						lat2 = param.getDouble("lat2");
						lon2 = param.getDouble("lon2");
						callbackFunc = parameter.getString("callback");
					} catch (JSONException e) {
						Log.e(getClass().getName(),"JSONException : " + e.getMessage());
						errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
						return;
					}
					
					Location loc1 = new Location("");
					loc1.setLatitude(lat1);
					loc1.setLongitude(lon1);
					
					Location loc2 = new Location("");
					loc2.setLatitude(lat2);
					loc2.setLongitude(lon2);
					
					// distanceTo gives meters as a float on the WGS84 ellipsoid. For the example
					// above, one degree of longitude at the equator, that is roughly 111 km.
					float distanceInMeters = loc1.distanceTo(loc2);
					
					Log.d("ScriptBridge", "distance : " + lat1 + " " + lon1 + " " + lat2 + " " + lon2 + " " + distanceInMeters);
					
					// The answer goes to the current page of the current pager, which may be a
					// different WebView from the bridge's own.
					ComPageVO comPageVO = MainActivity.pagerList.get(MainActivity.mIndex);
					WebView subWebView = comPageVO.getPageList().get(comPageVO.getPageIndex());
					// The float is placed inside double quotes, so the script receives a string
					// such as onDist("1234.5") rather than a number.
					subWebView.loadUrl("javascript:" + callbackFunc + "(\"" + distanceInMeters + "\");");
				}
			}
		});
	}
	
	/**
	 * checkNetwork
	 * 
	 * @param arguments : JSON string of network check parameters
	 **/
	@JavascriptInterface
	public void checkNetwork(final String arguments){
		handler.post(new Runnable() {
			@Override
			public void run() {
				JSONObject parameter = Util.stringToJSON(arguments);
				if(parameter == null || parameter.length() == 0){
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				} else {
					// NetworkStatus gets the bridge's webView and the unchecked parsed object.
					NetworkStatus netSts = new NetworkStatus(activity, webView);
					netSts.execute(parameter);	
				}
			}
		});
	}
	
	/**
	 * getDeviceInfo
	 * 
	 * @param arguments : { callback : (callback func name) }
	 **/
	@JavascriptInterface
	public void getDeviceInfo(final String arguments){
		handler.post(new Runnable() {
			@Override
			public void run() {
				JSONObject parameter = Util.stringToJSON(arguments);
				if(parameter == null || parameter.length() == 0){
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				} else {
					String callbackFunc = null;
					
					try {
						// callback is required here: without it the error dialog is shown and
						// nothing is sent to script.
						callbackFunc = parameter.getString("callback");
					} catch (JSONException e) {
						Log.e(getClass().getName(),"JSONException : " + e.getMessage());
						errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
						return;
					}

					// The preferences file is named after the app_name string resource. The value
					// under deviceid is read, and it comes back empty when nothing has been
					// stored.
					SharedPreferences prefAppChk = activity.getSharedPreferences(activity.getString(activity.getResources().getIdentifier("app_name", "string", activity.getPackageName())), Context.MODE_PRIVATE);
					String rsltStr = prefAppChk.getString("deviceid", "");
					
					ComPageVO comPageVO = MainActivity.pagerList.get(MainActivity.mIndex);
					WebView subWebView = comPageVO.getPageList().get(comPageVO.getPageIndex());
					// The stored id is quoted into the callback call in the current page, the same
					// way getDistance sends its distance.
					subWebView.loadUrl("javascript:" + callbackFunc + "(\"" + rsltStr + "\");");
				}
			}
		});
	}
	
	/**
	 * updateBadgeCnt
	 * 
	 * @param arguments : { param }
	 **/
	@JavascriptInterface
	public void updateBadgeCnt(final String arguments){
		handler.post(new Runnable() {
			@Override
			public void run() {
				JSONObject parameter = Util.stringToJSON(arguments);
				if(parameter == null || parameter.length() == 0){
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				} else {
					String param = null;
					
					try {
						// param is read as text and parsed as an int, so {"param":"5"} broadcasts
						// badge_count 5. getString also accepts a JSON number and returns it as
						// text.
						param = parameter.getString("param");
					} catch (JSONException e) {
						Log.e(getClass().getName(),"JSONException : " + e.getMessage());
						errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
						return;
					}
					
					// The broadcast carries the count together with this app's package and the
					// MainActivity class name as the target of the count.
					Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
					intent.putExtra("badge_count", Integer.parseInt(param));
					intent.putExtra("badge_count_package_name", activity.getPackageName());
					intent.putExtra("badge_count_class_name", "com.evratia.mplanet.MainActivity");
					activity.sendBroadcast(intent);
				}
			}
		});
	}
	
	/**
	 * openQrReader
	 * 
	 * @param arguments : { param, callback }
	 **/
	@JavascriptInterface
	public void openQrReader(final String arguments){
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(MainActivity.mSlidingMenu != null && !MainActivity.mSlidingMenu.isClosed()){
					MainActivity.mSlidingMenu.closeRightSide();
				}
				
				JSONObject parameter = Util.stringToJSON(arguments);
				
				if(parameter == null || parameter.length() == 0){
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				} else {
					// Missing keys are only logged, and the reader still starts with null extras
					// for whatever was not read. Because callback is read first, a missing
					// callback leaves both null, while a missing param still keeps the callback.
					String callbackFunc = null;
					String param = null;
					
					try {
						callbackFunc = parameter.getString("callback");
						param = parameter.getString("param");
					} catch (JSONException e) {
						Log.e(getClass().getName(),"JSONException : " + e.getMessage());
					}
					Intent intentScan = new Intent(activity, QrReaderActivity.class);
					intentScan.addCategory("android.intent.category.DEFAULT");
					intentScan.putExtra("SCAN_MODE", "QR_CODE_MODE");
					intentScan.putExtra("CALLBACK_FUNC", callbackFunc);
					intentScan.putExtra("CUSTOM_MESSAGE", param);
					// The result returns to the activity under request code
					// MainActivity.TAKE_QR_IMAGE. The callback name only travels as an extra; this
					// method never calls it.
					activity.startActivityForResult(intentScan, MainActivity.TAKE_QR_IMAGE);
				}
			}
		});
	}
	
	/**
	 * openBrowser
	 * 
	 * @param arguments : { url }
	 **/
	@JavascriptInterface
	public void openBrowser(final String arguments){
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(MainActivity.mSlidingMenu != null && !MainActivity.mSlidingMenu.isClosed()){
					MainActivity.mSlidingMenu.closeRightSide();
				}
				
				JSONObject parameter = Util.stringToJSON(arguments);
				
				if(parameter == null || parameter.length() == 0){
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				} else {
					String stringUrl = "";
					
					try {
						// Unlike openQrReader and openImgViewer, a missing url stops here with the
						// error dialog.
						stringUrl = parameter.getString("url");
					} catch (JSONException e) {
						Log.e(getClass().getName(),"JSONException : " + e.getMessage());
						errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
						return;
					}
					// ACTION_VIEW with the parsed Uri lets the system pick the handling app. If no
					// activity can handle it, startActivity throws ActivityNotFoundException.
					Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(stringUrl));
					activity.startActivity(intentWeb);
				}
			}
		});
	}
	
	/**
	 * openImgViewer
	 * 
	 * @param arguments : { url }
	 **/
	@JavascriptInterface
	public void openImgViewer(final String arguments){
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(MainActivity.mSlidingMenu != null && !MainActivity.mSlidingMenu.isClosed()){
					MainActivity.mSlidingMenu.closeRightSide();
				}
				
				JSONObject parameter = Util.stringToJSON(arguments);
				
				if(parameter == null || parameter.length() == 0){
					errorMessageAlert(activity.getString(activity.getResources().getIdentifier("CME00001", "string", activity.getPackageName())));
				} else {
					String url = null;
					
					try {
						// A missing url is only logged, so ImgViewerActivity still starts with a
						// null IMG_ADDR extra.
						url = parameter.getString("url");
					} catch (JSONException e) {
						Log.e(getClass().getName(),"JSONException : " + e.getMessage());
					}
					Intent intentViewer = new Intent(activity, ImgViewerActivity.class);
					intentViewer.addCategory("android.intent.category.DEFAULT");
					intentViewer.putExtra("IMG_ADDR", url);
					activity.startActivity(intentViewer);
				}
			}
		});
	}
}
