/*
 * Detail screen that asks the JCProductManager singleton for one product and fills six labelled
 * text views when the answer comes back through the listener. onCreate looks up all the views
 * before it starts the request, so the callback can write to them directly. Failures reach only
 * didFailedToConnect.
 */
package com.rendavio.jancartapi.Demo;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavio.jancartapi.Manager.JCProductManager;
import com.rendavio.jancartapi.Model.JCFilter;
import com.rendavio.jancartapi.Model.JCProduct;
import com.rendavio.jancartapi.R;

import java.util.ArrayList;

/**
 * Shows one product's detail; its id comes in the "PRODUCT_ID" extra, or is the sample simple
 * product 52 when the screen is opened from the menu.
 */
public class DemoProductDetailViewActivity extends DemoRootViewActivity implements JCProductManager.JCProductManagerListener {
	private TextView productIdTextView;
	private TextView nameTextView;
	private TextView skuTextView;
	private TextView typeTextView;
	private TextView priceTextView;
	private TextView descriptionTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.activity_product_detail_title);

		setContentView(R.layout.activity_demo_product_detail_view);
		productIdTextView = (TextView) findViewById(R.id.product_id_text_view);
		nameTextView = (TextView) findViewById(R.id.name_text_view);
		skuTextView = (TextView) findViewById(R.id.sku_text_view);
		typeTextView = (TextView) findViewById(R.id.type_text_view);
		priceTextView = (TextView) findViewById(R.id.price_text_view);
		descriptionTextView = (TextView) findViewById(R.id.description_text_view);

		// getIntExtra returns 52 when the intent has no PRODUCT_ID extra. The activity itself is
		// the listener that receives the answer.
		JCProductManager.getInstance().getProductDetail(getIntent().getIntExtra("PRODUCT_ID", 52), null, this);
	}

	@Override
	public void didGetProductDetail(JCProduct product, Error error) {
		// Each line joins a label and a field by string concatenation, so a null name, sku or
		// description shows as the text "null".
		productIdTextView.setText("product id: " + product.productId);
		nameTextView.setText("name: " + product.name);
		skuTextView.setText("sku: " + product.sku);
		typeTextView.setText("type: " + product.type);
		priceTextView.setText("price: " + product.price);
		descriptionTextView.setText("description: " + product.description);
	}

	/**
	 * This screen asks only for a single product, so the list callback has no work here.
	 */
	@Override
	public void didGetProducts(ArrayList<JCProduct> products, int productCount, ArrayList<JCFilter> filter, Error error) {
		// Nothing to do
	}

	/**
	 * The manager reports every failure of the detail call here.
	 */
	@Override
	public void didFailedToConnect(Error error) {
		// The Error passed in is ignored, and the toast always shows the same network error
		// string.
		Toast.makeText(this, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
	}
}
