/*
 * Wraps a SnappyDB key-value store kept in a data2 folder under external storage, with Gson
 * turning Serializable objects into JSON strings for putJson and getJson, which sit on top of the
 * plain String put and get. Each store call first checks that the store opened, and database
 * exceptions are swallowed. Failed reads come back as null, an empty array or an empty list, and
 * failed writes leave no trace. close releases the store if it is still open.
 */
package com.soldavo.cloudcompanion.core;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;
import com.snappydb.DB;
import com.snappydb.SnappyDB;
import com.snappydb.SnappydbException;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class Database {

    Gson _gson;
    private DB _db;

    /**
     * Any SnappydbException here leaves _db and _gson null; the null checks below then skip
     * storage calls, and putJson/getJson fall into their catch-all handlers.
     */
    public Database(Context context) {
        try {

            File sdcard = Environment.getExternalStorageDirectory();
            File Dir = new File(sdcard.getPath() + "/runninglivecamera/data2");
            // mkdir creates only the last folder, so the runninglivecamera parent must already
            // exist for this to succeed.
            if(!Dir.exists())
            {
                Dir.mkdir();
            }
            _db = new SnappyDB.Builder(context).directory(Dir.toString()).name("car").build();

            _gson = new Gson();//将String转换成对象
        } catch (SnappydbException e) {
        }
    }

    public void del(String key)
    {
        try {

            if (_db != null)
                _db.del(key);

        } catch (SnappydbException e) {
        }

    }
    public void putJson(String key, Serializable obj) {
        try {
            put(key, _gson.toJson(obj));
        } catch (Exception ex) {

        }
    }

    /**
     * Returns null whenever get yields no string or Gson cannot parse it into aClass.
     */
    public <T extends Serializable> T getJson(String key, Class<T> aClass) {
        T ret = null;
        try {
            ret = _gson.fromJson(get(key),aClass);

        } catch (Exception ex) {

        }
        return ret;
    }

    public void put(String key, String str)
    {
        try {

            if (_db != null)
                _db.put(key, str);

        } catch (SnappydbException e) {

        }
    }

    public String get(String key) {
        String ret = null;
        try {
            if (_db != null)
                ret = _db.get(key);
        } catch (SnappydbException ex) {
        }
        return ret;
    }

    public void put(String key, String[] strings) {
        try {

            if (_db != null)
                _db.put(key, strings);

        } catch (SnappydbException e) {

        }
    }

    public ArrayList<String> getArray(String key) {

        String[] ret = null;
        try {
            if (_db != null)
                ret = _db.getObjectArray(key, String.class);
        } catch (SnappydbException ex) {
        }
        // A missing or unreadable key gives an empty list rather than null, and the copy into a
        // new ArrayList lets callers add to the result.
        return ret == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(ret));
    }

    public void close() {
        try {
            if (_db != null && _db.isOpen())
                _db.close();
        } catch (SnappydbException e) {

        }
    }


    public String[] findKeys(String str) {
        // Starts as an empty array, so a closed store or failed lookup returns no keys instead of
        // null.
        String[] ret = new String[0];

        try {
            if (_db != null)
                ret = _db.findKeys(str);
        } catch (SnappydbException ex) {
        }

        return ret;
    }

    public void put(String key, Serializable serializable) {
        try {

            if (_db != null)
                _db.put(key, serializable);

        } catch (SnappydbException e) {

        }
    }

    /**
     * Unlike the other readers, this one prints the stack trace on failure before returning null.
     */
    public <T extends Serializable> T get(String key, Class<T> aClass) {

        T ret = null;
        try {
            if (_db != null)
                ret = _db.get(key, aClass);
        } catch (SnappydbException ex) {
            ex.printStackTrace();
        }
        return ret;
    }
}
