/*
 * Downloads one video URL into a file in storage directory 4, resumes from a partial file that is
 * already there, and serves many waiting fetch requests from one stream. Callers add requests with
 * addPending and merge what they need through dispatch. downloadFrom writes chunks, asks
 * canProceed before each write, and probes the video length once 5 percent is reached. It then
 * calls notifyProgress, which reports, notifies and removes each request whose target is met. The
 * field lock guards progressState and durationMs; the instance monitor guards pendingRequests.
 */
package com.belrenor.video;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.belrenor.ad.AdEventBus;
import com.belrenor.ad.AdSlot;
import com.belrenor.ad.VideoFetchRequest;
import com.belrenor.cache.SaveCacheTask;
import com.belrenor.cache.VideoCacheManager;
import com.belrenor.download.DownloadTask;
import com.belrenor.download.ResourceDownloader;
import com.belrenor.event.ErrorEvent;
import com.belrenor.event.VideoCachedEvent;
import com.belrenor.report.DownloadReporter;
import com.belrenor.storage.StorageManager;
import com.belrenor.task.TaskDispatcher;
import com.belrenor.track.Tracker;
import com.belrenor.util.FileNameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Downloads a video and dispatches the download progress to the pending requests.<br>
 * <strong>Note that</strong> the url in parent class {@linkplain ResourceDownloader} holds the video url.
 */
public final class VideoDownloader extends ResourceDownloader {

    /**
     * Monitor for progressState and durationMs, used by dispatch, canProceed and probeDuration.
     * The synchronized methods that change pendingRequests lock the instance instead.
     */
    public final Object lock = new Object();
    public int lastProgress = -1;
    /**
     * Requests waiting on this download. notifyProgress removes each one once it is served, and
     * notifyFailed drops them all. addPending keeps the entries unique by equals.
     */
    public final ArrayList<VideoFetchRequest> pendingRequests = new ArrayList<>();
    /**
     * Stopping rule merged by dispatch: the highest percent wanted, the latest mode, and a status
     * that no longer changes once it is 1.
     */
    public final ProgressState progressState = new ProgressState();
    /**
     * Share of contentLength written so far, truncated to an int. Reaching exactly 100 is what
     * triggers the completion caching.
     */
    public int percent = 0;
    /**
     * Bytes already in the file. prepareDownloadFile sets it from an existing file, and
     * downloadFrom uses it as the resume offset.
     */
    public long downloadedBytes = 0;
    public String filePath;
    public boolean paused = false;
    /**
     * Largest duration any dispatch has asked for. probeDuration acts only when it is positive,
     * and turns it into a percent of the video.
     */
    public long durationMs = 0;
    /**
     * shouldContinueDownload treats only zero as still running. reset and notifyFailed set it back
     * to zero.
     */
    public int state = 0;
    public AdSlot adSlot;
    /**
     * Created on the first probe and not cleared after release, so later calls on the same
     * instance skip the probe.
     */
    public MediaMetadataRetriever retriever;

    public VideoDownloader(String url) {
        super(url);
    }

    /**
     * Merges a new downloading state into the current one.
     * @param update the new state
     */
    public final void dispatch(ProgressState update) {
        // Percent and duration only grow, so a later, smaller request never lowers what an earlier
        // one needs. With 30 stored, an update of 20 leaves 30 and an update of 45 raises it to
        // 45. Mode is overwritten on every call.
        synchronized (lock) {
            int p = update.percent;
            int st = update.status;
            long d = update.duration;
            int dt = update.mode;

            if (progressState.percent < p) {
                progressState.percent = p;
            }

            if (d > this.durationMs) {
                this.durationMs = d;
            }

            progressState.mode = dt;
            if (progressState.status != 1) {
                progressState.status = st;
            }
        }
    }


    public final boolean shouldContinueDownload() {
        int p = this.percent;
        // At 100 percent, notifyProgress first serves the remaining requests whose target is met.
        // The method then returns false so the caller stops reading.
        if (p == 100) {
            notifyProgress(p, downloadedBytes);
            // download completed: cache the progress and the file
            int currentPercent = this.percent;
            long bytes = this.downloadedBytes;
            if (currentPercent == 100) {
                VideoCacheManager cache = VideoCacheManager.getInstance();
                cache.progressMap.put(this.url, currentPercent);
                TaskDispatcher.getInstance().post(
                        new SaveCacheTask(cache, this.url, this.filePath, this.contentLength, bytes, currentPercent),
                        0L, 13);
                if (adSlot != null) {
                    Tracker.track(30, adSlot.adInfo, new VideoCachedEvent());
                }
            }
            return false;
        }

        // Below 100, downloading goes on only while state is zero.
        return this.state == 0 && p < 100;
    }

    public final void prepareDownloadFile() {
        String saveDir = StorageManager.getInstance().getDirectory(4);
        // Without a save directory every pending request is reported as failed and filePath stays
        // unset, so downloadFrom later writes nothing.
        if (TextUtils.isEmpty(saveDir)) {
            notifyFailed("", "without saveDirectory");
            return;
        }

        File dir = new File(saveDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The file name comes from the URL, so the same video maps to the same path and a leftover
        // file is picked up as a partial download.
        this.filePath = StorageManager.getInstance().getFilePath(4, FileNameUtils.fromUrl(this.url));
        File f = new File(this.filePath);
        if (f.exists()) {
            this.downloadedBytes = f.length();
        }
    }

    public final synchronized void clearPending() {
        this.pendingRequests.clear();
    }

    public final void probeDuration() {
        // With durationMs at 0 nothing is probed, and pending requests keep their own target
        // percent.
        if (this.durationMs > 0) {
            if (retriever == null) {
                long start = System.currentTimeMillis();
                retriever = new MediaMetadataRetriever();
                long duration = -1;
                int targetPercent = progressState.percent;
                try {
                    retriever.setDataSource(filePath);
                    duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                    if (duration > 0) {
                        // Turns the required duration plus half a second into the share of the
                        // file that covers it. durationMs 3000 against a 10000 ms video gives
                        // (3500 * 100) / 10000 = 35. Values over 100 are capped, and the shared
                        // percent is only ever raised.
                        targetPercent = (int) ((durationMs + 500) * 100 / duration);
                        targetPercent = targetPercent > 100 ? 100 : targetPercent;
                        synchronized (lock) {
                            if (progressState.percent < targetPercent) {
                                progressState.percent = targetPercent;
                            }
                        }
                    }
                } catch (Throwable e) {
                    // ignore
                }

                try {
                    retriever.release();
                } catch (Throwable e) {
                    //ignore
                } finally {
                    // This runs in finally, so every pending request gets a result even when
                    // reading the metadata failed. In that case duration is -1 and targetPercent is
                    // the progress at probe time. Requests whose required duration matches have
                    // their target percent replaced.
                    DurationProbeResult probeResult = new DurationProbeResult(durationMs, duration,
                            System.currentTimeMillis() - start, targetPercent);
                    synchronized (this) {
                        for (VideoFetchRequest request : this.pendingRequests) {
                            request.context.probeResult = probeResult;
                            if (request.context.requiredDuration > 0
                                    && request.context.requiredDuration == probeResult.requiredDuration) {
                                request.context.config.targetPercent = probeResult.percent;
                            }
                        }
                    }
                }
            }
        }
    }

    public final synchronized void addPending(VideoFetchRequest r) {
        // A request that is already queued is not added a second time.
        if (!this.pendingRequests.contains(r)) {
            this.pendingRequests.add(r);
        }
    }

    /**
     * Resets state, reports each pending request as unsuccessful with zero sizes and times, and
     * empties the list. When an ad slot is set, it then raises an error for the slot's request id.
     */
    public final synchronized void notifyFailed(String code, String msg) {
        this.state = 0;

        for (VideoFetchRequest r : this.pendingRequests) {
            DownloadReporter.report(r.adInfo, r.source, false, msg, 0, 0, 0, 0, 0, 0);
        }
        clearPending();

        if (adSlot != null) {
            AdEventBus.getInstance().notifyError(adSlot.request.requestId, new ErrorEvent(code, msg));
        }
    }

    @Override
    public final void reset() {
        this.state = 0;
    }

    public final boolean canProceed(int percent) {

        synchronized (this.lock) {
            // Reading always goes on while paused, for files under 500 KiB (512000 bytes), or in
            // mode 1.
            if (paused) {
                return true;
            } else if (contentLength < (500 * 1024)) {
                return true;
            }

            ProgressState current = this.progressState;
            if (current == null) {
                return true;
            }

            if (current.mode == 1) {
                return true;
            } else if (current.status == 2 && percent >= current.percent) {
                return false;
            } else if (current.status == 1) {
                return true;
            }

            return this.pendingRequests == null || this.pendingRequests.size() != 0;
        }
    }

    public final synchronized void notifyProgress(int p, long downloadedLength) {
        if (this.lastProgress != p) {
            this.lastProgress = p;
        }
        VideoCacheManager store = VideoCacheManager.getInstance();
        // The progress map is updated on every call, even when no request is served yet.
        store.progressMap.put(this.url, p);

        Iterator<VideoFetchRequest> iterator = this.pendingRequests.iterator();
        // Requests are served only for files over 500 KiB or at completion. This matches
        // canProceed, which never stops a small file early, so such a file reaches 100.
        if (contentLength > 500 * 1024 || p == 100) {
            boolean hadProcessed = false;
            while (iterator.hasNext()) {
                VideoFetchRequest r = iterator.next();
                long totalDownloadSize = this.contentLength;
                // Each request whose target is reached is reported with its elapsed time, plus the
                // probe figures when a probe ran, then notified by request id and removed in
                // place. With p = 40, a request targeting 30 is served and one targeting 50 stays.
                if (p >= r.context.config.targetPercent) {
                    if (r.context.probeResult != null) {
                        DownloadReporter.report(r.adInfo, r.source, true, "", totalDownloadSize, downloadedLength,
                                System.currentTimeMillis() - r.context.startTime,
                                r.context.probeResult.videoDuration, r.context.probeResult.costTime,
                                r.context.probeResult.percent);
                    } else {
                        DownloadReporter.report(r.adInfo, r.source, true, "", totalDownloadSize, downloadedLength,
                                System.currentTimeMillis() - r.context.startTime,
                                0, 0, 0);
                    }
                    AdEventBus.getInstance().notifyProgress(p, r.context.requestId);
                    // A request served below 100 percent means the partial file is saved now,
                    // because reading may stop soon after. At 100 the completion path saves it
                    // instead.
                    hadProcessed = (p != 100);
                    iterator.remove();
                }
            }

            if (hadProcessed) {
                VideoCacheManager cache = VideoCacheManager.getInstance();
                TaskDispatcher.getInstance().post(
                        new SaveCacheTask(cache, this.url, this.filePath, this.contentLength, downloadedLength, p),
                        0L, 13);
            }
        }
    }

    @Override
    public final boolean downloadFrom(InputStream input) {
        boolean isSuccess = false;

        // With no file path nothing is read and false is returned. The completion block below
        // still runs on the current percent.
        if (!TextUtils.isEmpty(filePath)) {
            FileOutputStream output;
            isSuccess = true;

            output = null;
            try {
                byte[] chunk = new byte[2048];
                int length;

                if (downloadedBytes > 0) {// continue a partial download
                    // On resume, the bytes already saved are skipped in the input and the rest is
                    // appended. A short skip aborts with isSuccess false.
                    long skipN = input.skip(downloadedBytes);
                    output = new FileOutputStream(filePath, true);
                    // Example: 350000 of 1000000 bytes gives 35. It is reported at once, so
                    // requests the saved file already covers are served before any read.
                    percent = (int) ((downloadedBytes * 1.0 / contentLength) * 100);
                    if (downloadedBytes != skipN) {
                        throw new Exception("countinu download video fail with skip error");
                    }
                    notifyProgress(percent, downloadedBytes);
                } else {//first download
                    output = new FileOutputStream(filePath);
                    percent = 0;
                }

                while ((length = input.read(chunk)) != -1) {
                    // stop once no more data is needed
                    if (!canProceed(percent)) {
                        break;
                    }
                    output.write(chunk, 0, length);

                    downloadedBytes += length;
                    percent = (int) ((downloadedBytes * 1.0 / contentLength) * 100);
                    // From 5 percent on, each chunk calls probeDuration, which does work only on
                    // its first run and only when a duration is required.
                    if (percent >= 5) {
                        probeDuration();
                    }

                    notifyProgress(percent, downloadedBytes);
                }

                output.close();

            } catch (Throwable e) {
                isSuccess = false;
                e.printStackTrace();
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Throwable e) {
                        //ignore
                    }
                }
            }
        }

        // Completion is handled here as well as in shouldContinueDownload. Both record 100 in the
        // progress map and post the same kind of SaveCacheTask.
        if (percent == 100) {
            VideoCacheManager cache = VideoCacheManager.getInstance();
            cache.progressMap.put(this.url, percent);
            TaskDispatcher.getInstance().post(
                    new SaveCacheTask(cache, this.url, this.filePath, this.contentLength, this.downloadedBytes, percent),
                    0L, 13);
            if (adSlot != null) {
                // 上报视频加载完成
                Tracker.track(30, adSlot.adInfo, new VideoCachedEvent());
            }
        }

        return isSuccess;
    }

    //********** enqueue downloader **************
    @Override
    public final void submit(DownloadTask task) {
        // Downloads are queued on the shared task dispatcher with the value 4 rather than run on
        // the caller's thread.
        TaskDispatcher.getInstance().enqueue(task, 4);
    }

    @Override
    public final void failWith(String error) {
        // Generic failures use code -10000 and reach every pending request through notifyFailed.
        notifyFailed("-10000", error);
    }

}
