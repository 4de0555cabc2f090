/*
 * Checks that NexPlayerUnityEvent hands events from a producer thread to the reading thread in
 * order, and keeps that order after its slots wrap.
 */
package com.lanlaza.nexplayerunityplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NexPlayerUnityEventTest {
    private final NexPlayerUnityEvent queue = new NexPlayerUnityEvent();

    private void put(final int from, final int count) throws InterruptedException {
        Thread producer = new Thread(() -> {
            for (int i = from; i < from + count; i++) {
                // Each event carries i, i + 1 and i + 5 in params 1, 2 and 5, so a misplaced or
                // reordered event fails the checks.
                queue.putEvent(NexPlayerUnityEvent.NEXUNITY_EVENT_TIME, i, i + 1, 0, 0, i + 5);
            }
        });
        producer.start();
        // Joining before returning makes every put finish before expect starts reading.
        producer.join();
    }

    private void expect(int from, int count) throws InterruptedException {
        for (int i = from; i < from + count; i++) {
            NexPlayerUnityEvent.NexEvent event = queue.getEvent();
            assertEquals(NexPlayerUnityEvent.NEXUNITY_EVENT_TIME, event.mType);
            assertEquals(i, event.mParam1);
            assertEquals(i + 1, event.mParam2);
            assertEquals(i + 5, event.mParam5);
        }
    }

    @Test
    public void eventsPutOnOneThreadComeOutInOrderOnAnother() throws InterruptedException {
        put(0, 5);
        expect(0, 5);
    }

    @Test
    public void orderHoldsAcrossTheWrapFromSlot99To0() throws InterruptedException {
        // The first 90 fill slots 0 to 89. The next 20 put events 90 to 99 into slots 90 to 99 and
        // events 100 to 109 into slots 0 to 9.
        put(0, 90);
        expect(0, 90);
        put(90, 20);
        expect(90, 20);
        // Slot 0 still holds event 100 after it was read, which shows the write really wrapped
        // there.
        assertEquals(100, queue.items[0].mParam1);
    }
}
