/*
 * Picker item pairing an id and display name with an optional Gson JsonObject, which stays null
 * when built with the two-argument constructor.
 */
package com.calrilia.app.mgb.bean;

import com.contrarywind.interfaces.IPickerViewData;
import com.google.gson.JsonObject;

public class EventTypeJson implements IPickerViewData {
    private String id;
    private String name;
    private JsonObject obj;

    public EventTypeJson(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public EventTypeJson(String id, String name, JsonObject obj) {
        this.id = id;
        this.name = name;
        this.obj = obj;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored JsonObject reference itself, so changes made through it are seen by every
     * holder of this item.
     */
    public JsonObject getObj() {
        return obj;
    }

    @Override
    public String getPickerViewText() {
        return this.name;
    }
}
