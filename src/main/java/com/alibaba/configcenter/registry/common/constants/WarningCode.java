/*
 * Enumerates warning categories, each with a short code string. Calling warning on a constant
 * passes that constant and a message to ConfigWarnings for reporting.
 */
package com.alibaba.configcenter.registry.common.constants;

import com.alibaba.configcenter.registry.common.util.ConfigWarnings;

public enum WarningCode {
  NO_RESPONSE("NO-RESPONSE"),
  CLIENT_RE_PUBLISH("clientRePublish"),
  PUBLISH_NON_TEXT("publishNonText"),
  CLIENT_INCONSISTENCY("inconsistency"),
  SYNC_FAILED("syncFailed"),
  MAP_MAKER_ERROR("MapMakerError"),
  PERSIST_ERROR("persistDataError"),
  PERSISTENCY_CONFLICT("PERSISTENCY-CONFLICT"),
  NOTIFY_SUBINFO("notify-subinfo"),
  DIAMOND_PUB_FAIL("diamondPubFailed");
  
  
  private final String code;
  
  WarningCode(String _code) {
    this.code = _code;
  }
  
  public String getCode() {
    return code;
  }
  
  /**
   * Passes this constant as the category, so callers never handle the code string themselves.
   */
  public void warning(String msg) {
    ConfigWarnings.warning(this, msg);
  }
  
  /**
   * Replaces the default name-based toString, so logging a constant shows its code, e.g. "Warning
   * code is syncFailed".
   */
  public String toString() {
    return "Warning code is " + code;
  }
}
