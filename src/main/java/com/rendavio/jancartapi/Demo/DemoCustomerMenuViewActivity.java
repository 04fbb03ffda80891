/*
 * Shows a two-row menu that requests the signed-in customer's details or that customer's address
 * list through JCCustomerManager. This activity is passed as the listener, so the results come
 * back to the did... callbacks below and appear as toasts. Each row first checks
 * JCAuthorizationManager.isValidOAuth() and then takes the customer id from its OAuth object;
 * without valid OAuth a tap sends nothing. This screen never requests an update or a set-address,
 * and those two callbacks do nothing.
 */
package com.rendavio.jancartapi.Demo;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartapi.Manager.JCCustomerManager;
import com.rendavio.jancartapi.Model.JCAddress;
import com.rendavio.jancartapi.Model.JCCustomer;
import com.rendavio.jancartapi.R;

import java.util.ArrayList;

public class DemoCustomerMenuViewActivity extends DemoRootViewActivity implements JCCustomerManager.JCCustomerManagerListener {
	private ListView menuListView;
	private String[] customerOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The order of this array fixes the switch positions below: index 0 is the customer row
		// and index 1 is the address row.
		customerOptions = new String[] { this.getResources()
				.getString(R.string.customer),
				this.getResources()
						.getString(R.string.customer_address),
				};

		setContentView(R.layout.activity_demo_menu_view);
		menuListView = (ListView) this.findViewById(R.id.menu_list_view);
		menuListView.setAdapter(new ArrayAdapter(this,
				android.R.layout.simple_list_item_1, customerOptions));
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				switch (position) {
				case 0: {
					//Get Customer detail and then alert his name
					if(JCAuthorizationManager.getInstance().isValidOAuth()){
						// The customer id is read at tap time, so a sign-in made after this screen
						// opened is still used.
						JCCustomerManager.getInstance().getCustomer(JCAuthorizationManager.getInstance().getOAuth().customerId, DemoCustomerMenuViewActivity.this);
					}
				}
					break;
				case 1: {
					//Get Customer addresses and alert their ids
					if(JCAuthorizationManager.getInstance().isValidOAuth()){
						JCCustomerManager.getInstance().getAddresses(JCAuthorizationManager.getInstance().getOAuth().customerId, DemoCustomerMenuViewActivity.this);
					}
				}
					break;
				default:
					break;
				}
			}
		});		
	}
	@Override
	public void	didGetCustomer(JCCustomer customer, Error error){
		// The greeting is built from the first and last name only when the error is null; an error
		// is dropped with no message.
		if(error==null){
			Toast.makeText(DemoCustomerMenuViewActivity.this, String.format("Hi  %s %s", customer.firstName, customer.lastName), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void	didUpdateCustomer(Error error){
		
	}

	@Override
	public void	didGetAddresses(ArrayList<JCAddress> addresses, Error error){
		// Each address id is appended with a trailing space, so ids 3 and 7 show as "3 7 ".
		StringBuilder sbAddressIds = new StringBuilder();
		for(JCAddress address : addresses){
			sbAddressIds.append(address.addressId+" ");
		}
		Toast.makeText(DemoCustomerMenuViewActivity.this, sbAddressIds.toString(), Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void	didSetAddress(Error error){
		
	}

	@Override
	public void didFailedToConnect(Error error) {
		// A connection failure from either request ends up here.
		Toast.makeText(DemoCustomerMenuViewActivity.this, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
	}
}
