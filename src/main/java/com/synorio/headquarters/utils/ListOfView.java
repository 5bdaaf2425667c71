package com.synorio.headquarters.utils;

import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Shared paged list screen: item clicks, pull to refresh, the next page when the last row is
 * reached, and the progress holder hidden once the adapter reports data.
 */
public abstract class ListOfView extends Fragment {

    /**
     * Adapter count when the next page was last requested. It stops the same page from being
     * requested twice.
     */
    int prevTotalCount = 0;

    private DataSetObserver observer;

    public abstract void loadData();

    public abstract void reloadData();

    protected abstract void _onItemClick(int position);

    protected abstract BaseAdapter getAdapter();

    protected abstract ListView getList();

    protected abstract SwipeRefreshLayout getSwipeRefresh();

    protected abstract ViewGroup getProgressHolder();

    protected void _afterViews() {
        getList().setAdapter(getAdapter());
        getList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                _onItemClick(position);
            }
        });
        getList().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only at the last row, and only if the adapter grew since the last request.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        && prevTotalCount < getAdapter().getCount()) {
                    prevTotalCount = getAdapter().getCount();
                    loadData();
                }
            }
        });
        getSwipeRefresh().setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });
        observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                getProgressHolder().setVisibility(View.GONE);
                getSwipeRefresh().setRefreshing(false);
                // A cleared list pages again from the start.
                if (getAdapter().getCount() < prevTotalCount)
                    prevTotalCount = 0;
            }
        };
        getAdapter().registerDataSetObserver(observer);
        loadData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (observer != null) {
            getAdapter().unregisterDataSetObserver(observer);
            observer = null;
        }
    }
}
