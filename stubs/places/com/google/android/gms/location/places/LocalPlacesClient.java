// Part of the stand-in for the legacy Places API (com.google.android.gms.location.places), which no registry
// reachable here serves: the client that GoogleApiClient builds for Places.GEO_DATA_API. The place list is
// local, so there is no service to bind: connecting succeeds on the client's looper, and it needs neither
// Google Play services nor a signed-in account.
package com.google.android.gms.location.places;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/**
 * connect binds nothing. It sets connecting and posts the success report and onConnected to the
 * looper that the builder was given, so both callbacks run later on that thread. A disconnect
 * before the post runs clears the flag, and the posted task then does nothing.
 */
final class LocalPlacesClient implements Api.Client {

    static final Api.ClientKey<LocalPlacesClient> KEY = new Api.ClientKey<>();

    static final Api.AbstractClientBuilder<LocalPlacesClient, Api.ApiOptions.NoOptions> BUILDER =
            new Api.AbstractClientBuilder<LocalPlacesClient, Api.ApiOptions.NoOptions>() {
                @Override
                public LocalPlacesClient buildClient(Context context, Looper looper, ClientSettings settings,
                                                     Api.ApiOptions.NoOptions options,
                                                     GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                                     GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new LocalPlacesClient(context, looper, connectionCallbacks);
                }
            };

    private final Context context;
    private final Handler handler;
    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    private volatile boolean connecting;
    private volatile boolean connected;

    private LocalPlacesClient(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
        this.context = context;
        this.handler = new Handler(looper);
        this.connectionCallbacks = connectionCallbacks;
    }

    @Override
    public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress) {
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return; // disconnected meanwhile
                }
                connecting = false;
                connected = true;
                progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                connectionCallbacks.onConnected(null);
            }
        });
    }

    @Override
    public void disconnect() {
        connecting = false;
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    @Override
    public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
    }

    @Override
    public boolean requiresSignIn() {
        return false;
    }

    @Override
    public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
        // Sign-out is reported as complete at once, on the caller's thread.
        callbacks.onSignOutComplete();
    }

    @Override
    public boolean requiresAccount() {
        return false;
    }

    @Override
    public boolean requiresGooglePlayServices() {
        return false;
    }

    @Override
    public boolean providesSignIn() {
        return false;
    }

    @Override
    public Intent getSignInIntent() {
        return null;
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.append(prefix).append("LocalPlacesClient connected=").println(connected);
    }

    @Override
    public IBinder getServiceBrokerBinder() {
        return null;
    }

    @Override
    public Feature[] getRequiredFeatures() {
        return new Feature[0];
    }

    @Override
    public String getEndpointPackageName() {
        return context.getPackageName();
    }

    @Override
    public int getMinApkVersion() {
        return 0;
    }

    @Override
    public Feature[] getAvailableFeatures() {
        return new Feature[0];
    }
}
