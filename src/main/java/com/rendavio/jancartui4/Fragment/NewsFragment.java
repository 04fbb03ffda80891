/*
 * Shows a pull-to-refresh grid of news items fetched through NewsManager, with a sort pop-up and a
 * total count. Loaded items are also kept in RendavioApplication.newsCacheData and
 * newsCacheDataId, so a recreated fragment shows the cache instead of fetching again. getData
 * builds the request parameters from sortType and the refresh kind and records that kind in
 * refreshType, which holds back further requests until didGetNews or didFailedToConnect sets it
 * back. didGetNews either replaces the cache and adapter on a reload or appends new items on a
 * get-more, then decides from the batch size whether more pages may exist. Tapping an item opens
 * NewsDetailActivity with that item's fields under the static key names.
 */
package com.rendavio.jancartui4.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.rendavio.jancartui4.Activity.ActionBarRootActivity;
import com.rendavio.jancartui4.Activity.NewsDetailActivity;
import com.rendavio.jancartui4.Adapter.NewsAdapter;
import com.rendavio.jancartui4.Fragment.Dialog.SelectPopUpDialog;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.extendapi.NewsData;
import com.rendavio.jancartui4.extendapi.NewsManager;
import com.rendavio.jancartui4.extendapi.NewsObject;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsFragment extends RootFragment implements NewsManager.NewsListener, View.OnClickListener {
	NewsAdapter adapter;
	SelectPopUpDialog dialog;
	PullToRefreshGridView listview_news;
	TextView tv_total, tv_sort;
	ViewGroup lo_sort;
	protected ArrayList<Integer> newsIds;
	/**
	 * Sent as the request limit; a batch smaller than this marks the end of the list.
	 */
	private final int PRODUCT_PER_PAGE = 1000;
	/**
	 * Chosen in the sort pop-up and applied by the next getData.
	 */
	private JCSortType sortType = JCSortType.kSortType_default;
	/**
	 * None means idle, NoMore means the last page has arrived, and any other value means a request
	 * of that kind is running.
	 */
	private JCRefreshType refreshType = JCRefreshType.kRefreshType_None;

	
	private ArrayList<String> sortTypeList;

	/**
	 * Bundle keys for the detail screen; NewsDetailActivity has to read the same strings.
	 */
	public static String name = "name";
	public static String date= "date";
	public static String detail= "detail";
	public static String imageurl= "imageurl";
	public static String cat= "category";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_news, container, false);
		setupSortList();
		setupView(v);
		// The application-level cache outlives this fragment, so the network is used only when
		// nothing has been loaded yet.
		if (RendavioApplication.newsCacheData == null) {
			getData(JCRefreshType.kRefreshType_Reload);
		} else {
			setupDataLocally();
		}
		return v;
	}
	
	private void setupDataLocally() {
		if (isAdded()) {
			adapter = new NewsAdapter(getActivity(), RendavioApplication.newsCacheData);
			listview_news.setAdapter(adapter);
			tv_total.setText("" + adapter.getCount());
		}
	}
	
	/**
	 * The order of entries must match the position checks in onClick: 0 default, 1 and 2 date
	 * ascending and descending, 3 and 4 title ascending and descending.
	 */
	private void setupSortList() {
		//Sort Position
		sortTypeList = new ArrayList<String>();
		sortTypeList.add(getString(R.string.sort_text_position));
		sortTypeList.add( getString(R.string.sort_date_asc));
		sortTypeList.add( getString(R.string.sort_date_desc));
		sortTypeList.add( getString(R.string.sort_name_asc));
		sortTypeList.add( getString(R.string.sort_name_desc));
	}
	private void getData(JCRefreshType type){
		
		// Example: with NoMore set, a Reload passes but a GetMore only stops the spinner and
		// returns; while any request is running, every call returns.
		if (refreshType != JCRefreshType.kRefreshType_None && !(refreshType == JCRefreshType.kRefreshType_NoMore && type == JCRefreshType.kRefreshType_Reload) ) {
			listview_news.onRefreshComplete();
			return;
		} else {
			// With no adapter no page has been shown yet, so any request is treated as a reload.
			if (adapter == null) {
				type = JCRefreshType.kRefreshType_Reload;
			}
			refreshType = type;
		}

		HashMap<String,String> params = new HashMap<String, String>();
		
		// The default sort sends no order or dir, leaving the server's own order.
		switch (sortType) {
		case kSortType_date_asc:
			params.put("order", "date");
			params.put("dir", "asc");
			break;
		case kSortType_date_desc:
			params.put("order", "date");
			params.put("dir", "desc");
			break;
		case kSortType_title_asc:
			params.put("order", "title");
			params.put("dir", "asc");
			break;
		case kSortType_title_desc:
			params.put("order", "title");
			params.put("dir", "desc");
			break;
		default:
			break;
		}
		
		params.put("limit", String.valueOf(PRODUCT_PER_PAGE));
		// Pagination
		if (type == JCRefreshType.kRefreshType_GetMore && adapter != null && adapter.getCount() > 0) {
			// Example: with 1000 items shown the next page is 1000 / 1000 + 1 = 2; with 1500 items
			// integer division also gives page 2.
			params.put("page", String.valueOf(adapter.getCount()  / PRODUCT_PER_PAGE + 1));
		} else if (type == JCRefreshType.kRefreshType_Reload) {
			// A get-more on an adapter with no items sends no page parameter.
			params.put("page", "1");
		}
		
		NewsManager.getInstance().getNews(params,this);
		startLoading();
	}
	
	private void setupView(View v){		
		listview_news = (PullToRefreshGridView)v.findViewById(R.id.news_list_view);
		tv_total = (TextView)v.findViewById(R.id.tv_news_total);
		lo_sort = (ViewGroup)v.findViewById(R.id.lo_sort);
		lo_sort.setOnClickListener(this);
		tv_sort = (TextView)v.findViewById(R.id.tv_sort);
		listview_news.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {				
				showDetailPage(position);
			}
		});
		listview_news.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			// Pull down to refresh
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				getData(JCRefreshType.kRefreshType_Reload);
			}

			//Pull up to refresh
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				getData(JCRefreshType.kRefreshType_GetMore);
			}
		});
	}
	/**
	 * Copies five fields of the tapped item into the intent extras under the static key names.
	 */
	private void showDetailPage(int position){
		if (getActivity() != null) {
			Intent detailIntent = new Intent(getActivity(), NewsDetailActivity.class);
			Bundle bundle = new Bundle();
			System.out.println("tag dev = "+adapter.getItem(position).imageUrl);
			bundle.putString(name, adapter.getItem(position).name);
			bundle.putString(date, adapter.getItem(position).date);
			bundle.putString(detail, adapter.getItem(position).newsDetail);
			bundle.putString(imageurl, adapter.getItem(position).imageUrl);
			bundle.putString(cat, adapter.getItem(position).category);
			detailIntent.putExtras(bundle);
			startActivity(detailIntent);
		}
	}

	@Override
	public void didGetNews(NewsData newsData, Error error) {
		boolean valid = true;
		if (newsData != null) {
			// A get-more appends items until it meets an id already in the cache; that overlap
			// sets valid to false, which ends paging below.
			if (refreshType == JCRefreshType.kRefreshType_GetMore && newsData.objects != null && newsData.objects.size() > 0) {
				
				for (NewsObject newsObject : newsData.objects) {
					if (RendavioApplication.newsCacheDataId.contains(newsObject.id)) {
						valid = false;
						break;
					} else {
						adapter.add(newsObject);
						RendavioApplication.newsCacheDataId.add(newsObject.id);
						RendavioApplication.newsCacheData.add(newsObject);
					}
				}

				adapter.notifyDataSetChanged();

			} else if (refreshType == JCRefreshType.kRefreshType_Reload && newsData != null) {
				// A reload replaces both cache lists and the adapter, so the loop needs
				// newsData.objects to be non-null.
				RendavioApplication.newsCacheDataId = new ArrayList<Integer>();
				RendavioApplication.newsCacheData = new ArrayList<NewsObject>();
				for (NewsObject newsObject : newsData.objects) {
					RendavioApplication.newsCacheDataId.add(newsObject.id);
					RendavioApplication.newsCacheData.add(newsObject);
					
				}
				if (isAdded()) {
					adapter = new NewsAdapter(getActivity(), newsData.objects);
					listview_news.setAdapter(adapter);
				}
			}
			// Shows the server's count, which can differ from the number of items in the grid.
			tv_total.setText(String.valueOf(newsData.count));
			listview_news.onRefreshComplete();
			// Example: a full batch of 1000 with no repeated id sets None so pulling up may load
			// more; a batch of 400, or one that hit a cached id, sets NoMore so only a reload is
			// accepted.
			if (!(valid && newsData.objects != null && newsData.objects != null && newsData.objects.size() >= PRODUCT_PER_PAGE)) {
				refreshType = JCRefreshType.kRefreshType_NoMore;
			} else {
				refreshType = JCRefreshType.kRefreshType_None;
			}
			
			stopLoading();
		}
	}

	@Override
	public void didGetNewsCount(int newsCount, Error error) {
	
		
	}

	@Override
	public void didFailedToConnect(Error error) {
		listview_news.onRefreshComplete();
		// Going back to None lets both pull directions retry after a failure.
		refreshType = JCRefreshType.kRefreshType_None;
		stopLoading();
		if (isAdded()) {
			((ActionBarRootActivity)getActivity()).showMsg(R.string.error_network);
		}
		
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.lo_sort) {

			// A choice sets sortType, asks for a reload from page 1 and shows the chosen label.
			dialog = SelectPopUpDialog.createSelectPopUpDialogSort(sortTypeList, new SelectPopUpDialog.SelectPopUpDialogItemClickListener() {

				@Override
				public void onItemClickListener(AdapterView<?> parent, View view, int position, long id) {
					if (position == 0) {
						sortType = JCSortType.kSortType_default;
					} else if (position == 1) {
						sortType = JCSortType.kSortType_date_asc;
					} else if (position == 2) {
						sortType = JCSortType.kSortType_date_desc;
					}else if (position == 3) {
						sortType = JCSortType.kSortType_title_asc;
					}else if (position == 4) {
						sortType = JCSortType.kSortType_title_desc;
					}
					getData(JCRefreshType.kRefreshType_Reload);
					tv_sort.setText(sortTypeList.get(position));
					dialog.dismissAllowingStateLoss();
				}
			});
			dialog.setStyle(SelectPopUpDialog.STYLE_NO_FRAME, R.style.fullpagedialog);
			dialog.show(getFragmentManager(), "SelectPopUpDialog");
		}

	}
	
	/**
	 * Only the default sort keeps the server's order; each other value maps to an order and dir
	 * pair in getData.
	 */
	public enum JCSortType {
		kSortType_default,							// sort when server return (by position)
		kSortType_date_asc,
		kSortType_date_desc,
		kSortType_title_asc,
		kSortType_title_desc

	};
}
