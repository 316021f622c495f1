/*
 * Holds one schedule: identity, radio URL, type, flags, weekday flags, day range, times and its
 * presentations. SessionAttributes creates it and calls the setters from JSON. The time setters
 * turn the text into integers through DateTimeUtils.dateToInt, and setPresentationsArrayList
 * builds each Presentation, which builds its zones.
 */
package com.melvovan.avsignapp.attributes;

import com.melvovan.avsignapp.utilities.DateTimeUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Schedule {
    private String id;
    private String name;
    private String radioURL;
    private Integer startTime,EndTime,type;
    private Boolean allDay,isScreenOff,isDefault;
    /**
     * Seven flags, one per element of the "Days" array, all FALSE until setDaysArray overwrites
     * them.
     */
    private Boolean[] daysArray = new Boolean[7];
    private String startDay;
    private String monthlyDays;
    private String endDay;
    private  ArrayList<Presentation> presentationsArrayList;



    public Schedule(){
        Arrays.fill(daysArray, Boolean.FALSE);
    }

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

    public String getRadioURL() {
        return radioURL;
    }

    void setRadioURL(String radioURL){this.radioURL = radioURL;}

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getStartDay() {
        return startDay;
    }

    public void setStartDay(String startDay) {
        this.startDay = startDay;
    }

    public String getEndDay() {
        return endDay;
    }

    public void setEndDay(String endDay) {
        this.endDay = endDay;
    }

    public Integer getStartTime() {
        return startTime;
    }

    public Boolean getDefault() {
        return isDefault;
    }

    public void setDefault(Boolean isdefault) {
        this.isDefault = isdefault;
    }

    /**
     * The text "null" stores -1 as a no-time marker, and any other value goes through
     * DateTimeUtils.dateToInt. The argument must not be a null reference, since equals is called
     * on it.
     */
    public void setStartTime(String startTime) {

        if(startTime.equals("null")) {
            this.startTime = -1;

        }
        else {
            this.startTime = DateTimeUtils.dateToInt(startTime);
        }

    }

    public Integer getEndTime() {
        return EndTime;
    }

    /**
     * Same rule as setStartTime: "null" becomes -1, and anything else goes through
     * DateTimeUtils.dateToInt.
     */
    public void setEndTime(String EndTime) {

        if(EndTime.equals("null")) {
            this.EndTime = -1;
        }
        else {

            this.EndTime = DateTimeUtils.dateToInt(EndTime);
        }

    }

    /**
     * Returns the array itself, not a copy, so writes through it change this schedule.
     */
    public Boolean[] getDaysArray() {
        return daysArray;
    }

    public String getMonthlyDays() {
        return monthlyDays;
    }

    public void setMonthlyDays(String monthlyDays) {
        this.monthlyDays = monthlyDays;
    }

    /**
     * Copies indices 0 to 6 in turn and stops at the first one that is missing or not a boolean.
     * Earlier entries keep their new values and later ones keep what they had. For example, a
     * five-element array sets indices 0 to 4 and leaves 5 and 6 FALSE on a fresh schedule.
     * Elements past index 6 are ignored.
     */
    public void setDaysArray(JSONArray monthArray) {
        for (int i = 0; i < 7; i++) {
            try {
                this.daysArray[i] = monthArray.getBoolean(i);
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    public Boolean getAllDay() {
        return allDay;
    }

    public void setAllDay(Boolean allDay) {
        this.allDay = allDay;
    }

    public Boolean getScreenOff() {
        return isScreenOff;
    }

    public void setScreenOff(Boolean screenOff) {
        this.isScreenOff = screenOff;
    }

    public ArrayList<Presentation> getPresentationsArrayList() {
        return presentationsArrayList;
    }

    /**
     * Replaces the list. Each element is read in the order shown, and one that fails is printed
     * and skipped. Because setZoneArrayList runs before IsRotate is read, a missing IsRotate still
     * drops the presentation after its zones have been parsed.
     */
    public void setPresentationsArrayList(JSONArray jsonArray) {
        presentationsArrayList = new ArrayList<>();
        for (int i=0;i<jsonArray.length();i++){
            Presentation presentation = new Presentation();
            try {
                presentation.setName(jsonArray.getJSONObject(i).getString("name"));
                presentation.setDuration(jsonArray.getJSONObject(i).getInt("duration"));
                presentation.setBackgroundImage(jsonArray.getJSONObject(i).getString("BackgroundImage"));
                presentation.setBackgroundColor(jsonArray.getJSONObject(i).getString("BackgroundColor"));
                presentation.setZoneArrayList(jsonArray.getJSONObject(i).getJSONArray("zone"));
                presentation.setRotate(jsonArray.getJSONObject(i).getBoolean("IsRotate"));
                presentationsArrayList.add(presentation);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }



}
