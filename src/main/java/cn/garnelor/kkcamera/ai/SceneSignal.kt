/*
 * Holds one classified scene together with its measured exposure, face-brightness ratio,
 * brightness, histogram and tilt values; equality and hashing are redefined so two signals with
 * the same histogram contents count as equal.
 */
package cn.garnelor.kkcamera.ai

/**
 * Scene signal: the classified scene with its brightness, histogram and tilt measurements.
 */
data class SceneSignal(
    val scene: String,
    val evMeasured: Float,
    val faceBrightRatio: Float?,
    val brightness: Float,
    val histogramBins: IntArray,
    val tiltAngleDeg: Float?,
) {
    // IntArray has to be compared and hashed by content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class check also rejects null, because null has no javaClass, so the cast below
        // cannot fail.
        if (javaClass != other?.javaClass) return false

        other as SceneSignal

        if (scene != other.scene) return false
        if (evMeasured != other.evMeasured) return false
        if (faceBrightRatio != other.faceBrightRatio) return false
        if (brightness != other.brightness) return false
        if (!histogramBins.contentEquals(other.histogramBins)) return false
        if (tiltAngleDeg != other.tiltAngleDeg) return false

        return true
    }

    override fun hashCode(): Int {
        var result = scene.hashCode()
        result = result * 31 + evMeasured.hashCode()
        result = result * 31 + (faceBrightRatio?.hashCode() ?: 0)
        result = result * 31 + brightness.hashCode()
        // contentHashCode keeps the hash consistent with contentEquals above, and a null optional
        // field adds 0.
        result = result * 31 + histogramBins.contentHashCode()
        result = result * 31 + (tiltAngleDeg?.hashCode() ?: 0)
        return result
    }
}
