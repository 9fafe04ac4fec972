package com.telbetix.telbetix_firebase_connector;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.firestore.Firestore;
import com.google.common.base.Strings;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.cloud.FirestoreClient;

import java.io.IOException;

/**
 * Holds one Firestore client per JVM in a static field, shared by all connectors.
 */
public class FirestoreDatabase {
	public static final String DEFAULT_DATABASE_URL = "https://datastore-demo.example/";

	/**
	 * Null until Init succeeds, and again after unplug clears it.
	 */
	static Firestore _db;

	static Firestore getInstance() {
		return _db;
	}
	
	static void setInstance(Firestore value) {
		_db = value;
	}
	
	/**
	 * Init a connection to the Firebase Firestore database
	 * 
	 * @param databaseUrl the database URL
	 */
	static synchronized boolean Init(String databaseUrl) {
		boolean result = false;

		if (Strings.isNullOrEmpty(databaseUrl)) {
			// A null or empty URL falls back to the default constant.
			databaseUrl = DEFAULT_DATABASE_URL;
		}

		FirebaseOptions options = null;
		try {
				options = FirebaseOptions.builder()
				  .setCredentials(GoogleCredentials.getApplicationDefault())
				  .setDatabaseUrl(databaseUrl)
				  .build();
		} catch (IOException e) {
			e.printStackTrace();
			return result;
		}
		if (options == null) {
			// Invalid Firebase key file
			System.out.println("Firebase authentication key not valid!");
			return result;
		} else {
			System.out.println("Firebase authentication succeded!");
		}
		// A default app left by an earlier Init in this JVM is reused; creating it again would throw
		if (FirebaseApp.getApps().isEmpty()) {
			FirebaseApp.initializeApp(options);
		}

		// The client comes from the default FirebaseApp, including one reused from an earlier
		// Init.
		_db = FirestoreClient.getFirestore();
		// Init success
		System.out.println("instance created");
		result = true;

		return result;
	}
}
