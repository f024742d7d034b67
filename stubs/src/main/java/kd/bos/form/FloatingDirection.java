// Stand-in for the platform's positions of a floating form.
package kd.bos.form;

public enum FloatingDirection {
    BottomRight, RightCenter, Center
}
