package com.lanlaza.nexplayerengine;

/**
 * Part of the engine stand-in: the 3D audio effect. It keeps the orientation and position it is
 * given; no audio passes through it here.
 */
public class Nex3DAudioSolution01 {
    private final NexPlayer mPlayer;
    private final String mPath;
    private final float[] mEuler = new float[3];
    private final float[] mQuaternion = {1, 0, 0, 0};
    private final float[] mPosition = new float[4];

    public Nex3DAudioSolution01(String path) {
        this(null, path);
    }

    public Nex3DAudioSolution01(NexPlayer player, String path) {
        mPlayer = player;
        mPath = path;
    }

    public int setEuler(float pitch, float yaw, float roll) {
        mEuler[0] = pitch;
        mEuler[1] = yaw;
        mEuler[2] = roll;
        return 0;
    }

    public int setQuaternion(float w, float x, float y, float z) {
        mQuaternion[0] = w;
        mQuaternion[1] = x;
        mQuaternion[2] = y;
        mQuaternion[3] = z;
        return 0;
    }

    public int setPositionAngle(float x, float y, float z, float fromMic) {
        mPosition[0] = x;
        mPosition[1] = y;
        mPosition[2] = z;
        mPosition[3] = fromMic;
        return 0;
    }
}
