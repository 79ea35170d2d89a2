/*
 * Keeps one set of tracing strings per thread. ThreadLocal.withInitial creates an empty set on a
 * thread's first use, so values set on one thread are never seen by another.
 */
package cn.zalvavik.cystorage.sdk.utils;

/**
 * Tracing values of the current thread, sent as headers with every request.
 */
public class LogContext {

    /**
     * Values stay on the thread until they are set back to null, so a reused pool thread carries
     * them into its next task; FilesApiTest clears them in a finally block.
     */
    private static final ThreadLocal<LogContext> context = ThreadLocal.withInitial(LogContext::new);

    private String uid;
    private String openid;
    private String sessionid;
    private String traceid;
    private String appname;

    public static LogContext getContext() {
        return context.get();
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public String getTraceid() {
        return traceid;
    }

    public void setTraceid(String traceid) {
        this.traceid = traceid;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }
}
