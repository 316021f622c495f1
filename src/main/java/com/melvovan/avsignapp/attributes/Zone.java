/*
 * Describes one rectangular region of a presentation: its position, size, ZIndex, name and content
 * items. Presentation fills it through the setters. setContentArrayList parses the content JSON,
 * creating each Content and attaching either a Widget or a Media to it.
 */
package com.melvovan.avsignapp.attributes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Zone {
    private Integer height;
    private Integer width;
    private Integer top;
    private Integer left;
    private Integer zIndex;
    private String name;
    private  ArrayList<Content> contentArrayList;

    /**
     * Package-private, for use by Presentation. The public constructor takes every field at once
     * and stores the given list reference without copying it.
     */
    Zone() {

    }
    public Zone(Integer height, Integer width, Integer top, Integer left, Integer zIndex, String name, ArrayList<Content> contentArrayList) {
        this.height = height;
        this.width = width;
        this.top = top;
        this.left = left;
        this.zIndex = zIndex;
        this.name = name;
        this.contentArrayList = contentArrayList;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getTop() {
        return top;
    }

    public void setTop(Integer top) {
        this.top = top;
    }

    public Integer getLeft() {
        return left;
    }

    public void setLeft(Integer left) {
        this.left = left;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getzIndex() {
        return zIndex;
    }

    public void setzIndex(Integer zIndex) {
        this.zIndex = zIndex;
    }

    public ArrayList<Content> getContentArrayList() {
        return contentArrayList;
    }

    /**
     * Each element must have ID, Order, Display, Duration and Type, and then either "Widget" or
     * the lowercase "media" key; an element that fails is printed and skipped. Content.setWidget
     * and setMedia catch their own errors, so an item with a malformed nested object is still
     * added with that object partly filled.
     */
    public void setContentArrayList( JSONArray jsonArray) {
        this.contentArrayList = new ArrayList<>();
        for (int i=0;i<jsonArray.length();i++){
            Content content = new Content();
            try {
                content.setId(jsonArray.getJSONObject(i).getString("ID"));
                content.setOrder(jsonArray.getJSONObject(i).getInt("Order"));
                content.setDisplay(jsonArray.getJSONObject(i).getString("Display"));
                content.setDuration(jsonArray.getJSONObject(i).getInt("Duration"));
                // Unboxed for the comparison below, so "Type": 0 takes the Widget branch and
                // "Type": 2 takes the media branch.
                Integer type = jsonArray.getJSONObject(i).getInt("Type");
                content.setType(type);
                // Type 0 is a widget, anything else is media
                if (type == 0){
                    content.setWidget(jsonArray.getJSONObject(i).getJSONObject("Widget"));
                }
                else {
                    content.setMedia(jsonArray.getJSONObject(i).getJSONObject("media"));
                }
                contentArrayList.add(content);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }
}
