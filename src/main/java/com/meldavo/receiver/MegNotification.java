package com.meldavo.receiver;

/**
 * One in-app notification waiting in MegDialogManager's queue: what kind it is, its text, where a
 * tap leads and the ids the crouton needs.
 */
public class MegNotification {

	public enum NotificationTYPE {
		MESSAGE, MEETING, PUSH, SESSION
	}

	public NotificationTYPE type;
	public String message;
	public String meglink;
	public String attendeeUuid;
	public String eventUuid;
	public String eventIdentifier;
	public String sessionUuid;
	public String meetingUuid;
	public int meetingStatus;
	public boolean shouldVibrateAndBeep;
}
