/*
 * Origins a notification can come from. The constant's name becomes the first part of a
 * NotificationKey's stored key.
 */
package com.fendaTro.OpenMobile.Ui.notifications;

public enum NotificationSource
{


    Builtin,
    iPass,
    Customer,
    Partner,
}
