package com.melvovan.avsignapp.attributes;

/**
 * One "WidgetParam" entry of a widget: its Name and Value as sent by the server.
 */
public class WidgetParams {

    private String name;
    private String value;

    public WidgetParams(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
