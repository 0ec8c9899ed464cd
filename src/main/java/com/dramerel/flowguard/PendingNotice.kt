/*
 * Each instance gets a fresh random id by default, so two notices with identical content are not
 * equal as data classes.
 */
package com.dramerel.flowguard

import java.util.UUID

/** 待办通知：由闸门收纳。 */
data class PendingNotice(
    val id: String = UUID.randomUUID().toString(),
    val kind: NoticeKind,
    val icon: String,
    val title: String,
    val message: String,
) {
    companion object {
        /** 建一条休息提醒。 */
        fun rest(minutes: Int) = PendingNotice(
            kind = NoticeKind.REST, icon = "leaf.fill",
            title = "休息一下眼睛",
            message = "你已经专注地下棋 ${minutes} 分钟啦，去看看窗外的绿树，回来接着战斗！",
        )
    }
}
