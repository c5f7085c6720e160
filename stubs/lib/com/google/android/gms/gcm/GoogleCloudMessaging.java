// Stand-in for Google Play services' GCM client: the scope name a registration token is asked for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
