/*
 * Turns a long audio file into timestamped text. decode takes the first audio track through
 * MediaCodec, averages it to mono, resamples to 16 kHz and hands the buffered samples to a Part
 * callback in pieces cut at a quiet spot near 290 seconds. transcribe runs decode on its own
 * thread, posts each piece as WAV through Net.postMultipart and joins the returned text. It
 * reports progress, the result or an error through activity.event.
 */
package pro.seldevan.app;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

/**
 * Длинная запись из файла → текст, кусками. Звук декодируется, сводится в 16 кГц моно и режется
 * в памяти по тихим местам; каждый кусок отправляется на распознавание отдельно.
 */
final class AudioFile {

    static final int RATE = 16000;           // частота, которую ждёт модель
    static final int PART = 290 * RATE;      // 290 секунд на кусок
    static final int LOOK = 15 * RATE;       // в пределах 15 секунд ищем тишину
    /**
     * Checked only after a part goes out, against 345,600,000 samples, so one extra part may be
     * sent before decode throws.
     */
    static final int MAX_SEC = 6 * 3600;     // шесть часов — предел длины записи

    /** Имя файла для шапки; если провайдер его не отдаёт — последний сегмент пути. */
    static String name(Context c, Uri u) {
        // No cursor, no row or a failed query falls back to the Uri's last path segment, or to an
        // empty string.
        try (android.database.Cursor cu = c.getContentResolver().query(u,
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cu != null && cu.moveToFirst()) return String.valueOf(cu.getString(0));
        } catch (Throwable ignored) {}
        String s = u.getLastPathSegment();
        return s == null ? "" : s;
    }

    /**
     * The array is reused: after take returns, its first n samples are shifted out and
     * overwritten, so an implementation must finish with them before returning.
     */
    interface Part { void take(short[] pcm, int n) throws Exception; }

    /** Фон: режет файл, отправляет куски на распознавание и сообщает о ходе работы; текст
     *  с отметками времени возвращается одним событием. */
    static void transcribe(MainActivity activity, Uri uri, String base, String key, String tier, String id) {
        new Thread(() -> {
            try {
                StringBuilder all = new StringBuilder();
                final int[] idx = {0};
                final long[] t0 = {0};
                decode(activity, uri, (pcm, n) -> {
                    // start is taken before t0 grows, so each stamp is the audio length before the
                    // part. A first cut at 4,632,000 samples gives the second part start 289 s,
                    // because integer division drops the half second.
                    idx[0]++; long start = t0[0] / RATE; t0[0] += n;
                    activity.event("audio_progress", new JSONObject()
                        .put("id", id).put("part", idx[0]).put("sec", t0[0] / RATE));
                    JSONObject o = new JSONObject().put("model", tier == null || tier.isEmpty() ? "gigaam" : tier).put("language", "ru");
                    // The call is synchronous, so parts go out one at a time. An exception here
                    // leaves decode, which releases the codec, and is reported as audio_error.
                    String resp = Net.postMultipart(base, key, wav(pcm, n), "part" + idx[0] + ".wav", "audio/wav", o);
                    String text = resp;
                    try { text = new JSONObject(resp).optString("text", ""); } catch (Exception e) { /* не JSON — берём ответ как есть */ }
                    if (!text.trim().isEmpty()) {
                        if (all.length() > 0) all.append("\n");
                        all.append("[").append(RecService.fmt(start)).append("] ").append(text.trim());
                    }
                });
                activity.event("audio_text", new JSONObject()
                    .put("id", id).put("text", all.toString()).put("sec", t0[0] / RATE).put("name", name(activity, uri)));
            } catch (Throwable e) {
                try { activity.event("audio_error", new JSONObject().put("id", id).put("error", String.valueOf(e.getMessage()))); } catch (Exception ignored) {}
            }
        }, "audio-file").start();
    }

    /** Декодирует аудиодорожку, ужимает до 16 кГц моно и отдаёт кусками около {@link #PART}. */
    static void decode(Context c, Uri uri, Part out) throws Exception {
        MediaExtractor ex = new MediaExtractor();
        try { ex.setDataSource(c, uri, null); } catch (Exception e) { ex.release(); throw e; }
        int track = -1; android.media.MediaFormat fmt = null;
        for (int i = 0; i < ex.getTrackCount(); i++) {
            android.media.MediaFormat f = ex.getTrackFormat(i);
            String mime = f.getString(android.media.MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) { track = i; fmt = f; break; }
        }
        if (track < 0) { ex.release(); throw new Exception("в файле нет звука"); }
        ex.selectTrack(track);

        MediaCodec dec = null;
        // A decoder that cannot be made, configured or started releases what was made so far.
        try {
            dec = MediaCodec.createDecoderByType(fmt.getString(android.media.MediaFormat.KEY_MIME));
            dec.configure(fmt, null, null, 0);
            dec.start();
        } catch (Exception e) { if (dec != null) dec.release(); ex.release(); throw e; }

        try {
            // These defaults apply when the track format lacks a key: 16 kHz and one channel. The
            // decoder's output format, handled below, overrides rate, channels and sample
            // encoding.
            int inRate = fmt.containsKey(android.media.MediaFormat.KEY_SAMPLE_RATE) ? fmt.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE) : RATE;
            int inCh = fmt.containsKey(android.media.MediaFormat.KEY_CHANNEL_COUNT) ? fmt.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT) : 1;
            boolean fp = false;                 // float32 или int16 — узнаём из выходного формата
            // ratio is input frames per output sample (44,100 Hz gives 2.75625); pos places the
            // next output sample on the input frame index srcIdx, and prev holds the previous
            // frame.
            double ratio = inRate / (double) RATE, pos = 0;
            long srcIdx = 0; float prev = 0;

            // Room for a full part plus the search window. When full (305 s), a cut between about
            // 275 and 290 s leaves 15 to 30 s carried into the next part.
            short[] buf = new short[PART + LOOK];
            int fill = 0; long fedSamples = 0;  // сколько уже скормлено модели
            boolean inEos = false, eos = false;
            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
            while (!eos) {
                if (!inEos) {
                    int ii = dec.dequeueInputBuffer(10_000);
                    if (ii >= 0) {
                        ByteBuffer b = dec.getInputBuffer(ii);
                        int sz = ex.readSampleData(b, 0);
                        if (sz < 0) { dec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inEos = true; }
                        else { dec.queueInputBuffer(ii, 0, sz, ex.getSampleTime(), 0); ex.advance(); }
                    }
                }
                int oi = dec.dequeueOutputBuffer(bi, 10_000);
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    android.media.MediaFormat of = dec.getOutputFormat();
                    if (of.containsKey(android.media.MediaFormat.KEY_SAMPLE_RATE)) ratio = of.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE) / (double) RATE;
                    if (of.containsKey(android.media.MediaFormat.KEY_CHANNEL_COUNT)) inCh = of.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT);
                    if (of.containsKey(android.media.MediaFormat.KEY_PCM_ENCODING)) fp = of.getInteger(android.media.MediaFormat.KEY_PCM_ENCODING) == android.media.AudioFormat.ENCODING_PCM_FLOAT;
                } else if (oi >= 0) {
                    ByteBuffer b = dec.getOutputBuffer(oi);
                    if (b != null && bi.size > 0) {
                        b.position(bi.offset); b.limit(bi.offset + bi.size); b.order(ByteOrder.LITTLE_ENDIAN);
                        int frames = bi.size / ((fp ? 4 : 2) * Math.max(1, inCh));
                        for (int f = 0; f < frames; f++) {
                            float s = 0;
                            for (int ch = 0; ch < inCh; ch++) s += fp ? b.getFloat() * 32767f : b.getShort();
                            s /= Math.max(1, inCh);            // в моно сводим СРЕДНЕЕ — сложение перегружает
                            // Each output sample at pos in (srcIdx-1, srcIdx] blends prev and s by
                            // t. With ratio 2.75625, pos 5.5125 at srcIdx 6 gives t 0.5125. The
                            // first frame gives t 1, which is s itself; 8 kHz input, with ratio
                            // 0.5, emits two samples per frame.
                            while (pos <= srcIdx) {            // передискретизация линейной интерполяцией
                                float t = (float) (pos - (srcIdx - 1));
                                short v = (short) Math.max(-32768, Math.min(32767, Math.round(prev + (s - prev) * t)));
                                buf[fill++] = v; pos += ratio;
                                if (fill >= buf.length) { int cut = quiet(buf, PART, fill); out.take(buf, cut); fedSamples += cut; System.arraycopy(buf, cut, buf, 0, fill - cut); fill -= cut; if (fedSamples > (long) MAX_SEC * RATE) throw new Exception("запись длиннее шести часов — разделите её"); }
                            }
                            srcIdx++; prev = s;
                        }
                    }
                    dec.releaseOutputBuffer(oi, false);
                    if ((bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) eos = true;
                }
            }
            // A tail of at most 8000 samples is dropped when earlier parts went out, but a whole
            // file that short raises an error instead: 3 s makes one part of 48,000 samples, while
            // 0.4 s fails.
            if (fill > 8000) out.take(buf, fill);              // меньше полсекунды — не кормим
            else if (fedSamples == 0) throw new Exception("запись пустая или слишком короткая");
        } finally {
            try { dec.stop(); } catch (Throwable ignored) {}
            dec.release(); ex.release();
        }
    }

    /** Точка разреза: середина самых тихих 0,1 с в пределах LOOK перед target. */
    static int quiet(short[] buf, int target, int fill) {
        // Candidate windows of 1600 samples start from target minus 15 s and step 800 samples up
        // to target, within fill. The lowest sum of amplitudes wins, the earliest on ties. A
        // quietest window at 4,500,000 cuts at 4,500,800, which is 281.3 s.
        int best = Math.min(target, fill); long bestE = Long.MAX_VALUE;
        for (int c = Math.max(RATE / 10, target - LOOK); c + RATE / 10 <= Math.min(fill, target + RATE / 10); c += RATE / 20) {
            long e = 0;
            for (int i = c; i < c + RATE / 10; i++) e += Math.abs(buf[i]);
            if (e < bestE) { bestE = e; best = c + RATE / 20; }
        }
        // Clamped to at least one second and at most fill, so every part is at least one second
        // long.
        return Math.max(RATE, Math.min(best, fill));
    }

    static byte[] wav(short[] pcm, int n) throws Exception {
        // Canonical 44-byte header for 16-bit mono PCM at 16 kHz: byte rate 32,000, block align 2.
        // A part of 4,640,000 samples gives 9,280,000 data bytes and a RIFF size of 9,280,036.
        ByteArrayOutputStream bo = new ByteArrayOutputStream(n * 2 + 44);
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes("US-ASCII")).putInt(36 + n * 2).put("WAVE".getBytes("US-ASCII"))
         .put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1)
         .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
         .put("data".getBytes("US-ASCII")).putInt(n * 2);
        bo.write(h.array());
        ByteBuffer d = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) d.putShort(pcm[i]);
        bo.write(d.array());
        return bo.toByteArray();
    }
}
