/*
 * Shows web content full screen in landscape, chosen by the integer extra "type". Type 1 builds an
 * HTML page that embeds a YouTube player for the extra "videoKey", sized to the screen. Type 2
 * loads the extra "url" directly. The WebView is paused by reflection in onStop, and resumed and
 * reloaded in onResume.
 */
package com.quarenor.bashyourlord;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class YoutubeVideo extends FragmentActivity {
	private WebView browser;
	private String youtubeKey;
	private String url;
	
	
	

	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The activity must be started with extras; a missing "type" reads as 0 and ends in the
		// bad type branch.
		int type =bundle.getInt("type");
		Log.d("typeTTTTTTTTTTT","t" + type);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);
		
		
		browser = findViewById(R.id.youtube);
		browser.requestFocus();
        browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings setting = browser.getSettings();
        setting.setBuiltInZoomControls(false);
        setting.setAllowFileAccess(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setAppCachePath("/data/data/" + getPackageName() + "/app_path/");
        setting.setAppCacheEnabled(true);
		setting.setLoadsImagesAutomatically(true);
        setting.setUseWideViewPort(true);
		setting.setJavaScriptEnabled(true);
		
		if(type==1)
		{
			browser.setWebViewClient(new WebViewClient());
			youtubeKey = bundle.getString("videoKey");
			browser.setBackgroundColor(Color.BLACK);
			setting.setLoadWithOverviewMode(true);
	        setting.setSupportZoom(false);
	        
	        Point size = new Point(0,0);
	        Display display = getWindowManager().getDefaultDisplay();
	        display.getSize(size);

	        // Fit the player to the screen at an 854:480 aspect ratio
	        int screenWidth;
	        int screenHeight;
	        // 1.7791667 is 854/480. On a 2340x1080 screen the ratio 2.17 exceeds it, so the player
	        // is (int)(1080*1.7791667)=1921 by 1080. On 1920x1080 the ratio 1.778 is below it, so
	        // the player is 1920 by (int)(1920*0.5620609)=1079.
	        if ((float) size.x / size.y > 1.7791667F) 
	        {
	            screenWidth = (int) (size.y * 1.7791667F);
	            screenHeight = size.y;
	        } 
	        else 
	        {
	            screenWidth = size.x;
	            screenHeight = (int) (size.x * 0.5620609F);
	        }
	        
	        
	        // The key becomes the embed URL; autoplay=1 and rel=0 are appended as query parameters
	        // below.
	        youtubeKey="https://www.youtube.com/embed/" + youtubeKey;
	        
			
			String frameVideo = "<html><body style=\"margin:0;padding:0\">"
					+ "<iframe " +
					" id=\"v\"" +
					" width=\"" + screenWidth + "\"" +
					" height=\"" + screenHeight + "\"" +
					" src=\"" + youtubeKey + "?autoplay=1&rel=0"+ "\"" + " frameborder=\"0\"></iframe></body></html>";
			
			Log.e("tTTTTTTTTTTT", frameVideo);
			
			// Every '?' in the page, including the one that starts the query string, is
			// percent-encoded before the markup goes to loadData.
			url = frameVideo.replace("?", "%3f");
			browser.loadData(url, "text/html", "utf-8");
			
		}
		else if(type==2)
		{
			browser.setWebViewClient(new WebViewClient());
			url = bundle.getString("url");
			browser.loadUrl(url);
		}
		else
		{
			Log.e("Error","bad type");
		}

	}
	
	@Override
	protected void onStop() 
	{

		super.onStop();
		if(browser != null)
        {
             try 
             {
                 // onPause is invoked by reflection; any failure is only printed and does not stop
                 // the activity from stopping.
                 browser.getClass().getMethod("onPause").invoke(browser);
             }
             catch (Exception e) 
             {
                 System.out.println("\u935a\u5ea1\u5f74no kills");
             }
        }
	}
	@Override
	protected void onResume() 
	{

		super.onResume();
		Log.e("tTTTTTTTTTTT","77777777777777777777");
				if(browser != null)
                {
                     try 
                     {                       
                         // The current page is reloaded each time the activity resumes, including
                         // the first time right after onCreate.
                         browser.getClass().getMethod("onResume").invoke(browser);
                         browser.reload();                     
                     }
                     catch (Exception e) 
                     {
                         System.out.println("error url");
                     }
                }
					
          
	}
}
