/*
 * Records camera frames into one temp file and exposes each frame as a temp URL that holds its
 * byte offset and length. start opens an appending stream, measures free space and launches a
 * worker thread with its own Looper. The worker registers its Handler only while the stream it
 * captured is still current; until then pushFrame drops frames. The worker clamps the frame size,
 * checks the cache limit, appends the bytes, queues a URL and reports the first frame through
 * takeFrame. fileStream and handler are shared between threads and guarded by synchronized(this);
 * stop either closes the stream directly or sends the -1 message.
 */
package com.syvonix.lib.applet.media.frame

import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.StatFs
import com.syvonix.lib.applet.api.ApiCallbacks
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.utils.MainHandler
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingDeque
import kotlin.concurrent.thread

/**
 * Camera 帧录制器
 */
internal class FrameRecorder(private val activity: FinAppHomeActivity, private val event: String) {

    /**
     * Reflects the flag set by start and cleared by stop, not whether the worker has registered
     * yet.
     */
    val isRecording: Boolean
        get() = recording

    private var recording = false
    /**
     * Set by the worker thread under the lock once its Looper is ready. While it is null,
     * pushFrame silently drops frames.
     */
    private var handler: Handler? = null

    private var tempFile: File? = null
    @Volatile
    private var fileStream: FileOutputStream? = null
    /**
     * Captured once per start. The worker stops writing once the temp file reaches half of it, for
     * example at 1 GB when 2 GB were free.
     */
    private var freeSpace: Long = 0

    /**
     * Holds (url, clamped height, clamped width) in that order. takeFrame reports the second item
     * as "width" and the third as "height".
     */
    private val frameQueue = LinkedBlockingDeque<Triple<String, Int, Int>>()

    fun start() {
        // A second start while recording does nothing, so stop must run before a restart.
        if (recording) {
            return
        }
        val file = FinFileResourceUtil.getTempFinFile(activity, "cameraframe.tmp")

        // Starting from an empty file keeps the offsets computed from the file length correct,
        // because the stream appends.
        if (file.exists()) {
            file.delete()
        }

        synchronized(this) {
            // Assigned under the same lock the worker uses to register. A worker from an earlier
            // start then sees the stream changed and exits instead of taking over.
            fileStream = FileOutputStream(file, true)
            // A handler still set belongs to the last recording's worker.
            handler = null
        }
        tempFile = file

        val fileHome = Environment.getDataDirectory()
        val stats = StatFs(fileHome.absolutePath)
        freeSpace = stats.availableBytes

        // Drops URLs that point into the previous, now deleted, file.
        frameQueue.clear()

        recording = true
        // Must follow the stream assignment, because the worker captures fileStream as its
        // identity.
        startWorker()
    }

    fun stop() {
        // The -1 in arg1 is the stop message; the worker closes the stream and quits its looper
        // when it reaches it.
        // With no handler yet the worker has taken no frames, so the stream is closed here and the
        // worker quits on finding the stream replaced.
        val h = synchronized(this) {
            if (handler == null) {
                fileStream?.close()
                fileStream = null
            }
            handler
        }
        if (h != null) {
            h.obtainMessage().apply {
                arg1 = -1
            }.sendToTarget()
        }
        recording = false

        // If start runs again within the second, recording is true and the new file with the same
        // name is kept.
        MainHandler.get().postDelayed({
            if (!recording) {
                tempFile?.delete()
            }
        }, 1000)
    }

    fun pushFrame(rawFrame: ByteArray, width: Int, height: Int, devicePosition: String, frameSize: String) {
        // Frames are dropped before the worker registers and after stop. The array is passed by
        // reference and read later on the worker thread.
        handler?.obtainMessage()?.run {
            obj = rawFrame
            data = Bundle().apply {
                putInt("width", width)
                putInt("height", height)
                putString("devicePosition", devicePosition)
                putString("frameSize", frameSize)
            }
            sendToTarget()
        }
    }

    fun takeFrame(callback: ICallback?) {
        thread {
            // The loop checks up to 10 times and sleeps 200 ms only while the queue is empty, so
            // it waits at most about 2 seconds. Once a frame arrives, the remaining iterations
            // pass without sleeping.
            for (count in 0 until 10) {
                if (frameQueue.isEmpty()) {
                    Thread.sleep(200)
                }
            }
            // With the queue still empty no frame event is sent, but the call still completes.
            frameQueue.poll()?.let { frame ->
                val result = JSONObject().apply {
                    put("url", frame.first)
                    put("width", frame.second)
                    put("height", frame.third)
                }
                postEvent(result)
            }
            activity.runOnUiThread {
                // Only an ApiCallback that is not yet completed gets an answer. A null callback,
                // as passed by the worker for the first frame, gets none.
                if (callback is ApiCallbacks.ApiCallback) {
                    if (!callback.isCompleted()) {
                        callback.onSuccess(apiOk("cameraFrameListenerRemove"))
                    }
                }
            }
        }
    }

    private fun postEvent(data: JSONObject) {
        activity.runOnUiThread {
            activity.subscribeHandler("cameraFrameListener", data.toString(), 0, null)
        }
    }

    // Record thread
    private fun startWorker() {
        // Captured before the thread starts and compared by identity. It ties this worker to one
        // recording even after a restart replaces fileStream.
        val stream = fileStream
        thread {
            // Prepares a Looper so a Handler can be bound to this new thread.
            Looper.prepare()

            val looper = Looper.myLooper() ?: return@thread
            val workerHandler = object : Handler(looper) {
                override fun handleMessage(msg: Message) {
                    // Each field is nulled only while it still belongs to this worker, before close
                    // and quit, so later messages find no stream or handler and do nothing.
                    if (msg.arg1 == -1) {
                        synchronized(this@FrameRecorder) {
                            if (fileStream === stream) {
                                fileStream = null
                            }
                            if (handler === this) {
                                handler = null
                            }
                        }
                        // The stream is closed outside the lock, and only this worker's captured
                        // stream is closed.
                        stream?.close()
                        looper.quit()
                        return
                    }
                    // Frames queued before a restart belong to the old recording.
                    if (fileStream !== stream) return

                    // If obj is not a ByteArray, cameraFrame stays null: the later checks still
                    // run, but nothing is written or queued.
                    var cameraFrame: ByteArray? = null
                    if (msg.obj is ByteArray) {
                        cameraFrame = msg.obj as ByteArray
                    }
                    // A message missing either string is dropped.
                    val devicePosition = msg.data.getString("devicePosition") ?: return
                    val size = msg.data.getString("frameSize") ?: return
                    val originWidth = msg.data.getInt("width")
                    val originHeight = msg.data.getInt("height")
                    var width = originWidth
                    var height = originHeight
                    // Each dimension is capped on its own without keeping the aspect ratio. For
                    // example, 1920×1080 with "medium" becomes width 640 and height 480. An
                    // unknown size drops the frame.
                    when (size) {
                        "large" -> {
                            height = if (height > 720) 720 else height
                            width = if (width > 960) 960 else width
                        }
                        "small" -> {
                            height = if (height > 288) 288 else height
                            width = if (width > 384) 384 else width
                        }
                        "medium" -> {
                            height = if (height > 480) 480 else height
                            width = if (width > 640) 640 else width
                        }
                        else -> {
                            return
                        }
                    }
                    //通过临时文件大小来判定是否到达上限
                    if ((tempFile?.length() ?: 0L) >= freeSpace / 2) {
                        postEvent(JSONObject().apply { put("errMsg", "$event:fail frame cache is up to limit") })
                        return
                    }

                    if (cameraFrame != null) {
                        fileStream?.write(cameraFrame)
                        // The flush comes before the file length is read, so the offset below
                        // includes this frame.
                        fileStream?.flush()

                        val f = tempFile ?: return
                        // This is the offset where the frame starts. For example, a first frame of
                        // 460800 bytes makes the file 460800 long, so skip is 0; the next frame of
                        // the same size gets skip 460800.
                        val skip = f.length() - cameraFrame.size
                        // the clamped height is reported as width and the clamped width as height
                        val map = arrayOf(
                            //start pos
                            Pair("skip", skip.toString()),
                            //length
                            Pair("length", cameraFrame.size.toString()),
                            //devicePosition
                            Pair("devicePosition", devicePosition),
                            //original width
                            Pair("originWidth", originWidth.toString()),
                            //original height
                            Pair("originHeight", originHeight.toString()),
                            //width
                            Pair("width", height.toString()),
                            //height
                            Pair("height", width.toString()),
                            //event
                            Pair("event", event)
                        )
                        val url = FinFileResourceUtil.createTempUrl(f, *map)
                        frameQueue.put(Triple(url, height, width))
                        // A skip of 0 marks the recording's first frame, which is delivered at
                        // once as an event with no callback.
                        if (skip == 0L) {
                            takeFrame(null)
                        }
                    }
                }
            }
            // If stop or a new start has replaced the stream before the Looper is ready, the
            // thread ends without looping. In that case stop has already closed the stream.
            synchronized(this@FrameRecorder) {
                if (fileStream !== stream) {
                    return@thread
                }
                this@FrameRecorder.handler = workerHandler
            }
            // Blocks until the -1 message quits the looper.
            Looper.loop()
        }
    }
}
