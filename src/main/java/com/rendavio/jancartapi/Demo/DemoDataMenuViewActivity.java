/*
 * Shows a four-row menu that requests reference data from JCDataManager: currencies, countries,
 * the regions of one fixed country, and one fixed page. This activity is passed as the listener
 * for every request, so all results return to the callbacks below. Each result callback shows the
 * same OK toast. None of them reads the returned data or checks the error, so the toast only
 * confirms that a reply arrived.
 */
package com.rendavio.jancartapi.Demo;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.rendavio.jancartapi.Manager.JCDataManager;
import com.rendavio.jancartapi.Model.JCCountry;
import com.rendavio.jancartapi.Model.JCCurrency;
import com.rendavio.jancartapi.Model.JCPage;
import com.rendavio.jancartapi.Model.JCRegion;
import com.rendavio.jancartapi.R;

import java.util.ArrayList;

public class DemoDataMenuViewActivity extends DemoRootViewActivity implements JCDataManager.JCDataManagerListener {
	private ListView menuListView;
	private String[] dataOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The array order matches the switch cases: 0 currencies, 1 countries, 2 regions, 3 page.
		dataOptions = new String[] { this.getResources()
				.getString(R.string.data_currency),
				this.getResources()
						.getString(R.string.data_country),
				this.getResources()
						.getString(R.string.data_region),
				this.getResources()
						.getString(R.string.data_page)
				};

		setContentView(R.layout.activity_demo_menu_view);
		menuListView = (ListView) this.findViewById(R.id.menu_list_view);
		menuListView.setAdapter(new ArrayAdapter(this,
				android.R.layout.simple_list_item_1, dataOptions));
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				switch (position) {
				case 0: {
					JCDataManager.getInstance().getCurrencies(DemoDataMenuViewActivity.this);
				}
					break;
				case 1: {
					JCDataManager.getInstance().getCountries(false, DemoDataMenuViewActivity.this);
				}
					break;
				case 2: {
					// The country code is fixed to "US", and it is handed back to didGetRegions as
					// countryCode.
					JCDataManager.getInstance().getRegions("US", DemoDataMenuViewActivity.this);
				}
					break;
				case 3: {
					// The page is requested by the fixed key "API_PAGE_ABOUT_US".
					JCDataManager.getInstance().getPage("API_PAGE_ABOUT_US", DemoDataMenuViewActivity.this);
				}
					break;
				default:
					break;
				}

				
			}
		});
	}

	@Override
	public void didGetCurrencies(ArrayList<JCCurrency> currencies, Error error) {
		// The OK toast is shown even when error is not null, because the error is never checked.
		Toast.makeText(DemoDataMenuViewActivity.this, R.string.ok,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void didGetCurrency(JCCurrency currency, Error error) {
		Toast.makeText(DemoDataMenuViewActivity.this, R.string.ok,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void didGetCountries(ArrayList<JCCountry> countries, Error error) {
		Toast.makeText(DemoDataMenuViewActivity.this, R.string.ok,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void didGetRegions(String countryCode,
			ArrayList<JCRegion> regions, Error error) {
		Toast.makeText(DemoDataMenuViewActivity.this, R.string.ok,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void didGetPage(JCPage page, Error error) {
		Toast.makeText(DemoDataMenuViewActivity.this, R.string.ok,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void didFailedToConnect(Error error) {
		// A connection failure from any of the four requests ends up here.
		Toast.makeText(DemoDataMenuViewActivity.this, R.string.network_connection_error,
				Toast.LENGTH_SHORT).show();

	}
}
