/*
 * Drives FirebaseConnector through the host's init, invoke, ping and unplug calls against a local
 * gRPC Firestore server from the stubs module. The server is reseeded from messages.json before
 * every test, so writes and deletes in one test never reach another. Before each test the server
 * starts on a free port, the connector's environment is replaced so the Firestore client targets
 * that port, and init gets a credential file path. After each test the connector is unplugged and
 * the server stopped. With OrderAnnotation ordering, the @Order(1) test runs before all the
 * unannotated ones.
 */
package com.telbetix.telbetix_firebase_connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorConf;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorInput;

import io.grpc.Server;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.FirestoreServer;

/**
 * The connector as Main joins it, against the Firestore stand-in loaded with stubs/messages.json.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FirebaseConnectorTest {

	/**
	 * Resolved against the working directory, so the tests expect to run from the module folder,
	 * next to the stubs folder.
	 */
	static final String CREDENTIAL = "../stubs/credential.json";

	Server server;
	/**
	 * JUnit builds a new test instance per method by default, so each test starts with its own
	 * connector; the credential test replaces this one with another.
	 */
	FirebaseConnector connector = new FirebaseConnector();

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system pick a free port; getPort below gives the one actually bound.
		this.server = FirestoreServer.start(0, "../stubs/messages.json");
		Map<String, String> env = new HashMap<String, String>();
		// The Firestore client library sends its calls to the host in FIRESTORE_EMULATOR_HOST
		// instead of Google, so this port must match the server just started.
		env.put("FIRESTORE_EMULATOR_HOST", "localhost:" + this.server.getPort());
		env.put("GOOGLE_CLOUD_PROJECT", "demo");
		env.put(FirebaseConnector.GOOGLE_APPLICATION_CREDENTIALS, CREDENTIAL);
		// The map, including the credential path under GOOGLE_APPLICATION_CREDENTIALS, goes to the
		// connector through setEnv before init runs.
		FirebaseConnector.setEnv(env);
		// Init must succeed here, so every test begins with a configured connector that has not
		// yet connected, as the ping test checks.
		assertTrue(this.connector.init(null, conf(FirestoreDatabase.DEFAULT_DATABASE_URL, CREDENTIAL)));
	}

	@AfterEach
	void stop() {
		// Unplug comes first, then the server stops; shutdownNow cancels calls still in progress
		// instead of waiting for them.
		this.connector.unplug();
		this.server.shutdownNow();
	}

	static SPIWsCConnectorConf conf(String databaseUrl, String credentialFile) {
		SPIWsCConnectorConf conf = new SPIWsCConnectorConf();
		conf.addData(FirebaseConnector.DATABASE_URL, databaseUrl);
		conf.addData(FirebaseConnector.CREDENTIAL_FILE, credentialFile);
		return conf;
	}

	/** Invokes the method on collection messages with the name/value pairs; gives the response row. */
	Map<String, String> invoke(String method, String... input) {
		SPIWsCConnectorInput vInput = new SPIWsCConnectorInput();
		vInput.addData(FirebaseConnector.COLLECTION_NAME, "messages");
		// Arguments are read as name then value, so an odd count throws
		// ArrayIndexOutOfBoundsException at input[i + 1]; for example invoke(GET_DOCUMENT, ID,
		// "x") adds COLLECTION_NAME=messages and ID=x.
		for (int i = 0; i < input.length; i += 2) {
			vInput.addData(input[i], input[i + 1]);
		}
		// Only the first row of the data table is returned, so every method used here must answer
		// with at least one row.
		return this.connector.invoke(method, vInput).getDataTable().get(0);
	}

	/**
	 * Success means code "0" and status "*OK"; the raw text is parsed as JSON, and the tests read
	 * the result under its "response" key.
	 */
	static JSONObject response(Map<String, String> row) {
		assertEquals("0", row.get(FirebaseConnector.RESPONSECODE), row.toString());
		assertEquals("*OK", row.get(FirebaseConnector.STATUS));
		return new JSONObject(row.get(FirebaseConnector.RESPONSERAWTEXT));
	}

	/**
	 * Besides code and status, the stack trace text must contain the given frame, such as
	 * FirebaseConnector.getDocumentReference, which pins down where the error was raised.
	 */
	static void assertError(String code, String frame, Map<String, String> row) {
		assertEquals(code, row.get(FirebaseConnector.RESPONSECODE), row.toString());
		assertEquals("*ERROR", row.get(FirebaseConnector.STATUS));
		assertTrue(row.get(FirebaseConnector.ERRORSTACKTRACE).contains(frame), row.toString());
	}

	@Test
	void initNeedsDatabaseUrlAndCredentialFile() {
		// An empty database URL and a credential path made of one space are both refused, so blank
		// values count as missing.
		assertFalse(new FirebaseConnector().init(null, conf("", CREDENTIAL)));
		assertFalse(new FirebaseConnector().init(null, conf(FirestoreDatabase.DEFAULT_DATABASE_URL, " ")));
	}

	@Test
	void getDocumentGivesItsFieldsAndNeedsAnId() {
		JSONObject document = response(invoke(FirebaseConnector.GET_DOCUMENT, FirebaseConnector.ID, "1nCeZuEyvbKvdHLGTyAG"))
				.getJSONObject("response");
		assertEquals("ciao", document.getString("text"));
		assertEquals("DEMOUSR", document.getString("user"));

		// An empty id must fail with the not-found code, raised in getDocumentReference.
		assertError(FirebaseConnector.RETCODE_ERROR_DOCUMENTREFERENCE_NOT_FOUND, "FirebaseConnector.getDocumentReference",
				invoke(FirebaseConnector.GET_DOCUMENT, FirebaseConnector.ID, ""));
	}

	@Test
	void getAllDocumentsGivesTheCollection() {
		JSONObject documents = response(invoke(FirebaseConnector.GET_ALL_DOCUMENTS)).getJSONObject("response");
		assertEquals(3, documents.length());
		assertEquals("ciaoooo6", documents.getJSONObject("AOTf8t9OuBAuh3650Hyc").getString("text"));
	}

	@Test
	void getDocumentsWithFiltersAppliesEachTest() {
		// Filters are "field;test;value" clauses joined by "|", and a document must pass every
		// clause: here date >= 20201108 and user = DEMOUSR leave a single document.
		JSONObject documents = response(invoke(FirebaseConnector.GET_ALL_DOCUMENTS_WITH_FILTERS,
				FirebaseConnector.COLLECTION_FILTERS, "date;>=;20201108|user;=;DEMOUSR")).getJSONObject("response");
		assertEquals("[Hbk6oo5KG4caEMVbCuzu]", documents.keySet().toString());

		documents = response(invoke(FirebaseConnector.GET_ALL_DOCUMENTS_WITH_FILTERS,
				FirebaseConnector.COLLECTION_FILTERS, "date;<=;20201108")).getJSONObject("response");
		assertEquals(2, documents.length());
		assertFalse(documents.has("AOTf8t9OuBAuh3650Hyc"));

		// "<" is not one of the accepted tests, so the call fails with
		// RETCODE_ERROR_INVALID_FILTER; no stack trace frame is checked for it.
		Map<String, String> row = invoke(FirebaseConnector.GET_ALL_DOCUMENTS_WITH_FILTERS,
				FirebaseConnector.COLLECTION_FILTERS, "date;<;20201108");
		assertEquals(FirebaseConnector.RETCODE_ERROR_INVALID_FILTER, row.get(FirebaseConnector.RESPONSECODE));
		assertEquals("*ERROR", row.get(FirebaseConnector.STATUS));
	}

	@Test
	void deleteDocumentRemovesIt() {
		response(invoke(FirebaseConnector.DELETE_DOCUMENT, FirebaseConnector.ID, "Hbk6oo5KG4caEMVbCuzu"));
		// Reading a deleted id still succeeds, with an empty response object rather than an error.
		assertTrue(response(invoke(FirebaseConnector.GET_DOCUMENT, FirebaseConnector.ID, "Hbk6oo5KG4caEMVbCuzu"))
				.getJSONObject("response").isEmpty());
	}

	@Test
	void updateDocumentChangesTheGivenFieldsOfAnExistingDocument() {
		// Parameters are "field;value" pairs joined by "|"; fields not named, such as date, keep
		// their old values.
		response(invoke(FirebaseConnector.UPDATE_DOCUMENT, FirebaseConnector.ID, "AOTf8t9OuBAuh3650Hyc",
				FirebaseConnector.COLLECTION_PARAMETERS, "text;ciaoooo7|user;DEMOUSR"));
		JSONObject document = response(invoke(FirebaseConnector.GET_DOCUMENT, FirebaseConnector.ID, "AOTf8t9OuBAuh3650Hyc"))
				.getJSONObject("response");
		assertEquals("ciaoooo7", document.getString("text"));
		assertEquals("DEMOUSR", document.getString("user"));
		assertEquals("20201110", document.getString("date"));

		// Updating an id that does not exist must fail, so update never creates a document.
		assertError(FirebaseConnector.RETCODE_ERROR_UPDATE_FAILED, "FirebaseConnector.updateDocument",
				invoke(FirebaseConnector.UPDATE_DOCUMENT, FirebaseConnector.ID, "missing",
						FirebaseConnector.COLLECTION_PARAMETERS, "text;x"));
	}

	@Test
	void writeDocumentAddsOneUnderANewId() {
		String text = response(invoke(FirebaseConnector.WRITE_DOCUMENT,
				FirebaseConnector.COLLECTION_PARAMETERS, "date;20201215|text;ciaoooo15")).getString("response");
		// The response text ends with "Id: " and the new id; adding 4 skips those four characters.
		String id = text.substring(text.indexOf("Id: ") + 4);
		JSONObject document = response(invoke(FirebaseConnector.GET_DOCUMENT, FirebaseConnector.ID, id))
				.getJSONObject("response");
		assertEquals("ciaoooo15", document.getString("text"));
		assertEquals("20201215", document.getString("date"));
	}

	@Test
	void unknownMethodIsRefused() {
		Map<String, String> row = invoke("GET_EVERYTHING");
		assertEquals(FirebaseConnector.RETCODE_ERROR_METHOD_NOT_FOUND, row.get(FirebaseConnector.RESPONSECODE));
		// The raw text of a refused call echoes the method name after "Method name: ".
		assertEquals("Method name: GET_EVERYTHING", row.get(FirebaseConnector.RESPONSERAWTEXT));
	}

	// First: Application Default Credentials are kept for the JVM once read successfully
	@Test
	@Order(1)
	void unreadableCredentialFileFailsTheConnection() {
		// A fresh connector with a credential path that does not exist; its init result is not
		// asserted, because the failure is expected at the first invoke.
		this.connector = new FirebaseConnector();
		this.connector.init(null, conf(FirestoreDatabase.DEFAULT_DATABASE_URL, "no-such-credential.json"));
		Map<String, String> row = invoke(FirebaseConnector.GET_ALL_DOCUMENTS);
		assertEquals(FirebaseConnector.RETCODE_ERROR_CONNECTION, row.get(FirebaseConnector.RESPONSECODE));
		// After the failed connection, ping must report false.
		assertFalse(this.connector.ping());
	}

	@Test
	void pingAndUnplugFollowTheConnectionAndAnotherInitConnectsAgain() {
		// Ping is false right after init and true only after the first invoke, so invoke, not
		// init, opens the connection.
		assertFalse(this.connector.ping());
		response(invoke(FirebaseConnector.GET_ALL_DOCUMENTS));
		assertTrue(this.connector.ping());
		this.connector.unplug();
		assertFalse(this.connector.ping());

		// Init after unplug must succeed and connect again, reading all three seeded documents.
		assertTrue(this.connector.init(null, conf(FirestoreDatabase.DEFAULT_DATABASE_URL, CREDENTIAL)));
		assertEquals(3, response(invoke(FirebaseConnector.GET_ALL_DOCUMENTS)).getJSONObject("response").length());
	}

	@Test
	void mainRunsTheNamedOperation() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Main prints to System.out, so the stream is swapped to capture its output and restored
		// in finally even if main throws.
		System.setOut(new PrintStream(printed));
		try {
			Main.main(new String[] { "getAllDocumentsWithFilters" });
		} finally {
			System.setOut(out);
		}
		// The printed Response line must start with the JSON of one seeded document and leave out
		// another, so the method Main runs must filter the collection.
		assertTrue(printed.toString().contains("Response: {\"1nCeZuEyvbKvdHLGTyAG\":{"), printed.toString());
		assertFalse(printed.toString().contains("Hbk6oo5KG4caEMVbCuzu"));
	}
}
