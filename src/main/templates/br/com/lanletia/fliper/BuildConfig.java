package br.com.lanletia.fliper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.lanletia.fliper.lab";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1007;
  public static final String VERSION_NAME = "0.9.2-lab-b7";
  public static final String FLIPER_CLOUD_BASE = "${fliper.cloud.base}";
  public static final String FLIPER_PAIR_BASE = "${fliper.pair.base}";
  public static final String FLIPER_PRIVATE_HOSTS = "${fliper.private.hosts}";
}
