/*
 * Hosts the native cocos2d-x game as an Android activity and adds banner and interstitial ads and
 * an in-app premium purchase on top of it. onCreate adds an empty overlay layout, starts a
 * background download of a JSON config that sets the ad IDs and feature flags, and starts in-app
 * billing setup, whose inventory query decides mIsPremium. The ad methods read the fields that the
 * config thread and billing callbacks write. showAdMobWithSize depends on the overlay that
 * onCreate adds, and it posts no ad request until adMobId is set. Purchase results come back
 * through onActivityResult to the billing helper and then to mPurchaseFinishedListener.
 */
package ru.dalnoto.cocos2dxtest;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.cocos2dxtest.util.IabHelper;
import ru.dalnoto.cocos2dxtest.util.IabResult;
import ru.dalnoto.cocos2dxtest.util.Inventory;
import ru.dalnoto.cocos2dxtest.util.Purchase;

public class cocos2dxtest extends Cocos2dxActivity{
	
	static {
        // Runs once when the class loads, before any instance exists, so the native method
        // makeNativeCall can bind to this library.
        System.loadLibrary("game");
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d ("FRIUTS", "call onCreate");
		super.onCreate(savedInstanceState);
		
		// StrictMode first appears at this API level, so older devices skip the call; permitAll
		// stops the main thread from throwing on disk or network access.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().
					permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		RelativeLayout adsLayout = new RelativeLayout(this);
		// The resource id is reused as a view id so that showAdMobWithSize can find this overlay
		// again among the frame layout's children.
		adsLayout.setId(R.layout.main);
		RelativeLayout.LayoutParams adsLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		framelayout.addView(adsLayout, adsLayoutParams);
		mHelper = new AndroidHelper(this);
		
		boolean inet = hasInternetConnection();
		// The resource value is the default banner ID; the remote config replaces it only when
		// enableAdMob is on.
		adMobId = getString(R.string.admob_publisher_id);
		if (inet) {
			// The config download blocks on the network, so it runs on its own thread. Any view
			// work it triggers is posted back to the UI thread.
			Thread myThread = new Thread(new Runnable() {
				@Override
				public void run() {
					final String ecfg = getExtraConfig();
					try {
						// Text that is not valid JSON, such as a download that failed part way,
						// throws JSONException here, and every setting below keeps its current
						// value.
						JSONObject jo = new JSONObject(ecfg);
						// getBoolean throws when the key is missing, which skips all of the
						// settings that follow.
						useMargins = jo.getBoolean("useMargins");
						useMargins = true;
						// optBoolean returns true when the key is absent. A getString below still
						// throws if its flag is on but its ID key is missing.
						adEnabled = jo.optBoolean("enableAdMob", true);
						interstitialEnabled = jo.optBoolean("enableAdInterstitial", true);
						if (adEnabled) {
							adMobId = jo.getString("adMobID");
						}
						if (interstitialEnabled) {
							interstitialId = jo.getString("interstitialID");
							// Interstitial ads are built and loaded on the UI thread, so the
							// request is posted there.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showInterstitialAd();
								}
							});
						}
						enableInApp = jo.optBoolean("enableInApp", true);
					} catch (JSONException e) {
						Log.d("HTTP_ERROR", e.getMessage());
					}
				}
			});
			myThread.start();
		}
		String base64EncodedPublicKey = getString(R.string.pubKey);
		Log.d(APPNAME, "Creating IAB helper");
		// Billing setup is asynchronous. Purchases are only possible after the listener below sets
		// IabStarted.
		mIabHelper = new IabHelper(this, base64EncodedPublicKey);
		mIabHelper.enableDebugLogging(true);
		Log.d(APPNAME, "Starting setup");
		try {
			mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				// On failure the error is only logged (show is false) and IabStarted stays false,
				// so the buy button later shows a "check internet" toast.
				public void onIabSetupFinished(IabResult result) {
					Log.d(APPNAME, "Setup finished");
					if (!result.isSuccess()) {
						complain("Problem setting up in-app billing: " + result, false);
						return;
					}
					IabStarted = true;
					if (mIabHelper == null) {return;}
					Log.d(APPNAME, "Setup successful. Querying inventory");
					// The result goes to mGotInventoryListener, which sets mIsPremium and decides
					// whether ads are hidden.
					mIabHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}	
	 	
	}
	
	/**
	 * Starts the purchase flow only after billing setup has succeeded, tagging it with RC_REQUEST
	 * and a fixed payload string; otherwise it only shows a toast. Any exception from the launch
	 * is printed and swallowed.
	 */
	public void onBuyButtonClicked(View v) {
        Log.d(APPNAME, "Buy button clicked.");
        String payload = "test";
        try {
        	if (IabStarted) {
        		mIabHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST, mPurchaseFinishedListener, payload);
        	} else {
        		runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(getContext(), R.string.msgCheckInet, Toast.LENGTH_SHORT);
					    toast.setGravity(Gravity.CENTER, 0, 0);
					    toast.show();
					}
				});
        	}
        } catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(APPNAME, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mIabHelper == null) return;
        // The billing helper gets the result first; only results it does not claim are passed on
        // to the superclass.
        if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) { 
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(APPNAME, "onActivityResult handled by IABUtil.");
        }
    }
	
	boolean verifyDeveloperPayload(Purchase p) {		
        String payload = p.getDeveloperPayload();
        /*
         * ВНИМАНИЕ: данная функция по умолчанию возвращает true, но это не правильно
         * Поэтому, настоятельно рекомендую изменить данный метод, чтобы добавить
         * в него свои алгоритмы проверки. Проверку можно начать с того, что сравнить
         * полученная строка payload с той строков, которую вы выслали на сервер этой покупки
         */
        return true;
    }
	
	/**
	 * Handles the end of a purchase. A user cancel is only logged. A failure or a null purchase is
	 * logged and shown as a toast with the result message. A failed payload check is logged. A
	 * successful premium SKU shows a thanks alert, sets mIsPremium and asks AndroidHelper to hide
	 * ads. Any other SKU is only logged as successful.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)  {
            Log.d(APPNAME, "Purchase finished: " + result + ", purchase: " + purchase);
            if (mIabHelper == null){return;}
            if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED){
                complain("Purchasing canceled: " + result, false);
            } else {
	            // Copied into a final local so the Runnable below can read it.
	            final String msg = result.getMessage();
	            if (result.isFailure() || purchase == null) {
	                complain("Error purchasing: " + result, false);
	                runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
						    toast.setGravity(Gravity.CENTER, 0, 0);
						    toast.show();
						}
					});
	                return;
	            } else if (!verifyDeveloperPayload(purchase)) {
	                complain("Error purchasing. Authenticity verification failed.", false);
	                return;
	            }
	
	            Log.d(APPNAME, "Purchase successful.");
	
	            if (purchase.getSku().equals(SKU_PREMIUM)) {
	                Log.d(APPNAME, "Purchase is premium upgrade. Congratulating user.");
	                alert(getString(R.string.msgThanks));
	                mIsPremium = true;
	                AndroidHelper.hideAdvs(true);
            	}
        	}
        }
    };
	/**
	 * mIsPremium becomes true only when a premium purchase exists, passes verifyDeveloperPayload
	 * and has purchase state 0. Non-premium users get an interstitial when enabled, which can be a
	 * second request after the one posted from the config thread.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(APPNAME, "Query inventory finished.");
            if (mIabHelper == null) return;
            if (result.isFailure()) {
                // The one-argument complain also shows an alert dialog, unlike the purchase-path
                // calls that pass false.
                complain("Failed to query inventory: " + result);
                return;
            }
            Log.d(APPNAME, "Query inventory was successful.");
            Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
            mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase) && premiumPurchase.getPurchaseState() == 0);
            if (mIsPremium){
            	AndroidHelper.hideAdvs(false);
            } else {
            	if (interstitialEnabled){
            		showInterstitialAd();
            	}
            }
            
            Log.d(APPNAME, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
    }
	};
	/**
	 * Only logs the outcome of a consume; nothing is provisioned here.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(APPNAME, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (mIabHelper == null) return;
            if (result.isSuccess()) {
                Log.d(APPNAME, "Consumption successful. Provisioning."); 
            }
            else {
                complain("Error while consuming: " + result);
            }
            Log.d(APPNAME, "End consumption flow.");
        }
    };
    void complain(String message) {
        complain(message, true);
    }
    /**
     * Always logs at error level; the dialog appears only when show is true.
     */
    void complain(String message, boolean show) {
        Log.e(APPNAME, "**** TrivialDrive Error: " + message);
        if (show) {
        	alert("Error: " + message);
        }
    }

    void alert(String message) {
        // Built with this activity as context; the neutral OK button has no listener, so pressing
        // it just closes the dialog.
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(APPNAME, "Showing alert dialog: " + message);
        bld.create().show();
    }

    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Log.d("FRUITS", String.format("call onKeyDown keyCode:%d", keyCode));
    	// Back ends the whole process at once, so the call to the superclass after it only matters
    	// for other keys.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		android.os.Process.killProcess(android.os.Process.myPid());
		}
    	return super.onKeyDown(keyCode, event);
    }

	// Downloads the remote JSON configuration as a single string
	public String getExtraConfig() {
		Log.d("FRUITS", "call getExtraConfig");
		// Lines are appended with no separators, which is harmless for JSON. After an exception
		// the method returns whatever was read up to that point, possibly nothing.
		StringBuffer result = new StringBuffer();
		try {
			URL jsonUrl = new URL(getString(R.string.extra_config));
			BufferedReader in = new BufferedReader(new InputStreamReader(jsonUrl.openStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				result.append(inputLine);
			}
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result.toString();
	}
	
	//Ads
	public RelativeLayout adView;
	/**
	 * bannerView sits inside the adView container; together with currentAdSize it lets
	 * showAdMobWithSize reuse the banner when the size has not changed.
	 */
	public AdView bannerView;
	private AdSize currentAdSize;
	private boolean useMargins = true;
	
	static final String APPNAME = "FRIUTS";
	public AndroidHelper mHelper;
	private IabHelper mIabHelper;
	public boolean mIsPremium = false;
	static final String SKU_PREMIUM = "premium";
	/**
	 * Request code that tags purchase-flow results so the billing helper can recognise them in
	 * onActivityResult.
	 */
	static final int RC_REQUEST = 10001;
	
	private boolean IabStarted = false;
	public boolean adEnabled = true;
	public String adMobId;
	public String interstitialId;
	/**
	 * Pixel width and height of the last banner size chosen, updated on every showAdMobWithSize
	 * call and returned by advSize().
	 */
	public CPoint advSize = new CPoint();
	public boolean enableInApp = true;
	public boolean interstitialEnabled = true;
	
	//Подключение рекламы
	private InterstitialAd interstitial;
	/**
	 * Each call replaces the interstitial with a new one and loads it. The call does nothing until
	 * the config has set interstitialId. The ad is shown from the listener as soon as it loads.
	 */
	public void showInterstitialAd(){ 
		Log.d(APPNAME, "call showInterstitialAd");
		if (interstitialId == null) return;
		
		interstitial = new InterstitialAd(this);// Insert the Ad Unit ID
		interstitial.setAdUnitId(interstitialId);
		interstitial.setAdListener(new AdListener() {
			@Override
		    public void onAdLoaded() {
			    	Log.d(APPNAME, "call interstitial.onAdLoaded");
			    	displayInterstitial();
			    }
			});
		
		AdRequest.Builder requestBuilder = new AdRequest.Builder();
		AdRequest adRequest = requestBuilder.build();
		// Start loading the ad now; it is shown as soon as it has loaded
		interstitial.loadAd(adRequest);
	}
	//Отображаем рекламу на Ваш выбор
	public void displayInterstitial(){
		Log.d(APPNAME, "call displayInterstitial");
		// Premium is checked at display time because inventory may mark the user premium after the
		// load has started.
		if (interstitial.isLoaded() && !mIsPremium) {
			interstitial.show();
	    }
	}
	public void showAdMob(){
		// Runs on the calling thread with every value left as "use default": -1 size, default
		// params and gravity, no margins.
		showAdMobWithSize(-1, null, -1, null);
	}
	/**
	 * Same as showAdMobWithSize, but posted to the UI thread so callers on other threads can use
	 * it.
	 */
	public void showAdMob(final int bannerSize, final RelativeLayout.LayoutParams adParams, final int gravity, final int[] margins) {
		Log.d(APPNAME, "call showAdMob:"+bannerSize);
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				showAdMobWithSize(bannerSize, adParams, gravity, margins);
			}
		});
	}
	
	public void showAdMobWithSize(int bannerSize, RelativeLayout.LayoutParams adParams, int gravity, int[] margins) {
		Log.d(APPNAME, "call showAdMobWithSize: "+bannerSize);
		if (adMobId == null) return;
		CPoint p = getScreenSize();
		// Example: a 1080 px wide screen gets LEADERBOARD, a 720 px one gets BANNER.
		AdSize sz = (p.x > 1000) ? AdSize.LEADERBOARD : AdSize.BANNER; //Default size

		// Codes 1 to 7 pick a fixed size, with 5 and 7 both giving SMART_BANNER. Zero, negatives
		// and codes above 7 keep the screen-width default, so bannerSize 4 gives MEDIUM_RECTANGLE
		// and 9 falls back.
		if (bannerSize > 0){
			switch (bannerSize)
			{
			case 1 : sz = AdSize.BANNER; break;
			case 2 :sz = AdSize.FULL_BANNER; break;
			case 3 :sz = AdSize.LEADERBOARD; break;
			case 4 :sz = AdSize.MEDIUM_RECTANGLE; break;
			case 5 :sz = AdSize.SMART_BANNER; break;
			case 6 :sz = AdSize.WIDE_SKYSCRAPER; break;				
			case 7 :sz = AdSize.SMART_BANNER; break;
			}
		}
		RelativeLayout adsLayout = null;
		// Finds the overlay added in onCreate; without it adsLayout stays null and the addView
		// below would throw.
		for (int i = 0;i < framelayout.getChildCount();i++){
			if (framelayout.getChildAt(i).getId() == R.layout.main){
				adsLayout = (RelativeLayout)framelayout.getChildAt(i);
				break;
			}
		}
		// The default placement fills the parent, aligned to the top and centred horizontally.
		if (adParams == null){
			adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		}
		
		// A new banner is built only when none exists or the size changed. The old container is
		// detached and the old banner destroyed first, so two banners never stack.
		if (bannerView == null || sz != currentAdSize){
			if (bannerView != null){
				Log.d(APPNAME, "REMOVE ADMOB");
				adsLayout.removeView(adView);
				adView.removeAllViews();
				bannerView.destroy();
			}
			bannerView = new AdView(this);
			bannerView.setAdSize(sz);
			bannerView.setAdUnitId(adMobId);
			bannerView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					 Log.d(APPNAME, "bannerView.onAdLoaded");
					super.onAdLoaded();
					// Made visible on load, with a re-layout posted so the container picks up the
					// banner's loaded size.
					bannerView.setVisibility(View.VISIBLE);
		        	runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
			            	adView.requestLayout();
			            }
			        });
					
				}
			});
			adView = new RelativeLayout(this);
			adView.addView(bannerView);
			adsLayout.addView(adView, adParams);
		}
		
    	adView.setLayoutParams(adParams);
    	// Zero or negative gravity falls back to horizontal centring inside the container.
    	if (gravity <= 0) gravity = Gravity.CENTER_HORIZONTAL;
		adView.setGravity(gravity);
         
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        requestBuilder.addTestDevice("YOUR_TEST_DEVICE_ID");
        AdRequest request = requestBuilder.build();
        // A new ad request is sent on every call, even when the existing banner is reused.
        bannerView.loadAd(request);
        // The array must hold at least four values, in the order top, right, bottom, left.
        if (margins != null){
        	changeMargin(margins[0], margins[1], margins[2], margins[3]);
        }
		advSize.x = sz.getWidthInPixels(this); 
		advSize.y = sz.getHeightInPixels(this);
		currentAdSize = sz;
		
	}
	
	@SuppressLint("NewApi")
	public void changeAdsScale(final int scale){
		Log.d(APPNAME, "call changeAdsScale: "+scale);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						adView.setScaleX(scale);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	//Вручную задаем отступы для рекламы
	public void changeMargin(final int top, final int right, final int bottom, final int left) {
		// With useMargins the margins are set on the container's layout params. Otherwise the
		// container slides in over 500 ms from one view height above its spot to the given left
		// and top offsets, and setFillAfter keeps it there when the animation ends.
		if (adView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	if (useMargins) {
	                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) adView.getLayoutParams();
	                    mlp.setMargins(left, top, right, bottom);
	                    adView.setLayoutParams(mlp);
                	} else {
                		TranslateAnimation ta = new TranslateAnimation(0, left, -adView.getHeight(), top);
        				ta.setDuration(500);
        				ta.setFillAfter(true);
        				adView.bringToFront();
        				adView.startAnimation(ta);
                	}
                }
            });
        } else {
        	Log.d("changeMargin", "adView is NULL!!!");
        }
	}
	@SuppressLint("NewApi")
	public CPoint getScreenSize(){
		Display display = getWindowManager().getDefaultDisplay();
		CPoint p = new CPoint();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
			p.x = display.getWidth();
			p.y = display.getHeight();
		} else {
			//Точки на экране
			Point size = new Point();
			try {
				display.getSize(size);
				p.x = size.x;
				p.y = size.y;
			} catch(Exception e) {
				p.x = display.getWidth();
				p.y = display.getHeight();
			}
			
		}
		
		Log.d("SCREEN_SIZE", p.x+"x"+p.y);
		return p;
	}
	public CPoint advSize(){
		return advSize;
	}
	/**
	 * Returns true at the first connected network whose type name is WIFI or MOBILE, ignoring
	 * case. It returns false when there is no manager, no network list, or no such network.
	 */
	public boolean hasInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] ni = cm.getAllNetworkInfo();
			if (ni != null) {
				for (NetworkInfo n : ni){
					if (n.getTypeName().equalsIgnoreCase("WIFI")) {
						if (n.isConnected()) {
							Log.d(toString(), "test: wifi conncetion found");
							return true;
						}
					}
					if (n.getTypeName().equalsIgnoreCase("MOBILE")) {
						if (n.isConnected()) {
							Log.d(toString(), "test: mobile connection found");
							return true;
						}
					}
				}
			}
		}
		return false;
	}
   
	//Вибрация
	public void vibrate(){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// Vibrates for 100 milliseconds, posted to the UI thread.
				v.vibrate(100);
			}
		});
			
	}
	
	/**
	 * Implemented in the native game library loaded in the static block.
	 */
	public native String makeNativeCall(String s);
}
