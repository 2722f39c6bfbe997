/*
 * Keeps a list of observers, each a target object, the name of a public method on it and the
 * notification ID it waits for. A post wraps the info in a Notification and calls each matching
 * method by reflection. One shared instance serves the process. Registering, removing and matching
 * lock on that instance, while the calls run on the posting thread with no lock held.
 */
package com.telbelor;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivers notifications to observers by calling the public method each observer named when it
 * registered; the method takes the Notification.
 */
public class NotificationCenter {

    private static final String TAG = "NotificationCenter";

    public enum NotificationID {
        NotificationBillingInitSucceeded,
        NotificationBillingInitFailed
    }

    public static class Notification {
        private final Object info;

        Notification(Object info) {
            this.info = info;
        }

        public Object getInfo() {
            return info;
        }
    }

    private static class Observer {
        final Object target;
        final String methodName;
        final NotificationID id;

        Observer(Object target, String methodName, NotificationID id) {
            this.target = target;
            this.methodName = methodName;
            this.id = id;
        }
    }

    /**
     * Created lazily by sharedInstance, which is synchronized on the class so two first callers
     * cannot make two centers.
     */
    private static NotificationCenter _instance = null;
    private final List<Observer> observers = new ArrayList<Observer>();

    public static synchronized NotificationCenter sharedInstance() {
        if (_instance == null) {
            _instance = new NotificationCenter();
        }
        return _instance;
    }

    /**
     * The object argument is accepted for the callers' form; every caller passes null.
     */
    public synchronized void addObserver(Object observer, String methodName, NotificationID id, Object object) {
        // Duplicates are kept, so a target registered twice for one ID is called twice per post.
        observers.add(new Observer(observer, methodName, id));
    }

    public synchronized void removeObserver(Class<?> observerClass) {
        // Walks backwards so a removal does not shift the entries still to be checked; isInstance
        // also matches subclasses of the given class.
        for (int i = observers.size() - 1; i >= 0; i--) {
            if (observerClass.isInstance(observers.get(i).target)) {
                observers.remove(i);
            }
        }
    }

    public void postNotification(NotificationID id, Object info) {
        List<Observer> receivers = new ArrayList<Observer>();
        // Matches are copied under the lock and called after it, so an observer may add or remove
        // observers while it is being notified.
        synchronized (this) {
            for (Observer observer : observers) {
                if (observer.id == id) {
                    receivers.add(observer);
                }
            }
        }
        Notification notification = new Notification(info);
        for (Observer observer : receivers) {
            try {
                // getMethod finds only a public method taking exactly a Notification. A missing
                // method, or an exception the method throws, is logged and the remaining receivers
                // are still called.
                Method method = observer.target.getClass().getMethod(observer.methodName, Notification.class);
                method.invoke(observer.target, notification);
            } catch (Exception e) {
                Log.e(TAG, "postNotification " + id + " -> " + observer.methodName + ": " + e);
            }
        }
    }
}
