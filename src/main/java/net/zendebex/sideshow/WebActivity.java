/*
 * Shows one web page, taken from the launching intent's "url" extra, full screen in a WebView with
 * a progress bar over it. loadWeb turns on JavaScript, bypasses the cache, hides the bar when a
 * page finishes and swaps in a fixed notice when loading fails.
 */
package net.zendebex.sideshow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class WebActivity extends Activity {
	
	private String strURL;
	private WebView webview;
	ProgressBar progress;
	
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web);
        
        Bundle b = new Bundle();
	    b = getIntent().getExtras();
		// The intent must carry extras with "url"; it is the only address loaded.
		strURL = b.getString("url");
        
        progress = (ProgressBar) findViewById(R.id.pbHeaderProgress);
        // The bar stays visible until onPageFinished hides it.
        progress.setVisibility(View.VISIBLE);
        loadWeb();
	}
	
	void loadWeb()
	{
		webview = (WebView) findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes each load fetch from the network instead of the cache.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.setVerticalScrollbarOverlay(true); 
        webview.setWebViewClient(new WebViewClient(){
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	  super.onPageStarted(view, url, favicon);       	  
        	}
        	
        	@Override
            public void onPageFinished(WebView view, final String url) {
				// Runs for every page that finishes, including later pages reached by links; since
				// onPageStarted never shows the bar, it stays hidden after the first page.
				if (progress != null) progress.setVisibility(View.GONE);
             }
        	
        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        		// The failed page is replaced in place with a static notice. No retry is made. The
        		// data goes in a data: URL, so its '#' is written %23.
        		String htmldata = "<html><head><style type=text/css>" +
        				"body{background-color:%23FFFFFF;color:%23000000}" +
        				"</style></head><body><form action=''><div style='text-align:center;padding-top:130px;'>" +
        				"Unable to connect to the server" +
        				"<br /><br />Please try again later" +
        				"</div></form></body></html>";
        		webview.loadData(htmldata, "text/html", "UTF-8");
        	}

        });
        // Loading starts only after the client is set, so its callbacks cover this first page.
        webview.loadUrl(strURL);
	}
}
