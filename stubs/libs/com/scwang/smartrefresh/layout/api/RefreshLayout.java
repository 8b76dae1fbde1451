// Stand-in for the pull-to-refresh library (com.scwang.smartrefresh), written from the app's call sites.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    RefreshLayout finishRefresh();

    RefreshLayout finishLoadMore();
}
