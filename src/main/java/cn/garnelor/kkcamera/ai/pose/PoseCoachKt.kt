@file:JvmName("PoseCoachKt")

package cn.garnelor.kkcamera.ai.pose

import com.google.mlkit.vision.pose.PoseLandmark

/** 关键点视为可见的最小置信度。 */
internal const val MIN_CONFIDENCE = 0.5f

/** 关键点 3D 位置的 x。 */
internal val PoseLandmark.x: Float get() = position3D.x

/** 关键点 3D 位置的 y。 */
internal val PoseLandmark.y: Float get() = position3D.y
