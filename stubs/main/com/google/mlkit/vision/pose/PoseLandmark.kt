/* Stand-in for ML Kit's PoseLandmark: see PoseDetection.kt. */
package com.google.mlkit.vision.pose

import com.google.mlkit.vision.common.PointF3D

class PoseLandmark(val landmarkType: Int, val position3D: PointF3D, val inFrameLikelihood: Float) {
    companion object {
        const val NOSE = 0
        const val LEFT_EYE = 2
        const val RIGHT_EYE = 5
        const val LEFT_EAR = 7
        const val RIGHT_EAR = 8
        const val LEFT_SHOULDER = 11
        const val RIGHT_SHOULDER = 12
        const val LEFT_HIP = 23
        const val RIGHT_HIP = 24
        const val LEFT_ANKLE = 27
        const val RIGHT_ANKLE = 28
    }
}
