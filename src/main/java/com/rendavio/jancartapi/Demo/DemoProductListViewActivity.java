/*
 * Lists the products of one category and opens the detail screen for the row that is tapped. The
 * category id comes in as the "CATEGORY_ID" intent extra. The fetch runs in onStart, and the list
 * stays empty until a successful reply fills productArray and sets the adapter. A tap reads the
 * product from that same list and passes its id on as the "PRODUCT_ID" extra.
 */
package com.rendavio.jancartapi.Demo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rendavio.jancartapi.Manager.JCProductManager;
import com.rendavio.jancartapi.Model.JCFilter;
import com.rendavio.jancartapi.Model.JCProduct;
import com.rendavio.jancartapi.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DemoProductListViewActivity extends DemoRootViewActivity {
	private ListView productListView;
	private DemoProductListViewAdapter productAdapter;
	/**
	 * This field holds the fetched products and also works as a "loaded" flag: it stays null until
	 * a fetch succeeds.
	 */
	private ArrayList<JCProduct> productArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.activity_product_list_title);

		setContentView(R.layout.activity_demo_product_list_view);
		productListView = (ListView) this.findViewById(R.id.product_list_view);
		productListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position indexes productArray. The adapter is built from that same
						// list, so row 2 maps to productArray.get(2). Taps can only happen once
						// the adapter has been set.
						JCProduct product = productArray.get(position);
						Intent intent = new Intent(
								DemoProductListViewActivity.this,
								DemoProductDetailViewActivity.class);
						intent.putExtra("PRODUCT_ID", product.productId);
						startActivity(intent);
					}
				});

	}

	@Override
	protected void onStart() {
		super.onStart();

		// A fetch runs only while no list is loaded. An error leaves productArray null, so the
		// next onStart tries again, while after a success a return to this screen reuses the list.
		if (productArray == null) {
			// CATEGORY_ID defaults to 0 when the intent does not carry it, and an empty map is
			// passed as the second argument.
			JCProductManager.getInstance().getProducts(
					getIntent().getIntExtra("CATEGORY_ID", 0), new HashMap<String, String>(),
					new JCProductManager.JCProductManagerListener() {

						@Override
						public void didGetProductDetail(JCProduct productDetail,
								Error error) {
							// Nothing to do
						}

						@Override
						public void didFailedToConnect(Error error) {
						}

						@Override
						public void didGetProducts(
								ArrayList<JCProduct> products, int count,
								ArrayList<JCFilter> filters, Error error) {
							if (error == null) {
								productArray = products;
								productAdapter = new DemoProductListViewAdapter(DemoProductListViewActivity.this, productArray);
								productListView.setAdapter(productAdapter);
							}
						}
					});
		}
	}
}
