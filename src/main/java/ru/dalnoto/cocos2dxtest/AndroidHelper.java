/*
 * Bridges static calls into one Android activity: ad visibility and placement, opening URIs,
 * screen and coordinate queries, sound playback and duration, and string commands. The constructor
 * stores the activity in a static field that these methods read, so an instance must be created
 * before any static call. Ad requests flow from showAdmob's JSON through changeAdmobState to
 * showAds, which posts a message that handleMessage turns into a visibility change on the ad view.
 * Sound playback keeps one shared player that each call replaces.
 */
package ru.dalnoto.cocos2dxtest;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.nfunk.jep.JEP;

public class AndroidHelper {
	/**
	 * Shared by all static methods and the handler; stays null until the constructor runs.
	 */
	static cocos2dxtest mActivity;
	public static final int SHOW_ADS   = 1;
	public static final int HIDE_ADS   = 0;
	
	@SuppressLint("HandlerLeak")
	public static Handler handler = new Handler(){  
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {  
			Log.d("AndroidHelper","handleMessage");
	        switch (msg.what) {
 	            case HIDE_ADS:
 	    			Log.d("AndroidHelper","hide ads");
	            	mActivity.adView.setVisibility(View.GONE);
 	            	break;
 	            case SHOW_ADS:
 	    			Log.d("AndroidHelper","show ads");
 	    			
	            	mActivity.adView.setVisibility(View.VISIBLE);
 	            	
 	            	break;
 	            default:
 	                break;
	        }
	    }

	};
	
	public static void showAds(boolean show) {
		Log.d("AndroidHelper","showAds: "+show);
		// With no ad view nothing is posted, so ads stay as they are.
		if (mActivity.adView != null ) {
			// Premium users always get HIDE_ADS, even when show is true.
			int val = ((show && !mActivity.mIsPremium) ? SHOW_ADS : HIDE_ADS);
			handler.sendEmptyMessage(val);
		}
	}

	public AndroidHelper(cocos2dxtest activity) {
		mActivity = activity;
	}
	
	public static void openUri(String uri) {
		Log.d("AndroidHelper","openUri: "+uri);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(uri));
		mActivity.startActivity(i);
	}
	
	public static void showAdmob(String s) {
		Log.d("AndroidHelper::showAdmob",s + " adEnabled:"+mActivity.adEnabled);
		
		try {
			JSONObject o = new JSONObject(s);
			// Malformed JSON is only logged, and the ad state is left unchanged.
			changeAdmobState(o);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns an expression such as "center-width/2,bottom-height" into a point by substituting
	 * keywords and evaluating each part. With an 800x480 screen and a 320x50 ad, x becomes
	 * "400-320/2" = 240 and y becomes "480-50" = 430; parts after the second are ignored.
	 */
	public static CPoint calcCoords(String expr) {
		Log.d("AndroidHelper::calcCoords %s", expr);
		CPoint size = mActivity.getScreenSize();
		CPoint pos = new CPoint();
		
		String[]  arr = expr.split(",");
		JEP jep = new JEP();
		for (int i=0;i<arr.length && i<2;i++) {
			String s = arr[i];
			// "center" means half the width for x but half the height for y.
			s = s.replace("center", 
					String.format("%d",(i == 0 ? size.x :size.y)/2));

			s = s.replace("bottom", String.format("%d",(size.y)));
			s = s.replace("top", "0");
			s = s.replace("left", "0");
			s = s.replace("right", String.format("%d",(size.x)));
			s = s.replace("width", String.format("%d",(mActivity.advSize.x)));
			s = s.replace("height", String.format("%d",(mActivity.advSize.y)));
			jep.parseExpression(s);

			// The evaluated value is cast to int, so fractions are truncated toward zero.
			int res = (int)jep.getValue();
			if (i == 0) pos.x = res;
			else
				pos.y = res;
		}
		
		return pos;		
	}
	
	/**
	 * Returns the asset's length in milliseconds as MediaPlayer reports it, or 0 if opening or
	 * preparing fails.
	 */
	public static int getMp3Duration(String file) {
		Log.d("AndroidHelper::getMp3Duration %s", file);
		int duration = 0;
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
		AssetFileDescriptor descriptor;

		descriptor = mActivity.getAssets().openFd(file);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
				descriptor.getLength());
		descriptor.close();
			mediaPlayer.prepare();
			duration = mediaPlayer.getDuration();
			mediaPlayer.reset();
			mediaPlayer.release();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the player is still released before the default 0 is returned.
			mediaPlayer.release();
		}

		return duration;		
	}
	
	public static String getScreenSize() {
		Log.d("AndroidHelper","getScreenSize");

		CPoint size = mActivity.getScreenSize();
		Log.d("AndroidHelper", "ScreenSize: "+String.format("%dx%d",size.x, size.y));

		return String.format("%dx%d",size.x, size.y);
	}
	
	/**
	 * Single player shared across calls; each playSoundFile call stops and releases it before
	 * starting another.
	 */
	static MediaPlayer player;

	/**
	 * Takes "path,volume,loop", e.g. "sfx/a.mp3,0.5,1" plays at volume 0.5 on both channels,
	 * looping because the flag equals 1. Missing or non-numeric fields throw before the try block.
	 */
	public static void playSoundFile(String args) {
		Log.d("AndroidHelper","playSoundFile: "+args);
		String[] arr = args.split(",");
		final float vol = Float.parseFloat(arr[1]);
		final boolean bLoop = Integer.parseInt(arr[2])==1;
	    try {
	      if (player != null) {
	    		if (player.isPlaying()) player.stop();
	    		player.release();
	    		player = null;
	      }
	      AssetFileDescriptor descriptor = mActivity.getAssets().openFd(arr[0]);
	  	player = new MediaPlayer();
	  	player.setOnErrorListener(new OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
	  	// Looping, volume and start are applied only once preparation completes.
	  	player.setOnPreparedListener(new OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
	  			mp.setLooping(bLoop);
				mp.setVolume(vol, vol);
				mp.start();
			}
		});
	  	
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);

	  	player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
	        descriptor.getLength());
	      descriptor.close();

	  	player.prepare();
	    } catch (IOException e) {
	      e.printStackTrace();
	    }		
	}
	
	public static String execCmd(String args) {
		Log.d("AndroidHelper","execCmd: "+args);

		return execCommand(args);
	}
	
	/**
	 * Returns the argument unchanged unless it is one of the queries, which answer "1" or "0";
	 * names match case-insensitively. For example "vibrate" vibrates and returns "vibrate".
	 */
	public static String execCommand(String args) {
		Log.d("AndroidHelper","execCommand: "+args);

		String res = args;
		
		if (args.compareToIgnoreCase("vibrate")==0) {
			mActivity.vibrate();
		}
		if (args.compareToIgnoreCase("enableInApp")==0) {
			res = mActivity.enableInApp ? "1" : "0";
		}
		if (args.compareToIgnoreCase("isPremium")==0) {
			res = mActivity.mIsPremium ? "1" : "0";
		}
		if (args.compareToIgnoreCase("getAdvStatus")==0) {
			res = mActivity.adEnabled ? "1" : "0";
		}
		if (args.compareToIgnoreCase("stopadv")==0) {
			mActivity.onBuyButtonClicked(null);
		}
		Log.d("Res:",res);
		return res;
	}
	
	/**
	 * Clears the activity's ad flag; the native call is made only when callNative is true.
	 */
	public static void hideAdvs(boolean callNative) {
		Log.d("AndroidHelper","call hideAdvs");
		
    	mActivity.adEnabled = false;
    	if (callNative) {
    		mActivity.makeNativeCall("test1");
    	}
	}
	
	/**
	 * Expects "enabled" and, when enabled, "pos" as "h|v,m1,m2,m3,m4,scale,n", e.g.
	 * "left|bottom,0,0,0,0,1,2". Any missing or unparsable part throws, is logged, and skips
	 * showAds entirely.
	 */
	public static void changeAdmobState(JSONObject o) {
		Log.d("AndroidHelper","changeAdmobState: "+o.toString());
		boolean show = false;
		try {
			show = o.getBoolean("enabled")  && !mActivity.mIsPremium;
			if (show) {
				String[] parts = o.getString("pos").split(",");

				// The horizontal and vertical words drive both the layout rules and the gravity
				// below.
				String[] pos = parts[0].split("\\|");
				RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				if (pos[0].equalsIgnoreCase("center")) {
					adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				}
				if (pos[0].equalsIgnoreCase("left")) {
					adParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}
				if (pos[0].equalsIgnoreCase("right")) {
					adParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
				if (pos[1].equalsIgnoreCase("center")) {
					adParams.addRule(RelativeLayout.CENTER_VERTICAL);
				}
				if (pos[1].equalsIgnoreCase("top")) {
					adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				if (pos[1].equalsIgnoreCase("bottom")) {
					adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}				
				int gravity = 0;
				if (pos[0].equalsIgnoreCase("center")) {
					gravity |= Gravity.CENTER_HORIZONTAL;
				}
				if (pos[0].equalsIgnoreCase("left")) {
					gravity |= Gravity.LEFT;
				}
				if (pos[0].equalsIgnoreCase("right")) {
					gravity |= Gravity.RIGHT;
				}
				if (pos[1].equalsIgnoreCase("center")) {
					gravity |= Gravity.CENTER_VERTICAL;
				}
				if (pos[1].equalsIgnoreCase("top")) {
					gravity |= Gravity.TOP;
				}
				if (pos[1].equalsIgnoreCase("bottom")) {
					gravity |= Gravity.BOTTOM;
				}
				// The four margins are passed on in the order given in the string.
				int[] margins = new int[]{Integer.parseInt(parts[1]),Integer.parseInt(parts[2]),Integer.parseInt(parts[3]),Integer.parseInt(parts[4])};

				mActivity.showAdMob(Integer.parseInt(parts[6]),adParams,gravity,margins);
				int scale = Integer.parseInt(parts[5]);
				// Scale is applied only on Honeycomb or later.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mActivity.changeAdsScale(scale);
				}
			}
			
			// Runs with false when ads are disabled or the user is premium, hiding any visible ad.
			showAds(show);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
}
