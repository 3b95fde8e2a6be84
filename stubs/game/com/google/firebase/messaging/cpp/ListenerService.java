package com.google.firebase.messaging.cpp;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Stand-in for the listener service of Firebase's C++ SDK, which is not served as a package and
 * which the game supplies at run time. It adds nothing to FirebaseMessagingService, so messages go
 * no further than its subclass.
 */
public class ListenerService extends FirebaseMessagingService {
}
