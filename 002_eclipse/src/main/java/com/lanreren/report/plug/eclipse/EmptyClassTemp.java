/*
 * Empty public class with no members and no behaviour.
 */
package com.lanreren.report.plug.eclipse;

public class EmptyClassTemp {

}
