// Stand-in for the picker-view library (com.bigkoo.pickerview), written from the app's call sites.
// Each level is shown as a framework AlertDialog with a single-choice list.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.contrarywind.interfaces.IPickerViewData;

import java.util.List;

/**
 * Shows the first list, then, when second-level items were set, the chosen entry's sublist; the
 * listener fires on the last tap with 0 as the third index, whereas the library shows linked
 * wheels and reports only on its confirm button.
 */
public class OptionsPickerView<T> {
    private final Context context;
    private final OnOptionsSelectListener listener;
    private final String title;
    private final int option1;
    private final int option2;
    private List<T> options1Items;
    private List<List<T>> options2Items;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, String title,
                             int option1, int option2) {
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.option1 = option1;
        this.option2 = option2;
    }

    public void setPicker(List<T> options1Items) {
        setPicker(options1Items, null);
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items) {
        this.options1Items = options1Items;
        this.options2Items = options2Items;
    }

    public void show() {
        showList(options1Items, option1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                if (options2Items == null) {
                    select(dialog, i, 0);
                } else {
                    showSecond(i);
                }
            }
        });
    }

    private void showSecond(final int i) {
        showList(options2Items.get(i), i == option1 ? option2 : -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int j) {
                dialog.dismiss();
                select(dialog, i, j);
            }
        });
    }

    private void select(DialogInterface dialog, int i, int j) {
        if (listener != null) {
            listener.onOptionsSelect(i, j, 0, ((AlertDialog) dialog).getListView());
        }
    }

    private void showList(List<T> items, int checked, DialogInterface.OnClickListener onClick) {
        CharSequence[] labels = new CharSequence[items == null ? 0 : items.size()];
        for (int k = 0; k < labels.length; k++) {
            Object item = items.get(k);
            labels[k] = item instanceof IPickerViewData
                    ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(labels, checked < labels.length ? checked : -1, onClick)
                .show();
    }
}
