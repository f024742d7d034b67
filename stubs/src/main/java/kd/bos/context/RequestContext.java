// Stand-in for the platform's request context: the current user is user 1 in org 100000, language zh_CN.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    public static final long USER_ID = 1L;
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return USER_ID;
    }

    public String getUserId() {
        return String.valueOf(USER_ID);
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }
}
