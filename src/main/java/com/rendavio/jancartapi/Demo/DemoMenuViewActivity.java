/*
 * Entry menu of the demo. It sets up JCAPIHelper and JCNetworkManager before anything else, then
 * lists the API areas and starts the matching demo screen when a row is tapped. The list is built
 * from an array of string resources. A switch maps each tapped position to an Intent for one
 * activity class, and startActivity runs only when an Intent was chosen. The other demo screens
 * call manager singletons, and those rely on the config and network setup done here.
 */
package com.rendavio.jancartapi.Demo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Manager.JCNetworkManager;
import com.rendavio.jancartapi.R;

public class DemoMenuViewActivity extends DemoRootViewActivity {
	private ListView menuListView;
	private String[] apiNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// loadConfig and init both get the application context, which lives on after this activity
		// finishes.
		super.onCreate(savedInstanceState);
		//Load config first
		JCAPIHelper.getInstance().loadConfig(getApplicationContext());
		//Set up the network manager
		JCNetworkManager.getInstance().init(getApplicationContext());

		// There are eleven titles, and each array index is the position the switch below compares
		// against. Adding or reordering a title therefore means changing the matching case number.
		apiNames = new String[] { this.getResources()
				.getString(R.string.activity_authorization_title),
				this.getResources()
						.getString(R.string.activity_customer_title),
				this.getResources()
						.getString(R.string.activity_category_list_title),
				this.getResources()
						.getString(R.string.activity_product_list_title),
				this.getResources()
						.getString(R.string.activity_product_detail_title),
				this.getResources().getString(R.string.activity_cart_title),
				this.getResources().getString(R.string.activity_order_title),
				this.getResources().getString(R.string.activity_data_title),
				this.getResources().getString(R.string.activity_home_title),
				this.getResources().getString(R.string.activity_payment_title),
				this.getResources()
						.getString(R.string.activity_utility_title), };

		setContentView(R.layout.activity_demo_menu_view);
		menuListView = (ListView) this.findViewById(R.id.menu_list_view);
		menuListView.setAdapter(new ArrayAdapter(this,
				android.R.layout.simple_list_item_1, apiNames));
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The intent stays null for any position that has no case, and the null check
				// after the switch then skips startActivity.
				Intent intent = null;
				switch (position) {
				case 0: {
					intent = new Intent(DemoMenuViewActivity.this,
							DemoAuthorizationViewActivity.class);
				}
					break;
				case 1: {
					intent = new Intent(DemoMenuViewActivity.this,
							DemoCustomerMenuViewActivity.class);
				}
					break;
				case 2: {
					intent = new Intent(DemoMenuViewActivity.this,
							DemoCategoryListViewActivity.class);
				}
					break;
				case 3: {
					intent = new Intent(DemoMenuViewActivity.this,
							DemoProductListViewActivity.class);
				}
					break;
				case 4: {
					intent = new Intent(DemoMenuViewActivity.this,
							DemoProductDetailViewActivity.class);
				}
					break;
				case 5: {
					intent = new Intent(DemoMenuViewActivity.this,
							DemoCartMenuViewActivity.class);
				}
					break;
				case 6: {
					intent = new Intent(DemoMenuViewActivity.this,
							DemoOrderMenuViewActivity.class);
				}
					break;
				case 7: {
					intent = new Intent(DemoMenuViewActivity.this,
							DemoDataMenuViewActivity.class);
				}
					break;
				case 8: {
					intent = new Intent(DemoMenuViewActivity.this,
							DemoHomeViewActivity.class);
				}
					break;
				case 10: {
					intent = new Intent(DemoMenuViewActivity.this,
							DemoUtilityMenuViewActivity.class);
				}
					break;
				default:
					break;
				}
				// This guard is needed because the default branch, and any position without a
				// case, leaves no Intent to start.
				if(intent!=null){
					startActivity(intent);
				}
			}
		});
	}
}
