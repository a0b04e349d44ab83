/*
 * Lists the compatibility levels, each with a lowercase code, and maps codes back to constants
 * through a table filled once when the class loads.
 */
package com.github.solsadex.rxkafka.schemaregistry.client;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CompatibilityValue {

  NONE("none"),
  BACKWARD("backward"),
  BACKWARD_TRANSITIVE("backward_transitive"),
  FORWARD("forward"),
  FORWARD_TRANSITIVE("forward_transitive"),
  FULL("full"),
  FULL_TRANSITIVE("full_transitive");

  private String code;
  private static final Map<String, CompatibilityValue> lookUp = new HashMap<>();

  CompatibilityValue(String code) {
    this.code = code;
  }

  static {
    // Runs after every constant exists, since enum constants are initialized before the later
    // static members.
    for (CompatibilityValue compatibility : EnumSet.allOf(CompatibilityValue.class)) {
      lookUp.put(compatibility.getCode(), compatibility);
    }
  }

  public String getCode() {
    if (null != this.code) {
      return this.code;
    }

    return "none";
  }

  public CompatibilityValue getType(String code) {
    // Unknown or null codes fall back to NONE; matching is case-sensitive, so "full" gives FULL
    // but "FULL" gives NONE.
    if (lookUp.containsKey(code)) {
      return lookUp.get(code);
    }

    return CompatibilityValue.NONE;
  }
}
