/*
 * Stand-in for ML Kit's pose-detection library, which no reachable registry serves and whose model
 * can't be had. No detector runs: the detector reports the pose that a run has put in front of the
 * camera ([subject]), and an empty pose when none is given.
 */
package com.google.mlkit.vision.pose

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions

object PoseDetection {
    /** The landmarks of the person in front of the camera, set by the run. */
    @Volatile @JvmStatic var subject: List<PoseLandmark> = emptyList()

    @JvmStatic fun getClient(options: PoseDetectorOptions): PoseDetector = PoseDetector(options)
}

class PoseDetector internal constructor(private val options: PoseDetectorOptions) {
    fun process(image: InputImage): Task<Pose> = Tasks.forResult(Pose(PoseDetection.subject))

    /** No model is loaded here, so there is nothing to release. */
    fun close() {}
}

class Pose(val allPoseLandmarks: List<PoseLandmark>) {
    fun getPoseLandmark(landmarkType: Int): PoseLandmark? =
        allPoseLandmarks.firstOrNull { it.landmarkType == landmarkType }
}
