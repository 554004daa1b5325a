package com.melbefen.mobile.ui

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/** Registra audio in m4a (AAC) su un file temporaneo. */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    /**
     * Any failure returns false; cancel then releases the recorder, deletes the file and leaves both
     * unset, so stop returns null.
     */
    fun start(): Boolean = runCatching {
        val out = File.createTempFile("voice", ".m4a", context.cacheDir)
        file = out
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
        else @Suppress("DEPRECATION") MediaRecorder()
        recorder = r
        // MediaRecorder needs this order: source, output format, encoder, then file, prepare and
        // start.
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setAudioEncodingBitRate(64000)
        r.setAudioSamplingRate(44100)
        r.setOutputFile(out.absolutePath)
        r.prepare()
        r.start()
        true
    }.getOrElse { cancel(); false }

    /** Ferma e restituisce il file registrato (o null se fallito). */
    fun stop(): File? {
        val r = recorder ?: return null
        // Cleared first so a second stop returns null.
        recorder = null
        val result = try {
            // stop throws if nothing valid was recorded; the partial file is then deleted.
            r.stop()
            r.release()
            file
        } catch (_: Throwable) {
            runCatching { r.release() }
            file?.delete()
            null
        }
        file = null
        return result
    }

    fun cancel() {
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        file?.delete()
        file = null
    }
}
