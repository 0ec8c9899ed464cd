package com.dramerel.flowguard

/** 待办通知种类。 */
enum class NoticeKind { REST, PARENT, GENERIC }
