/*
 * Defines the four scene label strings and collects them in ALL in declaration order.
 */
package cn.garnelor.kkcamera.ai

/** Scene type labels. */
object SceneTypes {
    const val FRONTLIT = "顺光"
    const val BACKLIT = "逆光"
    const val LOW_LIGHT = "低光"
    const val NORMAL = "正常"

    val ALL = listOf(FRONTLIT, BACKLIT, LOW_LIGHT, NORMAL)
}
