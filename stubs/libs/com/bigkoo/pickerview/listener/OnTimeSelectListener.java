// Stand-in for the picker-view library (com.bigkoo.pickerview), written from the app's call sites.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
