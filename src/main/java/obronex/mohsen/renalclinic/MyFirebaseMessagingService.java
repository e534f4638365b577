/*
 * Takes the "message" entry from each push message's data and passes it to the one registered
 * listener; messages without that entry, or arriving while no listener is set, are dropped.
 */
package obronex.mohsen.renalclinic;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives push messages and hands their text to the open screen that listens (VirtualVisit).
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public interface MessageListener {
        void onMessageReceived(String message);
    }

    /**
     * Static, so there is only one listener at a time: each setListener call replaces the last,
     * and passing null stops delivery.
     */
    private static MessageListener listener;

    public static void setListener(MessageListener messageListener) {
        listener = messageListener;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        String message = remoteMessage.getData().get("message");
        if (listener != null && message != null) {
            listener.onMessageReceived(message);
        }
    }
}
