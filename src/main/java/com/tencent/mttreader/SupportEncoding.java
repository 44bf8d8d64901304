/*
 * Encoding names that the parser compares case-insensitively to choose its UTF-16 or bytewise
 * scan.
 */
package com.tencent.mttreader;

public interface SupportEncoding {
    static final String UTF8 = "utf-8";
    static final String UTF16BE = "UTF-16BE";
    static final String UTF16LE = "UTF-16LE";
    static final String GBK = "gbk";
    static final String GB18030 = "GB18030";
}
