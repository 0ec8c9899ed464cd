package com.dramerel.flowguard

/** 专注三态：空闲、对局中、结算。 */
enum class FocusPhase { IDLE, IN_GAME, SETTLEMENT }
