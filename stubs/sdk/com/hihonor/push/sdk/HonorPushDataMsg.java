// Stand-in for the Honor push SDK's HonorPushDataMsg: a data message (the app reads nothing from it).
package com.hihonor.push.sdk;

public class HonorPushDataMsg {
}
