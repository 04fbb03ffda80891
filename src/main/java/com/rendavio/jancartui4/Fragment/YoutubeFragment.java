/*
 * Shows a grid of videos fetched through YoutubeManager, with pull-down to reload, pull-up to load
 * the next page, and a sort picker. onCreateView fills the grid from the static cache in
 * RendavioApplication when it exists, and otherwise asks for page 1. Every request goes through
 * getData, which is gated by refreshType: a pending reload or get-more blocks new requests, and
 * NoMore blocks paging but not a reload. The manager answers through didGetVideo or
 * didFailedToConnect, which update the grid and cache and set refreshType back to None or NoMore.
 */
package com.rendavio.jancartui4.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.rendavio.jancartui4.Activity.ActionBarRootActivity;
import com.rendavio.jancartui4.Adapter.YoutubeAdapter;
import com.rendavio.jancartui4.Fragment.Dialog.SelectPopUpDialog;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.extendapi.YoutubeData;
import com.rendavio.jancartui4.extendapi.YoutubeManager;
import com.rendavio.jancartui4.extendapi.YoutubeObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists a site's video catalogue in a pull-to-refresh grid, sortable and paged, with results
 * cached in static fields of RendavioApplication so a recreated fragment can show them without
 * another request.
 */
public class YoutubeFragment extends RootFragment implements View.OnClickListener, YoutubeManager.VideoListener {

    YoutubeAdapter adapter;
    PullToRefreshGridView listview_video;
    TextView tv_total;
    ViewGroup lo_sort;
    SelectPopUpDialog dialog;
    TextView tv_sort;
    private ArrayList<String> sortTypeList;
    /**
     * Page size. It is sent as limit, used to work out the next page number, and a reply this long
     * is taken to mean more pages may follow.
     */
    private final int PRODUCT_PER_PAGE = 1000;
    protected String keyword = null;
    private Handler handler;
    /**
     * Current sort. It starts at default and is changed only by the sort picker.
     */
    private YoutubeFragment.JCSortType sortType;
    /**
     * Request state: None is idle, Reload or GetMore means a request is pending, and NoMore means
     * the last page was reached.
     */
    private RootFragment.JCRefreshType refreshType;

    protected ArrayList<String> videoIds;

    public YoutubeFragment() {
        sortType = YoutubeFragment.JCSortType.kSortType_Default;
        refreshType = RootFragment.JCRefreshType.kRefreshType_None;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_youtube, container, false);
        setupSortList();

        setupView(v);

        // The cache lives in static fields, so it outlives this fragment and a recreated fragment
        // shows it without a request.
        if (RendavioApplication.youtubeCacheData == null) {
            getData(RootFragment.JCRefreshType.kRefreshType_Reload);
        } else {
            setupDataLocally();
        }

        return v;
    }

    private void setupDataLocally() {
        // Skips building the adapter when the fragment isn't attached, since the adapter needs the
        // activity.
        if (isAdded()) {
            adapter = new YoutubeAdapter(getActivity(), RendavioApplication.youtubeCacheData);
            listview_video.setAdapter(adapter);
            tv_total.setText(adapter.getCount() + "");
        }
    }

    private void getData(RootFragment.JCRefreshType type) {
        // && binds tighter than ||, so a request goes out when idle, or when the end was reached
        // and this is a reload. While a request is pending, or on pull-up after the end, the pull
        // just ends.
        if (refreshType == RootFragment.JCRefreshType.kRefreshType_None ||
                refreshType == RootFragment.JCRefreshType.kRefreshType_NoMore && type == RootFragment.JCRefreshType.kRefreshType_Reload) {
            // Without an adapter there is nothing to append to, so a get-more becomes a reload.
            if (adapter == null) {
                type = RootFragment.JCRefreshType.kRefreshType_Reload;
            }
            refreshType = type;
            HashMap<String, String> params = new HashMap<>();
            // Default sort sends no order or dir, leaving the order to the server.
            switch (sortType) {
                case kSortType_Default:
                    break;
                case kSortType_Length_asc:
                    params.put("order", "video_length");
                    params.put("dir", "asc");
                    break;
                case kSortType_Length_desc:
                    params.put("order", "video_length");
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
            }
            params.put("limit", String.valueOf(PRODUCT_PER_PAGE));
            if (type == RootFragment.JCRefreshType.kRefreshType_GetMore && adapter != null && adapter.getCount() > 0) {
                // Works out the next page from the rows already shown, using integer division:
                // 1000 rows gives page 2, and 1999 also gives page 2. A get-more with an empty
                // adapter sends no page parameter.
                params.put("page", String.valueOf((adapter.getCount() / PRODUCT_PER_PAGE) + 1));
            } else if (type == RootFragment.JCRefreshType.kRefreshType_Reload) {
                params.put("page", "1");
            }
            // The answer comes back to this fragment's didGetVideo or didFailedToConnect.
            YoutubeManager.getInstance().getVideos(params, this);
            startLoading();
        } else {
            listview_video.onRefreshComplete();
        }
    }

    private void setupView(View v) {
        listview_video = (PullToRefreshGridView) v.findViewById(R.id.listview_video);
        tv_total = (TextView) v.findViewById(R.id.tv_youtube_total);
        lo_sort = (ViewGroup) v.findViewById(R.id.lo_sort);
        lo_sort.setOnClickListener(this);
        tv_sort = (TextView) v.findViewById(R.id.tv_sort);
        listview_video.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (isAdded()) {
                    // The vnd.youtube scheme opens the video in the YouTube app. Without that app,
                    // the video's web URL goes to whatever handles it.
                    if (isAppInstalled("com.google.android.youtube", getActivity())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + adapter.getItem(position).videoId));
                        startActivity(intent);
                    } else {    // if youtube is not installed on this device
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adapter.getItem(position).videoUrl));
                        startActivity(intent);
                    }
                }

            }
        });
        listview_video.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                getData(RootFragment.JCRefreshType.kRefreshType_Reload);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                getData(RootFragment.JCRefreshType.kRefreshType_GetMore);
            }
        });
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that isn't installed, which is
     * read as false.
     */
    public static boolean isAppInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Label order must match the positions handled in onClick and the JCSortType order.
     */
    private void setupSortList() {
        sortTypeList = new ArrayList<>();
        sortTypeList.add(getString(R.string.sort_text_position));
        sortTypeList.add(getString(R.string.sort_leng_asc));
        sortTypeList.add(getString(R.string.sort_leng_desc));
        sortTypeList.add(getString(R.string.sort_name_asc));
        sortTypeList.add(getString(R.string.sort_name_desc));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lo_sort:
                dialog = SelectPopUpDialog.createSelectPopUpDialogSort(sortTypeList, new SelectPopUpDialog.SelectPopUpDialogItemClickListener() {
                    @Override
                    public void onItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                        // Positions 0 to 4 follow the label order from setupSortList.
                        if (position == 0) {
                            sortType = YoutubeFragment.JCSortType.kSortType_Default;
                        } else if (position == 1) {
                            sortType = YoutubeFragment.JCSortType.kSortType_Length_asc;
                        } else if (position == 2) {
                            sortType = YoutubeFragment.JCSortType.kSortType_Length_desc;
                        } else if (position == 3) {
                            sortType = YoutubeFragment.JCSortType.kSortType_title_asc;
                        } else if (position == 4) {
                            sortType = YoutubeFragment.JCSortType.kSortType_title_desc;
                        }
                        // Reloads from page 1 with the new sort, then shows the picked label.
                        getData(RootFragment.JCRefreshType.kRefreshType_Reload);
                        tv_sort.setText(sortTypeList.get(position));
                        // The dialog field is read here to close the picker from inside its own
                        // callback.
                        dialog.dismissAllowingStateLoss();
                    }
                });
                dialog.setStyle(SelectPopUpDialog.STYLE_NO_FRAME, R.style.fullpagedialog);
                dialog.show(getFragmentManager(), "SelectPopUpDialog");
                break;
        }
    }

    @Override
    public void didGetVideo(YoutubeData data, Error error) {
        if (data != null) {
            boolean valid = true;
            // Get-more appends each video to the adapter and to both cache lists, stopping at the
            // first name already cached. That duplicate is not added and marks the page invalid,
            // so paging ends.
            if (refreshType == RootFragment.JCRefreshType.kRefreshType_GetMore && data.objects != null && data.objects.size() > 0) {
                for (YoutubeObject object : data.objects) {
                    if (RendavioApplication.youtubeCacheDataId.contains(object.name)) {
                        valid = false;
                        break;
                    }
                    adapter.add(object);
                    RendavioApplication.youtubeCacheData.add(object);
                    RendavioApplication.youtubeCacheDataId.add(object.name);
                }
                adapter.notifyDataSetChanged();
            } else if (refreshType == RootFragment.JCRefreshType.kRefreshType_Reload && data != null) {
                // Reload replaces both cache lists with new ones holding just this page. The grid
                // gets a new adapter only when the fragment is attached.
                RendavioApplication.youtubeCacheDataId = new ArrayList<>();
                RendavioApplication.youtubeCacheData = new ArrayList<>();
                for (YoutubeObject object : data.objects) {
                    RendavioApplication.youtubeCacheDataId.add(object.name);
                    RendavioApplication.youtubeCacheData.add(object);
                }
                if (isAdded()) {
                    adapter = new YoutubeAdapter(getActivity(), data.objects);
                    listview_video.setAdapter(adapter);
                }
            }
            // Shows the count reported by the server, not the number of rows loaded.
            tv_total.setText(data.count + "");
            listview_video.onRefreshComplete();
            // A full page with no duplicate means more may follow, so the state goes back to idle.
            // For example, 1000 new videos gives None, while 250 gives NoMore, and an empty or
            // null get-more page also lands on NoMore.
            if (valid && data.objects != null && data.objects != null && data.objects.size() >= PRODUCT_PER_PAGE) {
                refreshType = RootFragment.JCRefreshType.kRefreshType_None;
            } else {
                refreshType = RootFragment.JCRefreshType.kRefreshType_NoMore;
            }
            // An empty cache after the answer shows the no-result message.
            if (RendavioApplication.youtubeCacheDataId != null && RendavioApplication.youtubeCacheDataId.size() <= 0 && isAdded()) {
                ((ActionBarRootActivity) getActivity()).showMsg(R.string.product_list_no_result);
            }
            stopLoading();
        } else {
            // An error answer goes back to idle and ends the pull, as a failed connection does.
            refreshType = RootFragment.JCRefreshType.kRefreshType_None;
            listview_video.onRefreshComplete();
            stopLoading();
            if (isAdded()) {
                ((ActionBarRootActivity) getActivity()).showMsg(R.string.error_unknown);
            }
        }
    }

    @Override
    public void didGetVideoCount(int dataCount, Error error) {

    }

    @Override
    public void didFailedToConnect(Error error) {
        // A failed connection goes back to idle and ends the pull, so pull-down and pull-up can
        // both try again.
        refreshType = RootFragment.JCRefreshType.kRefreshType_None;
        listview_video.onRefreshComplete();
        stopLoading();
        if (isAdded()) {
            ((ActionBarRootActivity) getActivity()).showMsg(R.string.error_network);
        }

    }

    /**
     * Order matches the sort labels built in setupSortList and the picker positions in onClick.
     */
    public enum JCSortType {
        kSortType_Default,
        kSortType_Length_asc,
        kSortType_Length_desc,
        kSortType_title_asc,
        kSortType_title_desc
    }
}
