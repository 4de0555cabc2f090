/*
 * Nothing is played out here, so the calls that shape real output change no picture or sound:
 * setVolume and setLicenseFile only keep their value, setDebugLogs does nothing, and open ignores
 * every argument after path, where the engine acts on them.
 */
package com.lanlaza.nexplayerengine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lanlaza.nexplayerengine.NexContentReader.EngineException;
import com.lanlaza.nexplayerengine.NexPlaylist.Segment;
import com.lanlaza.nexplayerengine.NexPlaylist.Variant;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Stand-in for the player engine, whose native library cannot be had. It plays HLS content by its
 * playlists alone: nothing is decoded, and time runs on the main looper's clock. What it reports
 * comes from the content it is given: streams, tracks, sizes and duration from the playlists,
 * subtitles from the subtitle file, timed metadata from the ID3 tags that segments begin with.
 *
 * States: 0 none, 1 closed (after init), 2 stopped (opened), 3 playing, 4 paused. Receivers get
 * every callback on the main looper. Bandwidths are in bps.
 *
 * getContentInfoInt(index): 0 media type (1 audio only, 2 video only, 3 both), 1 duration (ms),
 * 2 video width, 3 video height, 4 video bitrate, 5 current audio stream id, 6 current video stream
 * id, 7 current text stream id, 8 current track id, 9 number of streams; -1 for another index or
 * no content.
 *
 * getBufferInfo(stream, 6): the share, in percent, of the buffering duration
 * (INITIAL_BUFFERING_DURATION, 2000 ms when unset) that the content still to play fills; 0 for
 * another index or no content.
 */
public class NexPlayer {
    public static final int NEXPLAYER_STATE_NONE = 0;
    public static final int NEXPLAYER_STATE_CLOSED = 1;
    public static final int NEXPLAYER_STATE_STOP = 2;
    public static final int NEXPLAYER_STATE_PLAY = 3;
    public static final int NEXPLAYER_STATE_PAUSE = 4;

    public static final int NEXPLAYER_ASYNC_CMD_OPEN_LOCAL = 1;
    public static final int NEXPLAYER_ASYNC_CMD_OPEN_STREAMING = 2;
    public static final int NEXPLAYER_ASYNC_CMD_START_LOCAL = 5;
    public static final int NEXPLAYER_ASYNC_CMD_START_STREAMING = 6;
    public static final int NEXPLAYER_ASYNC_CMD_STOP = 8;
    public static final int NEXPLAYER_ASYNC_CMD_PAUSE = 9;
    public static final int NEXPLAYER_ASYNC_CMD_RESUME = 10;
    public static final int NEXPLAYER_ASYNC_CMD_SEEK = 11;
    public static final int NEXPLAYER_ASYNC_CMD_SET_EXT_SUBTITLE = 15;
    public static final int NEXPLAYER_ASYNC_CMD_SET_MEDIA_STREAM = 49;

    public static final int NEXPLAYER_STATUS_REPORT_CONTENT_INFO_UPDATED = 9;

    public static final int MEDIA_STREAM_DEFAULT_ID = -1;
    public static final int MEDIA_STREAM_DISABLE_ID = -2;

    /** Playback time between two onTime calls, in ms. */
    static final int TIME_INTERVAL = 500;

    public enum NexSDKType {
        DEFAULT, VM
    }

    public enum NexErrorCategory {
        NO_ERROR, API, BASE, INTERNAL, AUTH, CONTENT_ERROR, NETWORK, NOT_SUPPORT, GENERAL, PROTOCOL, DOWNLOADER, SYSTEM
    }

    public enum NexErrorCode {
        NONE(0x0, NexErrorCategory.NO_ERROR, "No error"),
        INVALID_PARAMETER(0x1, NexErrorCategory.API, "A parameter is not valid"),
        INVALID_STATE(0x2, NexErrorCategory.API, "The call is not valid in the player's state"),
        PLAYER_ERROR_INIT(0x3, NexErrorCategory.BASE, "The player could not be initialized"),
        SOURCE_OPEN_ERROR(0x10, NexErrorCategory.GENERAL, "The content could not be read"),
        INVALID_MEDIA(0x20, NexErrorCategory.CONTENT_ERROR, "The content is not a playlist that can be played"),
        NETWORK_ERROR(0x30, NexErrorCategory.NETWORK, "The server could not be reached"),
        HTTP_STATUS_ERROR(0x40, NexErrorCategory.PROTOCOL, "The server answered with an error status"),
        DRM_LICENSE_ERROR(0x50, NexErrorCategory.AUTH, "No licence could be had for the content"),
        OFFLINE_STORE_ERROR(0x60, NexErrorCategory.DOWNLOADER, "The content could not be stored");

        private final int mCode;
        private final NexErrorCategory mCategory;
        private final String mDesc;

        NexErrorCode(int code, NexErrorCategory category, String desc) {
            mCode = code;
            mCategory = category;
            mDesc = desc;
        }

        public int getIntegerCode() {
            return mCode;
        }

        public NexErrorCategory getCategory() {
            return mCategory;
        }

        public String getDesc() {
            return mDesc;
        }

        /** Returns null for a value that is no code. */
        public static NexErrorCode fromIntegerValue(int value) {
            for (NexErrorCode code : values()) {
                if (code.mCode == value) {
                    return code;
                }
            }
            return null;
        }
    }

    /** Property ids are the ordinal plus one. */
    public enum NexProperty {
        LOG_LEVEL, PREFER_BANDWIDTH, PREFER_AV, MAX_BW, MIN_BW, AV_SYNC_OFFSET, ENABLE_TRACKDOWN,
        TRACKDOWN_VIDEO_RATIO, TIMESTAMP_DIFFERENCE_VDISP_WAIT, TIMESTAMP_DIFFERENCE_VDISP_SKIP, START_NEARESTBW,
        INITIAL_BUFFERING_DURATION, RE_BUFFERING_DURATION, LIVE_VIEW_OPTION, PARTIAL_PREFETCH, ENABLE_CEA708,
        IGNORE_CEA608_TEXTMODE_COMMAND, ENABLE_ID3_TTML, ENABLE_WEBVTT, TIMED_ID3_META_KEY, MAX_CAPTION_LENGTH;

        public int getPropertyId() {
            return ordinal() + 1;
        }
    }

    public interface IOfflineKeyListener {
        void onOfflineKeyStoreListener(NexPlayer player, byte[] keyId);

        byte[] onOfflineKeyRetrieveListener(NexPlayer player);
    }

    /** The render callbacks that the video view takes from the engine and hands on. */
    public interface IVideoRendererListener {
        void onVideoRenderCreate(NexPlayer mp, int videoWidth, int videoHeight, Object layerInfo);

        void onVideoRenderPrepared(NexPlayer mp);

        void onVideoRenderRender(NexPlayer mp);

        void onVideoRenderDelete(NexPlayer mp);
    }

    /** One opened content: its playlists, streams and the current selection. */
    static final class Content {
        String uri;
        NexPlaylist top;
        List<Variant> tracks;
        int track;
        String mediaUri;
        List<Segment> segments;
        int duration;
        NexStreamInformation[] streams;
        /** Current and last stream id by type: 0 audio, 1 video, 2 text. */
        final int[] current = {-1, 0, -1};
        final int[] last = {-1, 0, -1};
        int mediaType;
        Map<String, String> key;
    }

    private final CopyOnWriteArrayList<NexEventReceiver> mReceivers = new CopyOnWriteArrayList<NexEventReceiver>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "NexPlayer engine");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Integer, Object> mProperties = new HashMap<Integer, Object>();
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    /** Stored copies by content URL, as the offline store leaves them. */
    final Map<String, String> mOfflineCopies = new ConcurrentHashMap<String, String>();
    IOfflineKeyListener mOfflineKeyListener;
    private IVideoRendererListener mVideoRenderer;
    private boolean mOfflineMode;
    private NexALFactory mALFactory;
    private String mLicenseFile;
    private int mAESKeyCallback;
    private float mVolume = 1.0f;

    private int mState = NEXPLAYER_STATE_NONE;
    private int mGeneration;
    private Content mContent;
    private List<NexClosedCaption> mCues = new ArrayList<NexClosedCaption>();
    private int mCue;
    private int mSegment = -1;
    private int mPosition;
    private int mNextTime;
    private long mClockBase;
    private final Runnable mClock = this::advance;

    public static NexSDKType getSDKType() {
        return NexSDKType.DEFAULT;
    }

    public void setNexALFactory(NexALFactory factory) {
        mALFactory = factory;
    }

    public synchronized NexErrorCode init(Context context, int logLevel) {
        if (context == null || mALFactory == null || !mALFactory.isInitialized()) {
            return NexErrorCode.PLAYER_ERROR_INIT;
        }
        mState = NEXPLAYER_STATE_CLOSED;
        return NexErrorCode.NONE;
    }

    public synchronized boolean isInitialized() {
        return mState != NEXPLAYER_STATE_NONE;
    }

    public synchronized int getState() {
        return mState;
    }

    public void addEventReceiver(NexEventReceiver receiver) {
        mReceivers.add(receiver);
    }

    void setVideoRenderer(IVideoRendererListener renderer) {
        mVideoRenderer = renderer;
    }

    public void setLicenseFile(String path) {
        mLicenseFile = path;
    }

    public void setAESKeyCallback(int callback) {
        mAESKeyCallback = callback;
    }

    public void setDebugLogs(int codecLog, int rendererLog, int protocolLog) {
    }

    public void setVolume(float volume) {
        mVolume = volume;
    }

    public synchronized NexErrorCode setProperty(NexProperty property, int value) {
        return setProperties(property.getPropertyId(), value);
    }

    public synchronized NexErrorCode setProperty(NexProperty property, String value) {
        mProperties.put(property.getPropertyId(), value);
        return NexErrorCode.NONE;
    }

    public synchronized NexErrorCode setProperties(int property, int value) {
        mProperties.put(property, value);
        return NexErrorCode.NONE;
    }

    private int intProperty(NexProperty property, int otherwise) {
        Object value = mProperties.get(property.getPropertyId());
        return value instanceof Integer ? (Integer) value : otherwise;
    }

    /** Takes "Name: value"; a line without ':' is refused. */
    public synchronized int addHTTPHeaderFields(String line) {
        int colon = line.indexOf(':');
        if (colon < 0) {
            return NexErrorCode.INVALID_PARAMETER.getIntegerCode();
        }
        mHeaders.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        return 0;
    }

    /**
     * persistentKey is ignored here. In offline mode, open plays the copy recorded by the offline
     * store, and load checks only the key id returned by the offline key listener, not a persisted
     * licence.
     */
    public void setOfflineMode(boolean offline, boolean persistentKey) {
        mOfflineMode = offline;
    }

    public void setOfflineKeyListener(IOfflineKeyListener listener) {
        mOfflineKeyListener = listener;
    }

    /**
     * A local path that cannot be read returns its code at once; everything else is reported by
     * onAsyncCmdComplete, command 1 for a local path and 2 for an HTTP(S) URL.
     */
    public synchronized int open(String path, String smiPath, String externalPDPath, int transportType, int bufferingTime) {
        if (mState != NEXPLAYER_STATE_CLOSED) {
            return NexErrorCode.INVALID_STATE.getIntegerCode();
        }
        if (path == null) {
            return NexErrorCode.INVALID_PARAMETER.getIntegerCode();
        }
        String copy = mOfflineMode ? mOfflineCopies.get(path) : null;
        String source = copy != null ? copy : path;
        if (!NexContentReader.isHttp(source) && !new File(NexContentReader.localPath(source)).canRead()) {
            return NexErrorCode.SOURCE_OPEN_ERROR.getIntegerCode();
        }
        openAsync(NexContentReader.isHttp(path) ? NEXPLAYER_ASYNC_CMD_OPEN_STREAMING : NEXPLAYER_ASYNC_CMD_OPEN_LOCAL,
                source, null, copy != null);
        return 0;
    }

    /** Opens the playlist held in the descriptor's range; reported as command 1. */
    public synchronized int openFD(FileDescriptor fd, long offset, long length) {
        if (mState != NEXPLAYER_STATE_CLOSED) {
            return NexErrorCode.INVALID_STATE.getIntegerCode();
        }
        try {
            openAsync(NEXPLAYER_ASYNC_CMD_OPEN_LOCAL, null, NexContentReader.read(fd, offset, length), false);
        } catch (EngineException e) {
            return e.code.getIntegerCode();
        }
        return 0;
    }

    private void openAsync(final int command, final String uri, final byte[] data, final boolean offline) {
        final int generation = ++mGeneration;
        mWorker.execute(() -> {
            try {
                final Content content = load(uri, data, offline);
                post(generation, () -> {
                    synchronized (NexPlayer.this) {
                        mContent = content;
                        mState = NEXPLAYER_STATE_STOP;
                        mPosition = 0;
                    }
                });
                complete(generation, command, 0);
            } catch (EngineException e) {
                complete(generation, command, e.code.getIntegerCode());
            }
        });
    }

    private NexPlaylist media(String uri) throws EngineException {
        if (uri == null) {
            throw new EngineException(NexErrorCode.SOURCE_OPEN_ERROR, "the media playlist has no location");
        }
        return NexPlaylist.parse(NexContentReader.read(uri, headers()));
    }

    synchronized Map<String, String> headers() {
        return new LinkedHashMap<String, String>(mHeaders);
    }

    private Content load(String uri, byte[] data, boolean offline) throws EngineException {
        Content c = new Content();
        c.uri = uri;
        c.top = NexPlaylist.parse(data != null ? data : NexContentReader.read(uri, headers()));
        c.key = c.top.key;
        List<NexStreamInformation> streams = new ArrayList<NexStreamInformation>();
        if (c.top.master) {
            c.tracks = c.top.variants;
            Variant first = null;
            for (Variant v : c.tracks) {
                if (!v.iFrame && first == null) {
                    first = v;
                }
            }
            if (first == null) {
                throw new EngineException(NexErrorCode.INVALID_MEDIA, "no playable variant");
            }
            NexPlaylist firstMedia = media(NexContentReader.resolve(uri, first.uri));
            c.duration = firstMedia.durationMs;
            Variant start = startTrack(c.tracks);
            c.track = c.tracks.indexOf(start);
            c.mediaUri = NexContentReader.resolve(uri, start.uri);
            NexPlaylist playing = start == first ? firstMedia : media(c.mediaUri);
            c.segments = playing.segments;
            if (c.key == null) {
                c.key = firstMedia.key != null ? firstMedia.key : playing.key;
            }
        } else {
            c.tracks = new ArrayList<Variant>();
            c.tracks.add(new Variant());
            c.mediaUri = uri;
            c.segments = c.top.segments;
            c.duration = c.top.durationMs;
        }
        NexStreamInformation video = new NexStreamInformation(0, 1, null, null);
        video.mArrTrackInformation = new NexTrackInformation[c.tracks.size()];
        for (int i = 0; i < c.tracks.size(); i++) {
            Variant v = c.tracks.get(i);
            video.mArrTrackInformation[i] = new NexTrackInformation(i, v.bandwidth, 1, v.iFrame);
        }
        video.mTrackCount = c.tracks.size();
        streams.add(video);
        boolean audio = false;
        for (Map<String, String> m : c.top.media) {
            int type = "AUDIO".equals(m.get("TYPE")) ? 0 : "SUBTITLES".equals(m.get("TYPE")) ? 2 : -1;
            if (type >= 0) {
                NexStreamInformation s = new NexStreamInformation(streams.size(), type, m.get("NAME"), m.get("LANGUAGE"));
                streams.add(s);
                if ("YES".equals(m.get("DEFAULT")) || (type == 0 && c.current[0] == -1)) {
                    c.current[type] = c.last[type] = s.mID;
                }
                audio |= type == 0;
            }
        }
        c.streams = streams.toArray(new NexStreamInformation[0]);
        String codecs = c.tracks.get(c.track).codecs;
        // Audio and video presence are guessed from the current track's CODECS text, and both are
        // assumed when it is missing, because nothing is demuxed here as it would be in the
        // engine.
        audio |= codecs == null || codecs.matches(".*(mp4a|ac-3|ec-3|opus).*");
        boolean hasVideo = codecs == null || codecs.matches(".*(avc|hvc|hev|vp09|av01).*");
        c.mediaType = (audio ? 1 : 0) | (hasVideo ? 2 : 0);
        if (c.key != null) {
            license(c.key, offline);
        }
        return c;
    }

    /**
     * Protected content needs a licence from the DRM manager; a stored copy needs the key id that
     * the offline key listener keeps, and asks no server.
     */
    private void license(Map<String, String> key, boolean offline) throws EngineException {
        if (offline) {
            byte[] stored = mOfflineKeyListener == null ? null : mOfflineKeyListener.onOfflineKeyRetrieveListener(this);
            if (!Arrays.equals(stored, keyId(key))) {
                throw new EngineException(NexErrorCode.DRM_LICENSE_ERROR, "no stored key for the content");
            }
            return;
        }
        NexWVDRM drm = NexWVDRM.sManager;
        if (drm == null) {
            throw new EngineException(NexErrorCode.DRM_LICENSE_ERROR, "no DRM manager");
        }
        drm.acquireLicense(challenge(key));
    }

    static byte[] challenge(Map<String, String> key) {
        return ("KEYID=" + key.get("KEYID") + ";URI=" + key.get("URI")).getBytes(StandardCharsets.UTF_8);
    }

    /** The KEYID attribute's bytes, or the key URI's when it has none. */
    static byte[] keyId(Map<String, String> key) {
        String hex = key.get("KEYID");
        if (hex == null) {
            return String.valueOf(key.get("URI")).getBytes(StandardCharsets.UTF_8);
        }
        hex = hex.replaceFirst("^0[xX]", "");
        byte[] id = new byte[hex.length() / 2];
        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return id;
    }

    synchronized Variant startTrack(List<Variant> tracks) {
        return chooseStart(tracks, intProperty(NexProperty.MIN_BW, 0), intProperty(NexProperty.MAX_BW, 0));
    }

    /**
     * The highest-bandwidth playable track within min..max (0: unbounded); with none inside, the
     * playable track nearest the bounds.
     */
    static Variant chooseStart(List<Variant> tracks, int min, int max) {
        Variant best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Variant v : tracks) {
            if (v.iFrame) {
                continue;
            }
            int distance = v.bandwidth < min ? min - v.bandwidth : (max > 0 && v.bandwidth > max) ? v.bandwidth - max : 0;
            if (best == null || distance < bestDistance || (distance == 0 && v.bandwidth > best.bandwidth)) {
                best = v;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** The playable track whose bandwidth is nearest to bandwidth. */
    static Variant nearest(List<Variant> tracks, int bandwidth) {
        Variant best = null;
        for (Variant v : tracks) {
            if (!v.iFrame && (best == null || Math.abs(v.bandwidth - bandwidth) < Math.abs(best.bandwidth - bandwidth))) {
                best = v;
            }
        }
        return best;
    }

    public synchronized NexContentInformation getContentInfo() {
        Content c = mContent;
        if (c == null) {
            return null;
        }
        Variant track = c.tracks.get(c.track);
        NexContentInformation info = new NexContentInformation();
        info.mMediaType = c.mediaType;
        info.mMediaDuration = c.duration;
        info.mVideoWidth = track.width;
        info.mVideoHeight = track.height;
        info.mVideoBitRate = track.bandwidth;
        info.mCurrAudioStreamID = c.current[0];
        info.mCurrVideoStreamID = c.current[1];
        info.mCurrTextStreamID = c.current[2];
        info.mCurrVideoTrackID = c.track;
        info.mStreamNum = c.streams.length;
        info.mArrStreamInformation = c.streams;
        return info;
    }

    public int getContentInfoInt(int index) {
        NexContentInformation info = getContentInfo();
        if (info == null) {
            return -1;
        }
        int[] values = {info.mMediaType, info.mMediaDuration, info.mVideoWidth, info.mVideoHeight, info.mVideoBitRate,
                info.mCurrAudioStreamID, info.mCurrVideoStreamID, info.mCurrTextStreamID, info.mCurrVideoTrackID,
                info.mStreamNum};
        return index >= 0 && index < values.length ? values[index] : -1;
    }

    public synchronized int getBufferInfo(int stream, int index) {
        if (mContent == null || index != 6) {
            return 0;
        }
        int buffer = intProperty(NexProperty.INITIAL_BUFFERING_DURATION, 0);
        buffer = buffer > 0 ? buffer : 2000;
        return (int) Math.min(100, (mContent.duration - position()) * 100L / buffer);
    }

    public NexErrorCode start(int msec) {
        return start(msec, false);
    }

    /**
     * From the stopped state: buffering, then the first frame, then playback, or a pause on the
     * first frame.
     */
    public synchronized NexErrorCode start(int msec, boolean pauseAfterFirstFrame) {
        if (mState != NEXPLAYER_STATE_STOP) {
            return NexErrorCode.INVALID_STATE;
        }
        mState = pauseAfterFirstFrame ? NEXPLAYER_STATE_PAUSE : NEXPLAYER_STATE_PLAY;
        final int command = NexContentReader.isHttp(String.valueOf(mContent.uri))
                ? NEXPLAYER_ASYNC_CMD_START_STREAMING : NEXPLAYER_ASYNC_CMD_START_LOCAL;
        moveTo(msec);
        complete(command, 0);
        renderCreate();
        mHandler.post(mClock);
        return NexErrorCode.NONE;
    }

    /** Moves the playback position, with buffering reported around it. */
    private void moveTo(int msec) {
        mPosition = Math.max(0, Math.min(msec, mContent.duration));
        mClockBase = SystemClock.uptimeMillis();
        mNextTime = mPosition;
        mSegment = -1;
        mCue = firstCue(mPosition);
        // Buffering is reported at once as begin, 100 percent and end, with no data read, unlike
        // the engine, which reports it while its buffer fills.
        dispatch(mGeneration, r -> {
            r.onBufferingBegin(NexPlayer.this);
            r.onBuffering(NexPlayer.this, 100);
            r.onBufferingEnd(NexPlayer.this);
        });
    }

    private int firstCue(int position) {
        int i = 0;
        while (i < mCues.size() && mCues.get(i).getCaptionTime()[0] < position) {
            i++;
        }
        return i;
    }

    private int position() {
        return mState == NEXPLAYER_STATE_PLAY
                ? (int) Math.min(mContent.duration, mPosition + SystemClock.uptimeMillis() - mClockBase) : mPosition;
    }

    private void renderCreate() {
        final Variant track = mContent.tracks.get(mContent.track);
        final IVideoRendererListener renderer = mVideoRenderer;
        // The render surface is created only when the track's playlist gives a RESOLUTION, because
        // the size cannot come from decoded frames as it does in the engine, so tracks without one
        // never get onVideoRenderCreate.
        if (renderer != null && track.width > 0) {
            post(mGeneration, () -> {
                renderer.onVideoRenderCreate(NexPlayer.this, track.width, track.height, null);
                renderer.onVideoRenderPrepared(NexPlayer.this);
            });
        }
    }

    /**
     * The clock: runs on the main looper while playing, at each onTime interval, subtitle cue,
     * segment start and the end, whichever comes first.
     */
    private synchronized void advance() {
        if (mState != NEXPLAYER_STATE_PLAY) {
            return;
        }
        mHandler.removeCallbacks(mClock);
        final Content c = mContent;
        mPosition = position();
        mClockBase = SystemClock.uptimeMillis();
        final int position = mPosition;
        int next = c.duration;
        int segment = -1;
        for (int i = 0; i < c.segments.size(); i++) {
            Segment s = c.segments.get(i);
            if (s.startMs <= position) {
                segment = i;
            } else {
                next = Math.min(next, s.startMs);
                break;
            }
        }
        if (segment != mSegment && segment >= 0) {
            mSegment = segment;
            // Timed metadata comes from reading the segment a second time on the worker, once for
            // each segment entered, not from the data being played.
            readTimedMetadata(NexContentReader.resolve(c.mediaUri, c.segments.get(segment).uri));
        }
        for (; mCue < mCues.size() && mCues.get(mCue).getCaptionTime()[0] <= position; mCue++) {
            if (c.current[2] != MEDIA_STREAM_DISABLE_ID) {
                final NexClosedCaption cue = mCues.get(mCue);
                dispatch(mGeneration, r -> r.onTextRenderRender(NexPlayer.this, 0, cue));
            }
        }
        if (mCue < mCues.size()) {
            next = Math.min(next, mCues.get(mCue).getCaptionTime()[0]);
        }
        final IVideoRendererListener renderer = mVideoRenderer;
        if (position >= mNextTime || position >= c.duration) {
            mNextTime = (position / TIME_INTERVAL + 1) * TIME_INTERVAL;
            if (renderer != null) {
                // onVideoRenderRender follows the onTime interval, once every 500 ms of playback,
                // rather than once for each displayed frame as the engine calls it.
                post(mGeneration, () -> renderer.onVideoRenderRender(NexPlayer.this));
            }
            dispatch(mGeneration, r -> r.onTime(NexPlayer.this, position));
        }
        if (position >= c.duration) {
            mState = NEXPLAYER_STATE_STOP;
            dispatch(mGeneration, r -> r.onEndOfContent(NexPlayer.this));
            return;
        }
        mHandler.postDelayed(mClock, Math.min(next, mNextTime) - position);
    }

    private void readTimedMetadata(final String uri) {
        final int generation = mGeneration;
        final Set<String> keys = new HashSet<String>();
        Object value = mProperties.get(NexProperty.TIMED_ID3_META_KEY.getPropertyId());
        if (value instanceof String) {
            for (String id : ((String) value).split(",")) {
                keys.add(id.trim());
            }
        }
        final Map<String, String> headers = headers();
        mWorker.execute(() -> {
            try {
                final NexID3TagInformation tag = NexID3TagInformation.parse(NexContentReader.read(uri, headers), keys);
                if (tag != null) {
                    dispatch(generation, r -> r.onTimedMetaRenderRender(NexPlayer.this, tag));
                }
            } catch (EngineException e) {
                NexLog.d("NexPlayer", "segment not read: " + e.getMessage());
            }
        });
    }

    public synchronized NexErrorCode pause() {
        if (mState != NEXPLAYER_STATE_PLAY) {
            return NexErrorCode.INVALID_STATE;
        }
        mPosition = position();
        mState = NEXPLAYER_STATE_PAUSE;
        mHandler.removeCallbacks(mClock);
        complete(NEXPLAYER_ASYNC_CMD_PAUSE, 0);
        return NexErrorCode.NONE;
    }

    public synchronized NexErrorCode resume() {
        if (mState != NEXPLAYER_STATE_PAUSE) {
            return NexErrorCode.INVALID_STATE;
        }
        mState = NEXPLAYER_STATE_PLAY;
        mClockBase = SystemClock.uptimeMillis();
        mHandler.post(mClock);
        complete(NEXPLAYER_ASYNC_CMD_RESUME, 0);
        return NexErrorCode.NONE;
    }

    public synchronized NexErrorCode seek(int msec) {
        if (mState != NEXPLAYER_STATE_PLAY && mState != NEXPLAYER_STATE_PAUSE) {
            return NexErrorCode.INVALID_STATE;
        }
        moveTo(msec);
        complete(NEXPLAYER_ASYNC_CMD_SEEK, 0);
        if (mState == NEXPLAYER_STATE_PLAY) {
            mHandler.post(mClock);
        }
        return NexErrorCode.NONE;
    }

    public synchronized NexErrorCode stop() {
        if (mState != NEXPLAYER_STATE_PLAY && mState != NEXPLAYER_STATE_PAUSE) {
            return NexErrorCode.INVALID_STATE;
        }
        mState = NEXPLAYER_STATE_STOP;
        mPosition = 0;
        mHandler.removeCallbacks(mClock);
        final IVideoRendererListener renderer = mVideoRenderer;
        if (renderer != null) {
            mHandler.post(() -> renderer.onVideoRenderDelete(NexPlayer.this));
        }
        complete(NEXPLAYER_ASYNC_CMD_STOP, 0);
        return NexErrorCode.NONE;
    }

    public synchronized NexErrorCode close() {
        if (mState == NEXPLAYER_STATE_NONE) {
            return NexErrorCode.INVALID_STATE;
        }
        mGeneration++;
        mHandler.removeCallbacks(mClock);
        mContent = null;
        mCues = new ArrayList<NexClosedCaption>();
        mState = NEXPLAYER_STATE_CLOSED;
        return NexErrorCode.NONE;
    }

    public synchronized void release() {
        close();
        mState = NEXPLAYER_STATE_NONE;
        mWorker.shutdownNow();
    }

    /**
     * -1 keeps a stream, or turns it back on when it is off; -2 turns it off; another value
     * selects the stream, or for trackID the video track, with that id.
     */
    public synchronized NexErrorCode setMediaStream(int audioStreamID, int textStreamID, int videoStreamID, int trackID) {
        // Choosing an audio or text stream here only changes the ids that are reported; no
        // rendition playlist is read. Turning the text stream off only silences the cues of the
        // external subtitle file.
        final Content c = mContent;
        if (c == null) {
            return NexErrorCode.INVALID_STATE;
        }
        int[] wanted = {audioStreamID, videoStreamID, textStreamID};
        boolean valid = trackID < c.tracks.size() && (trackID < 0 || !c.tracks.get(trackID).iFrame);
        for (int type = 0; type < 3; type++) {
            valid &= wanted[type] < 0 || (wanted[type] < c.streams.length && c.streams[wanted[type]].mType == type);
        }
        if (!valid) {
            complete(NEXPLAYER_ASYNC_CMD_SET_MEDIA_STREAM, NexErrorCode.INVALID_PARAMETER.getIntegerCode());
            return NexErrorCode.INVALID_PARAMETER;
        }
        for (int type = 0; type < 3; type++) {
            if (wanted[type] == MEDIA_STREAM_DISABLE_ID && c.current[type] != MEDIA_STREAM_DISABLE_ID) {
                c.last[type] = c.current[type];
                c.current[type] = MEDIA_STREAM_DISABLE_ID;
            } else if (wanted[type] == MEDIA_STREAM_DEFAULT_ID && c.current[type] == MEDIA_STREAM_DISABLE_ID) {
                c.current[type] = c.last[type];
            } else if (wanted[type] >= 0) {
                c.current[type] = wanted[type];
            }
        }
        complete(NEXPLAYER_ASYNC_CMD_SET_MEDIA_STREAM, 0);
        if (trackID >= 0) {
            selectTrack(trackID);
        } else {
            contentInfoChanged();
        }
        return NexErrorCode.NONE;
    }

    /**
     * Switches the video track: the video size follows at once, and the track's media playlist
     * takes over the segments once it is read.
     */
    synchronized void selectTrack(int trackID) {
        final Content c = mContent;
        if (c == null || trackID == c.track) {
            return;
        }
        c.track = trackID;
        if (mState == NEXPLAYER_STATE_PLAY || mState == NEXPLAYER_STATE_PAUSE) {
            renderCreate();
        }
        contentInfoChanged();
        final String uri = NexContentReader.resolve(c.uri, c.tracks.get(trackID).uri);
        mWorker.execute(() -> {
            try {
                NexPlaylist playlist = media(uri);
                synchronized (NexPlayer.this) {
                    if (c.track == trackID) {
                        c.mediaUri = uri;
                        c.segments = playlist.segments;
                    }
                }
            } catch (EngineException e) {
                NexLog.d("NexPlayer", "track playlist not read: " + e.getMessage());
            }
        });
    }

    synchronized List<Variant> tracks() {
        return mContent == null ? null : mContent.tracks;
    }

    private void contentInfoChanged() {
        dispatch(mGeneration, r -> r.onStatusReport(NexPlayer.this, NEXPLAYER_STATUS_REPORT_CONTENT_INFO_UPDATED, 0));
    }

    /** Reads an SRT or WebVTT file into cues; reported as command 15. */
    public void changeSubtitlePath(final String path) {
        loadSubtitle(() -> NexContentReader.read(path, headers()), path);
    }

    public void changeSubtitleFD(final AssetFileDescriptor fd) {
        loadSubtitle(() -> NexContentReader.read(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), "");
    }

    private interface Source {
        byte[] read() throws EngineException;
    }

    private synchronized void loadSubtitle(final Source source, final String name) {
        final int generation = mGeneration;
        mWorker.execute(() -> {
            int result = 0;
            try {
                List<NexClosedCaption> cues = NexClosedCaption.parse(source.read(), name);
                synchronized (NexPlayer.this) {
                    mCues = cues;
                    mCue = firstCue(mContent == null ? 0 : position());
                }
                mHandler.post(mClock);
            } catch (EngineException e) {
                result = e.code.getIntegerCode();
            }
            complete(generation, NEXPLAYER_ASYNC_CMD_SET_EXT_SUBTITLE, result);
        });
    }

    private void complete(int command, int result) {
        complete(mGeneration, command, result);
    }

    private void complete(int generation, int command, int result) {
        dispatch(generation, r -> r.onAsyncCmdComplete(NexPlayer.this, command, result, 0, 0));
    }

    /** Tells every receiver, on the main looper, unless the content was closed meanwhile. */
    private void dispatch(int generation, final Consumer<NexEventReceiver> event) {
        post(generation, () -> {
            for (NexEventReceiver r : mReceivers) {
                event.accept(r);
            }
        });
    }

    /** Runs on the main looper unless the content it belongs to was closed meanwhile. */
    private void post(final int generation, final Runnable runnable) {
        mHandler.post(() -> {
            synchronized (NexPlayer.this) {
                if (generation != mGeneration) {
                    return;
                }
            }
            runnable.run();
        });
    }
}
