package com.melvovan.avsignapp.utilities;

public class DateTimeUtils {
    /**
     * Returns seconds since midnight, read from the last 8 characters as hh:mm:ss. For example,
     * "...13:05:09" gives 13*3600 + 5*60 + 9 = 47109. Input shorter than 8 characters throws.
     */
    public static Integer dateToInt(String dateTime) {
        //datetime param is in the format (yyyy-mm-dd hh:mm:ss) limiting Digit Places:                     0    5   8
        String rawSec = dateTime.substring(dateTime.length() - 8);//Pull the Last 8 characters from string (hh:mm:ss)
        String sec = rawSec.substring(rawSec.length() - 2);//Pull the rightmost two characters (Seconds) hh:mm:_ss
        String rawMin = rawSec.substring(rawSec.length() - 5);//Pull the rightmost Five characters (remove seconds) hh:__:__(mm:ss)
        String min = rawMin.substring(0, 2);//Pull the leftmost 2 characters of the last 5 (min) __:mm:__(ss)
        String hrs = rawSec.substring(0, 2);//Pull the leftmost two characters (hours) requires _h:__:__

        // trim() lets a space-padded field such as " 9" parse. Any other non-digit throws
        // NumberFormatException.
        return (Integer.parseInt(hrs.trim())* 3600) + (Integer.parseInt(min.trim()) * 60) + Integer.parseInt(sec.trim());
    }
    public static Integer getYear(String date){
        // Math.min keeps substring from throwing on strings shorter than 4 characters, in which
        // case the whole string is parsed.
        date = date.substring(0, Math.min(date.length(), 4)); //Pull the first 4 characters of the String (yyyy)
        return Integer.parseInt(date);
    }
    public static Integer getMonth(String date){
        date = date.substring(0, Math.min(date.length(), 7)); //Pull the first 7 characters of the String (yyyy-mm)
        // Input shorter than 6 characters throws here or in parseInt.
        date = date.substring(5);//Trim off the first 5 characters just leaves mm
        return Integer.parseInt(date);
    }
    public static Integer getDay(String date){
        date = date.substring(0, Math.min(date.length(), 10)); //Pull the first 10 characters of the String (yyyy-mm-dd)
        // Input shorter than 9 characters throws here or in parseInt.
        date = date.substring(8);//Trim off the first eight characters just leaves dd
        return Integer.parseInt(date);
    }
}
