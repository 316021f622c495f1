/*
 * Models one item shown in a zone, filled from a JSON object. Plain setters take the scalar
 * fields, while setMedia and setWidget each build a fresh inner Media or Widget from a nested JSON
 * object. Zone fills each Content and calls only one of those two, chosen by the Type value. Media
 * and Widget are inner classes, so each instance belongs to the Content that created it.
 */
package com.melvovan.avsignapp.attributes;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Content {
    private  String display;
    private  String id;

    private  Integer order,type;
    private  Integer duration;
    private  Media media;
    private  Widget widget;

    /**
     * Package-private, so instances come only from code in this package, such as
     * Zone.setContentArrayList.
     */
    Content() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getOrder() {
        return order;
    }

    void setOrder(Integer order) {
        this.order = order;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getDuration() {
        return duration;
    }

    void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Media getMedia() { return media; }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }


    /**
     * Replaces any earlier Media and assigns it before parsing, then copies the keys in the order
     * shown. The first missing or mistyped key is printed and leaves that field and every later
     * one at null or 0, while the partly filled Media stays assigned. For example, without
     * "Resolution" the object keeps id through thumbnail, but resolution is null and volume is 0.
     */
    void setMedia(JSONObject jsonObject) {

        media = new Media();
        try {
            media.setId(jsonObject.getString("ID"));
            media.setName(jsonObject.getString("Name"));
            media.setExtension(jsonObject.getString("Extension"));
            media.setUrl(jsonObject.getString("URL"));
            media.setThumbnailURL(jsonObject.getString("ThumbnailURL"));
            media.setResolution(jsonObject.getString("Resolution"));
            media.setVolume(jsonObject.getInt("Volume"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public Widget getWidget() {
        return widget;
    }

    /**
     * Works like setMedia: the Widget is assigned before parsing, so a failing key leaves it
     * partly filled rather than null. "WidgetParam" is read last, so if any earlier key fails,
     * widgetParams stays null.
     */
    public void setWidget(JSONObject jsonObject) {

        widget = new Widget();
        try {
            widget.setId(jsonObject.getString("ID"));
            widget.setName(jsonObject.getString("Name"));
            widget.setType(jsonObject.getString("Type"));
            widget.setUrl(jsonObject.getString("URL"));
            widget.setThumbnailURL(jsonObject.getString("ThumbnailURL"));
            widget.setWidgetParams(jsonObject.getJSONArray("WidgetParam"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }






    public class Media {
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getExtension() {
            return extension;
        }

        void setExtension(String extension) {
            this.extension = extension;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getThumbnailURL() {
            return thumbnailURL;
        }

        void setThumbnailURL(String thumbnailURL) {
            this.thumbnailURL = thumbnailURL;
        }

        private  String id;
        private  String name;
        private  String extension;
        private  String url;
        private  String thumbnailURL;
        private  String resolution;
        /**
         * Package-private rather than private, so code in this package can read or set it directly
         * as well as through setVolume.
         */
        int volume;

        void setResolution(String resolution) {
            this.resolution = resolution;
        }

        public String getResolution() {
            return resolution;
        }

        public int getVolume() {
            return volume;
        }

        void setVolume(int volume) {
            this.volume = volume;
        }

        // Resolution is given as "width*height"
        public int getWidth(){
            // The four-character text "null" counts as no resolution and yields -1. Otherwise the
            // text is split on a literal asterisk, so "1920*1080" gives parts ["1920", "1080"] and
            // a width of 1920.
            if(!Objects.equals(resolution, "null")){
                String[] parts = resolution.split("\\*");
                return Integer.parseInt(parts[0]);
            }
            else{
                return -1;
            }
        }
        public int getHeight(){
            // Same parsing as getWidth but takes the second part, so "1920*1080" gives 1080.
            if(!Objects.equals(resolution, "null")){
                String[] parts = resolution.split("\\*");
                return Integer.parseInt(parts[1]);
            }
            else{
                return -1;
            }
        }

    }

    public class Widget {

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getThumbnailURL() {
            return thumbnailURL;
        }

        void setThumbnailURL(String thumbnailURL) {
            this.thumbnailURL = thumbnailURL;
        }

        /**
         * Returns the list itself, so changes made by callers are seen by this widget.
         */
        public ArrayList<WidgetParams> getWidgetParams() {
            return widgetParams;
        }

        /**
         * Starts a new list, then adds one WidgetParams per element, built from its "Name" and
         * "Value" strings. An element lacking either key is printed and skipped, so the list keeps
         * the valid elements in their original order. An empty array gives an empty list.
         */
        void setWidgetParams(JSONArray jsonArray) {
            widgetParams = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    WidgetParams widgetParam = new WidgetParams(jsonArray.getJSONObject(i).getString("Name"), jsonArray.getJSONObject(i).getString("Value"));
                    widgetParams.add(widgetParam);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        private  String id;
        private  String name;
        private  String type;
        private  String url;
        private  String thumbnailURL;

        private  ArrayList<WidgetParams> widgetParams;
    }
}
