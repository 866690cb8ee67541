package com.example.vpn.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.vpn.android.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String API_BASE_URL = "${api.base.url}";
  public static final String SERVICE_API_ADDRESS = "${service.api.address}";
  public static final String SERVICE_API_ENROLLMENT_HOST = "${service.api.enrollment.host}";
  public static final int SERVICE_API_ENROLLMENT_PORT = ${service.api.enrollment.port};
  public static final String BOOTSTRAP_PUBLIC_KEY = "EXC4VEVLywsesPXmzDPNzgGYwo381uOVskah5AADJkE=";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0.2";
}
