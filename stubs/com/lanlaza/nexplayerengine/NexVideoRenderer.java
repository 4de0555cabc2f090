package com.lanlaza.nexplayerengine;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.view.View;

/**
 * Part of the engine stand-in: the video view. Joined to a player, it takes the player's render
 * callbacks, keeps the video size, tells its listener of the first render and of size changes,
 * and hands the callbacks on.
 */
public class NexVideoRenderer extends View
        implements NexVideoViewFactory.INexVideoView, NexSurfaceTextureBinder, NexPlayer.IVideoRendererListener {

    public interface IListener {
        void onSizeChanged();

        void onFirstVideoRenderCreate();

        void onDisplayedRectChanged();

        void onVideoSizeChanged();
    }

    private NexPlayer mPlayer;
    private IListener mListener;
    private NexPlayer.IVideoRendererListener mPostListener;
    private SurfaceTexture mSurfaceTexture;
    private int mWidth;
    private int mHeight;
    private boolean mCreated;

    NexVideoRenderer(Context context) {
        super(context);
    }

    @Override
    public void init(NexPlayer player) {
        mPlayer = player;
        mCreated = false;
        player.setVideoRenderer(this);
    }

    @Override
    public void setListener(IListener listener) {
        mListener = listener;
    }

    @Override
    public void getVideoSize(Point size) {
        size.set(mWidth, mHeight);
    }

    @Override
    public void setPostNexPlayerVideoRendererListener(NexPlayer.IVideoRendererListener listener) {
        mPostListener = listener;
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
    }

    @Override
    public void release() {
        if (mPlayer != null) {
            mPlayer.setVideoRenderer(null);
            mPlayer = null;
        }
    }

    @Override
    public void onVideoRenderCreate(NexPlayer mp, int videoWidth, int videoHeight, Object layerInfo) {
        boolean changed = videoWidth != mWidth || videoHeight != mHeight;
        mWidth = videoWidth;
        mHeight = videoHeight;
        if (mSurfaceTexture != null) {
            mSurfaceTexture.setDefaultBufferSize(videoWidth, videoHeight);
        }
        if (mListener != null) {
            if (!mCreated) {
                mListener.onFirstVideoRenderCreate();
            } else if (changed) {
                mListener.onVideoSizeChanged();
            }
        }
        mCreated = true;
        if (mPostListener != null) {
            mPostListener.onVideoRenderCreate(mp, videoWidth, videoHeight, layerInfo);
        }
    }

    @Override
    public void onVideoRenderPrepared(NexPlayer mp) {
        if (mPostListener != null) {
            mPostListener.onVideoRenderPrepared(mp);
        }
    }

    @Override
    public void onVideoRenderRender(NexPlayer mp) {
        if (mPostListener != null) {
            mPostListener.onVideoRenderRender(mp);
        }
    }

    @Override
    public void onVideoRenderDelete(NexPlayer mp) {
        if (mPostListener != null) {
            mPostListener.onVideoRenderDelete(mp);
        }
    }
}
