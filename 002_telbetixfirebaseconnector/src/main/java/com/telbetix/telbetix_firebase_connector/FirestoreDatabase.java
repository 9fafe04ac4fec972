package com.telbetix.telbetix_firebase_connector;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.firestore.Firestore;
import com.google.common.base.Strings;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.cloud.FirestoreClient;

import java.io.IOException;

/**
 * This class is used to manage the Firestore singleton.
 */
public class FirestoreDatabase {

    public static final String DEFAULT_DATABASE_URL = "https://connector-db.example/";

    /**
     * Process-wide client shared by every connector instance; concurrent first calls run Init one
     * after the other, and the later one reuses the default app.
     */
    static Firestore _db;

    static Firestore getInstance() {
        return _db;
    }

    static void setInstance(Firestore value) {
         _db = value;
    }

    static synchronized boolean Init(String databaseUrl){
        boolean result = false;

        // An empty URL falls back to the default instead of failing. The connector's init already
        // rejects an empty URL.
        if (Strings.isNullOrEmpty(databaseUrl)) {
            databaseUrl = DEFAULT_DATABASE_URL;
        }

        FirebaseOptions options = null;
        try {
            // getApplicationDefault reads the credential file located by the environment variable,
            // which must be set first.
            options = FirebaseOptions.builder().setCredentials(GoogleCredentials.getApplicationDefault())
            .setDatabaseUrl(databaseUrl)
            .build();
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }

        if (options == null) {
            System.out.println("Firebase authentication key not valid!");
            return result;
        }
        System.out.println("Firebase authentication succeded!");
        // A default app left in this JVM by an earlier Init is reused, as creating it again would
        // throw IllegalStateException; unplug deletes it, so a reconnect after unplug creates it.
        if (FirebaseApp.getApps().isEmpty()) {
            FirebaseApp.initializeApp(options);
        }

        _db = FirestoreClient.getFirestore();

        System.out.println("instance created");

        result = true;
        return result;
    }
}
