// Stand-in for Firebase FirebaseApp: gives the other stand-ins the running application (or the context recorded by initializeApp).
package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;

public class FirebaseApp {
    private static Context context;

    public static void initializeApp(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context context() {
        Context app = ActivityThread.currentApplication();
        return app != null ? app : context;
    }
}
