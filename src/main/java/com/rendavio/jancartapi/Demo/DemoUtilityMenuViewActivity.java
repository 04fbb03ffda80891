/*
 * Shows a two-row utility menu. The first row asks JCUtilityManager for the time and shows it as a
 * date in a toast. The second row opens DemoUtilityVerifyViewActivity, where the token and
 * checksum work is done.
 */
package com.rendavio.jancartapi.Demo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.rendavio.jancartapi.Manager.JCUtilityManager;
import com.rendavio.jancartapi.R;

import java.util.Date;

public class DemoUtilityMenuViewActivity extends DemoRootViewActivity {
	private ListView menuListView;
	private String[] utilityOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		utilityOptions = new String[] { this.getResources()
				.getString(R.string.utility_time),
				this.getResources()
						.getString(R.string.utility_verify) };

		setContentView(R.layout.activity_demo_menu_view);
		menuListView = (ListView) this.findViewById(R.id.menu_list_view);
		menuListView.setAdapter(new ArrayAdapter(this,
				android.R.layout.simple_list_item_1, utilityOptions));
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				switch (position) {
				case 0: {
					// A new listener is made on each tap. Only getTime is called here, so its
					// didVerifyApp method is left empty.
					JCUtilityManager.getInstance().getTime(new JCUtilityManager.JCUtilityManagerListener(){
						@Override
						public void didVerifyApp(boolean isValid, Error error) {
							// Nothing to do...
						}

						@Override
						public void didGetTime(long time, Error error) {
							// Date(long) reads the value as milliseconds since the epoch, and
							// toString formats it in the device's default time zone.
							Toast.makeText(DemoUtilityMenuViewActivity.this, new Date(time).toString(),
									Toast.LENGTH_LONG).show();
						}

						@Override
						public void didFailedToConnect(Error error) {
							Toast.makeText(DemoUtilityMenuViewActivity.this, R.string.network_connection_error,
									Toast.LENGTH_SHORT).show();
						}
						
					});
				}
					break;
				case 1: {
					// Unlike row 0, this row sends no request itself and only starts the verify
					// screen.
					Intent intent = new Intent(
							DemoUtilityMenuViewActivity.this,
							DemoUtilityVerifyViewActivity.class);
					startActivity(intent);
				}
					break;
				default:
					break;
				}			
			}
		});
	}
}
