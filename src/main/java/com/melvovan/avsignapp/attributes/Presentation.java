/*
 * Holds one presentation: its name, background, duration and rotate flag, plus the zones built
 * from a JSON array. setZoneArrayList first copies the zone objects into a list sorted by
 * ascending "ZIndex", then turns each one into a Zone, which parses its own content. The resulting
 * list therefore runs from lowest to highest ZIndex.
 */
package com.melvovan.avsignapp.attributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Presentation {
    private String name;
    private String backgroundImage;
    private String backgroundColor;
    private Integer duration;
    private Boolean isRotate;
    private  ArrayList<Zone> zoneArrayList;

    Presentation() {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Integer getDuration() {
        return duration;
    }

    public Boolean getRotate() {
        return isRotate;
    }

    public void setRotate(Boolean rotate) {
        isRotate = rotate;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public ArrayList<Zone> getZoneArrayList() {
        return zoneArrayList;
    }

    /**
     * If sorting fails because an element is not a JSON object, the empty sortedArray remains and
     * no zones are built. A zone with a missing or mistyped key is printed and skipped; since add
     * comes last, no partial Zone enters the list. Zone.setContentArrayList catches its own
     * errors, so bad entries inside "Content" do not drop the zone.
     */
    void setZoneArrayList(JSONArray jsonArray) {
        zoneArrayList = new ArrayList<>();
        JSONArray sortedArray = new JSONArray();
        try {
            sortedArray = sortZoneArrayByZIndex(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < sortedArray.length(); i++) {
            Zone zone = new Zone();
            try {
                zone.setName(sortedArray.getJSONObject(i).getString("name"));
                zone.setHeight(sortedArray.getJSONObject(i).getInt("Height"));
                zone.setWidth(sortedArray.getJSONObject(i).getInt("Width"));
                zone.setLeft(sortedArray.getJSONObject(i).getInt("Left"));
                zone.setzIndex(sortedArray.getJSONObject(i).getInt("ZIndex"));
                zone.setTop(sortedArray.getJSONObject(i).getInt("Top"));
                zone.setContentArrayList(sortedArray.getJSONObject(i).getJSONArray("Content"));
                zoneArrayList.add(zone);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
    private class SortbyzIndex implements Comparator<JSONObject>
    {
        // Used for sorting in ascending order of ZIndex
        public int compare(JSONObject a, JSONObject b)
        {
            // Stays 0 when either object lacks a numeric "ZIndex", so such a pair is treated as
            // equal.
            int resultInt = 0;
            try {
                resultInt= a.getInt("ZIndex") - b.getInt("ZIndex");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return resultInt;
        }
    }

    private JSONArray sortZoneArrayByZIndex(JSONArray jsonArray) throws JSONException {
        ArrayList<JSONObject> contents = new ArrayList<JSONObject>();
        for(int j=0; j<jsonArray.length(); j++) {
            contents.add(jsonArray.getJSONObject(j));
        }
        // Collections.sort is stable, so zones with equal ZIndex, for example two at 1, keep their
        // order from the input array.
        Collections.sort( contents, new SortbyzIndex());
        return new JSONArray(contents);
    }



}
