/*
 * Runs the connector against a local gRPC Firestore server from the stubs module, reseeded from
 * messages.json before every test. The credential is passed inline: the JSON text from
 * stubs/credential.json is given to init Base64-encoded under CREDENTIAL_JSON. Init is expected to
 * write the decoded JSON to a file whose path it keeps in credentialJsonPath, and unplug to delete
 * that file. Each test gets a fresh server on a free port, environment overrides that send the
 * Firestore client there, and an inited connector, which is unplugged afterwards. The @Order(1)
 * test runs before all the unannotated ones.
 */
package com.telbetix.telbetix_firebase_connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorConf;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorInput;

import io.grpc.Server;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;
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

    Server server;
    /**
     * The credential JSON as text, read once per test and reused by the tests that call init
     * again.
     */
    String credential;
    FirebaseConnector connector = new FirebaseConnector();

    @BeforeEach
    void start() throws Exception {
        server = FirestoreServer.start(0, "../stubs/messages.json");
        Map<String, String> env = new HashMap<String, String>();
        // FIRESTORE_EMULATOR_HOST makes the Firestore client library call this host instead of
        // Google; the port is the one the server actually bound.
        env.put("FIRESTORE_EMULATOR_HOST", "localhost:" + server.getPort());
        env.put("GOOGLE_CLOUD_PROJECT", "demo");
        FirebaseConnector.setEnv(env);
        // Read relative to the working directory, so the tests expect the module folder as current
        // directory.
        credential = new String(Files.readAllBytes(Paths.get("../stubs/credential.json")), "UTF-8");
        assertTrue(connector.init(null, conf(FirestoreDatabase.DEFAULT_DATABASE_URL, credential)));
    }

    @AfterEach
    void stop() {
        connector.unplug();
        server.shutdownNow();
    }

    static SPIWsCConnectorConf conf(String databaseUrl, String credentialJson) {
        SPIWsCConnectorConf conf = new SPIWsCConnectorConf();
        conf.addData(FirebaseConnector.DATABASE_URL, databaseUrl);
        // The JSON text is Base64-encoded before it goes to init; an empty string encodes to an
        // empty value, which init must refuse.
        conf.addData(FirebaseConnector.CREDENTIAL_JSON, Base64.getEncoder().encodeToString(credentialJson.getBytes()));
        return conf;
    }

    /** Invokes the method on collection messages with the name/value pairs; gives the response row. */
    Map<String, String> invoke(String method, String... input) {
        SPIWsCConnectorInput vInput = new SPIWsCConnectorInput();
        vInput.addData(FirebaseConnector.COLLECTION_NAME, "messages");
        for (int i = 0; i < input.length; i += 2) {
            vInput.addData(input[i], input[i + 1]);
        }
        return connector.invoke(method, vInput).getDataTable().get(0);
    }

    static JSONObject response(Map<String, String> row) {
        assertEquals("0", row.get(FirebaseConnector.RESPONSECODE), row.toString());
        assertEquals("*OK", row.get(FirebaseConnector.STATUS));
        return new JSONObject(row.get(FirebaseConnector.RESPONSERAWTEXT));
    }

    static void assertError(String code, String frame, Map<String, String> row) {
        assertEquals(code, row.get(FirebaseConnector.RESPONSECODE), row.toString());
        assertEquals("*ERROR", row.get(FirebaseConnector.STATUS));
        assertTrue(row.get(FirebaseConnector.ERRORSTACKTRACE).contains(frame), row.toString());
    }

    @Test
    void initWritesTheDecodedCredentialInTheTempFolderForItsOwnerOnly() throws Exception {
        // credentialJsonPath is a package-visible field of the connector, set by init.
        Path file = Paths.get(connector.credentialJsonPath);
        // The file must sit directly in java.io.tmpdir, hold exactly the decoded JSON, and be
        // readable and writable by its owner only.
        assertEquals(Paths.get(System.getProperty("java.io.tmpdir")), file.getParent());
        assertEquals(credential, new String(Files.readAllBytes(file), "UTF-8"));
        // getPosixFilePermissions throws UnsupportedOperationException on file systems without
        // POSIX attributes, so this check needs one.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));

        assertFalse(new FirebaseConnector().init(null, conf("", credential)));
        assertFalse(new FirebaseConnector().init(null, conf(FirestoreDatabase.DEFAULT_DATABASE_URL, "")));
    }

    @Test
    void getDocumentGivesItsFieldsAndNeedsAnId() {
        JSONObject document = response(invoke(FirebaseConnector.GET_DOCUMENT, FirebaseConnector.ID, "Hbk6oo5KG4caEMVbCuzu"))
                .getJSONObject("response");
        assertEquals("ciaoooo3", document.getString("text"));

        // With no ID input at all, the call fails with the not-found code raised in
        // getDocumentReference.
        assertError(FirebaseConnector.RETCODE_ERROR_DOCUMENTREFERENCE_NOT_FOUND, "FirebaseConnector.getDocumentReference",
                invoke(FirebaseConnector.GET_DOCUMENT));
    }

    @Test
    void getAllDocumentsGivesTheCollection() {
        JSONObject documents = response(invoke(FirebaseConnector.GET_ALL_DOCUMENTS)).getJSONObject("response");
        assertEquals(3, documents.length());
        assertEquals("OTHERUSR", documents.getJSONObject("AOTf8t9OuBAuh3650Hyc").getString("user"));
    }

    @Test
    void getDocumentsWithFiltersAppliesEachTest() {
        // Both clauses must hold: date <= 20201108 and user = DEMOUSR keep two documents.
        JSONObject documents = response(invoke(FirebaseConnector.GET_ALL_DOCUMENTS_WITH_FILTERS,
                FirebaseConnector.COLLECTION_FILTERS, "date;<=;20201108|user;=;DEMOUSR")).getJSONObject("response");
        assertEquals(2, documents.length());
        assertFalse(documents.has("AOTf8t9OuBAuh3650Hyc"));

        documents = response(invoke(FirebaseConnector.GET_ALL_DOCUMENTS_WITH_FILTERS,
                FirebaseConnector.COLLECTION_FILTERS, "date;>=;20201108")).getJSONObject("response");
        // The key order of a JSONObject is not fixed, so the keys are sorted before comparing;
        // Stream.toList needs Java 16 or later.
        assertEquals("[AOTf8t9OuBAuh3650Hyc, Hbk6oo5KG4caEMVbCuzu]", documents.keySet().stream().sorted().toList().toString());
    }

    @Test
    void deleteDocumentRemovesIt() {
        response(invoke(FirebaseConnector.DELETE_DOCUMENT, FirebaseConnector.ID, "1nCeZuEyvbKvdHLGTyAG"));
        // The deleted id must be gone from the whole collection.
        assertFalse(response(invoke(FirebaseConnector.GET_ALL_DOCUMENTS)).getJSONObject("response").has("1nCeZuEyvbKvdHLGTyAG"));
    }

    @Test
    void updateDocumentChangesTheGivenFieldsOfAnExistingDocument() {
        // Only date is named, so text must keep its old value.
        response(invoke(FirebaseConnector.UPDATE_DOCUMENT, FirebaseConnector.ID, "Hbk6oo5KG4caEMVbCuzu",
                FirebaseConnector.COLLECTION_PARAMETERS, "date;20201111"));
        JSONObject document = response(invoke(FirebaseConnector.GET_DOCUMENT, FirebaseConnector.ID, "Hbk6oo5KG4caEMVbCuzu"))
                .getJSONObject("response");
        assertEquals("20201111", document.getString("date"));
        assertEquals("ciaoooo3", document.getString("text"));

        // Updating an id that does not exist must fail instead of creating the document.
        assertError(FirebaseConnector.RETCODE_ERROR_UPDATE_FAILED, "FirebaseConnector.updateDocument",
                invoke(FirebaseConnector.UPDATE_DOCUMENT, FirebaseConnector.ID, "missing",
                        FirebaseConnector.COLLECTION_PARAMETERS, "date;20201111"));
    }

    @Test
    void writeDocumentAddsOneUnderANewId() {
        String text = response(invoke(FirebaseConnector.WRITE_DOCUMENT,
                FirebaseConnector.COLLECTION_PARAMETERS, "text;ciaoooo15|user;DEMOUSR")).getString("response");
        // Adding 4 skips "Id: " in the response text, leaving the new document id.
        String id = text.substring(text.indexOf("Id: ") + 4);
        JSONObject document = response(invoke(FirebaseConnector.GET_DOCUMENT, FirebaseConnector.ID, id))
                .getJSONObject("response");
        assertEquals("ciaoooo15", document.getString("text"));
        assertEquals("DEMOUSR", document.getString("user"));
    }

    @Test
    void collectionMethodsAndUnknownMethodsAreRefused() {
        // CREATE_COLLECTION and DELETE_COLLECTION are defined, but they must be refused just like
        // the unknown name GET, with the name echoed in the raw text.
        for (String method : new String[] { FirebaseConnector.CREATE_COLLECTION, FirebaseConnector.DELETE_COLLECTION, "GET" }) {
            Map<String, String> row = invoke(method);
            assertEquals(FirebaseConnector.RETCODE_ERROR_METHOD_NOT_FOUND, row.get(FirebaseConnector.RESPONSECODE));
            assertEquals("Method name: " + method, row.get(FirebaseConnector.RESPONSERAWTEXT));
        }
    }

    // First: Application Default Credentials are kept for the JVM once read successfully
    @Test
    @Order(1)
    void invalidCredentialFailsTheConnection() {
        // Init is given an empty JSON object and its result is not asserted; the failure is
        // expected at the first invoke.
        connector.init(null, conf(FirestoreDatabase.DEFAULT_DATABASE_URL, "{}"));
        Map<String, String> row = invoke(FirebaseConnector.GET_ALL_DOCUMENTS);
        assertEquals(FirebaseConnector.RETCODE_ERROR_CONNECTION, row.get(FirebaseConnector.RESPONSECODE));
        // A failed connection leaves ping false.
        assertFalse(connector.ping());
    }

    @Test
    void unplugDeletesTheCredentialAndAnotherInitConnectsAgain() {
        // Ping is false until the first invoke, so invoke, not init, opens the connection.
        assertFalse(connector.ping());
        response(invoke(FirebaseConnector.GET_ALL_DOCUMENTS));
        assertTrue(connector.ping());
        // FirestoreDatabase.Init with the default URL is expected to report true while the
        // connector is connected.
        assertTrue(FirestoreDatabase.Init(FirestoreDatabase.DEFAULT_DATABASE_URL));
        connector.unplug();
        assertFalse(connector.ping());
        // Unplug must close the connection and delete the credential file that init wrote.
        assertFalse(new File(connector.credentialJsonPath).exists());

        // A second init writes the credential again, and the next invoke reconnects to the same
        // three documents.
        assertTrue(connector.init(null, conf(FirestoreDatabase.DEFAULT_DATABASE_URL, credential)));
        assertEquals(3, response(invoke(FirebaseConnector.GET_ALL_DOCUMENTS)).getJSONObject("response").length());
    }
}
