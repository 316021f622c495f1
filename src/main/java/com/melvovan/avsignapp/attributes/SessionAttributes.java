/*
 * Holds session-wide settings (connection interval, width, height, background, hexcode, status and
 * the updated, disk cleanup and app exit flags) together with the schedules. setScheduleArrayList
 * is the only method here that parses JSON. It builds each Schedule, which builds its
 * presentations, which build zones and content, so one call fills the whole tree below a session.
 */
package com.melvovan.avsignapp.attributes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SessionAttributes {
    private Integer connectionInterval;
    private Integer width;
    private Integer height;
    private String background;
    private String hexcode,status;
    private Boolean isUpdated,isDiskCleanup,isAppExit;
    private  ArrayList<Schedule> scheduleArrayList;

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getHexcode() {
        return hexcode;
    }

    public void setHexcode(String hexcode) {
        this.hexcode = hexcode;
    }

    public String getStatus() {
        return status;
    }

    public Boolean getUpdated() {
        return isUpdated;
    }

    public void setUpdated(Boolean updated) {
        isUpdated = updated;
    }

    public Boolean getDiskCleanup() {
        return isDiskCleanup;
    }

    public void setDiskCleanup(Boolean diskCleanup) {
        isDiskCleanup = diskCleanup;
    }

    public Boolean getAppExit() {
        return isAppExit;
    }

    public void setAppExit(Boolean appExit) {
        isAppExit = appExit;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Stays null until setScheduleArrayList runs.
     */
    public ArrayList<Schedule> getScheduleArrayList() {
        return scheduleArrayList;
    }

    public Integer getConnectionInterval() {
        return connectionInterval;
    }

    public void setConnectionInterval(Integer connectionInterval) {
        this.connectionInterval = connectionInterval;
    }

    /**
     * Replaces the list with a new one and reads each element's keys in the order shown. The first
     * missing or mistyped key prints the error and drops that schedule, since add comes last.
     * Nested setters such as setDaysArray and setPresentationsArrayList catch their own errors, so
     * a bad day or presentation entry does not drop the schedule; only a missing "Days" or
     * "Presentation" key does. An empty array gives an empty list.
     */
    public void setScheduleArrayList(JSONArray jsonArray) {
        scheduleArrayList = new ArrayList<>();
        for (int i=0;i<jsonArray.length();i++){
            Schedule schedule = new Schedule();
            try {
                schedule.setId(jsonArray.getJSONObject(i).getString("ID"));
                schedule.setName(jsonArray.getJSONObject(i).getString("Name"));
                schedule.setRadioURL(jsonArray.getJSONObject(i).getString("radioURL"));
                schedule.setType(jsonArray.getJSONObject(i).getInt("Type"));
                schedule.setScreenOff(jsonArray.getJSONObject(i).getBoolean("IsScreenoff"));
                schedule.setAllDay(jsonArray.getJSONObject(i).getBoolean("AllDay"));
                schedule.setDaysArray(jsonArray.getJSONObject(i).getJSONArray("Days"));
                schedule.setStartDay(jsonArray.getJSONObject(i).getString("StartDay"));
                schedule.setEndDay(jsonArray.getJSONObject(i).getString("EndDay"));
                schedule.setMonthlyDays(jsonArray.getJSONObject(i).getString("MonthlyDays"));

                schedule.setStartTime(jsonArray.getJSONObject(i).getString("StartTime"));
                schedule.setDefault(jsonArray.getJSONObject(i).getBoolean("isDefault"));
                schedule.setEndTime(jsonArray.getJSONObject(i).getString("EndTime"));

                // Read last, so a schedule that fails on any earlier key never has its
                // presentations parsed.
                schedule.setPresentationsArrayList(jsonArray.getJSONObject(i).getJSONArray("Presentation"));

                scheduleArrayList.add(schedule);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


}
