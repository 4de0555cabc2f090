/*
 * Of these callbacks the player here calls on its receivers only onAsyncCmdComplete,
 * onBufferingBegin, onBuffering, onBufferingEnd, onTime, onEndOfContent, onStatusReport,
 * onTextRenderRender and onTimedMetaRenderRender. onError, the downloader, recording, timeshift,
 * HTTP and capture callbacks never arrive, whereas the engine reports its failures through
 * onError.
 */
package com.lanlaza.nexplayerengine;

/**
 * Part of the engine stand-in: the callbacks a player gives its receivers, on the main looper.
 */
public abstract class NexEventReceiver implements NexPlayer.IVideoRendererListener {
    public abstract void onEndOfContent(NexPlayer mp);

    public abstract void onAsyncCmdComplete(NexPlayer mp, int cmd, int result, int param1, int param2);

    public abstract void onBufferingBegin(NexPlayer mp);

    public abstract void onBufferingEnd(NexPlayer mp);

    public abstract void onBuffering(NexPlayer mp, int nPercent);

    public abstract void onAudioRenderCreate(NexPlayer mp, int sampleRate, int channels);

    public abstract void onAudioRenderDelete(NexPlayer mp);

    public abstract void onAudioRenderPrepared(NexPlayer mp);

    public abstract void onDataInactivityTimeOut(NexPlayer mp);

    public abstract void onDateRangeData(NexPlayer mp, NexDateRangeData[] data);

    public abstract void onDownloaderAsyncCmdComplete(NexPlayer mp, int cmd, int result, int percentage);

    public abstract void onDownloaderError(NexPlayer mp, int errorCode, int param);

    public abstract void onDownloaderEventBegin(NexPlayer mp, int downloaderPriority, int eventState);

    public abstract void onDownloaderEventComplete(NexPlayer mp, int downloaderPriority);

    public abstract void onDownloaderEventProgress(NexPlayer mp, int downloaderPriority, int flog,
                                                   long acumulatedDataSize, long totalDataSize);

    public abstract void onDownloaderEventState(NexPlayer mp, int downloaderPriority, int eventState);

    public abstract void onError(NexPlayer mp, NexPlayer.NexErrorCode errCode);

    public abstract void onHTTPRequest(NexPlayer mp, String request);

    public abstract void onHTTPResponse(NexPlayer mp, String response);

    public abstract String onModifyHttpRequest(NexPlayer mp, int type, Object data);

    public abstract void onPauseSupervisionTimeOut(NexPlayer mp);

    public abstract void onPictureTimingInfo(NexPlayer mp, NexPictureTimingInfo[] pictureTiming);

    public abstract void onProgramTime(NexPlayer mp, String value, long timestamp);

    public abstract void onRTSPCommandTimeOut(NexPlayer mp);

    public abstract void onRecording(NexPlayer mp, int id, int nState);

    public abstract void onRecordingEnd(NexPlayer mp, int id);

    public abstract void onRecordingErr(NexPlayer mp, int id);

    public abstract void onSessionData(NexPlayer mp, NexSessionData[] data);

    public abstract void onSignalStatusChanged(NexPlayer mp, int err, int percent);

    public abstract void onStartAudioTask(NexPlayer mp);

    public abstract void onStartVideoTask(NexPlayer mp);

    public abstract void onStateChanged(NexPlayer mp, int nPreState, int nCurState);

    public abstract void onTextRenderInit(NexPlayer mp, int TextMedia);

    public abstract void onTextRenderRender(NexPlayer mp, int TextID, NexClosedCaption pData);

    public abstract void onStatusReport(NexPlayer mp, int statusCode, int reserved);

    public abstract void onTime(NexPlayer mp, int currentTime);

    public abstract void onTimedMetaRenderRender(NexPlayer mp, NexID3TagInformation metadata);

    public abstract void onTimeshift(NexPlayer mp, int currentTime, int totalTime);

    public abstract void onTimeshiftErr(NexPlayer mp, int errorCode);

    public abstract void onVideoRenderCapture(NexPlayer mp, int width, int height, int bufferType, Object data);
}
