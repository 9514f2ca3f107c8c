/*
 * Turns a photo URI into face boxes and unit-length face embeddings, using two ONNX Runtime models
 * loaded lazily from the app's assets and sharing one environment. `process` decodes the image
 * upright and capped at MAX_SIDE, copies it into an ARGB int array, and runs detection. Detection
 * tries escalating tiers, the full frame, then corner tiles, then a gamma-lifted copy, and stops
 * at the first tier that yields accepted faces. Each accepted detection's five landmarks then
 * drive a similarity warp to a 112×112 crop for the embedder. Per-stage timings in milliseconds, a
 * status string and the tier reached come back in a PhotoResult.
 */
package expo.modules.screviafaces

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * YuNet face detection + SFace embedding. The embedding is
 * L2-normalized here.
 */
class FacePipeline(private val context: Context, private val config: Config) {

    /**
     * `threads` sets the intra-op thread count for both sessions; `sfaceAsset` names the embedding
     * model asset.
     */
    data class Config(val sfaceAsset: String, val threads: Int)

    private val env = OrtEnvironment.getEnvironment()

    /**
     * The session is built on first use, so an asset or session failure surfaces inside
     * `process`'s try blocks as an "error" result rather than at construction.
     */
    private val detector: OrtSession by lazy {
        newSession("face_detection_yunet_2023mar.onnx", config.threads)
    }
    private val embedder: OrtSession by lazy {
        newSession(config.sfaceAsset, config.threads)
    }

    /**
     * Reads the whole model file into memory and builds a session from the bytes, with
     * operator-level parallelism capped at one.
     */
    private fun newSession(asset: String, threads: Int): OrtSession {
        val bytes = context.assets.open(asset).use { it.readBytes() }
        val opts = OrtSession.SessionOptions()
        opts.setIntraOpNumThreads(threads)
        opts.setInterOpNumThreads(1)
        return env.createSession(bytes, opts)
    }

    /**
     * The three durations are decode (t0→t1), detection (t1→t2) and embedding (t2→t3), converted
     * from nanoseconds to milliseconds by dividing by 1e6.
     */
    fun process(uri: String, minScore: Float, minFacePx: Float, maxFaces: Int): PhotoResult {
        val t0 = System.nanoTime()

        // A decode that throws, or returns null for an unknown scheme or unreadable bounds, yields
        // size 0×0, status "error" and tier 0.
        val bitmap = try { decodeUpright(uri) } catch (e: Throwable) { null }
            ?: return PhotoResult(0, 0, emptyList(), 0.0, 0.0, 0.0, "error", 0)
        val w = bitmap.width
        val h = bitmap.height
        // Only the ARGB int array is kept, row-major with stride w; the bitmap is recycled right
        // after the copy.
        val px = IntArray(w * h)
        bitmap.getPixels(px, 0, w, 0, 0, w, h)
        bitmap.recycle()
        val t1 = System.nanoTime()

        // Tiers, each tried only while no face has been accepted yet:
        //   1. full frame
        //   2. 2x2 overlapping tiles (frames with a side >= TILE_MIN_SIDE)
        //   3. shadow lift → redetect (dark frames only)
        var usedTier = 1
        // Embedding crops are sampled from `frame`, which switches to the lifted pixels only when
        // tier 3 produced the faces, so crops match what was detected.
        var frame = px
        val finalDets = try {
            val full = detect(px, w, h)
            var dets = accept(maxFaces, minScore, minFacePx, full)
            // For example, a 1600×1200 frame qualifies for tiles because 1600 >= 900; tile results
            // are merged with the full-frame ones before filtering.
            if (dets.isEmpty() && maxOf(w, h) >= TILE_MIN_SIDE) {
                usedTier = 2
                dets = accept(maxFaces, minScore, minFacePx,
                    mergeDets(full, detectTiles(px, w, h)))
            }
            if (dets.isEmpty() && isDark(px)) {
                usedTier = 3
                val lifted = liftShadows(px)
                dets = accept(maxFaces, minScore, minFacePx,
                    mergeDets(detect(lifted, w, h),
                        if (maxOf(w, h) >= TILE_MIN_SIDE) detectTiles(lifted, w, h) else emptyList()))
                if (dets.isNotEmpty()) frame = lifted
            }
            dets
        } catch (e: Throwable) {
            // The tier reported is whichever tier was running when the exception hit, and the
            // decode time is kept.
            return PhotoResult(w, h, emptyList(), (t1 - t0) / 1e6, 0.0, 0.0, "error", usedTier)
        }
        val t2 = System.nanoTime()

        var crashed = 0
        val faces = finalDets.mapNotNull { det ->
            try {
                // The box is clipped to the frame and then normalised. For example, x = -10, w =
                // 100 on a 1000-wide frame gives x 0 and width 90/1000 = 0.09, while the size
                // field keeps the unclipped min(w, h).
                val emb = embed(frame, w, h, det.lm)
                Face(
                    floatArrayOf(
                        max(0f, det.x) / w,
                        max(0f, det.y) / h,
                        (min(w.toFloat(), det.x + det.w) - max(0f, det.x)) / w,
                        (min(h.toFloat(), det.y + det.h) - max(0f, det.y)) / h
                    ),
                    det.score,
                    min(det.w, det.h),
                    emb
                )
            } catch (e: Throwable) {
                // one bad crop never sinks the photo — but count it so a
                // systematic break is visible
                crashed += 1
                null
            }
        }
        val t3 = System.nanoTime()
        // Zero detections still report "ok"; "error" means detections existed but every embedding
        // threw.
        val status = if (finalDets.isNotEmpty() && faces.isEmpty() && crashed > 0)
            "error" else "ok"

        return PhotoResult(
            w,
            h,
            faces,
            (t1 - t0) / 1e6,
            (t2 - t1) / 1e6,
            (t3 - t2) / 1e6,
            status,
            usedTier
        )
    }

    /**
     * Caller thresholds are applied after the detector's own SCORE_TH, then the highest scores are
     * kept up to `limit`.
     */
    private fun accept(limit: Int, minScore: Float, minFacePx: Float, dets: List<Det>): List<Det> =
        dets.filter { it.score >= minScore && min(it.w, it.h) >= minFacePx }
            .sortedByDescending { it.score }.take(limit)

    /**
     * Scans four corner tiles, each TILE_FRAC of a side, so they overlap in the middle. For w =
     * 1000, tw = 600 and ox is 0 or 400, giving a 200-px shared band. Boxes and landmarks are
     * shifted back to full-frame coordinates, with even landmark indices holding x and odd ones y.
     */
    private fun detectTiles(px: IntArray, w: Int, h: Int): List<Det> {
        val tw = (w * TILE_FRAC).toInt()
        val th = (h * TILE_FRAC).toInt()
        val out = mutableListOf<Det>()
        for (oy in intArrayOf(0, h - th)) for (ox in intArrayOf(0, w - tw)) {
            val crop = IntArray(tw * th)
            for (y in 0 until th) System.arraycopy(px, (oy + y) * w + ox, crop, y * tw, tw)
            for (d in detect(crop, tw, th)) {
                out.add(Det(
                    d.x + ox, d.y + oy, d.w, d.h, d.score,
                    FloatArray(10) { d.lm[it] + (if (it % 2 == 0) ox else oy) }
                ))
            }
        }
        return out
    }

    /**
     * Running NMS over the concatenation collapses a face found both whole and in tiles (or in two
     * tiles) to its best-scoring box, capped at TOP_K.
     */
    private fun mergeDets(a: List<Det>, b: List<Det>): List<Det> {
        val all = a + b
        val keep = nms(
            all.map { floatArrayOf(it.x, it.y, it.w, it.h) },
            all.map { it.score },
            NMS_TH,
            TOP_K
        )
        return keep.map { all[it] }
    }

    /**
     * Luma weights sum to 1000, so l stays in 0..255. An empty array reports not dark.
     */
    private fun isDark(px: IntArray): Boolean {
        // Mean luma (BT.601) over every 7th pixel.
        var sum = 0L
        var n = 0
        var i = 0
        while (i < px.size) {
            val c = px[i]
            val l = ((c shr 16 and 0xff) * 299 + (c shr 8 and 0xff) * 587 +
                (c and 0xff) * 114) / 1000
            sum += l
            n++
            i += 7
        }
        return n > 0 && sum / n < DARK_MEAN_LUMA
    }

    private fun liftShadows(px: IntArray): IntArray {
        // Exponent 0.55 < 1 raises dark values while fixing 0 and 255; for example 64 →
        // (0.251)^0.55·255 ≈ 119.
        val lut = IntArray(256) { i ->
            ((i / 255.0).pow(GAMMA_LIFT) * 255.0).toInt().coerceIn(0, 255)
        }
        val out = IntArray(px.size)
        for (i in px.indices) {
            val c = px[i]
            val r = lut[c shr 16 and 0xff]
            val g = lut[c shr 8 and 0xff]
            val b = lut[c and 0xff]
            // Alpha bits are carried over unchanged; only RGB goes through the table.
            out[i] = (c and 0xffffff.inv()) or (r shl 16) or (g shl 8) or b
        }
        return out
    }

    // MARK: Decode with EXIF orientation baked in
    private fun openStream(uri: String): InputStream? {
        // Schemes other than content, file or none give null, which `decodeUpright` turns into a
        // failed decode.
        val u = Uri.parse(uri)
        return when (u.scheme) {
            "content" -> context.contentResolver.openInputStream(u)
            "file" -> {
                val path = u.path ?: return null
                FileInputStream(File(path))
            }
            // no scheme: treat the whole string as a file path
            null, "" -> FileInputStream(File(uri))
            else -> null
        }
    }

    private fun decodeUpright(uri: String): Bitmap? {
        // Downsample at decode by powers of two while the long side stays
        // at or above the cap; decode as ARGB_8888 for getPixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass reads dimensions only; each later pass reopens the stream because
        // decoding consumes it.
        val boundsStream = openStream(uri) ?: return null
        boundsStream.use { BitmapFactory.decodeStream(it, null, opts) }
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        var sample = 1
        val longSide = max(opts.outWidth, opts.outHeight)
        // Halves while the result would still be at least MAX_SIDE. 6000 px stops at sample 2
        // (3000), since 6000/4 = 1500 < 1600; 3200 px stops at sample 2 (exactly 1600).
        while (longSide / (sample * 2) >= MAX_SIDE) sample *= 2
        val dec = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val raw = openStream(uri)?.use { BitmapFactory.decodeStream(it, null, dec) }
            ?: return null
        var rotation = 0
        var flipH = false
        var flipV = false
        try {
            openStream(uri)?.use {
                // A missing or unreadable orientation tag falls back to ORIENTATION_NORMAL,
                // leaving the matrix untouched.
                when (ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> rotation = 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> rotation = 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> rotation = 270
                    // mirrored orientations
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> flipH = true
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> flipV = true
                    // Transpose and transverse are treated as a quarter turn followed by a
                    // horizontal mirror.
                    ExifInterface.ORIENTATION_TRANSPOSE -> { rotation = 90; flipH = true }
                    ExifInterface.ORIENTATION_TRANSVERSE -> { rotation = 270; flipH = true }
                }
            }
        } catch (e: Throwable) { /* no EXIF → upright assumed */ }

        // post* calls apply in sequence: rotation first, then mirroring, then the final downscale.
        val m = Matrix()
        if (rotation != 0) m.postRotate(rotation.toFloat())
        if (flipH) m.postScale(-1f, 1f)
        if (flipV) m.postScale(1f, -1f)
        // The long side is unchanged by rotation, so the raw size decides the scale. A 3000×2000
        // decode gets 0.533 and ends about 1600×1067.
        val scale = MAX_SIDE.toFloat() / max(raw.width, raw.height)
        if (scale < 1f) m.postScale(scale, scale)
        if (m.isIdentity) return raw
        val oriented = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
        // createBitmap may return the source itself, so the source is recycled only when a new
        // bitmap was made.
        if (oriented !== raw) raw.recycle()
        return oriented
    }

    // MARK: YuNet
    private fun detect(px: IntArray, w: Int, h: Int): List<Det> {
        // Letterboxes into the top-left of a 640×640 input. For 1600×1200, scale = 0.4, giving
        // 640×480, and the bottom 160 rows stay zero. Dividing by scale later maps outputs back to
        // frame pixels.
        val scale = DET.toFloat() / max(w, h)
        val rw = (w * scale).roundToInt().coerceIn(1, DET)
        val rh = (h * scale).roundToInt().coerceIn(1, DET)
        val buf = FloatArray(3 * DET * DET)
        resizeInto(px, w, h, rw, rh, buf, DET * DET)

        // Outputs are copied into arrays before the result and input tensors are closed.
        val outs = HashMap<String, FloatArray>()
        OnnxTensor.createTensor(env, FloatBuffer.wrap(buf),
            longArrayOf(1, 3, DET.toLong(), DET.toLong())).use { input ->
            detector.run(mapOf(detector.inputNames.first() to input)).use { result ->
                for (name in detector.outputNames) {
                    val t = result.get(name).get() as OnnxTensor
                    val fb = t.floatBuffer
                    val arr = FloatArray(fb.remaining())
                    fb.get(arr)
                    outs[name] = arr
                }
            }
        }

        val boxes = mutableListOf<FloatArray>()
        val scores = mutableListOf<Float>()
        val lms = mutableListOf<FloatArray>()

        // Each stride has a row-major grid of 640/stride cells (80, 40, 20); a stride whose four
        // named outputs are not all present is skipped.
        for (stride in intArrayOf(8, 16, 32)) {
            val cls = outs["cls_$stride"] ?: continue
            val obj = outs["obj_$stride"] ?: continue
            val bbox = outs["bbox_$stride"] ?: continue
            val kps = outs["kps_$stride"] ?: continue
            val cols = DET / stride
            for (idx in cls.indices) {
                // The score is the geometric mean of the clamped class and objectness values; cls
                // 0.81 and obj 0.64 give sqrt(0.5184) = 0.72, which passes 0.7.
                val s = sqrt(cls[idx].coerceIn(0f, 1f) * obj[idx].coerceIn(0f, 1f))
                if (s < SCORE_TH) continue
                val r = idx / cols
                val c = idx % cols
                // Centers are cell offsets scaled by the stride; stride 16, column 5 and dx 0.5
                // give cx = 88. Width and height are exp-decoded.
                val cx = (c + bbox[idx * 4]) * stride
                val cy = (r + bbox[idx * 4 + 1]) * stride
                val bw = exp(bbox[idx * 4 + 2]) * stride
                val bh = exp(bbox[idx * 4 + 3]) * stride
                val x = cx - bw / 2f
                val y = cy - bh / 2f
                boxes += floatArrayOf(x, y, bw, bh)
                scores += s
                val lm = FloatArray(10)
                for (j in 0 until 5) {
                    // Five (x, y) landmarks are decoded relative to the same cell as the box.
                    lm[j * 2] = (kps[idx * 10 + j * 2] + c) * stride
                    lm[j * 2 + 1] = (kps[idx * 10 + j * 2 + 1] + r) * stride
                }
                lms += lm
            }
        }

        val order = nms(boxes, scores, NMS_TH, TOP_K)
        return order.map { i ->
            val b = boxes[i]
            val lm = FloatArray(10) { lms[i][it] / scale }
            Det(b[0] / scale, b[1] / scale, b[2] / scale, b[3] / scale, scores[i], lm)
        }
    }

    /**
     * Greedy suppression: in descending score order, a box is kept unless its IoU with an already
     * kept box exceeds `iouTh`. It stops once `topK` are kept and returns input indices in score
     * order.
     */
    private fun nms(boxes: List<FloatArray>, scores: List<Float>, iouTh: Float, topK: Int): List<Int> {
        val order = scores.indices.sortedByDescending { scores[it] }
        val keep = mutableListOf<Int>()
        for (i in order) {
            var ok = true
            for (k in keep) {
                if (iou(boxes[i], boxes[k]) > iouTh) { ok = false; break }
            }
            if (ok) keep += i
            if (keep.size >= topK) break
        }
        return keep
    }

    private fun iou(a: FloatArray, b: FloatArray): Float {
        val x1 = max(a[0], b[0])
        val y1 = max(a[1], b[1])
        val x2 = min(a[0] + a[2], b[0] + b[2])
        val y2 = min(a[1] + a[3], b[1] + b[3])
        val inter = max(0f, x2 - x1) * max(0f, y2 - y1)
        // Boxes are (x, y, w, h); a non-positive union yields 0 so degenerate boxes never
        // suppress.
        val union = a[2] * a[3] + b[2] * b[3] - inter
        return if (union <= 0f) 0f else inter / union
    }

    /**
     * Resize ARGB into planar BGR floats with a 640-wide row stride:
     * bilinear when enlarging, area average when shrinking.
     */
    private fun resizeInto(
        px: IntArray, w: Int, h: Int, rw: Int, rh: Int,
        out: FloatArray, planeSize: Int
    ) {
        // sx and sy are source pixels per output pixel, so both ≤ 1 means enlarging or keeping
        // size.
        val sx = w.toFloat() / rw
        val sy = h.toFloat() / rh
        if (sx <= 1f && sy <= 1f) {
            for (y in 0 until rh) {
                // Half-pixel center alignment, clamped so edge samples stay inside the source.
                val fy = ((y + 0.5f) * sy - 0.5f).coerceIn(0f, h - 1f)
                val y0 = fy.toInt()
                val y1 = min(h - 1, y0 + 1)
                val wy = fy - y0
                for (x in 0 until rw) {
                    val fx = ((x + 0.5f) * sx - 0.5f).coerceIn(0f, w - 1f)
                    val x0 = fx.toInt()
                    val x1 = min(w - 1, x0 + 1)
                    val wx = fx - x0
                    for (ci in 0..2) {
                        // ci 0/1/2 reads red/green/blue, and plane 2 - ci stores them as B, G, R.
                        // Rows use stride DET, not rw.
                        val shift = 16 - ci * 8
                        fun c(yy: Int, xx: Int) = (px[yy * w + xx] shr shift) and 0xff
                        val top = c(y0, x0) * (1f - wx) + c(y0, x1) * wx
                        val bot = c(y1, x0) * (1f - wx) + c(y1, x1) * wx
                        val v = top * (1f - wy) + bot * wy
                        out[(2 - ci) * planeSize + y * DET + x] = v
                    }
                }
            }
        } else {
            for (y in 0 until rh) {
                // Each output pixel covers [y·sy, (y+1)·sy) in the source, and every overlapped
                // source pixel is weighted by its overlap. With sx = 2.5 and x = 1, the span [2.5,
                // 5.0) weights pixel 2 by 0.5 and pixels 3 and 4 by 1.
                val y0f = y * sy; val y1f = (y + 1) * sy
                val yi0 = y0f.toInt(); val yi1 = min(h - 1, y1f.ceilM1())
                for (x in 0 until rw) {
                    val x0f = x * sx; val x1f = (x + 1) * sx
                    val xi0 = x0f.toInt(); val xi1 = min(w - 1, x1f.ceilM1())
                    var r = 0f; var g = 0f; var b = 0f; var area = 0f
                    var yy = yi0
                    while (yy <= yi1) {
                        val wy = min(y1f, yy + 1f) - max(y0f, yy.toFloat())
                        if (wy <= 0f) { yy++; continue }
                        var xx = xi0
                        while (xx <= xi1) {
                            val wx = min(x1f, xx + 1f) - max(x0f, xx.toFloat())
                            if (wx <= 0f) { xx++; continue }
                            val wgt = wx * wy
                            val c = px[yy * w + xx]
                            r += (c shr 16 and 0xff) * wgt
                            g += (c shr 8 and 0xff) * wgt
                            b += (c and 0xff) * wgt
                            area += wgt
                            xx++
                        }
                        yy++
                    }
                    val i = y * DET + x
                    out[i] = b / area
                    out[planeSize + i] = g / area
                    out[planeSize * 2 + i] = r / area
                }
            }
        }
    }

    /**
     * Last source index touched by an exclusive end, for example 5.0 → 4, never below 0.
     */
    private fun Float.ceilM1(): Int = (ceil(this).toInt() - 1).coerceAtLeast(0)

    // MARK: SFace
    private fun embed(px: IntArray, w: Int, h: Int, lm: FloatArray): FloatArray {
        // `m` maps image landmarks onto TEMPLATE. Its closed-form inverse lets each crop pixel be
        // sampled back from the frame.
        val m = similarity(lm, TEMPLATE)
        val det = m[0] * m[3] - m[1] * m[2]
        // The thrown IllegalArgumentException is caught in `process` and counted as a crashed
        // face.
        require(abs(det) > 1e-9) { "degenerate landmarks" }
        val i00 = m[3] / det; val i01 = -m[1] / det
        val i10 = -m[2] / det; val i11 = m[0] / det
        val i02 = -(i00 * m[4] + i01 * m[5])
        val i12 = -(i10 * m[4] + i11 * m[5])

        val s = 112
        val buf = FloatArray(3 * s * s)
        val plane = s * s
        // Bilinear sampling where neighbours outside the frame contribute nothing, so off-frame
        // regions fade toward zero. Values stay in 0..255 and planes are R, G, B.
        for (y in 0 until s) for (x in 0 until s) {
            val fx = i00 * x + i01 * y + i02
            val fy = i10 * x + i11 * y + i12
            val x0 = floor(fx).toInt(); val y0 = floor(fy).toInt()
            val fracX = (fx - x0).toFloat(); val fracY = (fy - y0).toFloat()
            var r = 0f; var g = 0f; var b = 0f
            for (dy in 0..1) for (dx in 0..1) {
                val xx = x0 + dx; val yy = y0 + dy
                if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue
                val wgt = (if (dy == 0) 1f - fracY else fracY) *
                        (if (dx == 0) 1f - fracX else fracX)
                val c = px[yy * w + xx]
                r += (c shr 16 and 0xff) * wgt
                g += (c shr 8 and 0xff) * wgt
                b += (c and 0xff) * wgt
            }
            buf[y * s + x] = r
            buf[plane + y * s + x] = g
            buf[2 * plane + y * s + x] = b
        }

        val raw = OnnxTensor.createTensor(env, FloatBuffer.wrap(buf),
            longArrayOf(1, 3, s.toLong(), s.toLong())).use { input ->
            embedder.run(mapOf(embedder.inputNames.first() to input)).use { result ->
                val t = result.get(0) as OnnxTensor
                val fb = t.floatBuffer
                FloatArray(fb.remaining()).also { fb.get(it) }
            }
        }

        // L2-normalize the embedding
        var norm = 0.0
        // Scales the vector to unit length, so cosine similarity between two faces is a plain dot
        // product.
        for (i in raw.indices) norm += raw[i] * raw[i]
        val inv = (1.0 / sqrt(norm)).toFloat()
        for (i in raw.indices) raw[i] = raw[i] * inv
        return raw
    }

    /** Umeyama partial affine: dst ≈ R·src + t (rotation+scale+translation). */
    private fun similarity(src: FloatArray, dst: FloatArray): DoubleArray {
        // Least-squares similarity fit over the five point pairs, with a = s·cosθ and b = s·sinθ
        // computed from centered coordinates; reflections are not modelled.
        val n = 5
        var sxm = 0.0; var sym = 0.0; var dxm = 0.0; var dym = 0.0
        for (i in 0 until n) {
            sxm += src[i * 2]; sym += src[i * 2 + 1]
            dxm += dst[i * 2]; dym += dst[i * 2 + 1]
        }
        sxm /= n; sym /= n; dxm /= n; dym /= n
        var varS = 0.0
        var sumA = 0.0  // sum(sx*dx + sy*dy)
        var sumB = 0.0  // sum(sx*dy - sy*dx)
        for (i in 0 until n) {
            val sx = src[i * 2] - sxm; val sy = src[i * 2 + 1] - sym
            val dx = dst[i * 2] - dxm; val dy = dst[i * 2 + 1] - dym
            sumA += sx * dx + sy * dy
            sumB += sx * dy - sy * dx
            varS += sx * sx + sy * sy
        }
        // If all five source points coincide, varS is 0, a and b become NaN, and the determinant
        // check in `embed` rejects the crop.
        val a = sumA / varS
        val b = sumB / varS
        // matrix [a -b tx; b a ty]
        val tx = dxm - (a * sxm - b * sym)
        val ty = dym - (b * sxm + a * sym)
        // Layout is [m0 m1 m4; m2 m3 m5], so x' = a·x − b·y + tx and y' = b·x + a·y + ty.
        return doubleArrayOf(a, -b, b, a, tx, ty)
    }

    companion object {
        // Reference 5-point landmarks for the 112×112 aligned crop
        val TEMPLATE = floatArrayOf(
            38.2946f, 51.6963f, 73.5318f, 51.5014f, 56.0252f, 71.7366f,
            41.5493f, 92.3655f, 70.7299f, 92.2041f
        )
        /**
         * Detector-side floor applied before NMS, independent of the caller's minScore.
         */
        const val SCORE_TH = 0.7f
        /**
         * Overlaps with IoU above this are suppressed, both within one pass and when merging
         * tiers.
         */
        const val NMS_TH = 0.3f
        const val TOP_K = 50
        /**
         * Upper bound on the decoded image's long side in pixels.
         */
        const val MAX_SIDE = 1600
        const val TILE_MIN_SIDE = 900
        /**
         * Mean luma below this (0..255 scale) lets tier 3 run.
         */
        const val DARK_MEAN_LUMA = 95
        const val GAMMA_LIFT = 0.55
        /**
         * Fraction of each side every tile spans; anything above 0.5 makes neighbouring tiles
         * overlap.
         */
        const val TILE_FRAC = 0.6f
        /**
         * Side of the square detector input; the output grid sizes derive from it.
         */
        const val DET = 640
    }
}
