package cn.garnelor.kkcamera.ai

/**
 * 决策引擎：把 [SceneSignal] 转成新手可直接操作的 [CaptureAdvice]。
 * 纯规则（无模型），所有建议都写成“白话 + 具体数字”，不堆术语。
 */
object DecisionEngine {

    fun decide(signal: SceneSignal): CaptureAdvice {
        // Matches the SceneTypes labels returned by FrameAnalyzer.classify. Any other value,
        // including NORMAL, gets the neutral 0EV advice.
        return when (signal.scene) {
            SceneTypes.LOW_LIGHT -> CaptureAdvice(
                evBias = 0.3f,
                isoSuggestion = "ISO 拉到 800~1600，再高就噪了，稳住手或找支撑",
                reason = "光线偏暗，补 0.3EV 提亮暗部，宁可稍暗也别让快门掉太多",
            )
            SceneTypes.BACKLIT -> CaptureAdvice(
                evBias = -0.7f,
                isoSuggestion = "ISO 维持 100~200，别急着拉高",
                reason = "逆光场景，建议压 0.7EV 保住高光，人物轮廓会更有层次",
            )
            SceneTypes.FRONTLIT -> CaptureAdvice(
                evBias = 0.0f,
                isoSuggestion = "ISO 100 放心用",
                reason = "顺光打得均匀，面部通透，直出就很好看",
            )
            else -> CaptureAdvice(
                evBias = 0f,
                isoSuggestion = "ISO 100~400 自动即可",
                reason = "光线条件正常，保持 0EV 直出即可",
            )
        }
    }
}
