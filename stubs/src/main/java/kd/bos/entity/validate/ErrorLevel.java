// Stand-in for the platform's error levels of operation messages.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
