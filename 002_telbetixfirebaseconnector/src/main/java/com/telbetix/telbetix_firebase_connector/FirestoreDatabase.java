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
     * Process-wide client shared by every connector instance; unsynchronized, so concurrent first
     * calls may initialize twice.
     */
    static Firestore _db;

    static Firestore getInstance() {
        return _db;
    }

    static void setInstance(Firestore value) {
         _db = value;
    }

    static boolean Init(String databaseUrl){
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
        // Throws IllegalStateException if a default app already exists in this JVM; unplug deletes
        // it, so a reconnect after unplug can create it again.
        FirebaseApp.initializeApp(options);

        _db = FirestoreClient.getFirestore();

        System.out.println("instance created");

        result = true;
        return result;
    }
}
