// Stand-in for the platform's HTML control: its content.
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public String getConent() {
        return content;
    }

    public void setConent(String content) {
        this.content = content;
    }
}
