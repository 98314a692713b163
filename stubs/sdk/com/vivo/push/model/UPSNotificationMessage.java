// Stand-in for the vivo push SDK's UPSNotificationMessage: a notification message (the app reads nothing from it).
package com.vivo.push.model;

public class UPSNotificationMessage {
}
