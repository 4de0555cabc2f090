package com.lanlaza.nexplayerunityplugin;

import com.lanlaza.nexplayerengine.NexLog;

/**
 * Holds one caption track's name, id and language type. Fields stay null or 0 until set.
 */
public final class CaptionStream
{
    public static final String LOG_TAG = "CaptionStream|Java";

   	private String                name;
   	private int                     id;
    private String     languageType;

    /**
     * @return the name
     */
    public String getName()
    {
        // Reads are logged. Setters and getLanguageType are not.
        NexLog.d(LOG_TAG, "getName");
        return name;
    }
    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }
    /**
     * @return the id
     */
    public int getId()
    {
        NexLog.d(LOG_TAG, "getId");
        return id;
    }
    /**
     * @param id the id to set
     */
    public void setId(int id)
    {
        this.id = id;
    }
    /**
     * @return the languageType
     */
    public String getLanguageType()
    {
        return languageType;
    }
    /**
     * @param languageType the languageType to set
     */
    public void setLanguageType(String languageType)
    {
        this.languageType = languageType;
    }
    
    public CaptionStream()
    {
        NexLog.d(LOG_TAG, "cons");
    }
}
