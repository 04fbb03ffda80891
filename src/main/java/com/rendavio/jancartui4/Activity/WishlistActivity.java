/*
 * Lists a wishlist and lets the user move all of its items into the cart. Loading is a two-step
 * callback chain: onCreate, a pull-down and didAddItemToCart each ask JCWishlistManager for the
 * wishlist id. didGetWishlistId then requests the wishlist by that id, and didGetWishlist builds
 * the adapter, sets the count and clears the loading overlay and pull indicator. The bottom button
 * sends every row's item id to addItemToCart and empties the list at once. The reload after
 * didAddItemToCart then shows what remains. The other cart and wishlist callbacks are empty.
 */
package com.rendavio.jancartui4.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartapi.Manager.JCCartManager;
import com.rendavio.jancartapi.Manager.JCWishlistManager;
import com.rendavio.jancartapi.Model.JCBuyRequest;
import com.rendavio.jancartapi.Model.JCCart;
import com.rendavio.jancartapi.Model.JCPaymentMethod;
import com.rendavio.jancartapi.Model.JCProduct;
import com.rendavio.jancartapi.Model.JCShippingMethod;
import com.rendavio.jancartapi.Model.JCWishlist;
import com.rendavio.jancartui4.Adapter.WishlistAdapter;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;

public class WishlistActivity extends OptionRootActivity implements
		View.OnClickListener, JCCartManager.JCCartManagerListener,
		JCWishlistManager.JCWishlistManagerListener,
		WishlistAdapter.WishlistDataChangeListener {
	private int wishlistId;
	private JCBuyRequest preBuyRequest;
	private int productId;
	private JCProduct product;

	TextView itemCountTextView;
	ViewGroup lo_btn_bottom;
	Button btn_bottom;

	PullToRefreshListView list_product;
	ListView list_product_view;

	/**
	 * Rebuilt on each didGetWishlist and null until the first one arrives, which onClick checks
	 * before use.
	 */
	WishlistAdapter adapter;
	
	boolean islogined;
	int cartId;
	/**
	 * Last wishlist passed to didGetWishlist, possibly null; onClick reads it to guard the add-all
	 * step.
	 */
	private JCWishlist wishlist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wishlist);
		setupActionBar();
		setupView();

		islogined = isLogined();

		// The overlay stays up until didGetWishlist or didFailedToConnect stops it.
		startLoading();

		JCWishlistManager.getInstance().getWishlistId(this);

	}

	@Override
	protected void setupActionBar() {
		currentActivity = this;
		super.setupActionBar();
	}

	private void setupView() {
		btn_bottom = (Button) findViewById(R.id.btn_bottom);
		lo_btn_bottom = (ViewGroup) findViewById(R.id.lo_btn_bottom);
		btn_bottom.setText(getStringFromRes(R.string.add_to_cart_all));
		btn_bottom.setOnClickListener(this);
		list_product = (PullToRefreshListView) findViewById(R.id.list_product);
		list_product_view = list_product.getRefreshableView();
		// The footer is added with no data and as not selectable, so taps on it are not handled as
		// rows.
		list_product_view.addFooterView(this.getLayoutInflater().inflate(
				R.layout.view_option_footer, null), null, false);
		itemCountTextView = (TextView) findViewById(R.id.tv_product_num);
		// Set a listener to be invoked when the list should be refreshed.
		list_product.invalidate();
		list_product
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {

						startLoading();

						// A pull-down restarts the same id-then-wishlist chain as onCreate.
						JCWishlistManager.getInstance().getWishlistId(WishlistActivity.this);

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

						// Pull-up fetches nothing; it only ends the indicator at once.
						refreshView.onRefreshComplete();
					}
				});

		list_product.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// position counts the pull-to-refresh header row
				JCWishlist.JCWishlistItem item = adapter.getItem(position -1);
				Intent intent = new Intent(WishlistActivity.this, ProductDetailActivity.class);
				intent.putExtra("readmode", true);
				intent.putExtra("productid", item.product.productId);
				startActivity(intent);
				
			}
		});

	}

	/**
	 * Reports whether JCAuthorizationManager holds a valid OAuth session, boxed as a Boolean.
	 */
	private Boolean isLogined() {
		if (JCAuthorizationManager.getInstance().isValidOAuth())
			return true;
		else
			return false;
	}

	@Override
	public void didGetCartId(int cart_id, Error error) {
		
	}

	@Override
	public void didGetCartCount(int cart_count, Error error) {
		
	}

	@Override
	public void didGetCart(JCCart cart, Error error) {
		
	}

	@Override
	public void didAddCart(int cart_id, Error error) {
		
	}

	@Override
	public void didUpdateCart(Error error) {
		
	}

	@Override
	public void didDeleteCart(Error error) {
		
	}

	@Override
	public void didMergeCart(Error error) {
		
	}

	@Override
	public void didSetAddress(Error error) {
		
	}

	@Override
	public void willSetAddress(String encryptPassword, String keyIndex) {
		
	}

	@Override
	public void didGetShippingMethods(ArrayList<JCShippingMethod> methods,
			Error error) {
		
	}

	@Override
	public void didSetShippingMethod(Error error) {
		
	}

	@Override
	public void didGetPaymentMethods(ArrayList<JCPaymentMethod> methods,
			Error error) {
		
	}

	@Override
	public void didSetPaymentMethod(Error error) {
		
	}

	@Override
	public void didFailedToConnect(Error error) {
		// Ends both the pull indicator and the overlay, so a failed call leaves the current rows
		// and count as they were.
		list_product.onRefreshComplete();
		stopLoading();

	}

	@Override
	public void didGetWishlistId(int wishlist_id, Error error) {
		wishlistId = wishlist_id;
		// The id is passed on without looking at error; the wishlist request that follows drives
		// the rest of the load.
		JCWishlistManager.getInstance().getWishlist(wishlist_id, this);
	}

	@Override
	public void didGetWishlist(JCWishlist wishlist, Error error) {
		this.wishlist = wishlist;
		// A null wishlist only ends the pull indicator and the loading overlay.
		if (wishlist == null) {
			list_product.onRefreshComplete();
			stopLoading();
		} else {

			// The adapter is attached even for an empty list, so rows and count always show what
			// was loaded.
			adapter = new WishlistAdapter(this, wishlist.wishlist, this);

			// If the item list itself is null, the list view keeps its previous adapter and count.
			if (wishlist != null && wishlist.wishlist != null) {

				list_product.setAdapter(adapter);
				itemCountTextView.setText("" + adapter.getCount());
			}

			list_product.onRefreshComplete();
			stopLoading();
		}
	}

	@Override
	public void didAddWishlist(int wishlist_id, Error error) {
		
	}

	@Override
	public void didUpdateWishlist(Error error) {
		
	}

	@Override
	public void didDeleteWishlist(Error error) {
		
	}

	@Override
	public void didAddItemToCart(Error error) {
		// Reloads the wishlist after items were sent to the cart, whatever error reports. That
		// reload is what finally stops the overlay started in onClick.
		JCWishlistManager.getInstance().getWishlistId(this);
	}

	@Override
	public void totalProductNumChanged(int num) {
		// Called by the adapter when its row count changes, keeping the shown total in step with
		// the rows.
		itemCountTextView.setText("" + num);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btn_bottom) {
			
			int itemAmount = 0;
			if(wishlist != null && wishlist.wishlist != null)
				itemAmount = wishlist.wishlist.size();
			
			// A loaded, non-empty wishlist and adapter are both required; otherwise the tap does
			// nothing.
			if (adapter != null && wishlist != null && wishlist.wishlist != null && wishlist.wishlist.size() > 0 && adapter.getCount() > 0) {
				startLoading();
				// Collects each row's wishlist item id in adapter order; for example, three rows
				// give a three-element array sent in one call.
				int[] item_id = new int[adapter.getCount()];
				for (int i = 0; i < adapter.getCount(); i++) {
					item_id[i] = adapter.getItem(i).wishlist_item_id;
				}
				// The wishlist id is read from the first row, so all rows are sent under that one
				// wishlist.
				JCWishlistManager.getInstance().addItemToCart(adapter.getItem(0).wishlist_id, this,
						item_id);
				// Rows are cleared and the count shows 0 before the server answers.
				// didAddItemToCart then reloads the real content.
				adapter.clear();
				itemCountTextView.setText("0");
			}

		}
	}
}
