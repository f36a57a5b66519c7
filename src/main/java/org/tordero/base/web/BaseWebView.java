/*
 * Wraps a WebView inside a LinearLayout whose inflated layout also holds a loading text and a
 * reload button, and switches between them as pages load. The default WebViewClient and
 * WebChromeClient forward page start, finish, error, URL override and progress events to this
 * class's public methods. Those methods share the bFirst and bError flags: the loading text and
 * percentage appear only until the first page finishes without error, while any error hides the
 * page and shows the reload button. URLs passed to either loadUrl go through one static URLFilter
 * shared by all instances.
 */
package org.tordero.base.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import org.tordero.base.R;
import com.cp.base.http.URLFilter;

/**
 * 扩展基本WebView，封装了一些常用的逻辑操作
 * 
 * 实例化类的时候通过url, data, url + data三个接口加载URL
 * 加载URL的时候，会显示“加载中...”的文字, 这个时候还可以通过SDK中的onProgressChange显示百分比
 * 加载错误的时候，会显示加载失败字样并显示重新加载按钮
 *
 */
public class BaseWebView extends LinearLayout {
    
    private static final String TAG = "BaseWebView";
    
    /**
     * Static, so one filter set through setURLFilter applies to every instance, including ones
     * created earlier; loadData does not use it.
     */
    private static URLFilter mURLFilter;
    private Context mContext;
    
    private TextView mLoadingText;
    private Button mReloadBtn;
    private WebView mWebView;
    
    /**
     * Stays true until a page finishes with no error set; while true, page starts and progress
     * show the loading text instead of the page.
     */
    private boolean bFirst;
    /**
     * Set by onLoadError and cleared at each page start; while set, onPageFinished and
     * onProgressChanged leave the error view untouched.
     */
    private boolean bError;
    
    private OnReloadListener mOnReloadListener;

    /**
     * url过滤器的设置
     *
     * @param filter url过滤器
     */
    public static void setURLFilter(URLFilter filter) {
        mURLFilter = filter;
    }
    
    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        mOnReloadListener = null;
        
        bFirst = true;
        bError = false;
        
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.BaseWebView);
        // Takes the layout from the styleable attribute at index 0, falling back to the default
        // layout, so any replacement must contain the loading_text, reload_btn and webview ids
        // looked up in initViews and initWebView.
        int layoutId = a.getResourceId(0, R.layout.layout_webview);
        
        // Inflates with attachToRoot true, so the layout's views become children of this
        // LinearLayout and findViewById on this finds them.
        LayoutInflater.from(mContext).inflate(layoutId, this, true);
        
        initViews();
    }

    private void initViews() {
        mLoadingText = (TextView) findViewById(R.id.loading_text);
        mReloadBtn = (Button) findViewById(R.id.reload_btn);
        
        mReloadBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                reload();
            }
            
        });
        
        initWebView();
    }

    private void initWebView() {
        mWebView = (WebView) findViewById(R.id.webview);
        
        // Settings are applied before the clients are attached, and all of it runs from the
        // constructor, so a subclass override of initWebSettings, getUserAgentString or
        // getCacheDir runs before that subclass's own field initializers.
        initWebSettings();
        this.setWebViewClient();
        this.setWebChromeClient();
    }

    /**
     * WebView配置设置
     *
     */
    @SuppressLint("NewApi")
    protected void initWebSettings() {
        WebSettings ws = mWebView.getSettings();
        ws.setSupportZoom(false);
        ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //设置支持Javascript
        ws.setJavaScriptEnabled(true);  
        ws.setUseWideViewPort(false);    
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);  
          

        // No HTTP cache is used for page loads, while DOM storage, databases and the app cache
        // below are kept under the path from getCacheDir.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        ws.setUserAgentString(getUserAgentString());

        ws.setDomStorageEnabled(true);  
        ws.setDatabaseEnabled(true);
        
        String cacheDir = getCacheDir();
        ws.setDatabasePath(cacheDir);
        ws.setAppCachePath(cacheDir);
        ws.setAppCacheEnabled(true);
        
        //使用软件渲染层
        if (android.os.Build.VERSION.SDK_INT >= 11) {
        	// On API 11 and above this whole layout, not only the WebView, is drawn in a software
        	// layer.
        	setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
    

    /**
     * Installs the default client that routes WebView callbacks to the overridable methods of this
     * class.
     */
    private void setWebViewClient() {
        this.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	BaseWebView.this.onPageStarted(view, url, favicon);
            }  
            
            @Override
            public void onPageFinished(WebView view, String url) {
            	BaseWebView.this.onPageFinished(view, url);
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	BaseWebView.this.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// True when the listener claims the URL; otherwise the base WebViewClient answer
            	// is used, which by default is false, so the WebView loads the URL itself.
            	return BaseWebView.this.shouldOverrideUrlLoading(view, url) || super.shouldOverrideUrlLoading(view, url);
            }
            
        });
    }

    /**
     * 设置WebViewClient
     *
     * @param client
     */
    public void setWebViewClient(WebViewClient client) {
        // Replaces the default client, after which onPageStarted, onPageFinished and
        // onReceivedError here no longer fire unless the given client calls them, so the loading
        // and error views stop updating.
        mWebView.setWebViewClient(client);
    }
    
    /**
     * 设置WebChromeClient
     *
     */
    public void setWebChromeClient() {
	    mWebView.setWebChromeClient(new WebChromeClient() {
	    	
	    	@Override
	    	public void onProgressChanged(WebView view, int newProgress) {
	    		BaseWebView.this.onProgressChanged(view, newProgress);
	    	}
	    });
    }
    /**
     * 设置WebChromeClient
     *
     * @param client
     */
    public void setWebChromeClient(WebChromeClient client) {
    	// Replacing the default chrome client stops the percentage updates from onProgressChanged
    	// unless the new client forwards them.
    	mWebView.setWebChromeClient(client);
    }
    
    
    /**
     * WebViewClient的onPageStarted接口行为定义
     *
     * @param view
     * @param url
     */
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        bError = false;
        // Only the first load hides the page behind the loading text; later navigations keep the
        // current page visible while loading.
        if (bFirst) {
            mLoadingText.setText("加载中...");
            mLoadingText.setVisibility(View.VISIBLE);
            mReloadBtn.setVisibility(View.GONE);
            mWebView.setVisibility(View.GONE);
        }
    }
    
    /**
     * onPageFinished的行为动作
     *
     * @param view
     * @param url
     */
    public void onPageFinished(WebView view, String url) {
        // A finish that follows an error in the same load is ignored, so the error text and reload
        // button stay; bFirst stays true and the next started load shows the loading text again.
        if (bFirst && !bError) {
            bFirst = false;
            mLoadingText.setVisibility(View.GONE);
            mReloadBtn.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
        }
    }
    
    
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        onLoadError();
    }
    
    /**
     * 当需要打开一个新的网页时调用。这个方法不仅仅是在加载网页的过程中被调用，對于超链接来说，一旦点击就会被调用。也就是说，WebViewClient就只有这一个方法是和超链接的点击绑定在一起的
     * true表示当前url是应用内部应该处理的;
     * false表示当前url是应该交给系统处理的
     *
     * @param view
     * @param url
     * @return
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	// With no listener set, every URL returns false here and is left to the WebView.
    	return mOnReloadListener != null ? mOnReloadListener.shouldOverrideUrlLoading(view, url) : false;
    }
    
    /**
     * 加载进度变化的时候，显示为 加载中(百分比)
     *
     * @param view
     * @param newProgress
     */
    public void onProgressChanged(WebView view, int newProgress) {
        if (bFirst && !bError) {
            // The doubled percent sign prints a literal one, so progress 42 gives 加载中(42%).
            mLoadingText.setText(String.format("加载中(%d%%)", newProgress));
        }
    }

    /**
     * 直接获取WebView
     *
     * @return
     */
    public WebView getWebView() {
        return mWebView;
    }
    
    /**
     * 自定义用户代理
     *
     * @return 用户代理字符串
     */
    public String getUserAgentString() {
		return "Android BaseWebView/1.0.0";
	}
    
    /**
     * 自定义缓存目录
     *
     * @return
     */
    public String getCacheDir() {    	
    	// The result is the app's files directory path followed by /webcache, used for both the
    	// database and app cache paths.
    	return mContext.getFilesDir().getAbsolutePath() + "/" + "webcache";
    }

    /**
     * 加载数据
     *
     * @param baseUrl
     * @param data
     * @param mimeType
     * @param encoding
     */
    public void loadData(String baseUrl, String data, String mimeType, String encoding) {
        // Passes null as the history URL, and baseUrl is not run through the URL filter.
        mWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, null);
    }

    /**
     * 加载url
     *
     * @param url
     */
    public void loadUrl(String url) {
    	// With no filter set the URL is loaded unchanged; otherwise the filter's return value
    	// replaces it.
    	if(mURLFilter != null){
    		url = mURLFilter.filter(url);
    	}
        mWebView.loadUrl(url);
    }
    
    /**
     * 加载url
     *
     * @param url
     */
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
    	// Same filtering as loadUrl(String); the headers are passed on as given.
    	if(mURLFilter != null){
    		url = mURLFilter.filter(url);
    	}
        mWebView.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * 加载错误， 显示重新加载按钮
     *
     */
    public void onLoadError() {
        // Called on every reported error, not only during the first load, so a failure on a later
        // page also hides the WebView and shows the reload button.
        bError = true;
        mLoadingText.setText("加载错误...");
        mLoadingText.setVisibility(View.VISIBLE);
        mReloadBtn.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);
    }
    
    /**
     * 重新加载页面的行为
     *
     */
    public void reload() {
        // A reload listener takes over entirely; the WebView reloads its current page only when no
        // listener is set.
        if (mOnReloadListener != null) {
            mOnReloadListener.reload();
        } else {
            if (mWebView != null) {
                mWebView.reload();
            }
        }
    }
    
    /**
     * 设置URL加载错误的时候，点击重新加载的监听动作
     *
     * @param l
     */
    public void setOnReloadListener(OnReloadListener l) {
        // The listener also decides shouldOverrideUrlLoading, so setting one changes link handling
        // as well as reloading.
        mOnReloadListener = l;
    }

    /**
     *  重新加载的动作定义
     *
     */
    public interface OnReloadListener {

        /**
         * reload行为
         *
         */
        public void reload();

		/**
		 * Consulted for every URL the WebView is about to load; returning true keeps the WebView
		 * from loading it.
		 */
		boolean shouldOverrideUrlLoading(WebView view, String url);
    }
}
