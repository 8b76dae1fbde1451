// Stand-in for the picker-view library (com.bigkoo.pickerview), written from the app's call sites.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
