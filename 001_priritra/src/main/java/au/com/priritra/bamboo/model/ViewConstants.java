/*
 * String keys naming the action-button variants used by views; each value is its constant's name
 * in camelCase, and callers compile in copies of these values.
 */
package au.com.priritra.bamboo.model;

/**
 * Constants used in the views
 */
public class ViewConstants {
	public static final String ACTION_BUTTON_NO_COPY = "actionButtonNoCopy";
	public static final String ACTION_BUTTON_VIEW_ONLY = "actionButtonViewOnly";
	public static final String ACTION_BUTTON = "actionButton";
	public static final String ACTION_BUTTON_MY_ALERT_BUTTON = "actionButtonMyAlertButton";
	public static final String ACTION_BUTTON_TOUCH_BASE_ANALYSIS = "actionButtonTouchBaseAnalysis";
	public static final String ACTION_BUTTON_PLAN_LIST = "actionButtonPlanList";
}
