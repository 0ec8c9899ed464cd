/*
 * Holds the privacy policy as constants plus an ordered list of titled sections. VERSION is the
 * number GuardianConsentGate compares with the stored consent version, so raising it makes earlier
 * consent need reconfirming. Section bodies are raw strings passed through trimIndent to strip
 * their shared indentation. Two of the bodies interpolate the contact and effective-date
 * constants, so editing those constants changes the displayed text.
 */
package com.dramerel.privacy

/**
 * 隐私政策正文与版本号 —— 正文有实质变更时递增版本，已同意版本较低则再次征求监护人同意。
 */
object PrivacyPolicy {
  /** 版本；正文每次改都要递增 */
  const val VERSION = 1

  /** 经营主体 */
  const val OPERATOR = "示例运营方"

  /** 联系邮箱 */
  const val CONTACT_EMAIL = "support@mail.example"

  /** 生效日期 */
  const val EFFECTIVE_DATE = "2026年8月30日"

  /**
   * Each entry pairs a numbered heading with its body, and the headings run from one to five in
   * list order.
   */
  val sections: List<PrivacyPolicySection> = listOf(
    PrivacyPolicySection(
      "一、我们处理的信息",
      """
        昊昊大师坚持“最小必要”原则：
        · 本地存储：孩子的学习进度、星星、连续学习天数、对局等级、题目档位、声音偏好，全部仅保存在本机，不上传、不备份。
        · 网络传输：与 AI 对弈时，为计算 AI 应手，当前棋盘局面（棋盘大小、双方落子序列）会以加密方式（HTTPS）发送至我们的服务器（board-engine.example），用于即时计算后即刻丢弃，不存储、不用于任何其他目的。
      """.trimIndent()
    ),
    PrivacyPolicySection(
      "二、我们不收集的信息",
      """
        本应用不注册账号、不设置密码、不嵌入任何第三方统计或广告 SDK、不读取设备标识（如 IMEI/Android ID/OAID）、不获取通讯录/相册/定位/麦克风等任何敏感权限。棋盘数据不含任何可识别孩子身份的信息。
      """.trimIndent()
    ),
    PrivacyPolicySection(
      "三、儿童个人信息保护",
      """
        本应用面向 5-12 岁儿童。依据《儿童个人信息网络保护规定》，我们不为儿童建立个人信息档案，不收集儿童个人信息。如监护人发现任何意外收集情形，或希望删除、更正相关信息，可通过邮件联系：${CONTACT_EMAIL}，我们将在 15 个工作日内答复并处理。
      """.trimIndent()
    ),
    PrivacyPolicySection(
      "四、监护人权利",
      """
        监护人可以随时：
        · 在「我的」页面查看学习成果（全部为本机数据）；
        · 通过卸载应用彻底清除本机全部数据；
        · 通过上述邮箱咨询、投诉或行使删除权。
        卸载应用后，本机数据随系统卸载流程一并清除。
      """.trimIndent()
    ),
    PrivacyPolicySection(
      "五、政策更新",
      """
        本政策如有实质变更，我们将提升版本号并在应用启动时再次征求监护人同意。当前版本自 $EFFECTIVE_DATE 起生效。
      """.trimIndent()
    ),
  )
}
