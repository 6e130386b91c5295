/*
 * Reads the channel id, trimmed, from the installed APK's zip comment. It falls back to
 * defaultChannel when the comment is missing or blank, or when the APK cannot be opened.
 */
package com.torsavo.pass.common;

import android.content.Context;

import java.util.zip.ZipFile;

/**
 * 渠道读取：渠道号写在安装包（apk）的 zip 注释里
 */
public class MYPacker {

    /**
     * 获取渠道号
     * @param context 上下文
     * @param defaultChannel 安装包中没有渠道号时使用的默认渠道
     */
    public static String getChannel(Context context, String defaultChannel) {
        // try-with-resources closes the zip file even on the early return.
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            String comment = apk.getComment();
            if (comment != null && !comment.trim().isEmpty()) {
                return comment.trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultChannel;
    }
}
