/*
 * Wraps a choice of spatial audio engine behind one object, picking the engine once by an effect
 * type and then sending each later call to that engine or refusing it. The constructors set
 * mNexSoundEffect and create the matching engine objects, optionally tied to a NexPlayer. Every
 * public method then switches on that same stored type. A call reaches an engine only when the
 * type supports it and the engine object exists; in every other case it logs an error and returns
 * -1. Otherwise the engine's own return value is passed back unchanged.
 */
package com.lanlaza.nexplayerengine;

import android.util.Log;

public class NexSoundEffect {
    private static final String LOG_TAG = "NexSoundEffect";

    public static final int SOUND_EFFECT_NONE = 0;
    public static final int SOUND_EFFECT_NEXSOUND = 1;
    public static final int SOUND_EFFECT_HEADPHONE_X = 2;
    public static final int SOUND_EFFECT_HEAD_TRACKING = 4;
    public static final int SOUND_EFFECT_3DAUDIO_SOLUTION01 = 8;

    private NexDTSHeadphoneX mNexHeadPhoneXInstance = null;
    private NexHeadTracking mNexHeadTrackingInstance = null;
    private Nex3DAudioSolution01 mNex3DAudioSolution01Instance = null;
    /**
     * The effect type chosen at construction; only the constructors assign it, and every method
     * later switches on it to decide which engine, if any, gets the call.
     */
    private int mNexSoundEffect = 0; // 0 : none, 1 : nexSound, 2 : headPhoneX 4 : HeadTracking 8 : 3DAudioSolution01

    // Constructor for only SOUND EFFECT ( Not Support NexPlayer Instance )
    public NexSoundEffect(int nexSoundEffectType, String sPath) {
        Log.i(LOG_TAG, "NexSoundEffect Constructor : Sound Effect : " + nexSoundEffectType);

        mNexSoundEffect = nexSoundEffectType;
        // The switch matches exact values only, so combining the bit-like constants fails:
        // HEAD_TRACKING | 3DAUDIO_SOLUTION01 gives 12, which falls to default. NONE, NEXSOUND and
        // HEADPHONE_X also land in default, which leaves all three engine fields null, so every
        // later call returns -1.
        switch(mNexSoundEffect) {
            case SOUND_EFFECT_HEAD_TRACKING:
                // Head tracking builds two objects, a headphone instance and the tracking engine;
                // the tracking engine is handed the effect type itself (4) along with the path.
                mNexHeadPhoneXInstance = new NexDTSHeadphoneX();
                mNexHeadTrackingInstance = new NexHeadTracking(mNexSoundEffect, sPath);
                break;
            case SOUND_EFFECT_3DAUDIO_SOLUTION01:
                mNex3DAudioSolution01Instance = new Nex3DAudioSolution01(sPath);
                break;
            default:
                Log.e(LOG_TAG, "Not Support Sound Effect : " + nexSoundEffectType);
                break;
        }
    }

    // Constructor for SOUND EFFECT Include NexPlayer Instance
    public NexSoundEffect(NexPlayer nexPlayerInstance, int nexSoundEffectType, String sPath) {
        Log.i(LOG_TAG, "NexSoundEffect Constructor : Sound Effect : " + nexSoundEffectType);

        mNexSoundEffect = nexSoundEffectType;
        // Same dispatch as the player-less constructor, except that each engine object is given
        // the player instance.
        switch(mNexSoundEffect) {
            case SOUND_EFFECT_HEAD_TRACKING:
                mNexHeadPhoneXInstance = new NexDTSHeadphoneX(nexPlayerInstance);
                mNexHeadTrackingInstance = new NexHeadTracking(nexPlayerInstance, mNexSoundEffect, sPath);
                break;
            case SOUND_EFFECT_3DAUDIO_SOLUTION01:
                mNex3DAudioSolution01Instance = new Nex3DAudioSolution01(nexPlayerInstance, sPath);
                break;
            default:
                Log.e(LOG_TAG, "Not Support Sound Effect : " + nexSoundEffectType);
                break;
        }
    }

    public int InstallSoundEffectLicenseFile(String sLicenseFilePath) {
        Log.i(LOG_TAG, "installLicenseFile");
        int nRet = 0;

        // Only head tracking accepts a license file; an object built for the 3D audio solution
        // also gets -1 here.
        switch(mNexSoundEffect) {
            case SOUND_EFFECT_HEAD_TRACKING:
                // A missing engine object returns -1 instead of throwing, so callers must check
                // the return value rather than catch an exception.
                if(mNexHeadTrackingInstance != null)
                    nRet = mNexHeadTrackingInstance.installLicenseFile(sLicenseFilePath);
                else {
                    Log.e(LOG_TAG, "mNexHeadTrackingInstance is null.");
                    nRet = -1;
                }
                break;
            default:
                Log.e(LOG_TAG, "installLicenseFile is Not Support.");
                nRet = -1;
                break;
        }

        // This is the tracking engine's result, or -1 from one of the refusal paths; the initial 0
        // is overwritten on every branch.
        return nRet;
    }

    public int InstallSoundEffectLicenseKeyData(byte[] licenseKeyData) {
        Log.i(LOG_TAG, "installLicenseKeyData");
        int nRet = 0;

        // Follows the same rules as the license-file path, with the key bytes handed to the engine
        // as given.
        switch(mNexSoundEffect) {
            case SOUND_EFFECT_HEAD_TRACKING:
                if(mNexHeadTrackingInstance != null)
                    nRet = mNexHeadTrackingInstance.installLicenseKeyData(licenseKeyData);
                else {
                    Log.e(LOG_TAG, "mNexHeadTrackingInstance is null.");
                    nRet = -1;
                }
                break;
            default:
                Log.e(LOG_TAG, "installLicenseKeyData is Not Support.");
                nRet = -1;
                break;
        }

        return nRet;
    }

    public int setSoundEffectOutputChannel(int nNumChannel) {
        Log.i(LOG_TAG, "set SoundEffect OutputChannel : (numChannels : " + nNumChannel + ")");
        int nRet = 0;

        switch(mNexSoundEffect) {
            case SOUND_EFFECT_HEAD_TRACKING:
                // The channel count is forwarded unchanged, so any range check is left to the
                // tracking engine.
                if(mNexHeadTrackingInstance != null)
                    nRet = mNexHeadTrackingInstance.setHeadTrackingOutputChannel(nNumChannel);
                else {
                    Log.e(LOG_TAG, "mNexHeadTrackingInstance is null.");
                    nRet = -1;
                }
                break;
            default:
                Log.e(LOG_TAG, "setSoundEffectOutputChannel is Not Support.");
                nRet = -1;
                break;
        }

        return nRet;
    }

    public int setSoundEffectEuler(float fAzimuth, float fElevation) {
        Log.i(LOG_TAG, "set SoundEffect Euler : (fAzimuth : " + fAzimuth + ", " + "fElevation : " + fElevation + ")");
        int nRet = 0;

        // The number of arguments picks the engine: this two-angle form reaches only head
        // tracking, and the three-angle form below reaches only the 3D audio solution. Calling the
        // wrong overload returns -1 even when an engine object exists.
        switch(mNexSoundEffect) {
            case SOUND_EFFECT_HEAD_TRACKING:
                if(mNexHeadTrackingInstance != null)
                    nRet = mNexHeadTrackingInstance.setHeadTrackingDirectionEuler(fAzimuth, fElevation);
                else {
                    Log.e(LOG_TAG, "mNexHeadTrackingInstance is null.");
                    nRet = -1;
                }
                break;
            default:
                Log.e(LOG_TAG, "fAzimuth and fElevation only Support at Head Tracking.");
                nRet = -1;
                break;
        }

        return nRet;
    }

    public int setSoundEffectEuler(float fPitch, float fYaw, float fRoll) {
        Log.i(LOG_TAG, "setEuler : (pitch : " + fPitch + ", " + "yaw : " + fYaw + ", " + "roll : " + fRoll + ")");
        int nRet = 0;

        // With pitch, yaw and roll, a head-tracking object is refused here and must use the
        // azimuth and elevation form instead.
        switch(mNexSoundEffect) {
            case SOUND_EFFECT_3DAUDIO_SOLUTION01:
                if(mNex3DAudioSolution01Instance != null)
                    nRet = mNex3DAudioSolution01Instance.setEuler(fPitch, fYaw, fRoll);
                else {
                    Log.e(LOG_TAG, "mNex3DAudioSolution01Instance is null.");
                    nRet = -1;
                }
                break;
            default:
                Log.e(LOG_TAG, "pitch, yaw and roll only Support at 3D Audio solution.");
                nRet = -1;
                break;
        }

        return nRet;
    }

    public int setSoundEffectQuaternion(float fW, float fX, float fY, float fZ) {
        Log.i(LOG_TAG, "set SoundEffect Quaternion : (w : " + fW + ", " + "x : " + fX + ", " + "y : " + fY + ", z : " + fZ + ")");
        int nRet = 0;

        // Quaternion is the one orientation call that both engines accept; each case sends it to
        // its own object, keeping the w, x, y, z order.
        switch(mNexSoundEffect) {
            case SOUND_EFFECT_HEAD_TRACKING:
                if(mNexHeadTrackingInstance != null)
                    nRet = mNexHeadTrackingInstance.setHeadTrackingDirectionQuaternion(fW, fX, fY, fZ);
                else {
                    Log.e(LOG_TAG, "mNex3DAudioSolution01Instance is null.");
                    nRet = -1;
                }
                break;
            case SOUND_EFFECT_3DAUDIO_SOLUTION01:
                if(mNex3DAudioSolution01Instance != null)
                    nRet = mNex3DAudioSolution01Instance.setQuaternion(fW, fX, fY, fZ);
                else {
                    Log.e(LOG_TAG, "mNex3DAudioSolution01Instance is null.");
                    nRet = -1;
                }
                break;
            default:
                Log.e(LOG_TAG, "Quaternion is Not Support.");
                nRet = -1;
                break;
        }

        return nRet;
    }

    public int setSoundEffectPositionAngle(float x, float y, float z, float fromMic) {
        Log.i(LOG_TAG, "setPositionAngle : " + x + ", " + y + ", " + z + ", " + fromMic + ")");
        int nRet = 0;

        // Position angle goes only to the 3D audio solution, with all four values, fromMic
        // included, passed through as received.
        switch(mNexSoundEffect) {
            case SOUND_EFFECT_3DAUDIO_SOLUTION01:
                if(mNex3DAudioSolution01Instance != null)
                    nRet = mNex3DAudioSolution01Instance.setPositionAngle(x, y, z, fromMic);
                else {
                    Log.e(LOG_TAG, "mNex3DAudioSolution01Instance is null.");
                    nRet = -1;
                }
                break;
            default:
                Log.e(LOG_TAG, "setPositionAngle only Support at 3D Audio solution.");
                nRet = -1;
                break;
        }

        return nRet;
    }

}
