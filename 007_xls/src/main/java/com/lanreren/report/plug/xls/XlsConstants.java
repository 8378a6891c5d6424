/*
 * Declares one shared string constant, the verification report label.
 */
package com.lanreren.report.plug.xls;

public interface XlsConstants {
    String VERIFICATION_REPORT = "Verification Report";
}
