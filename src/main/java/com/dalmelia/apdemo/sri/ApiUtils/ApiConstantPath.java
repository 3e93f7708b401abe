/*
 * Holds the sync server host and the two endpoint URLs built from it; the URLs are concatenated
 * once at class load, so later changes to HOST_URL don't reach them.
 */
package com.dalmelia.apdemo.sri.ApiUtils;

public class ApiConstantPath {

    public static String HOST_URL = "sync.example";

    //----------------http----------------

    /**
     * 资源域名地址--为绝对地址--http开头
     */
    private static String baseUrl = "http://" + HOST_URL + ":81/";
    /**
     * 静态媒体文件同步 json对比地址
     */
    public static String stmContrastUrl = baseUrl + "api/v1/stm/file/sync/version";
    /**
     * 静态媒体文件同步 json获取地址
     */
    public static String stmUpdateUrl = baseUrl + "api/v1/stm/file/sync/json";
}
