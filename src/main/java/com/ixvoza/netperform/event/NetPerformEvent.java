package com.ixvoza.netperform.event;

import android.os.Parcel;
import android.os.Parcelable;

import com.tm.tasks.config.NotificationAction;

/**
 * Event handed to the app that can cross process boundaries as a Parcelable. Notification getters
 * hide their stored values unless the type is NOTIFICATION.
 */
public class NetPerformEvent implements Parcelable
{
	private String notificationTickerText;
	private String notificationTitle;
	private String notificationSummary;
	private String eventContent;
	private Type type;
	private boolean notificationToneEnabled;

	private NotificationAction notificationActionDescription;
	private String taskId;

	public NetPerformEvent()
	{
		// empty
	}

	/**
	 * Indicates the type of the event which controls what notification, if any, is displayed
	 */
	public Type getType()
	{
		return type;
	}

	/**
	 * Set the notification type
	 *
	 * @param type for the notification
	 */
	public void setType(Type type)
	{
		this.type = type;
	}

	/**
	 * Text to be placed in the status bar ticker
	 * <p>
	 * For more info see official documentation at: <a href="https://developer.android.com/training/notify-user/build-notification.html#SimpleNotification">https://developer.android.com/training/notify-user/build-notification.html</a>
	 *
	 * @see #getNotificationSummary()
	 * @see #getNotificationTitle()
	 */
	public String getNotificationTickerText()
	{
		// For any other type, including a null type, this returns an empty string whatever was
		// set. A null ticker is only returned when the type is NOTIFICATION.
		return type == Type.NOTIFICATION ? notificationTickerText : "";
	}

	/**
	 * See {@link #getNotificationTickerText()} for details
	 *
	 * @param notificationTickerText The text to display in the ticker
	 */
	public void setNotificationTickerText(String notificationTickerText)
	{
		this.notificationTickerText = notificationTickerText;
	}

	/**
	 * First line of text in the platform notificatoin template
	 * <p>
	 * For more info see official documentation at: <a href="https://developer.android.com/training/notify-user/build-notification.html#SimpleNotification">https://developer.android.com/training/notify-user/build-notification.html</a>
	 *
	 * @see #getNotificationTickerText()
	 * @see #getNotificationSummary()
	 */
	public String getNotificationTitle()
	{
		return type == Type.NOTIFICATION ? notificationTitle : "";
	}

	/**
	 * See {@link #getNotificationTitle()} for details
	 *
	 * @param notificationTitle The first line of text in the platform notification template.
	 */
	public void setNotificationTitle(String notificationTitle)
	{
		this.notificationTitle = notificationTitle;
	}

	/**
	 * Second line of text in the platform notificatoin template
	 * <p>
	 * For more info see official documentation at: <a href="https://developer.android.com/training/notify-user/build-notification.html#SimpleNotification">https://developer.android.com/training/notify-user/build-notification.html</a>
	 *
	 * @see #getNotificationTickerText()
	 * @see #getNotificationTitle()
	 */
	public String getNotificationSummary()
	{
		return type == Type.NOTIFICATION ? notificationSummary : "";
	}

	/**
	 * Sets the second line of text in the platform notificatoin template
	 * <p>
	 * For more info see official documentation at: <a href="https://developer.android.com/training/notify-user/build-notification.html#SimpleNotification">https://developer.android.com/training/notify-user/build-notification.html</a>
	 *
	 * @param notificationSummary The second line of text in the platform notification template.
	 */
	public void setNotificationSummary(String notificationSummary)
	{
		this.notificationSummary = notificationSummary;
	}

	/**
	 * Description of the event's content
	 */
	public String getEventContent()
	{
		return type == Type.NOTIFICATION ? eventContent : "";
	}

	/**
	 * Internal method to set event's description
	 *
	 * @param eventContent Description of the event's content
	 */
	public void setEventContent(String eventContent)
	{
		this.eventContent = eventContent;
	}

	/**
	 * Indicate if a tone should be played when the notification is shown
	 *
	 * @return true or false
	 */
	public boolean isNotificationToneEnabled()
	{
		// Returns false for non-notification types even if the tone flag was set to true.
		return type == Type.NOTIFICATION && notificationToneEnabled;
	}

	/**
	 * Set this value to true to enable tone when the notification is shown.
	 *
	 * @param notificationToneEnabled FALSE or TRUE
	 */
	public void setNotificationToneEnabled(boolean notificationToneEnabled)
	{
		this.notificationToneEnabled = notificationToneEnabled;
	}

	/**
	 * Action description of the notification
	 *
	 * @return Notification action to run when user clicks on a notification
	 */
	public NotificationAction getNotificationActionDescription()
	{
		// Unlike the string getters, this returns null rather than an empty value for other types.
		return type == Type.NOTIFICATION ? notificationActionDescription : null;
	}

	/**
	 * Internal method to set the notification's action description
	 *
	 * @param notificationActionDescription Notification action to run when user clicks on a notification
	 */
	public void setNotificationActionDescription(NotificationAction notificationActionDescription)
	{
		this.notificationActionDescription = notificationActionDescription;
	}

	/**
	 * Indicates identifier for this event
	 *
	 * @return <i>taskId</i> for internal use
	 */
	public String getTaskId()
	{
		// Not gated on the type, so the task id stays visible for questionnaires too.
		return taskId;
	}

	/**
	 * Set tasks ID
	 *
	 * @param taskId for internal use
	 */
	public void setTaskId(String taskId)
	{
		this.taskId = taskId;
	}

	// PARCELABLE METHODS

	public NetPerformEvent(Parcel in)
	{
		// Fields must be read in exactly the order writeToParcel writes them. Reordering either
		// side shifts every later field and corrupts the event.
		notificationTickerText = in.readString();
		notificationTitle = in.readString();
		notificationSummary = in.readString();
		eventContent = in.readString();
		// The enum is written with writeValue, so it is read back with readValue and cast. A null
		// type survives the round trip.
		type = (Type) in.readValue(Type.class.getClassLoader());
		// The boolean travels as one byte, and any non-zero byte reads back as true.
		notificationToneEnabled = in.readByte() != 0;
		notificationActionDescription = in.readParcelable(NotificationAction.class.getClassLoader());
		taskId = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// This order is the wire contract with the Parcel constructor and must stay in step with
		// it.
		dest.writeString(notificationTickerText);
		dest.writeString(notificationTitle);
		dest.writeString(notificationSummary);
		dest.writeString(eventContent);
		dest.writeValue(type);
		dest.writeByte((byte) (notificationToneEnabled ? 1 : 0));
		dest.writeParcelable(notificationActionDescription, flags);
		dest.writeString(taskId);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<NetPerformEvent> CREATOR = new Parcelable.Creator<NetPerformEvent>()
	{
		@Override
		public NetPerformEvent createFromParcel(Parcel in)
		{
			return new NetPerformEvent(in);
		}

		@Override
		public NetPerformEvent[] newArray(int size)
		{
			return new NetPerformEvent[size];
		}
	};

	// PARCELABLE METHODS END

	/**
	 * The type of the notification.
	 */
	public enum Type
	{
		/**
		 * Simple notification with a text content only.
		 */
		NOTIFICATION,
		/**
		 * Questionnaire event
		 */
		QUESTIONNAIRE
	}
}
