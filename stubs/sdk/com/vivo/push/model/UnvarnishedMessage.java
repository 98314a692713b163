// Stand-in for the vivo push SDK's UnvarnishedMessage: a pass-through message (the app reads nothing from it).
package com.vivo.push.model;

public class UnvarnishedMessage {
}
