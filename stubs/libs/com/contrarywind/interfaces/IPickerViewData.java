// Stand-in for the picker-view library's item interface (com.contrarywind), written from the app's call sites.
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
