/*
 * Groups the three DO status toggle values in one nested enum.
 */
package com.ixnenor.wh;

public class ConstantUtil {
    public enum STATUS_TOGGLE {
        NEW_DO, PROCESSING_DO, DONE_DO
    }

}
