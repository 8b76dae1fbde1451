// Stand-in for the pull-to-refresh library (com.scwang.smartrefresh), written from the app's call sites.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshListener {
    void onRefresh(RefreshLayout refreshLayout);
}
