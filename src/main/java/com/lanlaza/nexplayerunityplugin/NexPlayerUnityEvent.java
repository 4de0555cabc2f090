/*
 * Carries player events, tagged with the type codes below, from producers to a blocking reader.
 * putEvent builds a NexEvent with five integer parameters and releases a permit only when
 * putNewItem stored it, so permits track unread slots. getEvent waits for a permit, then takes the
 * oldest slot. The read and write indexes and the unread count change only inside the two
 * synchronized methods.
 */
package com.lanlaza.nexplayerunityplugin;

import com.lanlaza.nexplayerengine.NexLog;

import java.util.concurrent.Semaphore;

/**
 * Event queue: a 100-slot ring buffer, plus a semaphore counting queued events. Producers call
 * putEvent, and a consumer blocks in getEvent. While 100 events are unread, new ones are dropped.
 */
public class NexPlayerUnityEvent 
{
	public static final String LOG_TAG = "NexPlayerUnityEvent";

	public static final int NEXUNITY_EVENT_ASYNC_COMPLETE           = 1;
	public static final int NEXUNITY_EVENT_END_OF_CONTENT           = 2;
	public static final int NEXUNITY_EVENT_UPDATE_CONTENT_INFO      = 3;
	public static final int NEXUNITY_EVENT_TIME                     = 4;
	public static final int NEXUNITY_EVENT_BUFFERING                = 5;
	public static final int NEXUNITY_EVENT_ERROR                    = 6;
	public static final int NEXUNITY_EVENT_LOADSTART                = 7;

	public static final int NEXUNITY_EVENT_TEXT_INIT                = 255;
	public static final int NEXUNITY_EVENT_TEXT_RENDER              = 256;
	public static final int NEXUNITY_EVENT_TIMED_METADATA_RENDER    = 589826;

	private static final int MAX_AVAILABLE = 100;
	/**
	 * Zero initial permits make the first getEvent block until something is put; false means
	 * waiting readers get no first-come ordering.
	 */
	private final Semaphore available = new Semaphore(0, false);
	protected NexEvent[] items = new NexEvent[MAX_AVAILABLE];

	private int mReadPos = 0;
	private int mWritePos = 0;
	private int mUnread = 0;

	public class NexEvent
	{
		int mType;
		int mParam1;
		int mParam2;
		int mParam3;
		int mParam4;
		int mParam5;

		NexEvent(int nType)
		{
			mType   = nType;
			mParam5 = 0;
			mParam4 = 0;
			mParam3 = 0;
			mParam2 = 0;
			mParam1 = 0;
		}
	}

	public NexEvent getEvent() throws InterruptedException 
	{
	    NexEvent event = null;
	    
	    NexLog.d(LOG_TAG, "getEvent. start..");
	    // An interrupt while waiting throws before any slot is touched; once past here at least
	    // one unread slot exists.
	    available.acquire();

        NexLog.d(LOG_TAG, "getEvent. acquired..");
        event = getNextAvailableItem();

	    if (event != null)
	    {
	    	NexLog.d(LOG_TAG, "getEvent. Done. mType : " + event.mType);
	    }
	    else 
	    {
	    	NexLog.d(LOG_TAG, "getEvent. fail.");
		}
	   
	    return event;
	}

	public void putEvent(int nType, int nParam1, int nParam2, int nParam3, int nParam4, int nParam5) 
	{	    
	    NexEvent newEvent = new NexEvent(nType);
	    NexLog.d(LOG_TAG, "putEvent. nType:" + nType);
	    
	    newEvent.mParam1 = nParam1;
        newEvent.mParam2 = nParam2;
        newEvent.mParam3 = nParam3;
        newEvent.mParam4 = nParam4;
        newEvent.mParam5 = nParam5;
        
        
	    // A full ring drops the event and releases no permit, so permits never outnumber stored
	    // events.
	    if (putNewItem(newEvent)) 
	    {
	        available.release();
	    }
	    
	    NexLog.d(LOG_TAG, "putEvent. Done");
	}

	protected synchronized NexEvent getNextAvailableItem() 
	{
	    NexLog.d(LOG_TAG, "[getNextAvailableItem] get Item at " + mReadPos);
	    NexEvent eventItem = items[mReadPos];
	    // Wrap example: after reading slot 99, mReadPos becomes 100 and is reset to 0.
	    ++mReadPos;
	    --mUnread;
	    
	    if (mReadPos >= MAX_AVAILABLE)
	    {
	        mReadPos = 0;
	    }
	    
	    return eventItem;
	}

	/**
	 * Returns false, storing nothing, while all 100 slots hold unread events.
	 */
	protected synchronized boolean putNewItem(NexEvent newEvent) 
	{
	    if (mUnread == MAX_AVAILABLE)
	    {
	        return false;
	    }
	    ++mUnread;
	    NexLog.d(LOG_TAG, "[markAsUnused] put Item at " + mWritePos);
	    // Read slots are not cleared, so a slot keeps its old event until this overwrites it.
	    items[mWritePos] = newEvent;
	    ++mWritePos;
	    
	    if (mWritePos >= MAX_AVAILABLE)
	    {
	        mWritePos = 0;
	    }
	    
	    return true;
	}
}
