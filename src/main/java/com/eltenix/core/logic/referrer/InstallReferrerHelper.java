/*
 * Wraps the Play install referrer client. connect starts an asynchronous connection, and its
 * listener sets the shared connected flag on success and then runs the caller's callback.
 * getReferrerParams is meant to run after a successful connection: it fetches the referrer string,
 * URL-decodes it as UTF-8 and returns the map the parser builds from it. disconnect ends the
 * connection and clears the flag. The connected flag is the only state the helper shares with its
 * listener.
 */
package com.eltenix.core.logic.referrer;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.eltenix.core.utils.log.CoreLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class InstallReferrerHelper {
    /**
     * Set only by the listener on OK and cleared on disconnect or when the service disconnects;
     * connect and getReferrerParams both gate on it.
     */
    private boolean connected = false;
    private InstallReferrerClient client;
    private ReferrerParser parser;

    public InstallReferrerHelper(Context context, ReferrerParser parser) {
        client = InstallReferrerClient.newBuilder(context).build();
        this.parser = parser;
    }

    public void disconnect() {
        if (client != null && connected) {
            client.endConnection();
            connected = false;
        }
        // Logs even when no connection was open and nothing was ended.
        CoreLog.d("ElteNix", "Referrer client end connection");
    }

    public void connect(ReferrerCallback job) {
        // When already connected, nothing is started and job is not run.
        if (client != null && !connected) {
            try {
                // The result arrives later through the listener; if startConnection throws, the
                // listener never fires and job is not run.
                client.startConnection(new ReferrerStateListener(job));
            } catch (Exception e) {
                CoreLog.e("ElteNix", e.toString());
            }
        }
    }

    public HashMap getReferrerParams() throws RemoteException {
        HashMap referrerParams = new HashMap();
        // The first false case is picked by connected: connected false gives "not connected" even
        // if client is null, and "not built" is reached only with connected true and client null.
        String error = client != null && connected
                ? null
                : !connected ? "Referrer client is not connected" : "Referrer client was not built";
        if (error == null) {
            // A RemoteException from the referrer service propagates to the caller.
            ReferrerDetails details = client.getInstallReferrer();
            String referrerUrl = details.getInstallReferrer();
            try {
                String decodeUrl = URLDecoder.decode(referrerUrl, "UTF-8");
                HashMap parse = parser.parse(decodeUrl);
                referrerParams.putAll(parse);
            } catch (UnsupportedEncodingException e) {
                error = "Could not decode a parameter into UTF-8";
            }
        }
        if (error != null) {
            CoreLog.e("ElteNix", error);
        }
        // Returns an empty map, never null, when any error was logged.
        return referrerParams;
    }

    private class ReferrerStateListener implements InstallReferrerStateListener {
        private ReferrerCallback job;

        public ReferrerStateListener(ReferrerCallback job) {
            this.job = job;
        }

        @Override
        public void onInstallReferrerSetupFinished(int responseCode) {
            String msg = "Referrer client connection result: ";
            switch (responseCode) {
                case InstallReferrerClient.InstallReferrerResponse.OK:
                    // Connection established
                    connected = true;
                    msg += "connection established";
                    break;
                case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                    // API not available on the current Play Store app
                    msg += "API not available on the current Play Store app";
                    break;
                case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                    // Connection couldn't be established
                    msg += "connection couldn't be established";
                    break;
                default:
                    msg += "unknown response code";
            }
            CoreLog.d("ElteNix", msg);
            // Runs after every setup result, not only OK, so the callback must not assume a
            // connection; getReferrerParams then logs "not connected" and returns an empty map.
            if (job != null) job.execute();
        }

        @Override
        public void onInstallReferrerServiceDisconnected() {
            // Later getReferrerParams calls return an empty map until connect succeeds again.
            connected = false;
        }
    }
}
