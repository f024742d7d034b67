// Stand-in for the platform's language enum: the languages the stand-in knows; zh_CN is current.
package kd.bos.lang;

public enum Lang {
    zh_CN
}
