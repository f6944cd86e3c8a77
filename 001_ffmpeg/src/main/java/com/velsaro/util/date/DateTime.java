/*
 * Turns an ffmpeg-style duration into a Date, wrapping parse failures as IllegalArgumentException
 * carrying the input.
 */
package com.velsaro.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期
 */
public class DateTime {

    /**
     * 读取时长 HH:mm:ss，如 00:01:05.32（忽略小数部分）
     */
    public static Date parse(String time) {
        try {
            // parse(String) stops after the seconds field, so .32 is dropped.
            return new SimpleDateFormat("HH:mm:ss").parse(time);
        } catch (ParseException e) {
            throw new IllegalArgumentException(time, e);
        }
    }
}
