/*
 * Persists two onboarding flags through a KeyValueStore: the intro version seen and whether the
 * player gave up the shield. On a fresh store, reads fall back to the store's defaults, 0 and
 * false, so the intro shows and the shield is wanted.
 */
package com.dramerel.onboarding

import com.dramerel.kvstore.KeyValueStore

/**
 * 引导流程相关的本地开关。
 *
 * - 开场说明是否已看过：introVersion==0 才需要弹出开场说明。
 * - 护盾放弃：标记以后不再自动开启护盾。
 * - 护盾触发：仅当 totalWins==0 且未放弃护盾时需要开启。
 */
class OnboardingStore(private val kv: KeyValueStore) {
    /**
     * The .v1 suffix is part of the key, so changing it sends every player back to the defaults.
     */
    private val introKey = "haohao.onboarding.intro.v1"
    private val shieldOptOutKey = "haohao.onboarding.shieldOptOut.v1"

    /** 当前引导版本；0=没看过 */
    fun introVersion(): Int = kv.getInt(introKey)

    /** 标记开场说明已看过 */
    fun markIntroShown() {
        kv.putInt(introKey, INTRO_VERSION)
    }

    /** 玩家是否选过放弃护盾（不受总胜场影响） */
    fun shieldOptedOut(): Boolean = kv.getBool(shieldOptOutKey)

    /** 写入“放弃护盾”标记 */
    fun markShieldOptedOut() {
        kv.putBool(shieldOptOutKey, true)
    }

    /**
     * 是否需要自动开启护盾：
     *   只在“首局（totalWins==0）”且“玩家没主动放弃过护盾”时返回 true。
     */
    fun shieldWanted(totalWins: Int): Boolean =
        totalWins == 0 && !shieldOptedOut()

    companion object {
        /** 引导版本 */
        const val INTRO_VERSION = 1
    }
}
