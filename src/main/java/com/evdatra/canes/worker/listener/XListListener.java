/*
 * Forwards XListView pull-to-refresh and load-more events to two optional callbacks, so a screen
 * can supply either one, both or neither.
 */
package com.evdatra.canes.worker.listener;

import android.app.Activity;

import com.evdatra.canes.worker.view.XListView;

public class XListListener implements XListView.IXListViewListener{

    IRefresh refresh;
    ILoadMore loadMore;
    Activity act;

    public XListListener(Activity act ,IRefresh refresh , ILoadMore loadMore){
        this.act = act;
        this.refresh = refresh;
        this.loadMore = loadMore;
    }

    @Override
    public void onRefresh() {
        // A null callback turns the event into a no-op; onLoadMore follows the same rule.
        if( refresh != null ){
            refresh.onRefresh();
        }
    }

    @Override
    public void onLoadMore() {
        if( loadMore != null ){
            loadMore.onLoadMore();
        }
    }

    public interface IRefresh{
        public void onRefresh();
    }

    public interface ILoadMore{
        public void onLoadMore();
    }
}
