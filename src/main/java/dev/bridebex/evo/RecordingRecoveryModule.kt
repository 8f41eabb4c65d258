/*
 * Native React module that turns a partial AAC-ADTS recording in the app's recordings directory
 * into an M4A file and reports the file's URI and duration. finalizeRecording runs on a
 * single-thread executor. It checks the path, remuxes only when the .m4a target does not exist
 * yet, and then reads the duration back to bound it. remux writes into a .tmp file and renames it
 * only after the muxer stops cleanly, so a failed run leaves no half-written target.
 */
package dev.bridebex.evo

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.concurrent.Executors

/**
 * Three hours in microseconds: 3 × 3600 × 1,000,000 = 10,800,000,000.
 */
private const val MAX_RECORDING_US = 3 * 60 * 60 * 1_000_000L

/**
 * Recovers a bounded AAC-ADTS partial recording by remuxing it into an M4A file.
 */
class RecordingRecoveryModule(
    private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
  /**
   * One worker thread, so overlapping finalize calls run one at a time in the order they were
   * submitted.
   */
  private val executor = Executors.newSingleThreadExecutor()

  override fun getName(): String = "RecordingRecovery"

  /**
   * Accepts only a file URI whose canonical path lies directly in filesDir/recordings and ends in
   * .partial or .m4a; any failed require throws, and the promise is then rejected.
   */
  private fun checkedFile(uriValue: String): File {
    val uri = Uri.parse(uriValue)
    require(uri.scheme == "file")
    val rawFile = File(requireNotNull(uri.path)).canonicalFile
    val recordingDirectory = File(context.filesDir, "recordings").canonicalFile
    require(rawFile.parentFile == recordingDirectory)
    require(rawFile.name.endsWith(".partial") || rawFile.name.endsWith(".m4a"))
    return rawFile
  }

  @ReactMethod
  fun finalizeRecording(uri: String, promise: Promise) {
    executor.execute {
      try {
        val raw = checkedFile(uri)
        val final =
            if (raw.name.endsWith(".m4a")) {
              raw
            } else {
              File(raw.parentFile, raw.name.removeSuffix(".partial") + ".m4a")
            }
        // An existing .m4a is reused as is, so calling again after success skips the remux, and an
        // .m4a input is never remuxed onto itself.
        if (!final.exists()) remux(raw, final)

        val retriever = MediaMetadataRetriever()
        val durationMs =
            try {
              retriever.setDataSource(final.absolutePath)
              requireNotNull(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                  .toLong()
            } finally {
              retriever.release()
            }
        // Milliseconds times 1,000 gives microseconds: exactly 10,800,000 ms passes, while
        // 10,800,001 ms or a zero duration fails.
        require(durationMs > 0 && durationMs * 1_000L <= MAX_RECORDING_US)
        val map = Arguments.createMap().apply {
          putString("uri", Uri.fromFile(final).toString())
          putDouble("durationMs", durationMs.toDouble())
        }
        promise.resolve(map)
      } catch (error: Exception) {
        // Every failure, including a path check or a bad duration, is reported under this one code
        // and message.
        promise.reject("RECORDING_RECOVERY_FAILED", "暂时无法保存录音，请重试。", error)
      }
    }
  }

  private fun remux(source: File, target: File) {
    val temp = File(target.parentFile, "${target.name}.tmp")
    temp.delete()
    var muxer: MediaMuxer? = null
    // Records whether start() ran, so the cleanup code calls stop() only on a started muxer.
    var muxerStarted = false
    try {
      RandomAccessFile(source, "r").use { input ->
        val info = MediaCodec.BufferInfo()
        readAdtsFrames(input, MAX_RECORDING_US) { stream, frame, ptsUs ->
          // The muxer is created lazily from the first frame's stream parameters.
          val content =
              muxer ?: MediaMuxer(temp.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                  .also { createdMuxer ->
                    muxer = createdMuxer
                    val format = MediaFormat.createAudioFormat(
                        MediaFormat.MIMETYPE_AUDIO_AAC,
                        stream.sampleRate,
                        stream.channelCount,
                    )
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(stream.audioSpecificConfig()))
                    createdMuxer.addTrack(format)
                    createdMuxer.start()
                    muxerStarted = true
                  }
          // Offset 0 and flags 0 for each frame; track index 0 is used because exactly one track
          // is added.
          info.set(0, frame.size, ptsUs, 0)
          content.writeSampleData(0, ByteBuffer.wrap(frame), info)
        }
      }
      // If no frame was read, muxer is still null, so an empty or unreadable source fails here.
      requireNotNull(muxer).stop()
      muxer?.release()
      // Clearing muxer keeps the finally block from stopping or releasing it a second time.
      muxer = null
      require(temp.renameTo(target))
    } finally {
      if (muxer != null) {
        // Best-effort cleanup after a failed remux.
        try {
          // stop() can throw after a failed write; the exception is ignored so release() still
          // runs.
          if (muxerStarted) muxer?.stop()
        } catch (e: Exception) {
        }
        muxer?.release()
      }
      temp.delete()
    }
  }

  override fun invalidate() {
    // Lets queued finalize tasks finish but accepts no new ones before the module is torn down.
    executor.shutdown()
    super.invalidate()
  }
}
