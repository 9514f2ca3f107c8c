/*
 * Draws photos with Canvas into temporary files, runs them through FacePipeline and checks status,
 * tier, frame size, box fractions, score order and embedding length. photo() writes the bitmap,
 * process() supplies default thresholds, and assertFace turns expected pixel boxes into frame
 * fractions. JUnit builds a new instance for each test, so every test gets its own pipeline and
 * files.
 */
package expo.modules.screviafaces

import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileInputStream
import kotlin.math.sqrt

/**
 * Runs the real pipeline on photos drawn here, with the stand-in models from stubs/assets: the
 * detector scores each 32-px cell (of the 640 input) by its mean brightness, so a bright 32-px
 * square on a 640-wide photo is one face.
 */
@RunWith(RobolectricTestRunner::class)
class FacePipelineTest {
    /**
     * TemporaryFolder deletes every photo file after each test.
     */
    @get:Rule val tmp = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    private val pipeline = FacePipeline(context, FacePipeline.Config("face_recognition_sface_2021dec.onnx", 2))
    private val white = Color.WHITE
    /**
     * Mean brightness 200/255 scores about 0.784: above the default 0.7, below the 0.9 used in the
     * filter test.
     */
    private val grey = Color.rgb(200, 200, 200)

    /** A filled 32-px square (one detector cell) with its top-left corner at (x, y). */
    private fun square(x: Int, y: Int, color: Int) = intArrayOf(x, y, x + 32, y + 32, color)

    /**
     * Each rect is left, top, right, bottom, colour. PNG keeps pixel values exact; JPEG is chosen
     * only where an EXIF orientation tag is written.
     */
    private fun photo(w: Int, h: Int, vararg rects: IntArray, bg: Int = Color.BLACK,
                      format: CompressFormat = CompressFormat.PNG): File {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(bg)
        for (r in rects) canvas.drawRect(r[0].toFloat(), r[1].toFloat(), r[2].toFloat(), r[3].toFloat(),
            Paint().apply { color = r[4] })
        val file = tmp.newFile()
        file.outputStream().use { bitmap.compress(format, 100, it) }
        return file
    }

    private fun process(uri: String, minScore: Float = 0.7f, minFacePx: Float = 0f, maxFaces: Int = 10) =
        pipeline.process(uri, minScore, minFacePx, maxFaces)

    /** Asserts a box in frame pixels and a unit-length embedding. */
    private fun assertFace(face: Face, w: Int, h: Int, x: Float, y: Float, bw: Float, bh: Float) {
        // Expected fractions are pixels over frame size, e.g. x 128 on a 640-wide frame gives 0.2.
        assertArrayEquals(floatArrayOf(x / w, y / h, bw / w, bh / h), face.box, 1e-3f)
        // The embedding must have L2 norm 1 within 1e-4.
        assertEquals(1.0, sqrt(face.embedding.sumOf { it.toDouble() * it }), 1e-4)
    }

    @Test
    fun processesAPhoto() {
        // White scores 1 and grey 200/255, so faces[0] is the white square.
        val r = process(photo(640, 480, square(128, 96, white), square(384, 256, grey)).path)
        assertEquals("ok", r.status)
        assertEquals(1, r.tier)
        assertEquals(640, r.width)
        assertEquals(480, r.height)
        assertEquals(2, r.faces.size)
        assertEquals(1f, r.faces[0].score, 1e-3f)
        assertFace(r.faces[0], 640, 480, 128f, 96f, 32f, 32f)
        assertEquals(200 / 255f, r.faces[1].score, 1e-3f)
        assertFace(r.faces[1], 640, 480, 384f, 256f, 32f, 32f)
        assertEquals(32f, r.faces[1].sizePx, 1e-3f)
        // Each of the three stages must report a positive time.
        assertFalse(r.decodeMs <= 0 || r.detectMs <= 0 || r.embedMs <= 0)
    }

    @Test
    fun filtersByScoreSizeAndCountBestFirst() {
        // Grey is drawn first, so an order with white first comes from score, not drawing order.
        val path = photo(640, 480, square(384, 256, grey), square(128, 96, white)).path
        // 0.9 drops the grey square (0.784) and keeps white (1.0).
        assertEquals(listOf(1f), process(path, minScore = 0.9f).faces.map { it.score })
        // 33 exceeds the 32-px side, so both faces go.
        assertEquals(0, process(path, minFacePx = 33f).faces.size)
        // A 32-px face passes minFacePx 32, and maxFaces 1 keeps only the best, the white one.
        assertEquals(1f, process(path, minFacePx = 32f, maxFaces = 1).faces.single().score, 1e-3f)
    }

    @Test
    fun clipsBoxesToTheFrame() {
        // The cell at rows 384..416 sticks out of a 410-high frame; 26 of its 32 rows are white.
        val r = process(photo(640, 410, intArrayOf(320, 384, 352, 410, white)).path)
        assertEquals(26 / 32f, r.faces.single().score, 1e-3f)
        assertFace(r.faces.single(), 640, 410, 320f, 384f, 32f, 26f)
    }

    @Test
    fun embeddingsFollowTheSquare() {
        val yellow = Color.rgb(255, 255, 40)
        val a = process(photo(640, 480, square(64, 64, white)).path).faces.single().embedding
        val b = process(photo(640, 480, square(320, 192, white)).path).faces.single().embedding
        val c = process(photo(640, 480, square(64, 64, yellow)).path).faces.single().embedding
        // Two white squares at different places give the same embedding, so position does not
        // affect it; yellow changes it.
        assertArrayEquals(a, b, 1e-5f)
        assertFalse(a.contentEquals(c))
    }

    @Test
    fun readsPathsFileUrisAndContentUris() {
        val file = photo(640, 480, square(128, 96, white))
        val content = Uri.parse("content://photos/1")
        // The supplier lambda opens a fresh FileInputStream on each request for the content URI.
        shadowOf(context.contentResolver).registerInputStreamSupplier(content) { FileInputStream(file) }
        for (uri in listOf(file.path, Uri.fromFile(file).toString(), content.toString())) {
            val r = process(uri)
            assertEquals(uri, "ok", r.status)
            assertFace(r.faces.single(), 640, 480, 128f, 96f, 32f, 32f)
        }
    }

    @Test
    fun bakesInExifOrientation() {
        // The square at (64, 32) of a 640x480 photo, where each orientation puts it upright.
        val expected = mapOf(
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL to intArrayOf(640, 480, 544, 32),
            ExifInterface.ORIENTATION_ROTATE_180 to intArrayOf(640, 480, 544, 416),
            ExifInterface.ORIENTATION_FLIP_VERTICAL to intArrayOf(640, 480, 64, 416),
            ExifInterface.ORIENTATION_TRANSPOSE to intArrayOf(480, 640, 32, 64),
            ExifInterface.ORIENTATION_ROTATE_90 to intArrayOf(480, 640, 416, 64),
            ExifInterface.ORIENTATION_TRANSVERSE to intArrayOf(480, 640, 416, 544),
            ExifInterface.ORIENTATION_ROTATE_270 to intArrayOf(480, 640, 32, 544)
        )
        // Rotations by 90 or 270 degrees and transpose or transverse swap width and height. For
        // example, ROTATE_90 moves the square at (64, 32) to x = 480 − 32 − 32 = 416, y = 64.
        for ((orientation, e) in expected) {
            val file = photo(640, 480, square(64, 32, white), format = CompressFormat.JPEG)
            ExifInterface(file.path).apply {
                setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
                // saveAttributes rewrites the file in place, so process() reads the tagged JPEG.
                saveAttributes()
            }
            val r = process(file.path)
            assertEquals("orientation $orientation", e[0], r.width)
            assertEquals(e[1], r.height)
            assertFace(r.faces.single(), e[0], e[1], e[2].toFloat(), e[3].toFloat(), 32f, 32f)
        }
    }

    @Test
    fun bringsTheLongSideTo1600() {
        // 4000x1000 is scaled by 1600/4000 = 0.4 to 1600x400.
        val r = process(photo(4000, 1000).path)
        assertEquals(1600, r.width)
        assertEquals(400, r.height)
    }

    @Test
    fun tilesFindFacesTooSmallForTheFullFrame() {
        // 1280x960: the full frame halves the 54-px square, too small to fill a cell. Each tile is
        // 768x576, a cell is 38.4 px there, and the square fills one in both bottom tiles, whose
        // overlapping boxes merge into one face.
        val r = process(photo(1280, 960, intArrayOf(536, 612, 590, 666, white)).path)
        assertEquals(2, r.tier)
        assertFace(r.faces.single(), 1280, 960, 537.6f, 614.4f, 38.4f, 38.4f)
    }

    @Test
    fun liftsShadowsOnDarkFramesOnly() {
        // Mean 157 of 255 scores 0.61; lifted to (235, 204, 135) it scores 0.75.
        val r = process(photo(640, 480, square(320, 192, Color.rgb(220, 170, 80))).path)
        // Tier 3 marks the lifted pass. (220 + 170 + 80) / 3 ≈ 157, which scores 157/255 ≈ 0.61,
        // below 0.7, until lifted.
        assertEquals(3, r.tier)
        val e = r.faces.single().embedding
        // The stand-in embedding holds the red plane, then the blue one: lifted, not original, pixels.
        assertEquals(235f / 135f, e[0] / e[64], 0.03f)
        // A uniform 120-grey frame stays at tier 1 and finds nothing.
        val bright = process(photo(640, 480, bg = Color.rgb(120, 120, 120)).path)
        assertEquals(1, bright.tier)
        assertEquals(0, bright.faces.size)
    }

    @Test
    fun failuresGiveError() {
        val text = tmp.newFile().apply { writeText("not a photo") }
        // A missing file, a text file and an https URL must each give error with zero size and no
        // faces.
        for (uri in listOf(File(tmp.root, "missing.png").path, text.path, "https://example.invalid/a.png")) {
            val r = process(uri)
            assertEquals(uri, "error", r.status)
            assertEquals(0, r.width + r.height + r.faces.size)
        }
        // A missing embedding model still lets decoding finish, so width stays 640, but the result
        // is an error with no faces.
        val noEmbedder = FacePipeline(context, FacePipeline.Config("missing.onnx", 1))
            .process(photo(640, 480, square(128, 96, white)).path, 0.7f, 0f, 10)
        assertEquals("error", noEmbedder.status)
        assertEquals(640, noEmbedder.width)
        assertEquals(0, noEmbedder.faces.size)
    }
}
