/*
 * Shows a paged grid of products for a category id or a search keyword, ten per page, with sort
 * and filter choices. getMoreData turns the current sort, price range and selected filter options
 * into request parameters and asks JCProductManager for one page. The answer comes back through
 * didGetProducts, which either replaces the list (Reload) or appends to it (GetMore). The
 * refreshType field serializes this: a new request starts only from None, or from NoMore when a
 * Reload is asked, so a request made while another is pending is dropped. Sort, filter and keyword
 * changes each start a Reload, and the grid's paging callback starts a GetMore.
 */
package com.rendavio.jancartui4.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.rendavio.jancartapi.Manager.JCProductManager;
import com.rendavio.jancartapi.Model.JCFilter;
import com.rendavio.jancartapi.Model.JCProduct;
import com.rendavio.jancartui4.Activity.ProductDetailActivity;
import com.rendavio.jancartui4.Adapter.ProductListAdapter;
import com.rendavio.jancartui4.Fragment.Dialog.FilterDialog;
import com.rendavio.jancartui4.Fragment.Dialog.SortingDialog;
import com.rendavio.jancartui4.R;
import com.paging.gridview.PagingGridView;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;

public class ProductListViewFragment extends RootFragment implements JCProductManager.JCProductManagerListener, View.OnClickListener, FilterDialog.FilterDataListener {


    public interface ProductListViewListener
    {
        void didSelectProductId(int productId, ArrayList<Integer> productIds);
    }

    /**
     * Sort orders chosen in the sorting dialog; getMoreData maps each one except Position to an
     * "order" and "dir" pair, and Position sends no order parameters.
     */
    public enum JCSortType
    {
        kSortType_Position,     //Default
        kSortType_Name_asc,
        kSortType_Name_desc,
        kSortType_Price_asc,
        kSortType_Price_desc
    }

    protected int categoryId;
    /**
     * Page size: sent as "limit" and used to work out the next page number, and an answer shorter
     * than this marks the end of the list.
     */
    private final int PRODUCT_PER_PAGE = 10;
    protected ProductListAdapter productAdapter;
    /**
     * Ids of every product shown since the last Reload; GetMore answers are checked against it, so
     * a product that comes back twice ends paging.
     */
    protected ArrayList<Integer> productIds;
    protected PagingGridView productListView;
    SortingDialog sortingDialog;
    FilterDialog filterDialog;
    ViewGroup lo_sort;
    TextView tv_sort;
    ViewGroup lo_filter;


    ViewGroup lo_search;
    private int mLastFirstVisibleItem;

    protected int productCount;
    protected ArrayList<JCFilter> filters;
    /**
     * True until the first successful Reload has stored the filter list; after that, filters in
     * later answers are ignored.
     */
    private boolean filterUpdateFlag = true;

    private ProductListViewListener listener;

    /**
     * Price range bounds, where -1 means unset; putParams sends the price filter when either bound
     * is set.
     */
    int from = -1;
    int to = -1;
    Dictionary<Integer, Integer> selected_position = null;  //Key: index position in filters, Value: option index in filter_options

    protected String keyword = null;
    protected String category_name = null;
    protected ArrayList<JCProduct> products = new ArrayList<>();

    private boolean viewLock = false;
    private JCRefreshType refreshType = JCRefreshType.kRefreshType_None;
    private JCSortType sortType = JCSortType.kSortType_Position;
    ViewGroup lo_product_num;
    TextView tv_total_product_num;

    public void setListener(ProductListViewListener listener)
    {
        this.listener = listener;
    }

    /**
     * Any non-null keyword replaces categoryId in later requests, but only a non-empty one starts
     * a Reload at once.
     */
    public void setKeyword(String keyword)
    {
        this.keyword = keyword;
        if (keyword != null && keyword.length() > 0) {
            getMoreData(ProductListViewFragment.JCRefreshType.kRefreshType_Reload);
        }
    }


    /**
     * Requests one page, or tells the grid there is nothing more when no request may run.
     */
    private void getMoreData(ProductListViewFragment.JCRefreshType type) {

        // A Reload or GetMore that is still pending blocks this call, so the grid is just told
        // that loading finished with no items.
        if ((this.refreshType == ProductListViewFragment.JCRefreshType.kRefreshType_None) || (this.refreshType == ProductListViewFragment.JCRefreshType.kRefreshType_NoMore && type == ProductListViewFragment.JCRefreshType.kRefreshType_Reload)) {
            // Without an adapter there is no list to append to, so any request is treated as a
            // Reload.
            this.refreshType = productAdapter == null ? ProductListViewFragment.JCRefreshType.kRefreshType_Reload : type;

            HashMap<String, String> params = new HashMap<String, String>();
            switch (sortType)
            {
                case kSortType_Name_asc:
                    params.put("order", "name");
                    params.put("dir", "asc");
                    break;

                case kSortType_Name_desc:
                    params.put("order", "name");
                    params.put("dir", "desc");
                    break;

                case kSortType_Price_asc:
                    params.put("order", "price");
                    params.put("dir", "asc");
                    break;

                case kSortType_Price_desc:
                    params.put("order", "price");
                    params.put("dir", "desc");
                    break;
                default:
                    break;
            }

            // Filter parameters are added after the sort parameters and are numbered from 1 by
            // putParams.
            params = putParams(params);

            params.put("limit", String.valueOf(PRODUCT_PER_PAGE));

            // Page 1 is used for a Reload or when the list is empty; only this branch starts the
            // host's loading indicator.
            if (this.productAdapter == null || this.productAdapter.getCount() <= 0 || this.refreshType != ProductListViewFragment.JCRefreshType.kRefreshType_GetMore) {
                params.put("page", "1");
                startLoading();
            } else if (this.productAdapter.getCount() % PRODUCT_PER_PAGE > 0) {
                // A partly filled list is at its end: nothing is asked, and only a Reload runs next.
                this.refreshType = ProductListViewFragment.JCRefreshType.kRefreshType_NoMore;
                productListView.onFinishLoading(false, null);
                return;
            } else {
                // The number of full pages decides the next page: with 20 products shown, 20/10 +
                // 1 asks for page 3.
                params.put("page", String.valueOf(this.productAdapter.getCount()/PRODUCT_PER_PAGE + 1));
            }

            // The keyword, when set, wins over categoryId.
            if (keyword != null) {
                JCProductManager.getInstance().getProducts(keyword, params, this);
            } else {
                JCProductManager.getInstance().getProducts(categoryId, params, this);
            }

        } else {
            productListView.onFinishLoading(false, null);
            return;
        }
    }

    /**
     * Adds the filter entries, numbered from 1: the price range comes first when either bound is
     * set, followed by one entry per selected option set with its option_set_id and the chosen
     * option's option_id. With a price range of 10 to 50 and one selected set, the price is
     * filter[1] and the option is filter[2]; with no price range, the option becomes filter[1].
     */
    private HashMap<String, String> putParams(HashMap<String, String> params) {
        int i = 1;
        if (from != -1 || to != -1) {
            params.put("filter["+i+"][attribute]", "price");
            params.put("filter["+i+"][from]", from + "");
            params.put("filter["+i+"][to]", to + "");
            i++;
        }
        if (selected_position != null) {
            for (Enumeration<Integer> index = selected_position.keys(); index.hasMoreElements();) {
                int set_index = index.nextElement();
                params.put("filter["+i+"][attribute]", filters.get(set_index).option_set_id);
                params.put("filter["+i+"][in]", filters.get(set_index).filter_options.get(selected_position.get(set_index)).option_id);
                i++;
            }
        }
        return params;
    }




    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_product_listview, null);

        // Without an arguments bundle, categoryId keeps its current value; a bundle that lacks
        // "categoryid" gives 0.
        Bundle bundle = this.getArguments();
        if (bundle != null){
            categoryId = bundle.getInt("categoryid", 0);
        }
        setupViewForOnce(view);
        return view;
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Wires the sort and filter bars, hides the search bar, opens the product detail on a tap and
     * hooks paging. It then starts the first Reload, which needs productListView to be found
     * already.
     */
    protected void setupViewForOnce(View view)
    {
        ///sort
        lo_sort = (ViewGroup) view.findViewById(R.id.lo_sort);
        lo_sort.setOnClickListener(this);
        tv_sort = (TextView) view.findViewById(R.id.tv_sort);
        ///filter
        lo_filter = (ViewGroup) view.findViewById(R.id.lo_filter);
        lo_filter.setOnClickListener(this);

        ///product num
        tv_total_product_num = (TextView) view.findViewById(R.id.tv_total);
        lo_product_num = (ViewGroup) view.findViewById(R.id.lo_product_num);


        lo_search = (ViewGroup) view.findViewById(R.id.lo_search);

        lo_search.setVisibility(View.GONE);


        productListView = (PagingGridView) view.findViewById(R.id.product_list_view);
        productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                if (isAdded()) {
                    Intent intent = new Intent(ProductListViewFragment.this.getActivity(), ProductDetailActivity.class);
                    // The detail screen receives only the tapped product's id, under "productid".
                    intent.putExtra("productid", ((JCProduct) parent.getItemAtPosition(position)).productId);
                    startActivity(intent);
                }
            }
        });
        // Paging stays on until a loading callback reports that there are no more items.
        productListView.setHasMoreItems(true);
        productListView.setPagingableListener(new PagingGridView.Pagingable() {

            @Override
            public void onLoadMoreItems() {
                getMoreData(ProductListViewFragment.JCRefreshType.kRefreshType_GetMore);
            }

        });


        getMoreData(JCRefreshType.kRefreshType_Reload);

    }



    @Override
    public void didGetProductDetail(JCProduct jcProduct, Error error) {

    }

    /**
     * Handles one page answer according to the refreshType that was set when the request was sent.
     */
    @Override
    public void didGetProducts(ArrayList<JCProduct> products, int totalCount, ArrayList<JCFilter> filters, Error error)
    {
        stopLoading();


        if (error != null || products == null)
        {
            // An error answer returns to idle, as a network failure does.
            refreshType = JCRefreshType.kRefreshType_None;
            showMsg(R.string.error_unknown);
        } else {
            ArrayList<JCProduct> loadMoreData;

            boolean noMoreData = true;
            switch (refreshType) {
                case kRefreshType_Reload:
                    if (filterUpdateFlag){
                        ProductListViewFragment.this.filters = filters;
                        filterUpdateFlag = false;
                        // A filter dialog opened before now has no options; the next tap builds one
                        // with them.
                        filterDialog = null;
                    }

                    // A Reload replaces the products and the id list. The adapter is rebuilt only
                    // while the fragment is attached; otherwise the grid keeps its old adapter.
                    productIds = new ArrayList<Integer>();
                    this.products = products;
                    for (JCProduct product : products)
                        productIds.add(product.productId);

                    if (isAdded()) {
                        productAdapter = new ProductListAdapter(getActivity(), this.products);
                        productListView.setAdapter(productAdapter);
                    }
                    productListView.onFinishLoading(true, null);
                    break;
                // A GetMore appends products until one already in productIds appears; that product
                // and all after it are dropped. For example, with ids 1 to 10 shown, an answer of
                // 11, 12, 3 appends 11 and 12 and then ends paging.
                case kRefreshType_GetMore:
                    loadMoreData = new ArrayList<JCProduct>();
                    for (JCProduct product : products){
                        if (productIds.contains(product.productId)) {
                            noMoreData = false;
                            break;
                        } else {
                            productIds.add(product.productId);
                            loadMoreData.add(product);
                        }
                    }
                    productListView.onFinishLoading(true, loadMoreData);
                    break;
            }
            // Paging ends on a duplicate or a short page. A page of 7 leaves NoMore, while a full
            // page of 10 returns to None so the next scroll asks again.
            if (!noMoreData || products.size() < PRODUCT_PER_PAGE)
                refreshType = JCRefreshType.kRefreshType_NoMore;
            else
                refreshType = JCRefreshType.kRefreshType_None;

            // The "no result" message appears only when both the answer and the whole list are
            // empty.
            if (products.size() <= 0 && productIds.size() <= 0) {
                showMsg(R.string.product_list_no_result);
            }

            // The total label is shown only for a positive total.
            if (totalCount > 0) {
                tv_total_product_num.setText(totalCount + "");
                lo_product_num.setVisibility(View.VISIBLE);
            } else
                lo_product_num.setVisibility(View.GONE);

            // This also applies after a Reload: a list size that is not a multiple of 10, such as
            // 23, tells the grid there are no more items.
            if (productAdapter != null && productAdapter.getCount() % PRODUCT_PER_PAGE > 0)
                productListView.onFinishLoading(false, null);
        }

    }

    /**
     * A connection failure returns to None so that the next request can run.
     */
    @Override
    public void didFailedToConnect(Error error)
    {
        refreshType = JCRefreshType.kRefreshType_None;
        stopLoading();
        showMsg(R.string.error_network);
    }


    /**
     * Updates the label and then reloads from page 1 in the new order. If a request is still
     * pending, the choice is stored but getMoreData drops its Reload.
     */
    public void onSelectedSortingValue(JCSortType sortType) {
        this.sortType = sortType;
        if (this.sortType == JCSortType.kSortType_Name_asc) {
            tv_sort.setText(getString(R.string.sort_name_asc));
        } else if (this.sortType == JCSortType.kSortType_Name_desc) {
            tv_sort.setText(getString(R.string.sort_name_desc));
        } else if (this.sortType == JCSortType.kSortType_Position) {
            tv_sort.setText(getString(R.string.sort_text_position));
        } else if (this.sortType == JCSortType.kSortType_Price_asc) {
            tv_sort.setText(getString(R.string.sort_price_asc));
        } else if (this.sortType == JCSortType.kSortType_Price_desc) {
            tv_sort.setText(getString(R.string.sort_price_desc));
        }
        getMoreData(JCRefreshType.kRefreshType_Reload);
    }


    /**
     * Each dialog is created on the first tap and reused on later taps.
     */
    @Override
    public void onClick(View view)
    {

        if (view.getId() == R.id.lo_sort) {
            if (sortingDialog == null && isAdded()) {
                sortingDialog = new SortingDialog(getActivity());
            }
            sortingDialog.show(getChildFragmentManager(), "SortingDialog");
        } else if (view.getId() == R.id.lo_filter) {
            if (filterDialog == null && isAdded()) {
                // Built with the filters known at this click; the first filters to arrive drop a
                // dialog built before them.
                filterDialog =  new FilterDialog(getActivity(), filters, this);
            }
            filterDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fullpagedialog);
            filterDialog.show(getChildFragmentManager(), "FilterDialog");

        }

    }

    /**
     * A -1 bound leaves the stored bound unchanged. The option selection is replaced as a whole,
     * and null removes all option filters.
     */
    @Override
    public void onUseButtonClick(int from, int to, Dictionary<Integer, Integer> selected_position)
    {
        if (from != -1) this.from = from;
        if (to != -1) this.to = to;
        this.selected_position = selected_position;

        //Start to load data according to the filter
        getMoreData(JCRefreshType.kRefreshType_Reload);
    }
}
