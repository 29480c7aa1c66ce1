/*
 * Turns a notification configuration XML document into NotificationBuilder objects and version
 * info, and reports all of it through a ConfigCallback supplied by the caller. The base class
 * calls processXml once per parser event. Start tags are matched against fixed element paths, in
 * this order: the config header, then each Notification's id and priority, then one display
 * element (Toast, Statusbar, Dialog, Agreement or DoNotAskAgain) that creates the builder, then
 * that element's Label, Button and Checkbox children. State for the notification being read is
 * kept in fields between events, so elements must arrive nested in that order. End tags flush that
 * state: a finished Notification is added, or removed by id if it had no display element, and the
 * closing NotificationConfig reports id, delimiter and version.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

import app.profile.XmlParserBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NotificationConfigParser extends XmlParserBase {

    /**
     * Receives the parser's results. The create methods let the caller decide how plain string ids
     * become keys, so the parser never builds NotificationKey or MessageKey itself.
     */
    public interface ConfigCallback {
        void addNotification(NotificationBuilder notification);

        void removeNotification(NotificationKey id);

        void setVersionInfo(String fileName, String delimiter, String version);

        NotificationKey createNotificationId(String id);
        MessageKey createStringId(String id);
    }

    /**
     * Each path lists element names from the root down and is passed to isCurrentPath to choose
     * the handler for a tag. Label, Button and Checkbox are recognised only under the display
     * elements named in their paths.
     */
    private final String[] configPath = new String[]{"NotificationConfig"};
    private final String[] notificationPath = new String[]{"NotificationConfig", "Notifications", "Notification"};
    private final String[] toastPath = new String[]{"NotificationConfig", "Notifications", "Notification", "Toast"};
    private final String[] dialogPath = new String[]{"NotificationConfig", "Notifications", "Notification", "Dialog"};
    private final String[] agreementPath = new String[]{"NotificationConfig", "Notifications", "Notification", "Agreement"};
    private final String[] doNotAskAgainPath = new String[]{"NotificationConfig", "Notifications", "Notification", "DoNotAskAgain"};
    private final String[] statusBarPath = new String[]{"NotificationConfig", "Notifications", "Notification", "Statusbar"};
    private final String[] dialogLabelPath = new String[]{"NotificationConfig", "Notifications", "Notification", "Dialog", "Label"};
    private final String[] dialogButtonPath = new String[]{"NotificationConfig", "Notifications", "Notification", "Dialog", "Button"};
    private final String[] agreementLabelPath = new String[]{"NotificationConfig", "Notifications", "Notification", "Agreement", "Label"};
    private final String[] agreementButtonPath = new String[]{"NotificationConfig", "Notifications", "Notification", "Agreement", "Button"};
    private final String[] doNotAskLabelPath = new String[]{"NotificationConfig", "Notifications", "Notification", "DoNotAskAgain", "Label"};
    private final String[] doNotAskButtonPath = new String[]{"NotificationConfig", "Notifications", "Notification", "DoNotAskAgain", "Button"};
    private final String[] doNotAskCheckboxPath = new String[]{"NotificationConfig", "Notifications", "Notification", "DoNotAskAgain", "Checkbox"};


    ConfigCallback callback;

    /**
     * Captured at the Notification start tag and used later by the display element and by the
     * Notification end tag, so it must be read before any child creates a builder.
     */
    private String currentNotificationId = null;
    private String configId;
    private String configVersion;
    private String delimiter;

    /**
     * Copied into each builder from the enclosing Notification element. It is never cleared, but
     * every Notification start tag overwrites it.
     */
    private NotificationPriority currentPriority = null;
    /**
     * Non-null only between a display element's start tag and the Notification end tag. Whether it
     * is set at that end tag decides between add and remove.
     */
    private NotificationBuilder currentNotification = null;


    public NotificationConfigParser(ConfigCallback callback) {
        this.callback = callback;
    }


    /**
     * Used for Dialog, Agreement and DoNotAskAgain. The title is optional and skipped when titleid
     * is absent. A missing Icon falls back to MessageSeverity.None, while an Icon that is not an
     * enum constant name makes valueOf throw IllegalArgumentException.
     */
    private void applyCommonAttributes(XmlPullParser parser) {
        currentNotification.setPriority(currentPriority);
        String text = parser.getAttributeValue(null, "titleid");
        if (null != text) {
            currentNotification.setTitle(new LabelMessage(callback.createStringId(text)));
        }
        String iconStr = parser.getAttributeValue(null, "Icon");
        if (null == iconStr) {
            iconStr = MessageSeverity.None.toString();
        }
        currentNotification.setIcon(MessageSeverity.valueOf(iconStr));
    }

    /**
     * A missing priority defaults to Normal, so <Notification id="x"> yields Normal. A missing id
     * stays null and is still passed to createNotificationId later.
     */
    private void readNotificationHeader(XmlPullParser parser) {
        currentNotificationId = parser.getAttributeValue(null, "id");

        String priorityStr = parser.getAttributeValue(null, "priority");
        if (null == priorityStr) {
            priorityStr = NotificationPriority.Normal.toString();
        }
        currentPriority = NotificationPriority.valueOf(priorityStr);

    }

    /**
     * Enum.valueOf throws NullPointerException for a missing type or onClickAction and
     * IllegalArgumentException for an unknown name. Relies on an enclosing display element having
     * set currentNotification.
     */
    private void readButton(XmlPullParser parser) {
        String type = parser.getAttributeValue(null, "type");
        String messageId = parser.getAttributeValue(null, "textid");
        String onClickAction = parser.getAttributeValue(null, "onClickAction");

        Response2 newButton = new Response2(Response2.ResponseType.valueOf(type),
                callback.createStringId(messageId),
                Response2.ResponseAction.valueOf(onClickAction));

        currentNotification.addButton(newButton);
    }

    private void readCheckBox(XmlPullParser parser) {
        String messageId = parser.getAttributeValue(null, "textid");

        CheckBoxItem theItem = new CheckBoxItem(callback.createStringId(messageId));
        currentNotification.addCheckBox(theItem);
    }

    /**
     * Each Label adds one more content message, so several Labels give several messages in
     * document order.
     */
    private void readMessage(XmlPullParser parser) {
        String messageId = parser.getAttributeValue(null, "textid");

        ContentItem theItem = new ContentItem(callback.createStringId(messageId));

        currentNotification.addMessage(theItem);
    }

    /**
     * Used for Statusbar elements. Unlike applyCommonAttributes it always sets a title, and it
     * takes the body message straight from the element's textid instead of from Label children.
     */
    private void readDialog(XmlPullParser parser) {
        currentNotification.setPriority(currentPriority);

        String title = parser.getAttributeValue(null, "titleid");
        currentNotification.setTitle(new LabelMessage(callback.createStringId(title)));

        String value = parser.getAttributeValue(null, "textid");
        currentNotification.addMessage(new ContentItem(callback.createStringId(value)));
    }

    /**
     * Integer.parseInt throws NumberFormatException when timeout is missing or not a decimal
     * integer; timeout="3000" gives 3000.
     */
    private void readToast(XmlPullParser parser) {
        currentNotification.setPriority(currentPriority);

        String value = parser.getAttributeValue(null, "textid");
        currentNotification.addMessage(new ContentItem(callback.createStringId(value)));

        String timeoutStr = parser.getAttributeValue(null, "timeout");

        currentNotification.setTimeout(Integer.parseInt(timeoutStr));
    }

    /**
     * The values stay in fields until the NotificationConfig end tag reports them; a missing
     * attribute is reported as null.
     */
    private void readConfigHeader(XmlPullParser parser) {

        configId = parser.getAttributeValue(null, "id");
        delimiter = parser.getAttributeValue(null, "delimiter");
        configVersion = parser.getAttributeValue(null, "version");

    }

    /**
     * Priority is left alone because the next Notification start tag always replaces it.
     */
    private void resetCurrentNotification() {
        currentNotification = null;
        currentNotificationId = null;
    }

    private void resetConfigInfo() {
        configId = null;
        delimiter = null;
        configVersion = null;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
        // Only START_TAG and END_TAG events do anything. Branches are tested in order and at most
        // one handler runs per tag.
        switch (parser.getEventType()) {


            case XmlPullParser.START_TAG:

                if (isCurrentPath((configPath))) {
                    readConfigHeader(parser);
                } else if (isCurrentPath((notificationPath))) {
                    readNotificationHeader(parser);
                } else if (isCurrentPath((toastPath))) {
                    // A new builder replaces any earlier one from the same Notification, so if two
                    // display elements appear, only the last is kept.
                    currentNotification = new NotificationBuilder(callback.createNotificationId(currentNotificationId), NotificationType.Toast);
                    readToast(parser);
                } else if (isCurrentPath((statusBarPath))) {
                    currentNotification = new NotificationBuilder(callback.createNotificationId(currentNotificationId), NotificationType.StatusBarNotification);
                    readDialog(parser);
                } else if (isCurrentPath((dialogPath))) {
                    currentNotification = new NotificationBuilder(callback.createNotificationId(currentNotificationId), NotificationType.Dialog);
                    applyCommonAttributes(parser);
                } else if (isCurrentPath((agreementPath))) {
                    currentNotification = new NotificationBuilder(callback.createNotificationId(currentNotificationId), NotificationType.AgreementDialog);
                    applyCommonAttributes(parser);
                } else if (isCurrentPath(doNotAskAgainPath)) {
                    currentNotification = new NotificationBuilder(callback.createNotificationId(currentNotificationId), NotificationType.DialogWithDonotAskAgain);
                    applyCommonAttributes(parser);
                } else if (isCurrentPath((dialogButtonPath))
                        || isCurrentPath((agreementButtonPath))
                        || isCurrentPath((doNotAskButtonPath))) {
                    readButton(parser);
                } else if (isCurrentPath((doNotAskCheckboxPath))) {
                    readCheckBox(parser);
                } else if (isCurrentPath((dialogLabelPath))
                        || isCurrentPath((agreementLabelPath))
                        || isCurrentPath((doNotAskLabelPath))) {

                    readMessage(parser);
                }

                break;

            // Closing tags are where accumulated state is handed to the callback and then cleared.
            case XmlPullParser.END_TAG:
                if (isCurrentPath(configPath)) {
                    callback.setVersionInfo(configId, delimiter, configVersion);
                    resetConfigInfo();
                } else if (isCurrentPath(notificationPath)) {
                    // With no display element inside the Notification, currentNotification is
                    // still null here, which tells the caller to drop any previously loaded
                    // notification with this id.
                    if (currentNotification != null) {
                        callback.addNotification(currentNotification);
                        resetCurrentNotification();
                    } else {
                        // currentNotificationId is not cleared on this path; the next Notification
                        // start tag overwrites it.
                        callback.removeNotification(callback.createNotificationId(currentNotificationId));
                    }
                }
                break;

        }

        return true;
    }

}
