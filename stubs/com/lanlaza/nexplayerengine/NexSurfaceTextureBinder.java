package com.lanlaza.nexplayerengine;

import android.graphics.SurfaceTexture;

/**
 * Part of the engine stand-in: a video view whose frames go to a SurfaceTexture.
 */
public interface NexSurfaceTextureBinder {
    void setSurfaceTexture(SurfaceTexture surfaceTexture);
}
