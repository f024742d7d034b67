/*
 * Holds a message that getMessage either localizes and formats on demand or returns unchanged; the
 * caller passes the resource system type used for the lookup.
 */
package kd.hr.homs.common.model;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;

public class CalibratorBean {
    private String resourceId;

    private String message;

    private boolean isLoadKDString = true;

    private Object[] args;

    /**
     * Localized mode: getMessage loads the template by resourceId and fills it with args.
     */
    public CalibratorBean(String resourceId, String message, Object... args) {
        this.resourceId = resourceId;
        this.message = message;
        this.args = args;

    }

    public CalibratorBean(String message) {
        this.message = message;
        this.isLoadKDString = false;
    }

    /**
     * With true, resourceId and args stay null unless setArgs supplies args; with false this
     * behaves like the one-argument constructor.
     */
    public CalibratorBean(String message, boolean isLoadKDString) {
        this.message = message;
        this.isLoadKDString = isLoadKDString;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getMessage(String systemType) {
        if (isLoadKDString) {
            // Locale.ROOT keeps number and date formatting independent of the server's default
            // locale.
            return String.format(Locale.ROOT,
                ResManager.loadKDString(message, resourceId, systemType, new Object[0]), args);
        } else {
            return message;
        }
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }
}
