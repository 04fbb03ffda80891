/*
 * Shows a three-row order menu that calls JCOrderManager and reports the results through toasts,
 * with this activity as the listener. Adding an order reads the cart id from a static field of
 * DemoCartMenuViewActivity, so it only sends a request after a positive id has been stored there.
 * Fetching one order uses a fixed id held in a field. Listing orders passes null as the first
 * argument.
 */
package com.rendavio.jancartapi.Demo;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.rendavio.jancartapi.Manager.JCOrderManager;
import com.rendavio.jancartapi.Model.JCOrder;
import com.rendavio.jancartapi.R;

import java.util.ArrayList;

public class DemoOrderMenuViewActivity extends DemoRootViewActivity implements JCOrderManager.JCOrderManagerListener {
	private ListView menuListView;
	private String[] orderOptions;
	/**
	 * Taken from the cart screen's last fetched cart id when the add-order row is tapped; while it
	 * is 0 the row sends no request.
	 */
	private int cartId;
	/**
	 * This fixed id is used by the get-order row. No code in this class assigns it again, so the
	 * positive check there always passes.
	 */
	private int orderId=63;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		orderOptions = new String[] { this.getResources()
				.getString(R.string.order_add_order),
				this.getResources()
						.getString(R.string.order_get_order),
				this.getResources()
				.getString(R.string.order_get_orders), };

		setContentView(R.layout.activity_demo_menu_view);
		menuListView = (ListView) this.findViewById(R.id.menu_list_view);
		menuListView.setAdapter(new ArrayAdapter(this,
				android.R.layout.simple_list_item_1, orderOptions));
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				switch (position) {
				case 0: {
					//Order with Cart ID.
					cartId = DemoCartMenuViewActivity.cartId;
					if(cartId>0){
						  JCOrderManager.getInstance().addOrder(cartId, DemoOrderMenuViewActivity.this);
					}
				}
					break;
				case 1: {
					if(orderId>0){
						JCOrderManager.getInstance().getOrder(orderId, DemoOrderMenuViewActivity.this);
					}
				}
					break;
				case 2: {
					JCOrderManager.getInstance().getOrders(null, DemoOrderMenuViewActivity.this);
				}
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	public void didAddOrder(int orderId, Error error) {
		if(error==null){
			Toast.makeText(DemoOrderMenuViewActivity.this, R.string.ok, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void didAddOrder(JCOrder order, Error error) {
		if(error==null){
			Toast.makeText(DemoOrderMenuViewActivity.this, R.string.ok, Toast.LENGTH_SHORT).show();
		}		
	}	
	
	@Override
	public void didGetOrder(JCOrder order, Error error){
		if(error==null){
			Toast.makeText(DemoOrderMenuViewActivity.this, R.string.ok, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void didGetOrders(ArrayList<JCOrder> orders, Error error){
		// The toast shows the number of orders, so a list of 4 orders shows "4". An error or a
		// null list shows nothing.
		if(error==null&&orders!=null){
			Toast.makeText(DemoOrderMenuViewActivity.this, String.valueOf(orders.size()), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void didFailedToConnect(Error error) {
		// A connection failure from any of the three requests ends up here.
		Toast.makeText(DemoOrderMenuViewActivity.this, R.string.network_connection_error, Toast.LENGTH_SHORT).show();
	}	

}
