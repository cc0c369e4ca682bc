/*
 * Runs when Firebase issues a new instance token, saving it under "notificationToken" and the
 * device's ANDROID_ID under "androidId" in MyPreference.
 */
package com.pelvedor.swiftrydedriver.services;

import android.provider.Settings;
import android.util.Log;

import com.pelvedor.swiftrydedriver.preferences.MyPreference;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class TokenService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        MyPreference myPreference = new MyPreference(this);
        myPreference.saveStringInPrefrence("notificationToken", token);
        myPreference.saveStringInPrefrence("androidId", android_id);
        // The token is also written to the log at error level.
        Log.e("Token", token);
    }


}
