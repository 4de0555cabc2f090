/*
 * Public-field record pairing an async command with its event type, result code and one extra
 * parameter.
 */
package com.lanlaza.nexplayerunityplugin;

public class NexPlayerAsyncEvent
{
    public int command;
    public int type;
    public int result;
    public int param1;

    public NexPlayerAsyncEvent(int type, int command, int result, int param1)
    {
        this.type       = type;
        this.command    = command;
        this.result     = result;
        this.param1     = param1;
    }
}
