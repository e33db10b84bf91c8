package com.velritor.mpv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velritor.mpv.prod";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final String APP_NAME = "MPV";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.0.2.8";
  public static final int BUILD_NUMBER = 24;
  public static final boolean DatabaseEncryption = true;
  public static final String NoMoMasterURL = "https://sync-server.example/server/";
  public static final boolean WebServiceEncryption = false;
}
