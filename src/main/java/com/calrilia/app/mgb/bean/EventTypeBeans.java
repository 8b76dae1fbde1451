/*
 * Read-only picker item holding an id, a display name and an optional bm string, which stays null
 * when the two-argument constructor is used.
 */
package com.calrilia.app.mgb.bean;

import com.contrarywind.interfaces.IPickerViewData;

public class EventTypeBeans implements IPickerViewData {
    private String id;
    private String name;
    private String bm;

    public EventTypeBeans(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public EventTypeBeans(String id, String name, String bm) {
        this.id = id;
        this.name = name;
        this.bm = bm;
    }


    public String getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String getBm() {
        return bm;
    }

    /**
     * Only the name is shown in the picker row; id and bm never appear there.
     */
    @Override
    public String getPickerViewText() {
        return this.name;
    }
}
