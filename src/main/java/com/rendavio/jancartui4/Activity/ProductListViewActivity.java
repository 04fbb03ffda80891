/*
 * Shows a paged product grid for one category or for a search keyword, with sorting, attribute
 * filters and a price range. Every load goes through getMoreData, which builds the query (sort
 * order, filter entries, limit and page) and asks JCProductManager for products by encoded keyword
 * or by category id. The answer comes back to didGetProducts, which either replaces the list
 * (reload) or appends the products not yet shown (get more). refreshType is the state shared by
 * the two: any value but idle blocks a new request, except that a reload may start once paging has
 * ended. Scrolling to the end asks for the next page, while a chosen sort value, the filter
 * dialog's use button, setKeyword and the search bar ask for a reload.
 */
package com.rendavio.jancartui4.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.rendavio.jancartapi.Manager.JCProductManager;
import com.rendavio.jancartapi.Model.JCFilter;
import com.rendavio.jancartapi.Model.JCProduct;
import com.rendavio.jancartui4.Adapter.ProductListAdapter;
import com.rendavio.jancartui4.Fragment.Dialog.FilterDialog;
import com.rendavio.jancartui4.Fragment.Dialog.SortingDialog;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;
import com.paging.gridview.PagingGridView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;

public class ProductListViewActivity extends SearchBarActivity implements
		JCProductManager.JCProductManagerListener, FilterDialog.FilterDataListener {

	/**
	 * Page size sent as limit. It is also used to work out the next page number and to detect the
	 * last page, so changing it changes all three.
	 */
	private final int PRODUCT_PER_PAGE = 10;

	protected int categoryId;
	protected PagingGridView productListView;

	protected ArrayList<JCProduct> products = new ArrayList<JCProduct>();
	/**
	 * True until the first successful reload, which is the only one whose filter list is kept.
	 */
	private boolean filterUpdateFlag = true;
	protected ArrayList<JCFilter> filters;

	/**
	 * Ids of every product shown, in order. Each reload rebuilds it, and get-more answers use it
	 * to drop repeats.
	 */
	protected ArrayList<Integer> productIds;
	protected ProductListAdapter productAdapter;

	public interface ProductListViewListener {
		public void didSelectProductId(int productId,
				ArrayList<Integer> productIds);

	}

	ViewGroup lo_sort, lo_filter, lo_product_num;
	TextView tv_sort, tv_total_product_num;

	FilterDialog filterDialog;

	SortingDialog sortingDialog;

	private ProductListViewListener listener;

	public void setListener(ProductListViewListener listener) {
		this.listener = listener;
	}

	// ---------------
	// Price range and selected filter options
	int from = -1;
	/**
	 * For both from and to, -1 means no bound. Once a bound is set, onUseButtonClick keeps it when
	 * the dialog sends -1, and putParams sends the price filter whenever either bound is set.
	 */
	int to = -1;

	/**
	 * Maps an index into filters to the index of the chosen option in that filter's
	 * filter_options; null means no attribute filter.
	 */
	Dictionary<Integer, Integer> selected_position = null;

	// -------------------

	protected String keyword = null;
	protected String category_name = null;
	protected int productCount;

	/**
	 * A null keyword is stored without loading, so later loads use categoryId. An empty one is
	 * stored as well, and later loads still go by keyword.
	 */
	public void setKeyword(String keyword) {
		this.keyword = keyword;
		if (keyword == null || keyword.length() <= 0) {
			return;
		}

		getMoreData(JCRefreshType.kRefreshType_Reload);
	}

	// UI初期化----
	private boolean viewLock = false;
	private int mLastFirstVisibleItem;

	// ---

	// Downloadするかしないかを判定するフラグ.
	private JCRefreshType refreshType = JCRefreshType.kRefreshType_None;

	private JCSortType sortType = JCSortType.kSortType_Position;

	@Override
	protected void searchAction() {
		super.searchAction();

		// Focus is cleared even when the box is empty; an empty box keeps the previous keyword and
		// list.
		if (this.getCurrentFocus() != null) {
			this.getCurrentFocus().clearFocus();
		}

		if (ed_search.getText().length() == 0) {
			return;
		}
		this.keyword = ed_search.getText().toString();
		getMoreData(JCRefreshType.kRefreshType_Reload);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Starts a load only when refreshType is idle, or when paging has ended and a reload is asked
	 * for. Any other call reports the load as finished with false and nothing to add, then
	 * returns. Until an adapter exists, every request is treated as a reload.
	 */
	private void getMoreData(JCRefreshType type) {
		if (this.refreshType != JCRefreshType.kRefreshType_None
				&& (this.refreshType != JCRefreshType.kRefreshType_NoMore || type != JCRefreshType.kRefreshType_Reload)) {
			productListView.onFinishLoading(false, null);
			return;
		}

		if (productAdapter == null) {
			refreshType = JCRefreshType.kRefreshType_Reload;
		} else {
			refreshType = type;
		}

		HashMap<String, String> params = new HashMap<String, String>();

		// kSortType_Position falls to default and sends no order or dir.
		switch (this.sortType) {
		case kSortType_Name_asc: {
			params.put("order", "name");
			params.put("dir", "asc");
			break;
		}
		case kSortType_Name_desc: {
			params.put("order", "name");
			params.put("dir", "desc");
			break;
		}
		case kSortType_Price_asc: {
			params.put("order", "price");
			params.put("dir", "asc");
			break;
		}
		case kSortType_Price_desc: {
			params.put("order", "price");
			params.put("dir", "desc");
			break;
		}
		default:
			break;
		}

		params = putParams(params);

		params.put("limit", String.valueOf(PRODUCT_PER_PAGE));
		// The next page number comes from the number of items shown: with 20 items, 20 / 10 + 1 =
		// 3. Anything else, including get more on an empty adapter, asks for page 1 and calls
		// startLoading, which didGetProducts matches with stopLoading.
		if (productAdapter != null && productAdapter.getCount() > 0
				&& refreshType == JCRefreshType.kRefreshType_GetMore) {

			params.put("page", String
					.valueOf((productAdapter.getCount() / PRODUCT_PER_PAGE) + 1));
		} else {
			startLoading();
			params.put("page", "1");
		}
		if (keyword != null) {
			try {
				// Encoding is done here only; the stored keyword stays as typed, and onStart shows
				// it in the box as it is.
				String encodeStr = URLEncoder.encode(keyword, "utf-8"); // utf-8にする!
				JCProductManager.getInstance().getProducts(encodeStr, params,
						this);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		} else {
			JCProductManager.getInstance().getProducts(categoryId, params, this);

		}
	}

	/**
	 * Adds numbered filter entries starting at 1. If either price bound is set, price takes number
	 * 1, and each selected attribute filter takes the next number. Example: from 100, to -1 and
	 * selected_position {2 → 0} give filter[1] price from 100 to -1, then filter[2] with
	 * filters[2].option_set_id and the option_id of its option 0. The dictionary's key order
	 * decides how the attribute filters are numbered.
	 */
	private HashMap<String, String> putParams(HashMap<String, String> param) {
		int filteredNumber = 1;

		if (from != -1 || to != -1) {
			param.put("filter[" + filteredNumber + "][attribute]", "price");
			param.put("filter[" + filteredNumber + "][from]", from + "");
			param.put("filter[" + filteredNumber + "][to]", to + "");
			filteredNumber++;
		}
		if (selected_position != null) {

			Enumeration<Integer> keys = selected_position.keys();

			while (keys.hasMoreElements()) {
				int filterIndex = keys.nextElement();
				param.put("filter[" + filteredNumber + "][attribute]",
						filters.get(filterIndex).option_set_id);
				param.put("filter[" + filteredNumber + "][in]",
						filters.get(filterIndex).filter_options.get(selected_position
								.get(filterIndex)).option_id);
				filteredNumber++;
			}

		}

		return param;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_product_listview);

		// categoryid defaults to 0 and keyword to null. A non-empty keyword makes every load a
		// search and hides the filter button.
		Intent intent = getIntent();
		categoryId = intent.getIntExtra("categoryid", 0);
		keyword = intent.getStringExtra("keyword");
		category_name = intent.getStringExtra("categoryname");
		productCount = intent.getIntExtra("categorycount", 0);
		// Must follow the extras, because the title is taken from category_name.
		setupActionBar();
		setupViewForOnce();

	}

	@Override
	public void onStart() {
		super.onStart();

		if (keyword != null && keyword.length() != 0) {
			ed_search.setText(keyword);
		}

	}

	@Override
	public void onStop() {

		super.onStop();
	}

	protected void setupViewForOnce() {

		lo_sort = (ViewGroup) findViewById(R.id.lo_sort);
		lo_sort.setOnClickListener(this);
		tv_sort = (TextView) findViewById(R.id.tv_sort);

		lo_filter = (ViewGroup) findViewById(R.id.lo_filter);
		lo_filter.setOnClickListener(this);

		// Only the keyword present at creation decides this; a search typed later leaves the
		// filter button visible.
		if (keyword != null && !keyword.isEmpty()) {
			lo_filter.setVisibility(View.GONE);
		}

		tv_total_product_num = (TextView) findViewById(R.id.tv_total);
		lo_product_num = (ViewGroup) findViewById(R.id.lo_product_num);

		// Product List View
		productListView = (PagingGridView) findViewById(R.id.product_list_view);
		productListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The search bar is shown or hidden at most once per scroll gesture, and the lock
				// is released when scrolling stops.
				if (scrollState == SCROLL_STATE_IDLE) {
					viewLock = false;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Comparing with the previous first visible item gives the direction: scrolling
				// down hides the search bar and scrolling up shows it.
				if (mLastFirstVisibleItem < firstVisibleItem) {
					if (viewLock == false) {
						lo_search.setVisibility(View.GONE);
						viewLock = true;
					}

				}
				if (mLastFirstVisibleItem > firstVisibleItem) {
					if (viewLock == false) {
						lo_search.setVisibility(View.VISIBLE);
						viewLock = true;
					}
				}
				mLastFirstVisibleItem = firstVisibleItem;

				// True when the last item is visible. With an empty grid, 0 + 0 equals 0, so this
				// also starts the first load, which getMoreData turns into a reload because no
				// adapter exists yet.
				boolean loadMore = (firstVisibleItem + visibleItemCount) == totalItemCount;

				if (!productListView.isLoading() && productListView.hasMoreItems() && loadMore)
				{
					// Marked as loading before the request, so later scroll events do not ask
					// again.
					productListView.setIsLoading(true);

					getMoreData(JCRefreshType.kRefreshType_GetMore);

				}
			}
		});
		productListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// The analytics event is sent before the detail screen opens with the
						// tapped product's id as productid.
						RendavioApplication.tracker
								.send(new HitBuilders
										.EventBuilder()
										.setCategory("Product")
										.setAction("Item Click")
										.setLabel("Product Display")
										.build());

						Intent intent = new Intent(ProductListViewActivity.this,
								ProductDetailActivity.class);
						intent.putExtra("productid",
								((JCProduct) parent.getItemAtPosition(position)).productId);
						startActivity(intent);
					}

				});
		// Starts with more items, so the first scroll check can load.
		productListView.setHasMoreItems(true);
	}

	/**
	 * Handles each answer to getMoreData according to the refreshType that its request set.
	 */
	@Override
	public void didGetProducts(ArrayList<JCProduct> products, int totalProduct,
			ArrayList<JCFilter> filters, Error error) {
		stopLoading();
		// refreshType goes back to idle, so a later sort, filter or search can load again.
		if (error != null || products == null) {
			refreshType = JCRefreshType.kRefreshType_None;
			showMsg(R.string.error_unknown);
			return;
		}
		boolean isNewData = true;
		switch (refreshType) {
		case kRefreshType_Reload: {
			// Filter options are taken from the first successful load only. Later reloads, such as
			// after filtering, keep the first set, so the indexes held in selected_position stay
			// valid. A filter dialog built before this load is dropped, so the next tap shows
			// them.
			if (filterUpdateFlag) {
				this.filters = filters;
				filterDialog = null;

				filterUpdateFlag = false;
			}

			// A reload replaces the product list, the id list and the adapter, which resets the
			// grid.
			productIds = new ArrayList<Integer>();
			this.products = products;
			for (JCProduct product : this.products) {
				productIds.add(product.productId);
			}

			productAdapter = new ProductListAdapter(getApplicationContext(),
					this.products);

			productListView.setAdapter(productAdapter);

			productListView.onFinishLoading(true, null);

			break;
		}
		case kRefreshType_GetMore: {
			final ArrayList<JCProduct> newProducts = new ArrayList<JCProduct>();

			// Products are appended in order up to the first id already shown. That product and
			// all after it are dropped, and paging ends below.
			for (JCProduct product : products) {
				if (productIds.contains(product.productId)) {
					isNewData = false;
					break;
				}
				productIds.add(product.productId);
				newProducts.add(product);
			}

			productListView.onFinishLoading(true, newProducts);

			break;
		}
		default:
			break;
		}

		// A short page or a repeat ends paging. Otherwise the state goes back to idle for the next
		// scroll.
		if (!isNewData || products.size() < PRODUCT_PER_PAGE)
			refreshType = JCRefreshType.kRefreshType_NoMore;
		else
			refreshType = JCRefreshType.kRefreshType_None;

		// Only a reload with no products shows this message, since after any get more the id list
		// is not empty.
		if (products.size() <= 0 && productIds.size() <= 0) {
			showMsg(R.string.product_list_no_result);
		}
		// The total from the server is shown only when it is above zero.
		if (totalProduct > 0) {
			tv_total_product_num.setText(totalProduct + "");
			lo_product_num.setVisibility(View.VISIBLE);
		} else {
			lo_product_num.setVisibility(View.GONE);
		}
		// A partly filled last page tells the grid there are no more items.
		if (productAdapter != null && productAdapter.getCount() % PRODUCT_PER_PAGE > 0) {
			productListView.onFinishLoading(false, null);
		}
	}

	@Override
	public void didGetProductDetail(JCProduct product, Error error) {
	}

	@Override
	public void didFailedToConnect(Error error) {
		// Going back to idle lets the next scroll, sort, filter or search try again.
		this.refreshType = JCRefreshType.kRefreshType_None;
		stopLoading();
		showMsg(R.string.error_network);
	}

	/**
	 * Besides kSortType_Position, each value maps in getMoreData to order name or price with dir
	 * asc or desc.
	 */
	public enum JCSortType {
		kSortType_Position, kSortType_Name_asc, kSortType_Name_desc, kSortType_Price_asc, kSortType_Price_desc,
	}

	@Override
	protected void setupActionBar() {
		currentActivity = this;
		super.setupActionBar();

		mTitleTextView.setText(category_name);
	}

	/**
	 * Updates the sort label and reloads from page 1. The reload is refused while another load is
	 * running.
	 */
	public void onSelectedSortingValue(JCSortType value) {
		sortType = value;

		if (sortType == JCSortType.kSortType_Name_asc) {
			tv_sort.setText(getStringFromRes(R.string.sort_name_asc));
		} else if (sortType == JCSortType.kSortType_Name_desc) {
			tv_sort.setText(getStringFromRes(R.string.sort_name_desc));
		} else if (sortType == JCSortType.kSortType_Position) {
			tv_sort.setText(getStringFromRes(R.string.sort_text_position));
		} else if (sortType == JCSortType.kSortType_Price_asc) {
			tv_sort.setText(getStringFromRes(R.string.sort_price_asc));
		} else if (sortType == JCSortType.kSortType_Price_desc) {
			tv_sort.setText(getStringFromRes(R.string.sort_price_desc));
		}

		this.getMoreData(JCRefreshType.kRefreshType_Reload);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		if (v.getId() == R.id.lo_sort) {

			// The sorting dialog is built once and shown again on later taps.
			if (sortingDialog == null) {
				sortingDialog = new SortingDialog(this);
			}
			sortingDialog.show(getSupportFragmentManager(), "SortingDialog");

		} else if (v.getId() == R.id.lo_filter) {

			if (filterDialog == null) {
				// The dialog is built with the filters list known at that time. One built
				// before the first load holds null, and that load drops it again.
				filterDialog = new FilterDialog(this, filters, this);
			}
			filterDialog.setStyle(DialogFragment.STYLE_NO_FRAME,
					R.style.fullpagedialog);
			filterDialog.show(getSupportFragmentManager(), "FilterDialog");

		}

	}

	@Override
	public void onUseButtonClick(int from, int to,
			Dictionary<Integer, Integer> selected_position) {

		// A -1 bound keeps the earlier value rather than clearing it. selected_position is
		// replaced whole, null included.
		if (from != -1) {
			this.from = from;
		}
		if (to != -1) {
			this.to = to;
		}

		this.selected_position = selected_position;

		this.getMoreData(JCRefreshType.kRefreshType_Reload);
	}

}
