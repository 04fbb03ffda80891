/*
 * Shows web content in a WebView, either a remote URL loaded directly (landing mode) or the HTML
 * body of a page fetched by key through JCDataManager. setupView runs from onCreateView and reads
 * isLanding and urlKey, so both must be set before the view is created. MyWebViewClient keeps link
 * clicks inside this WebView. onBackPressed steps back through the WebView history before passing
 * the back press to MainFlowActivity.
 */
package com.rendavio.jancartui4.Fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.rendavio.jancartapi.Manager.JCDataManager;
import com.rendavio.jancartapi.Model.JCCountry;
import com.rendavio.jancartapi.Model.JCCurrency;
import com.rendavio.jancartapi.Model.JCPage;
import com.rendavio.jancartapi.Model.JCRegion;
import com.rendavio.jancartui4.Activity.MainFlowActivity;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;

public class JCWebViewFragment extends RootFragment {
	protected WebView webView;
	/**
	 * When true, urlKey is loaded as a URL; when false, it is the key sent to getPage.
	 */
	public boolean isLanding = false;


	private String urlKey;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_web_view,
				container, false);

		containerView = (RelativeLayout) v.findViewById(R.id.container_view);

		webView = (WebView) v.findViewById(R.id.web_view);
		webView.setWebViewClient(new MyWebViewClient());
		
		setupView();		
		return v;
	}




	public void setUrlKey(String urlKey) {
		this.urlKey = urlKey;
	}
	
	/**
	 * Goes back one page in the WebView while it has history; otherwise the activity handles back,
	 * which requires the host to be a MainFlowActivity.
	 */
	public void onBackPressed() {
		if(webView!=null && webView.canGoBack()){
			webView.goBack();
		}else if(getActivity()!=null){
			((MainFlowActivity)getActivity()).onBackPressed();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}


	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void setupView() {
		super.setupView();

		if (isLanding) {
			// Landing pages get JavaScript, no zoom, and overview mode so that wide pages fit the
			// view width.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setScrollbarFadingEnabled(true);
			webView.loadUrl(urlKey);
		} else {
			// Of the listener callbacks, only didGetPage and didFailedToConnect act, because this
			// call requests only a page.
			JCDataManager.getInstance().getPage(urlKey, new JCDataManager.JCDataManagerListener() {

				@Override
				public void didGetRegions(String countryId,
						ArrayList<JCRegion> regions, Error error) {

				}

				@Override
				public void didGetPage(JCPage page, Error error) {
					stopLoading();
					if (error != null) {
						// A failed request leaves the WebView empty and shows only a message.
						showMsg(R.string.error_unknown);
					} else {
						// The page body is HTML text, not a URL, so it is loaded as data, as it is
						// (a '%' or '#' in it stays text).
						webView.loadDataWithBaseURL(null, page.content, "text/html", "UTF-8", null);
					}
				}

				@Override
				public void didGetCurrency(JCCurrency currency, Error error) {

				}

				@Override
				public void didGetCurrencies(
						ArrayList<JCCurrency> currencies, Error error) {

				}

				@Override
				public void didGetCountries(
						ArrayList<JCCountry> countries, Error error) {

				}

				@Override
				public void didFailedToConnect(Error error) {
					stopLoading();
					showMsg(R.string.error_network);
				}
			});
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true opens followed links in this WebView instead
			// of handing them to another app.
			view.loadUrl(url);
			return true;
		}
	}
}
