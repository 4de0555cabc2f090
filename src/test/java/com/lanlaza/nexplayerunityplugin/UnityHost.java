package com.lanlaza.nexplayerunityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Does Unity's part for the tests and the start example: the activity, calls by name (private
 * methods too, as JNI makes them), the simulated clock and the event polling.
 */
public final class UnityHost {
    private UnityHost() {
    }

    public static Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    public static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(name, e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    public static Object field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(name, e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** One polled event: type, then getAsyncCmdVal, getAsyncCmdResult and getAsyncCmdParam1. */
    public static int[] poll(NexPlayerUnity player) {
        int type = (Integer) call(player, "getAsyncCmdType");
        return new int[]{type, (Integer) call(player, "getAsyncCmdVal"), (Integer) call(player, "getAsyncCmdResult"),
                (Integer) call(player, "getAsyncCmdParam1")};
    }

    public interface Until {
        boolean done(int[] event);
    }

    /** Calls as Unity does, from another thread, then lets the main looper run. */
    public static void fromUnity(Runnable call) {
        Thread unity = new Thread(call);
        unity.start();
        try {
            unity.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the work queued on an executor so far; a shut-down one has none. */
    private static void flush(Object executor) {
        try {
            ((ExecutorService) executor).submit(() -> { }).get(20, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            return;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the player's threads and the main looper's simulated clock run, in steps of 50 ms, and
     * polls every event until one matches or maxMs of simulated time pass.
     */
    public static List<int[]> run(NexPlayerUnity player, long maxMs, Until until) {
        List<int[]> events = new ArrayList<int[]>();
        for (long t = 0; t <= maxMs; t += 50) {
            for (int i = 0; i < 3; i++) {
                flush(field(player, "executorService"));
                if (player.mNexPlayer != null) {
                    flush(field(player.mNexPlayer, "mWorker"));
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            while (!(Boolean) call(player, "checkQueueIsEmpty")) {
                int[] event = poll(player);
                events.add(event);
                if (until.done(event)) {
                    return events;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return events;
    }

    public static File write(File dir, String name, String text) throws IOException {
        return write(dir, name, text.getBytes(StandardCharsets.UTF_8));
    }

    public static File write(File dir, String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }
}
