/* Stand-in for ML Kit's PoseDetectorOptions: see ../PoseDetection.kt. */
package com.google.mlkit.vision.pose.defaults

/**
 * Unlike ML Kit, SINGLE_IMAGE_MODE is absent here.
 */
class PoseDetectorOptions private constructor(val detectorMode: Int) {
    class Builder {
        private var detectorMode = STREAM_MODE
        fun setDetectorMode(mode: Int) = apply { detectorMode = mode }
        fun build() = PoseDetectorOptions(detectorMode)
    }

    companion object {
        const val STREAM_MODE = 1
    }
}
