/*
 * Runs the pipeline on each photo listed in a system property and prints one summary line per
 * photo (status, size, tier, stage timings, face count), then one line per accepted face. The
 * thresholds are read once before the loop, so every photo is filtered with the same minScore,
 * minFacePx and maxFaces.
 */
package expo.modules.screviafaces

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The library's example: does the caller's part under Robolectric. Builds the pipeline from the
 * application context and prints what it finds in each photo (paths or file:// URIs) given as
 * -Dphotos=a.jpg,b.png; -DminScore, -DminFacePx and -DmaxFaces may change the defaults.
 * Not run by a plain `mvn test`: see the README.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val pipeline = FacePipeline(RuntimeEnvironment.getApplication(),
            FacePipeline.Config("face_recognition_sface_2021dec.onnx", 2))
        // A malformed value makes toFloat or toInt throw NumberFormatException, so the test fails
        // before any photo is read.
        val minScore = System.getProperty("minScore", "0.7").toFloat()
        val minFacePx = System.getProperty("minFacePx", "0").toFloat()
        val maxFaces = System.getProperty("maxFaces", "10").toInt()
        // An empty or missing -Dphotos splits to one blank string, which the filter drops, so the
        // test then prints nothing and passes.
        for (photo in System.getProperty("photos", "").split(',').filter { it.isNotBlank() }) {
            val r = pipeline.process(photo, minScore, minFacePx, maxFaces)
            println("$photo: ${r.status} ${r.width}x${r.height} tier ${r.tier}, " +
                "decode %.1f ms, detect %.1f ms, embed %.1f ms, %d faces"
                    .format(r.decodeMs, r.detectMs, r.embedMs, r.faces.size))
            for (f in r.faces) {
                // Only the first four embedding values are printed.
                println("  box ${f.box.joinToString { "%.3f".format(it) }}, score %.3f, %.0f px, embedding %s ..."
                    .format(f.score, f.sizePx, f.embedding.take(4).joinToString { "%.4f".format(it) }))
            }
        }
    }
}
