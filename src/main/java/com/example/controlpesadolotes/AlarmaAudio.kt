package com.example.controlpesadolotes

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.concurrent.thread
import kotlin.math.sin

/**
 * Sonidos de alarma generados por PCM (no dependen de un archivo externo):
 *  - sonarOk(): “doriiin” ascendente de confirmación cuando queda estable.
 *  - iniciarSirena(): alarma de dos tonos con armónicos que se repite en bucle hasta detenerla.
 */
object AlarmaAudio {
    private const val SAMPLE_RATE = 22050

    @Volatile private var sirenaActiva = false
    @Volatile private var trackSirena: AudioTrack? = null

    // Tonos precomputados (generados una sola vez).
    private val pcmOk = generarDosTonos(1046.0, 1318.0, 80, 110, false) // C6 → E6
    private val pcmSirena = generarDosTonos(980.0, 620.0, 320, 320, true) // Alto → bajo

    /** “doriiin” de confirmación: dos tonos cortos y limpios. */
    fun sonarOk(activo: Boolean) {
        if (!activo) return
        thread(name = "AudioOk") {
            try {
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(pcmOk.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                // In static mode the whole clip must be written before play().
                track.write(pcmOk, 0, pcmOk.size)
                track.play()
                // Waits past the 190 ms clip before stop and release, so the tone is not cut
                // short.
                Thread.sleep(220)
                track.stop()
                track.release()
            } catch (_: Exception) { /* audio no disponible: se ignora */ }
        }
    }

    /** Sirena de alarma en bucle (llamar con activo=false o detenerSirena() para parar). */
    @Synchronized
    fun iniciarSirena(activo: Boolean) {
        // Stops any running siren first. With activo=false this is the whole call.
        detenerSirena()
        if (!activo) return
        sirenaActiva = true
        thread(name = "AudioSirena") {
            try {
                val minBuf = AudioTrack.getMinBufferSize(
                    SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
                ).coerceAtLeast(pcmSirena.size * 2)
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(minBuf)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                trackSirena = track
                track.play()
                // The flag is checked only between writes, so stopping takes effect once the
                // current write returns. A siren whose track a newer one has replaced stops too.
                while (sirenaActiva && trackSirena === track) {
                    track.write(pcmSirena, 0, pcmSirena.size)   // bloquea hasta consumir → bucle fluido
                }
                runCatching { track.stop() }
                runCatching { track.release() }
            } catch (_: Exception) { /* sin audio: se ignora */ }
        }
    }

    @Synchronized
    fun detenerSirena() {
        sirenaActiva = false
        try {
            // pause and flush drop the queued samples so the sound stops at once. The siren thread
            // still releases the track itself.
            trackSirena?.pause()
            trackSirena?.flush()
            trackSirena?.stop()
        } catch (_: Exception) {}
        trackSirena = null
    }

    /**
     * Forma dos tonos seguidos (dur1Ms a freq1, luego dur2Ms a freq2).
     * @param armonicos true → añade 3er y 5to armónico (más envolvente).
     */
    private fun generarDosTonos(
        freq1: Double,
        freq2: Double,
        dur1Ms: Int,
        dur2Ms: Int,
        armonicos: Boolean
    ): ShortArray {
        // Sample counts truncate. At 22050 Hz, 80 ms gives 1764 samples and 110 ms gives 2425, so
        // pcmOk lasts about 190 ms.
        val n1 = SAMPLE_RATE * dur1Ms / 1000
        val n2 = SAMPLE_RATE * dur2Ms / 1000
        val total = n1 + n2
        val out = ShortArray(total)
        var fase = 0.0
        for (i in 0 until total) {
            val f = if (i < n1) freq1 else freq2
            // The phase keeps running across the switch from freq1 to freq2, so the wave has no
            // jump at the join and no click is heard.
            fase += 2.0 * Math.PI * f / SAMPLE_RATE
            val muestra = if (armonicos) {
                // Fundamental + 3er y 5to armónico para un timbre más rico.
                sin(fase) * 0.65 + sin(3.0 * fase) * 0.25 + sin(5.0 * fase) * 0.10
            } else {
                sin(fase)
            }
            // 28000 is about 85% of 32767. The harmonic weights add up to 1.0, so the mix never
            // goes past ±1 and the clamp only guards against rounding.
            val v = (muestra.coerceIn(-1.0, 1.0) * 28000).toInt()   // ~85% del rango, evita clipping
            out[i] = v.toShort()
        }
        return out
    }
}
