package com.tencent.avlab.trae;

/**
 * 自动生成的构建配置类
 * 包含构建信息和配置参数
 */
public final class BuildConfig {
  @Deprecated
  public static final String APPLICATION_ID = "com.tencent.avlab.trae";
  
  // 构建类型，可为'debug'或'release'
  public static final String BUILD_TYPE = "debug";
  
  // 构建变体
  public static final String FLAVOR = "";
  
  // 版本代码
  public static final int VERSION_CODE = -1;
  
  // 版本名称
  public static final String VERSION_NAME = "";

  // 当前库的包名
  public static final String LIBRARY_PACKAGE_NAME = "com.tencent.avlab.trae";
  
  // 是否为调试构建
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
