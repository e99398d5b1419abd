package cn.garnelor.kkcamera.ai.pose

/** 单项构图/姿态检查结果。 */
data class PoseCheck(
    val name: String,   // 检查项名称，例如 "头部角度"
    val ok: Boolean,    // 是否满足
    val hint: String,   // 面向用户的一句话提示
)
