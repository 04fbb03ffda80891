/*
 * Lists the customer's orders in a pull-to-refresh list and opens the detail screen for a tapped
 * order. getOrderData builds the paged request, and refreshType records whether a request is in
 * flight or no more pages are expected. didGetOrders either replaces the list on reload or appends
 * new orders on load-more. endLoading closes the loader and the pull indicator after each reply or
 * failure.
 */
package com.rendavio.jancartui4.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rendavio.jancartapi.Manager.JCOrderManager;
import com.rendavio.jancartapi.Model.JCOrder;
import com.rendavio.jancartui4.Adapter.MyOrderAdapter;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MyOrderActivity extends CheckoutActivity {

	PullToRefreshListView list_order;
	TextView tv_order_num;
	MyOrderAdapter adapter;

	/**
	 * Page size; a reply shorter than this is taken as the last page.
	 */
	private final int ORDERS_PER_PAGE = 1000;
	private JCRefreshType refreshType = JCRefreshType.kRefreshType_None;
	Handler handler = new Handler();
	private ArrayList<JCOrder> orderList;
	/**
	 * Ids already shown. didGetOrders uses them to stop appending at the first order seen before.
	 */
	private ArrayList<Integer> orderIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order);
		setupActionBar();
		setupView();
		getOrderData(JCRefreshType.kRefreshType_Reload);
	}

	private void setupView() {

		tv_order_num = (TextView) findViewById(R.id.tv_order_num);

		list_order = (PullToRefreshListView) findViewById(R.id.list_order);

		list_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				// orderList is read at pos - 1, so the first list position is treated as a row
				// without an order.
				int orderId = orderList.get(pos - 1).orderId;

				Intent intent = new Intent(MyOrderActivity.this,
						OrderDetailActivity.class);

				intent.putExtra("orderid", orderId);

				startActivity(intent);

			}
		});

		list_order
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getOrderData(JCRefreshType.kRefreshType_Reload);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getOrderData(JCRefreshType.kRefreshType_GetMore);
					}
				});
	}

	public void getOrderData(JCRefreshType type) {

		// Starts only when idle, or when the last reply was the final page and a full reload is
		// asked for. For example, after a 12-order reply a pull-up only closes the indicator while
		// a pull-down still reloads. A pull made while a request is in flight also ends here.
		if (refreshType != JCRefreshType.kRefreshType_None
				&& (refreshType != JCRefreshType.kRefreshType_NoMore || type != JCRefreshType.kRefreshType_Reload)) {

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					list_order.onRefreshComplete();
				}
			}, 100);
			return;
		}

		// Without an adapter there is nothing to append to, so any request becomes a reload.
		if (adapter == null) {
			type = JCRefreshType.kRefreshType_Reload;
		}

		refreshType = type;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("limit", String.valueOf(ORDERS_PER_PAGE));
		if (type == JCRefreshType.kRefreshType_GetMore && adapter != null
				&& adapter.getCount() > 0) {
			// Page number from the rows already shown: 1000 rows gives page 2, and 1500 rows also
			// gives page 2.
			params.put("page",
					String.valueOf((adapter.getCount() / ORDERS_PER_PAGE) + 1));
		} else if (type == JCRefreshType.kRefreshType_Reload) {
			params.put("page", "1");
		}

		JCOrderManager.getInstance().getOrders(params, this);

		startLoading();
	}

	@Override
	protected void setupActionBar() {
		currentActivity = this;
		super.setupActionBar();

	}

	@Override
	public void didGetOrders(ArrayList<JCOrder> orders, Error error) {
		super.didGetOrders(orders, error);

		boolean isNewData = true;

		if (error == null && orders != null) {

			if (refreshType == JCRefreshType.kRefreshType_GetMore) {

				// Appending stops at the first order whose id is already listed, and that counts
				// as no new data.
				for (JCOrder order : orders) {

					if (orderIds.contains(order.orderId)) {
						isNewData = false;
						break;
					} else {

						adapter.add(order);
						orderIds.add(order.orderId);
						orderList.add(order);
					}
				}

				adapter.notifyDataSetChanged();
			} else if (refreshType == JCRefreshType.kRefreshType_Reload
					&& orders != null) {

				orderIds = new ArrayList<Integer>();
				orderList = new ArrayList<JCOrder>();

				for (JCOrder order : orders) {
					orderIds.add(order.orderId);
					orderList.add(order);
				}

				// The adapter is rebuilt from the reply, while orderList keeps its own list for
				// item clicks.
				adapter = new MyOrderAdapter(MyOrderActivity.this, orders,
						MyOrderActivity.this);
				list_order.setAdapter(adapter);
			}

			// Shows the size of this reply only, not the running total after a load-more.
			tv_order_num.setText(new StringBuilder().append(orders.size())
					.toString());

			// A duplicate or a short page marks the end, so further pull-ups are ignored until a
			// reload.
			if (!isNewData || (orders != null && orders.size() < ORDERS_PER_PAGE)) {
				refreshType = JCRefreshType.kRefreshType_NoMore;
			} else {
				refreshType = JCRefreshType.kRefreshType_None;
			}

		} else {
			refreshType = JCRefreshType.kRefreshType_None;
			showMsg(R.string.error_unknown);
		}

		endLoading();
	}

	@Override
	public void didFailedToConnect(Error error) {
		super.didFailedToConnect(error);
		// Returns to idle so the next pull can retry.
		refreshType = JCRefreshType.kRefreshType_None;
		endLoading();
	}

	/** Stops the loading overlay, and the pull indicator a moment later. */
	private void endLoading() {
		stopLoading();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				list_order.onRefreshComplete();
			}
		}, 100);
	}

}
