/*
 * Maps each backend environment to a host name and fixes the active environment at PRODUCTION.
 * getHost lets the hoot.host system property override the host of any constant.
 */
package com.eldevan.genesis.app.api;

/**
 * Enum encompassing backend environment hosts.
 */
public enum HootEnvironment {
  DEVELOPMENT("192.168.1.25"),
  STAGING("stage.backend.example"),
  STAGING_CRASHREPORTS("stage.backend.example"),
  PRODUCTION("api.backend.example");

  private static final HootEnvironment FORCE_ENVIRONMENT = null;
  private static final HootEnvironment environment = HootEnvironment.PRODUCTION;

  private final String host;

  private HootEnvironment(final String host) {
    this.host = host;
  }

  /** @return The host to use for this environment. */
  public String getHost() {
    // When hoot.host is set, its value is returned for every constant; otherwise the host given to
    // the constructor is returned.
    return System.getProperty("hoot.host", host);
  }

  public static HootEnvironment getEnvironment() {
    return environment;
  }

  public static boolean crashlyticsEnabled() {
    // True for PRODUCTION or STAGING_CRASHREPORTS, so with environment fixed at PRODUCTION it
    // returns true.
    return PRODUCTION.equals(environment) || STAGING_CRASHREPORTS.equals(environment);
  }

}
