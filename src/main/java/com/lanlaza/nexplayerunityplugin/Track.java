package com.lanlaza.nexplayerunityplugin;

/**
 * Holds one video track's id, bitrate, width and height. Fields stay 0 until their setters are
 * called.
 */
public final class Track
{
    private int id;
    private int bitrate;
    private int width;
    private int height;

    public int getId()
    {
        return id;
    }
    public void setId(int id)
    {
        this.id = id;
    }
    public int getBitrate()
    {
        return bitrate;
    }
    public void setBitrate(int bitrate)
    {
        this.bitrate = bitrate;
    }
    public int getWidth()
    {
        return width;
    }
    public void setWidth(int width)
    {
        this.width = width;
    }
    public int getHeight()
    {
        return height;
    }
    public void setHeight(int height)
    {
        this.height = height;
    }
}
