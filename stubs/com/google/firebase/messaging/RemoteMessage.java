// Stand-in for Firebase RemoteMessage: the parameter type of onMessageReceived (the app reads nothing from it).
package com.google.firebase.messaging;

public class RemoteMessage {
}
