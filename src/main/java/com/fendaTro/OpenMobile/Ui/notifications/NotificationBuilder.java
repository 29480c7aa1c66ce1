/*
 * Collects everything needed to show one notification. The key and display type are fixed at
 * construction; buttons, checkboxes, messages, title, icon, priority, timeout and intents are then
 * set through chained calls. The package-private getters are the read side: list getters return
 * copies, and getPriority fills in a default. Once setStore supplies a ResourceStore,
 * attachStoreToParts makes every text part load its content from that store, so setStore must be
 * called first.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Built-up description of one notification; the add and set methods return this so calls can be
 * chained, and the list getters hand out copies.
 */
public class NotificationBuilder {

    /**
     * These three lists stay null until their first add, which copyList and attachStoreToParts
     * both allow for.
     */
    private List<Response2> buttons;
    private List<CheckBoxItem> checkBoxes;
    private NotificationKey notificationId;
    private PendingIntent contentIntent;
    private MessageSeverity icon;
    private ResourceStore store;
    private List<ContentItem> messages;
    private NotificationPriority priority;
    private NotificationType displayType;
    /**
     * Defaults to GeneralNotification and is null only if setNotificationCategory(null) is called.
     */
    private NotificationCategory notificationCategory = NotificationCategory.GeneralNotification;
    /**
     * Zero unless setTimeout is called; here it is only stored and returned.
     */
    private int timeout;
    private boolean cancelable;
    /**
     * Zero until set; here it is only stored and returned.
     */
    private int statusBarNotificationId;
    private LabelMessage title;


    @SuppressWarnings({"WeakerAccess", "unused"})
    public int getStatusBarNotificationId() {
        return statusBarNotificationId;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public NotificationBuilder setStatusBarNotificationId(int statusBarNotificationId) {
        this.statusBarNotificationId = statusBarNotificationId;
        return this;
    }

    /**
     * Returns a new list every time, empty when the source was never created, so callers never see
     * null or change the request's own lists.
     */
    private <T> List<T> copyList(List<T> source) {
        List<T> result = new ArrayList<>();
        if (source != null) {
            result.addAll(source);
        }
        return result;
    }

    /**
     * Private and called only by the constructor, so the key and display type cannot change once
     * the builder exists.
     */
    private NotificationBuilder setNotificationId(NotificationKey id) {
        notificationId = id;
        return this;
    }

    private NotificationBuilder setDisplayType(NotificationType type) {
        displayType = type;
        return this;
    }


    /**
     * A new request is cancelable until setCancelable(false) is called.
     */
    public NotificationBuilder(NotificationKey id, NotificationType type) {
        setNotificationId(id);
        setDisplayType(type);
        cancelable = true;
    }


    public NotificationBuilder addButton(Response2 button) {
        if (buttons == null) {
            buttons = new ArrayList<>();
        }
        buttons.add(button);
        return this;
    }


    public NotificationBuilder addCheckBox(CheckBoxItem checkBoxItem) {
        if (checkBoxes == null) {
            checkBoxes = new ArrayList<>();
        }
        checkBoxes.add(checkBoxItem);

        return this;
    }


    public NotificationBuilder addMessage(ContentItem messageItem) {
        if (messages == null) {
            // Messages keep the order they were added in, which is the order they appear in the
            // config file.
            messages = new LinkedList<>();
        }
        messages.add(messageItem);

        return this;
    }

    List<Response2> getButtons() {
        return copyList(buttons);
    }

    List<CheckBoxItem> getCheckBoxes() {
        return copyList(checkBoxes);
    }

    public NotificationCategory getNotificationCategory() {
        return notificationCategory;
    }

    PendingIntent getContentIntent() {
        return contentIntent;
    }

    NotificationKey getNotificationId() {
        return notificationId;
    }

    List<ContentItem> getMessages() {
        return copyList(messages);
    }

    MessageSeverity getIcon() {
        return icon;
    }

    /**
     * An unset priority is stored as Normal on first read, so later reads agree with this one.
     */
    NotificationPriority getPriority() {
        if (priority == null) {
            priority = NotificationPriority.Normal;
        }
        return priority;
    }

    int getTimeout() {
        return timeout;
    }

    /**
     * Null when no title was set.
     */
    String getTitleText() {
        return (title != null) ? title.getText() : null;
    }

    NotificationType getDisplayType() {
        return displayType;
    }

    boolean isCancelable() {
        return cancelable;
    }

    /**
     * Does nothing until setStore has been called; after that every button, checkbox, message and
     * the title loads its text from that store.
     */
    void attachStoreToParts() {

        if (null == store) {
            return;
        }

        // Parts load in this order: buttons, checkboxes, messages, then the title.
        final List<BaseMessage> allParts = new ArrayList<>();
        if (buttons != null) {
            allParts.addAll(buttons);
        }
        if (checkBoxes != null) {
            allParts.addAll(checkBoxes);
        }
        if (messages != null) {
            allParts.addAll(messages);
        }

        if (title != null) {
            allParts.add(title);
        }

        @SuppressWarnings("UnnecessaryLocalVariable") final List<BaseMessage> children = allParts;
        for (BaseMessage child : children) {
            child.loadContent(store);
        }

    }

    /**
     * Only stores the reference. Nothing is loaded until attachStoreToParts runs, and a later
     * setStore affects only later attach calls.
     */
    NotificationBuilder setStore(ResourceStore store) {
        this.store = store;
        return this;
    }


    public NotificationBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }


    public NotificationBuilder setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
        return this;
    }

    public NotificationBuilder setIcon(MessageSeverity icon) {
        this.icon = icon;
        return this;
    }

    public NotificationBuilder setNotificationCategory(NotificationCategory notificationCategory) {
        this.notificationCategory = notificationCategory;
        return this;
    }


    /**
     * Passing null restores the default, because the next getPriority reads it as Normal.
     */
    public NotificationBuilder setPriority(NotificationPriority priority) {
        this.priority = priority;
        return this;
    }


    public NotificationBuilder setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }


    public NotificationBuilder setTitle(LabelMessage title) {
        this.title = title;
        return this;
    }


}
