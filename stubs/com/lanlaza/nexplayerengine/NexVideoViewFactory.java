package com.lanlaza.nexplayerengine;

import android.content.Context;
import android.graphics.Point;

/**
 * Part of the engine stand-in: makes the view that shows a player's video.
 */
public class NexVideoViewFactory {
    public enum NexVideoViewType {
        NEXVIEW_SURFACETEXTURE
    }

    public interface INexVideoView {
        void init(NexPlayer player);

        void setVisibility(int visibility);

        void setListener(NexVideoRenderer.IListener listener);

        void getVideoSize(Point size);

        void setPostNexPlayerVideoRendererListener(NexPlayer.IVideoRendererListener listener);

        void release();
    }

    public static INexVideoView createNexVideoView(Context context, NexVideoViewType type) {
        return new NexVideoRenderer(context);
    }
}
