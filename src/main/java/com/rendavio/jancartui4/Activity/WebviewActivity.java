/*
 * Shows one web view whose content depends on the launching intent. When the "payment" extra is
 * true and the shared checkout data holds an order, it posts the order id, amount, fixed locale
 * and currency, and a MAC from JCPromercePayment to the payment gateway. Otherwise it loads a
 * bundled HTML page, chosen by comparing the "title" extra with the terms and about strings. That
 * title also becomes the action bar title.
 */
package com.rendavio.jancartui4.Activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.rendavio.jancartui4.Helper.JCPromercePayment;
import com.rendavio.jancartui4.Helper.SettingManager;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;

import org.apache.http.util.EncodingUtils;

import java.util.Locale;

public class WebviewActivity extends ActionBarRootActivity {

	String order_id;
	String amount;
	boolean payment;
	
	@Override
	protected void setupActionBar() {
		this.currentActivity = this;
		super.setupActionBar();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		setupActionBar();
		
		String title = this.getIntent().getStringExtra("title");
		payment = this.getIntent().getBooleanExtra("payment", false);
		
		mTitleTextView.setText(title);
		WebView wv;
		wv = (WebView)findViewById(R.id.webview);

		wv.getSettings().setLoadWithOverviewMode(true);
		wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		wv.setScrollbarFadingEnabled(true);
		
		// If payment is requested but no order exists, control falls through to the title checks
		// as for a normal page.
		if(payment && RendavioApplication.checkoutData.order!=null){
			
			// Concatenating with an empty string turns the numeric order id into text for both the
			// post body and the MAC.
			order_id = RendavioApplication.checkoutData.order.orderId + "";
			// Two decimals with a point, whatever the device's language, keep the posted amount
			// identical to the one fed into the MAC. For example, 12.5 becomes "12.50".
			amount = String.format(Locale.US, "%.2f",RendavioApplication.checkoutData.order.baseGrandTotal);
			
			// The MAC covers only order id, locale, currency and amount, not method or client_id.
			// The values are joined without URL encoding.
			String postData = "order_id=" + order_id
					+ "&" + "locale=" + "zh_HK"
					+ "&" + "amount=" + amount
					+ "&" + "currency=" + "HKD"
					+ "&" + "method=" + "cybersource"
					+ "&" + "client_id=" + "YOUR_CLIENT_ID"
					+ "&" + "mac=" + JCPromercePayment.createMacKey(order_id, "zh_HK", "HKD", amount);
			
			String path = "https://payment-gateway.example/mobilepayment/payment/process/";
			wv.postUrl(path, EncodingUtils.getBytes(postData, "BASE64"));
			
		}else if(title.equals(getResources().getString(R.string.terms))){
			wv.loadUrl("file:///android_asset/html/t_c.html");
		}else if(title.equals(getResources().getString(R.string.about))){
			
			// TC and SC load the same Chinese page. Any other language value leaves the view
			// empty.
			if(SettingManager.currentLanguage == SettingManager.LanguageType.ENG)
			{
				wv.loadUrl("file:///android_asset/html/about_us_eng.html");
			}
			else if(SettingManager.currentLanguage == SettingManager.LanguageType.TC)
			{
				wv.loadUrl("file:///android_asset/html/about_us_chin.html");
			}
			else if(SettingManager.currentLanguage == SettingManager.LanguageType.SC)
			{
				wv.loadUrl("file:///android_asset/html/about_us_chin.html");
			}
			
		}
		
	}
	
}
