package expo.modules.screviafaces

/** What [FacePipeline.process] returns for one photo; times are in ms. */
class PhotoResult(
    val width: Int,
    val height: Int,
    val faces: List<Face>,
    val decodeMs: Double,
    val detectMs: Double,
    val embedMs: Double,
    val status: String,
    val tier: Int
)

/** An accepted face: box as x, y, width, height fractions of the frame; sizePx is its smaller side. */
class Face(val box: FloatArray, val score: Float, val sizePx: Float, val embedding: FloatArray)

/** A detection in frame pixels, with five landmarks as x, y pairs. */
class Det(val x: Float, val y: Float, val w: Float, val h: Float, val score: Float, val lm: FloatArray)
