/*
 * Plain holder for one audio stream's name, numeric id and language type, filled through setters;
 * the name and id getters also write a debug log line on every call.
 */
package com.lanlaza.nexplayerunityplugin;

import com.lanlaza.nexplayerengine.NexLog;

public final class AudioStream 
{
    public static final String LOG_TAG = "AudioStream|Java";

    private String                name;
    private int                     id;
    private String     languageType;

    public String getName() 
    {
        NexLog.d(LOG_TAG, "getName");
        return name;
    }
    public void setName(String name) 
 {
        this.name = name;
    }
    public int getId() 
    {
        NexLog.d(LOG_TAG, "getId");
        return id;
    }
    public void setId(int id) 
    {
        this.id = id;
    }
    public String getLanguageType() 
    {
        return languageType;
    }
    public void setLanguageType(String languageType) 
    {
        this.languageType = languageType;
    }
    
    /**
     * Only logs, so the name and language stay null and the id stays 0 until the setters run.
     */
    public AudioStream()
    {
        NexLog.d(LOG_TAG, "cons");
    }
}
