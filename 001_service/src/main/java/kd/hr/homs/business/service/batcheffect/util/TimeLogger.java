/*
 * Logs elapsed milliseconds at info level: start sets the base time, each check logs the time
 * since the previous check or start, and end logs the total since start. start must come first,
 * because both fields are zero until then and the costs would count from the epoch.
 */
package kd.hr.homs.business.service.batcheffect.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 时间统计辅助类
 */
public class TimeLogger {
    
    private static final Log LOGGER = LogFactory.getLog(TimeLogger.class);
    
    private long start;
    private long last;
    
    private TimeLogger(){}
    
    public static TimeLogger create() {
        return new TimeLogger();
    }
    
    public void start() {
        LOGGER.info("TimeCounter_start");
        start = System.currentTimeMillis();
        last = start;
    }
    
    public void check(String message) {
        long curLast = System.currentTimeMillis();
        LOGGER.info(message + this.getCostMessage(curLast - last));
        last = curLast;
    }
    
    public void end() {
        LOGGER.info("TimeCounter_end" + this.getCostMessage(System.currentTimeMillis() - start));
    }
    
    private static String getCostMessage(long cost) {
        return String.format(" cost: %sms", cost);
    }
}
