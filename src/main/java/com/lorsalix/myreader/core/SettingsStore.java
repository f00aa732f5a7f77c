/*
 * Wraps the app's private SharedPreferences file called "setting" behind a static instance. open
 * fetches it once through AppMain, close drops the reference, and the typed getters and setters
 * read and write through it. String lists are stored as one JSON string via Gson. Every accessor
 * dereferences prefs, so each one works only between open and close.
 */
package com.lorsalix.myreader.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorsalix.myreader.AppMain;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class SettingsStore
{
    private SharedPreferences prefs;
    /**
     * Set by the constructor, so the last SettingsStore built is the one getInstance returns; null
     * before that.
     */
    private static SettingsStore instance;

    public static SettingsStore getInstance()
    {
        return instance;
    }

    public SettingsStore()
    {
        instance = this;
    }

    public void open()
    {
        // Repeated open calls keep the existing preferences object.
        if(prefs == null)
        {
            prefs = AppMain.getInstance().getSharedPreferences("setting", Context.MODE_PRIVATE);
        }
    }

    public void close()
    {
        if(prefs != null)
        {
            prefs = null;
        }
    }

    /**
     * apply updates memory at once and writes to disk in the background, unlike setStringList,
     * which uses commit.
     */
    public  void setBoolean(String key,boolean value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key,value);
        editor.apply();
    }

    public  void setInt(String key,int value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key,value);
        editor.apply();
    }

    public  void setLong(String key,long value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key,value);
        editor.apply();
    }

    public  void setString(String key,String value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key,value);
        editor.apply();
    }

    /**
     * The second argument is returned when the key is absent.
     */
    public  boolean getBoolean(String key,boolean value)
    {
        return prefs.getBoolean(key,value);
    }

    public  int getInt(String key,int value)
    {
        return prefs.getInt(key,value);
    }

    public  long getLong(String key,long value)
    {
        return prefs.getLong(key,value);
    }

    public  String getString(String key,String value)
    {
        return prefs.getString(key,value);
    }

    public void setStringList(String key,List<String> list)
    {
        Gson gson = new Gson();
        SharedPreferences.Editor editor = prefs.edit();
        String json = gson.toJson(list);
        editor.putString(key,json);
        // commit writes synchronously on the calling thread; its boolean result is not used.
        editor.commit();
    }

    public List<String> getStringList(String key)
    {
        Gson gson = new Gson();
        String json = prefs.getString(key,null);
        // Returns null when nothing is stored under key.
        if (json != null)
        {
            Type type = new TypeToken<List<String>>(){}.getType();
            List<String> lista = gson.fromJson(json,type);
            return lista;
        }
        return null;
    }
}
