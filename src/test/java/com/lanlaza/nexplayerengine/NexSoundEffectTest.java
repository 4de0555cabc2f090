/*
 * Checks which NexSoundEffect calls each effect type accepts, reading 0 as success and -1 as a
 * call the type does not take.
 */
package com.lanlaza.nexplayerengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NexSoundEffectTest {
    @Test
    public void headTrackingStaysBehindItsLicence() {
        // Both constructors, without and with a NexPlayer, must behave the same for head tracking.
        for (NexSoundEffect effect : new NexSoundEffect[]{
                new NexSoundEffect(NexSoundEffect.SOUND_EFFECT_HEAD_TRACKING, "/data/ht"),
                new NexSoundEffect(new NexPlayer(), NexSoundEffect.SOUND_EFFECT_HEAD_TRACKING, "/data/ht")}) {
            // Head tracking takes licence data, output channel, two-angle Euler and quaternion
            // calls, but none of them succeed here (nonzero).
            assertNotEquals(0, effect.InstallSoundEffectLicenseFile("/data/licence"));
            assertNotEquals(0, effect.InstallSoundEffectLicenseKeyData(new byte[]{1, 2, 3}));
            assertNotEquals(0, effect.setSoundEffectOutputChannel(2));
            assertNotEquals(0, effect.setSoundEffectEuler(10f, 5f));
            assertNotEquals(0, effect.setSoundEffectQuaternion(1f, 0f, 0f, 0f));
            // The quaternion result is nonzero yet not -1, so it fails differently from a call the
            // type refuses.
            assertNotEquals(-1, effect.setSoundEffectQuaternion(1f, 0f, 0f, 0f));
            // The three-angle Euler and position-angle calls belong to the 3D audio type, and head
            // tracking refuses them with -1.
            assertEquals(-1, effect.setSoundEffectEuler(1f, 2f, 3f));
            assertEquals(-1, effect.setSoundEffectPositionAngle(1f, 2f, 3f, 4f));
        }
    }

    @Test
    public void the3DAudioSolutionTakesOrientationAndPosition() {
        // The 3D audio type is the mirror image: its three orientation and position calls succeed
        // with 0, and the head-tracking calls are refused.
        NexSoundEffect effect = new NexSoundEffect(new NexPlayer(), NexSoundEffect.SOUND_EFFECT_3DAUDIO_SOLUTION01, "/data/3d");
        assertEquals(0, effect.setSoundEffectEuler(1f, 2f, 3f));
        assertEquals(0, effect.setSoundEffectQuaternion(1f, 0f, 0f, 0f));
        assertEquals(0, effect.setSoundEffectPositionAngle(1f, 2f, 3f, 4f));
        assertEquals(-1, effect.setSoundEffectEuler(10f, 5f));
        assertEquals(-1, effect.InstallSoundEffectLicenseFile("/data/licence"));
        assertEquals(-1, effect.setSoundEffectOutputChannel(2));
    }

    @Test
    public void anUnsupportedTypeIsRefused() {
        // Combining two types with a bitwise OR gives no supported type. Every call returns -1,
        // even the two-angle Euler that head tracking alone takes.
        NexSoundEffect effect = new NexSoundEffect(NexSoundEffect.SOUND_EFFECT_HEADPHONE_X | NexSoundEffect.SOUND_EFFECT_HEAD_TRACKING, "");
        assertEquals(-1, effect.InstallSoundEffectLicenseKeyData(new byte[0]));
        assertEquals(-1, effect.setSoundEffectEuler(1f, 2f));
        assertEquals(-1, effect.setSoundEffectEuler(1f, 2f, 3f));
        assertEquals(-1, effect.setSoundEffectPositionAngle(1f, 2f, 3f, 4f));
        assertEquals(-1, effect.setSoundEffectQuaternion(1f, 0f, 0f, 0f));
    }
}
