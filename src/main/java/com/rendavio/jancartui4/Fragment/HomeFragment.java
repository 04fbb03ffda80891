/*
 * Shows the home sliders in a pull-to-refresh grid and reports taps on them to a HomeListener.
 * onCreateView sets up the refresh listener, then either fetches the home data through
 * JCHomeManager or rebuilds from RendavioApplication.homeCache. A successful fetch stores its
 * result in that cache and passes its sliders to setupSlider, which makes a new HomeAdapter and
 * click handler each time. Pulling down fetches again, while pulling up only ends the refresh
 * indicator.
 */
package com.rendavio.jancartui4.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.rendavio.jancartapi.Manager.JCHomeManager;
import com.rendavio.jancartapi.Model.JCHome;
import com.rendavio.jancartui4.Activity.ActionBarRootActivity;
import com.rendavio.jancartui4.Adapter.HomeAdapter;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;

public class HomeFragment extends RootFragment {
	private PullToRefreshGridView home_list_view;
	private HomeAdapter adapter;
	/**
	 * Receives the slider under a tapped grid cell.
	 */
	private HomeListener listener;

	// classes that inherit this interface need to make an implementation of
	// this method to get the product data
	public interface HomeListener {
		void homeListener(JCHome.JCSlider slider);
	}

	public void setListener(HomeListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, null);

		setupViewForOnce(view);
		if (RendavioApplication.homeCache == null) {
			getData();
		} else {
			setupSlider(RendavioApplication.homeCache.sliders);
		}
		return view;
	}

	private void getData() {
		JCHomeManager.getInstance().getHome(new JCHomeManager.JCHomeManagerListener() {

			@Override
			public void didGetHome(JCHome home, Error error) {
				// Every result hides the spinner first. On success the cache is filled even when
				// the fragment is detached, and setupSlider then checks isAdded itself.
				stopLoading();
				if (error == null) {
					RendavioApplication.homeCache = home;
					setupSlider(home.sliders);
				} else if (isAdded()) {
					((ActionBarRootActivity) getActivity()).showMsg(R.string.error_unknown);
					// Ends a pull-down refresh that failed, so the indicator does not stay
					// visible.
					home_list_view.onRefreshComplete();
				}
			}

			@Override
			public void didFailedToConnect(Error error) {
				stopLoading();
				if (isAdded()) {
					((ActionBarRootActivity) getActivity()).showMsg(R.string.error_network);
					home_list_view.onRefreshComplete();
				}
			}
		});
		startLoading();
	}

	private void setupViewForOnce(View view) {
		home_list_view = (PullToRefreshGridView) view.findViewById(R.id.home_list_view);
		home_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				getData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Pull-up loads nothing more, so the refresh is closed at once.
				home_list_view.onRefreshComplete();

			}
		});
	}

	private void setupSlider(ArrayList<JCHome.JCSlider> sliderList) {
		if (isAdded()) {
			adapter = new HomeAdapter(getActivity(), sliderList);
			home_list_view.setAdapter(adapter);
			home_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Taps on positions with no slider item are ignored.
					if (adapter != null && adapter.getItem(position) != null) {
						listener.homeListener(adapter.getItem(position));
					}
				}
			});

			// Closes the refresh indicator for the first load and for pull-down refreshes alike.
			home_list_view.onRefreshComplete();
		}

	}
}
