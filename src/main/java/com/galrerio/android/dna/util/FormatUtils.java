/*
 * Provides stateless conversions for text encodings, /proc key-value files, size units, durations,
 * timestamps, IPv4 integers, direct buffers and bitmaps. Each method builds its own formatter or
 * stream, so none keeps state between calls. Parse errors are mostly printed and turned into a
 * fallback result instead of being thrown.
 */
package com.galrerio.android.dna.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

public class FormatUtils {

    public static String toUtf8(String string) {
        return convertWindows1252ToUtf8(string);
    }

    /**
     * Re-reads text that was decoded with the wrong charset. The characters are encoded as
     * Windows-1252 bytes and then decoded as UTF-8, so "Ã©" (bytes C3 A9) becomes "é". Characters
     * that Windows-1252 cannot encode turn into '?' before the decoding step.
     */
    public static String convertWindows1252ToUtf8(String string) {
        byte[] b = new byte[0];
        try {
            b = string.getBytes("Windows-1252");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return string;
    }

    /**
     * Base64 input that is not valid makes Base64.decode throw IllegalArgumentException. Decoded
     * bytes are read as Windows-1252 text, not UTF-8.
     */
    public static String decodeBase64(String data) {
        byte[] base64 = Base64.decode(data, Base64.DEFAULT);

        String decoded = "";
        try {
            decoded = new String(base64, "Windows-1252");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return decoded;
    }

    /**
     * Reads /proc/<filePath> and splits each line at ": ". The first part becomes the key and the
     * second part the value, both trimmed. Lines without ": " are skipped, text after a second ":
     * " is dropped, and a repeated key keeps the last value. On any error, the error is logged
     * with filePath as the tag and whatever was read so far is returned.
     */
    public static Map<String, String> readProcInfo(String filePath) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            String line;
            File file = new File("/proc/" + filePath);
            Scanner in = new Scanner(file);

            while (in.hasNextLine()) {
                line = in.nextLine();
                String[] tokens = line.split(": ");
                if (tokens.length > 1) {
                    map.put(tokens[0].trim(), tokens[1].trim());
                }
            }
            in.close();
        }
        catch (Exception e) {
            Log.e(filePath, Log.getStackTraceString(e));
        }

        return map;
    }

    /**
     * Expects "<number> <unit>". KB is divided by 1024, MB is kept as is, GB is multiplied by
     * 1024, TB is multiplied by 1048576, and any other unit is treated as bytes. For example,
     * "2048 KB" gives "2.0". A string without a space throws ArrayIndexOutOfBoundsException.
     */
    public static String convertToMegabytes(String bytes) {
        if (bytes != null) {
            String[] parts = bytes.split(" ");
            double double_num = Double.valueOf(parts[0]);
            double bytes_per_mb = 1048576;
            double kbytes_per_mb = 1024;
            double factor = 1/bytes_per_mb;

            if (parts[1].trim().equalsIgnoreCase("KB")) {
                factor = 1/kbytes_per_mb;
            }
            if (parts[1].trim().equalsIgnoreCase("MB")) {
                factor = 1;
            }
            if (parts[1].trim().equalsIgnoreCase("GB")) {
                factor = kbytes_per_mb;
            }
            if (parts[1].trim().equalsIgnoreCase("TB")) {
                factor = bytes_per_mb;
            }

            return String.valueOf(double_num * factor);
        }
        return "N/A";
    }

    /**
     * Leaves out leading zero units. For example, 90061000 ms gives "1 days 1 hours 1 mins 1
     * secs", and 5000 ms gives "5 secs".
     */
    protected static String formatDuration(long milliseconds) {
        long second = (milliseconds / 1000) % 60;
        long minute = (milliseconds / (1000 * 60)) % 60;
        long hour = (milliseconds / (1000 * 60 * 60)) % 24;
        long day = milliseconds / (1000 * 60 * 60 * 24);

        String formatted;
        if (day > 0) {
            formatted = day + " days " + hour + " hours " + minute + " mins " + second + " secs";
        }
        else if (hour > 0) {
            formatted = hour + " hours " + minute + " mins " + second + " secs";
        }
        else if (minute > 0) {
            formatted = minute + " mins " + second + " secs";
        }
        else {
            formatted = second + " secs";
        }
        return formatted;
    }

    /**
     * Returns whole seconds since the epoch in the device's time zone, or 0 when the text does not
     * match "dd MMM yyy HH:mm:ss".
     */
    public static long parseTimestamp(String timestamp) {
        long milliseconds = 0;
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyy HH:mm:ss", Locale.ENGLISH);
        try {
            Date date = formatter.parse(timestamp);
            milliseconds = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return milliseconds / 1000;
    }

    /**
     * Sizes the buffer from available(), copies it into direct memory and rewinds to position 0 so
     * readers start at the first byte. An IOException returns null.
     */
    public static ByteBuffer readToDirectBuffer(InputStream inputStream) {
        ByteBuffer buf = null;

        try {
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer, 0, inputStream.available());
            buf = ByteBuffer.allocateDirect(buffer.length);
            buf.put(buffer);
            buf.position(0);

        } catch (IOException e) { }

        return buf;
    }

    public static String intToIpAddress(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    /**
     * Uses SimpleDateFormat's default pattern for the default locale, but renders the time in UTC.
     */
    public static String formatTimestamp(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(timestamp));
    }

    /**
     * Returns null when the text is not in the "dd MMM yyyy" pattern with English month names.
     */
    public static Date parseShortDate(String text) {
        SimpleDateFormat parseFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        Date date = null;
        try {
            date = parseFormat.parse(text);
            System.out.println(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static Bitmap decodeBitmap(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        return BitmapFactory.decodeStream(stream);
    }
}
