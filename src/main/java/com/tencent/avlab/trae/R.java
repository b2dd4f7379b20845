package com.tencent.avlab.trae;

/**
 * 资源类
 */
public final class R {
  private R() {}

  /**
   * 字符串资源类
   */
  public static final class string {
    /** 应用程序名称 */
    public static final int app_name=0x7f0e0027;
    
    private string() {}
  }
}
