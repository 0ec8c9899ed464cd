/*
 * Keeps guardian consent in the key-value store as a granted flag plus the policy version it was
 * given for. Both values are read on every check. Consent holds only when the flag is set and the
 * stored version is at least PrivacyPolicy.VERSION.
 */
package com.dramerel.privacy

import com.dramerel.kvstore.KeyValueStore

/**
 * 监护人同意闸门 —— 基于 KeyValueStore 同步判定。
 *
 * 已同意版本低于当前隐私政策版本时需要重新同意。
 */
class GuardianConsentGate(private val kv: KeyValueStore) {

  private companion object {
    const val KEY_GRANTED = "privacy.consent.granted"
    const val KEY_VERSION = "privacy.consent.version"
  }

  fun isGranted(): Boolean =
    kv.getBool(KEY_GRANTED, false) && kv.getInt(KEY_VERSION, 0) >= PrivacyPolicy.VERSION

  /**
   * True only for consent given to an older version, e.g. stored version 0 against VERSION 1;
   * revoke clears the flag, so this is false afterwards.
   */
  val needsReconfirm: Boolean get() = kv.getBool(KEY_GRANTED, false) && !isGranted()

  fun grant() {
    kv.putBool(KEY_GRANTED, true)
    kv.putInt(KEY_VERSION, PrivacyPolicy.VERSION)
  }

  /** 撤回同意 */
  fun revoke() {
    kv.putBool(KEY_GRANTED, false)
    kv.putInt(KEY_VERSION, 0)
  }
}
