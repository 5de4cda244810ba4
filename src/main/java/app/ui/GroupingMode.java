/*
 * Lists grouping by service, user, group, text and employee.
 */
package app.ui;

/**
 * Grouping mode
 *
 */
public enum GroupingMode {

    BY_SERVICE,
    BY_USER,
    BY_GROUP,
    BY_TEXT,
    BY_EMPLOYEE
    ;
}
