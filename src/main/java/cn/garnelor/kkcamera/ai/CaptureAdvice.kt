package cn.garnelor.kkcamera.ai

/**
 * AI 拍摄建议输出：新手可直接操作的曝光/ISO 建议文字。
 *
 * 这是给新手的“具体操作”而不是抽象术语：例如“ISO 拉到 1600，再高就噪了”、
 * “补 0.3EV 提亮暗部”。
 */
data class CaptureAdvice(
    /** 推荐 EV 偏移量（单位 EV） */
    val evBias: Float,
    /** ISO 建议的文字描述，如 "ISO 100~400 自动即可" */
    val isoSuggestion: String,
    /** 建议理由，用于鼓励/引导文字 */
    val reason: String,
)
