/*
 * Holds the settings for the first guided game: hint and intro text, idle delays before an
 * automatic hint, how long a hint shows and how many appear per game, plus the 5x5 board,
 * one-capture win goal and AI level.
 */
package com.dramerel.onboarding

import com.dramerel.playai.AiLevel

/**
 * 首战引导 — 文案、节奏、AI 档位。
 */
object FirstGamePlan {
    /** 提示框文字。 */
    const val HINT_TEXT_PREFIX = "✨ 小棋灵支招：试试下在"
    /**
     * HINT_SPOKEN_PREFIX below repeats the text prefix without its leading emoji.
     */
    const val HINT_SUFFIX = "！"

    /** 提示框口播文本。 */
    const val HINT_SPOKEN_PREFIX = "小棋灵支招：试试下在"

    /** 第一手停顿多久后自动支招。 */
    const val FIRST_HAND_IDLE_MS: Long = 9000

    /** 后续手停顿多久后自动支招。 */
    const val NEXT_HAND_IDLE_MS: Long = 6000

    /** 支招显示时长。 */
    const val HINT_SHOW_MS: Long = 8000

    /** 每盘最多自动提示次数。 */
    const val MAX_AUTO_HINTS: Int = 3

    /** 引导首战的 AI 档位。 */
    val level: AiLevel = AiLevel.LITTLE_HELPER

    /** 引导棋盘边长。 */
    const val BOARD_SIZE: Int = 5

    /** 吃掉 1 颗白棋即赢。 */
    const val CAPTURE_GOAL: Int = 1

    /** 开场说明三句。 */
    val introLines: List<String> = listOf(
        "欢迎来到昊昊大师！这里教你下围棋。",
        "你是黑棋，先吃掉一颗白棋，就赢啦！",
        "不会下也没关系，小棋灵会悄悄帮你。",
    )

    /**
     * Button labels for the intro screen: start the first game or skip the guide.
     */
    const val INTRO_START_LABEL = "开始第一盘棋！"
    const val INTRO_SKIP_LABEL = "跳过引导"

    /** 第一盘输后的再试按钮文案。 */
    const val RETRY_LABEL = "再试一次！"

    /** 第一盘失败后的打气台词。 */
    const val RETRY_LOSE_LINE = "差一点点！再试一次，你一定能吃到白棋！"

    /** 护盾模式一进局说的开场台词。 */
    const val SHIELD_OPENING_LINE = "第一盘棋开始！你是黑棋，先吃掉一颗白棋就赢。大胆下吧！"
}
