// Stand-in for the platform's saved list filter scheme of a user.
package kd.bos.entity.filter;

import java.io.Serializable;

public class FilterScheme implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String scheme;
    private boolean isDefault;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSchemeName() {
        return name;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
