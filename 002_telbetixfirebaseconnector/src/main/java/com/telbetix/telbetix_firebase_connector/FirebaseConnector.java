package com.telbetix.telbetix_firebase_connector;

import Telbetix.smeui.wscspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorConf;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorInput;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorResponse;
import Telbetix.smeui.wscspi.interaction.SPIWsCConnectorAdapter;

import com.google.api.core.ApiFuture;
import com.google.cloud.firestore.CollectionReference;
import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.DocumentSnapshot;
import com.google.cloud.firestore.Firestore;
import com.google.cloud.firestore.Query;
import com.google.cloud.firestore.QueryDocumentSnapshot;
import com.google.cloud.firestore.QuerySnapshot;
import com.google.cloud.firestore.WriteResult;
import com.google.common.base.Strings;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class is used to work with a Firebase database.
 */
public class FirebaseConnector extends SPIWsCConnectorAdapter {

    /**
     * The Sez object using this connector
     */
    protected SezInterface mySez;
    /**
     * Shared mutable result state: every operation resets these at the start of invoke and helpers
     * overwrite them, so concurrent invoke calls on one instance would mix results.
     */
    String resCode = RETCODEOK, resText = "", resStackTrace = "";
    String databaseUrl = "", credentialJsonPath = "";
    /**
     * All the field name necessary to the configuration and use of this class
     */
    public static final String DATABASE_URL = "DATABASE_URL";
    public static final String CREDENTIAL_FILE = "CREDENTIAL_FILE";
    public static final String CREDENTIAL_JSON = "CREDENTIAL_JSON";
    public static final String ID = "ID";
    public static final String COLLECTION_NAME = "COLLECTION_NAME";
    public static final String COLLECTION_FILTERS = "COLLECTION_FILTERS";
    public static final String COLLECTION_PARAMETERS = "COLLECTION_PARAMETERS";
    public static final String GOOGLE_APPLICATION_CREDENTIALS = "GOOGLE_APPLICATION_CREDENTIALS";
    public static final String FILE_JSON_NAME = "firebase-privatekey.json";
    /**
     * Operations
     */
    public static final String GET_DOCUMENT = "GET_DOCUMENT";
    public static final String GET_ALL_DOCUMENTS = "GET_ALL_DOCS";
    public static final String GET_ALL_DOCUMENTS_WITH_FILTERS = "GET_DOC_FILTERS";
    public static final String DELETE_DOCUMENT = "DELETE_DOCUMENT";
    public static final String UPDATE_DOCUMENT = "UPDATE_DOCUMENT";
    public static final String WRITE_DOCUMENT = "WRITE_DOCUMENT";
    public static final String CREATE_COLLECTION = "CREATE_COLLECT";
    public static final String DELETE_COLLECTION = "DELETE_COLLECT";
    /**
     * Error codes
     */
    public static final String RETCODEOK = "0";
    public static final String RETCODE_ERROR_COLLECTION_NOT_FOUND = "40";
    public static final String RETCODE_ERROR_DOCUMENTREFERENCE_NOT_FOUND = "41";
    public static final String RETCODE_ERROR_DOCUMENT_NOT_FOUND = "42";
    public static final String RETCODE_ERROR_INVALID_FILTER = "43";
    public static final String RETCODE_ERROR_DELETE_FAILED = "44";
    public static final String RETCODE_ERROR_INVALID_PARAMETER = "45";
    public static final String RETCODE_ERROR_UPDATE_FAILED = "46";
    public static final String RETCODE_ERROR_WRITE_FAILED = "47";
    public static final String RETCODE_ERROR_METHOD_NOT_FOUND = "50";
    public static final String RETCODE_ERROR_CONNECTION = "60";

    /**
     * Datatable field names
     */
    public static final String RESPONSECODE = "ResponseCode";
    public static final String STATUS = "Status";
    public static final String RESPONSERAWTEXT = "ResponseRawText";
    public static final String ERRORSTACKTRACE = "ErrorStackTrace";

    public FirebaseConnector() {
    }

    /**
     * Method to initialize the attributes of the FirebaseConnector class.
     * In particular this method writes the decoded credentials to a temporary file used later to connect to firebase.
     * @param aSez a reference to the Sez object that is calling the method.
     * @param aConfiguration a reference to Sez' configuration.
     * @return {@code true} if the init was successfully, {@code false} otherwise.
     */
    @Override
    public boolean init(SezInterface aSez, SPIWsCConnectorConf aConfiguration) {

        mySez = aSez;

        if (aConfiguration.getData(DATABASE_URL) != null
                && aConfiguration.getData(DATABASE_URL).trim().length() > 0) {
            databaseUrl = aConfiguration.getData(DATABASE_URL);
        }

        if (databaseUrl == null || databaseUrl.length() <= 0) {
            log("Invalid parameter DATABASE_URL");
            return false;
        }

        String credentialJson = "";
        if (aConfiguration.getData(CREDENTIAL_JSON) != null
                && aConfiguration.getData(CREDENTIAL_JSON).trim().length() > 0) {
            credentialJson = aConfiguration.getData(CREDENTIAL_JSON);
        }

        if (credentialJson == null || credentialJson.length() <= 0) {
            log("Invalid parameter CREDENTIAL_JSON");
            return false;
        }

        byte[] decodedBytes;
        try {
            decodedBytes = Base64.getDecoder().decode(credentialJson);
        } catch (IllegalArgumentException e) {
            log("Invalid parameter CREDENTIAL_JSON");
            return false;
        }
        // Decodes with the platform default charset, so non-ASCII content in the credential JSON
        // depends on the JVM's encoding.
        String decodedString = new String(decodedBytes);
        log("Parameter CREDENTIAL_JSON received");

        File jsonFile = new File(credentialJsonPath);

        try {
            FileWriter fw;
            // The file of an earlier init is removed first.
            if (jsonFile.exists()) {
                jsonFile.delete();
            }
            // createTempFile makes a new file under a random name in java.io.tmpdir that, on POSIX
            // systems, only its owner can read and write.
            credentialJsonPath = Files.createTempFile(null, FILE_JSON_NAME).toString();
            jsonFile = new File(credentialJsonPath);
            fw = new FileWriter(jsonFile);
            fw.write(decodedString);
            fw.flush();
            fw.close();
            log("file " + credentialJsonPath + " written");
        } catch (IOException e) {
            log("Error in creating/writing file " + credentialJsonPath);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Method to invoke an operation using the connector.
     * In particular this method support the following operations: {@value GET_DOCUMENT}, {@value GET_ALL_DOCUMENTS},
     * {@value GET_ALL_DOCUMENTS_WITH_FILTERS}. {@value DELETE_DOCUMENT}, {@value UPDATE_DOCUMENT}, {@value WRITE_DOCUMENT}
     * @param aMetodo a string that identify the operation that will be executed.
     * @param aDataTable a datatable that contains the parameter necessary for the invoke method.
     * @return a SPIWsCConnectorResponse that contains the result of the invoke method.
     */
    @Override
    public SPIWsCConnectorResponse invoke(String aMetodo, SPIWsCConnectorInput aDataTable) {
        // The Firestore handle is static and shared by all connector instances; only the first
        // invoke after init or unplug triggers connect.
        Firestore db = FirestoreDatabase.getInstance();
        CollectionReference collection = null;
        DocumentReference docRef = null;
        Map<String, Object> parameters = null;

        // get connection
        if (db == null) {
            if (!connect()) {
                resCode = RETCODE_ERROR_CONNECTION;
                resText = String.format("Connection failed");
                resStackTrace = "";
                return getResponse();
            }
            // Re-read after connect because Init stores the new client in the static field rather
            // than returning it.
            db = FirestoreDatabase.getInstance();
        }

        // Result state is reset only after a successful connection, so a connection error never
        // carries over an earlier response text.
        resCode = RETCODEOK;
        resText = "";
        resStackTrace = "";

        JSONObject json = null;
        log("Invoke operation " + aMetodo);

        switch (aMetodo) {
            case GET_DOCUMENT:
                collection = getCollectionReference(db, aDataTable);
                // Reference comparison works only because helpers assign the RETCODEOK constant
                // itself; an equal but distinct string would be treated as an error.
                if (resCode != RETCODEOK) {
                    return getResponse();
                }

                docRef = getDocumentReference(db, collection, aDataTable);
                if (resCode != RETCODEOK) {
                    return getResponse();
                }

                // Starts the read asynchronously; getDocumentData blocks on the future.
                ApiFuture<DocumentSnapshot> future = docRef.get();
                Map<String, Object> result = getDocumentData(db, collection, aDataTable, future);
                if (resCode != RETCODEOK) {
                    return getResponse();
                }

                json = new JSONObject();
                // A missing document yields an empty map, so the response is {"response":{}} with
                // code 0 rather than a not-found error.
                json.put("response", result);
                resText = json.toString();

                return getResponse();

            case GET_ALL_DOCUMENTS:
                collection = getCollectionReference(db, aDataTable);
                if (resCode != RETCODEOK) {
                    return getResponse();
                }

                Map<String, Map<String, Object>> documents = getDocuments(collection);
                if (resCode != RETCODEOK) {
                    return getResponse();
                }

                json = new JSONObject();
                json.put("response", documents);
                resText = json.toString();

                return getResponse();

            case GET_ALL_DOCUMENTS_WITH_FILTERS:
                collection = getCollectionReference(db, aDataTable);
                if (resCode != RETCODEOK) {
                    return getResponse();
                }

                List<FirebaseFilter> filters = getFilters(aDataTable);
                if (resCode != RETCODEOK) {
                    return getResponse();
                }

                Map<String, Map<String, Object>> filteredDocuments = getDocuments(collection, filters);
                if (resCode != RETCODEOK) {
                    return getResponse();
                }

                json = new JSONObject();
                json.put("response", filteredDocuments);
                resText = json.toString();

                return getResponse();

            case DELETE_DOCUMENT:
                collection = getCollectionReference(db, aDataTable);
                if (resCode != RETCODEOK) {
                    return getResponse();
                }

                docRef = getDocumentReference(db, collection, aDataTable);
                if (resCode != RETCODEOK) {
                    return getResponse();
                }

                // Delete, update and write report failure only through resCode; the JSON wrapper
                // is still built around whatever resText they set.
                deleteDocument(docRef);

                json = new JSONObject();
                json.put("response", resText);
                resText = json.toString();

                return getResponse();

            case UPDATE_DOCUMENT:
                collection = getCollectionReference(db, aDataTable);
                if (resCode != RETCODEOK) {
                    return getResponse();
                }

                docRef = getDocumentReference(db, collection, aDataTable);
                if (resCode != RETCODEOK) {
                    return getResponse();
                }

                parameters = getParameters(aDataTable);
                if (resCode != RETCODEOK) {
                    return getResponse();
                }

                updateDocument(docRef, parameters);

                json = new JSONObject();
                json.put("response", resText);
                resText = json.toString();

                return getResponse();

            case WRITE_DOCUMENT:
                collection = getCollectionReference(db, aDataTable);
                if (resCode != RETCODEOK) {
                    return getResponse();
                }

                parameters = getParameters(aDataTable);
                if (resCode != RETCODEOK) {
                    return getResponse();
                }

                writeDocument(collection, parameters);

                json = new JSONObject();
                json.put("response", resText);
                resText = json.toString();

                return getResponse();

            // Collection operations fall through to the method-not-found response below.
            case CREATE_COLLECTION:
                break;

            case DELETE_COLLECTION:
                break;

            default:
                break;
        }
        // operations not implemented are reported as unknown methods
        resCode = RETCODE_ERROR_METHOD_NOT_FOUND;
        resText = String.format("Method name: %s", aMetodo);
        resStackTrace = "";
        return getResponse();
    }

    /**
     * Delete the credential file and close the Firestore instance.
     * @return always {@code true}
     */
    @Override
    public boolean unplug() {
        // If init never set the path, this is new File(""), which does not exist, so nothing is
        // deleted.
        File fileJson = new File(credentialJsonPath);
        if (fileJson.exists()) {
            fileJson.delete();
        }
        try {
            // If no instance exists this throws NullPointerException, which is caught and printed;
            // the instance is cleared either way.
            FirestoreDatabase.getInstance().close();
            FirebaseApp.getInstance().delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing the singleton makes the next invoke reconnect; the default app was deleted above,
        // so FirebaseApp.initializeApp can create it again then.
        FirestoreDatabase.setInstance(null);
        return true;
    }

    /**
     * Return true if the Firestore instance exists, false otherwise
     * @return a boolean
     */
    @Override
    public boolean ping() {
        Firestore db = FirestoreDatabase.getInstance();
        if (db != null) {
            return true;
        }
        return false;
    }

    /**
     * This method is used to send a message to the Sez log, or to the standard output when there is no Sez.
     * @param aMessage a string that identify the message.
     */
    public void log(String aMessage) {
        SezInterface vSez = this.getSez();
        if (vSez != null) {
            vSez.log(aMessage);
        } else {
            System.out.println(aMessage);
        }
    }

    public SezInterface getSez() {
        return mySez;
    }

    /**
     * return the collection reference used in all the operations.
     * @param db the Firestore reference.
     * @param aDataTable a datatable that contains the parameter necessary for the invoke method.
     * @return a CollectionReference object that represent a collection identified by the COLLECTION_NAME param value.
     */
    private CollectionReference getCollectionReference(Firestore db, SPIWsCConnectorInput aDataTable) {

        CollectionReference collection = null;
        try {
            String collectionName = aDataTable.getData(COLLECTION_NAME);
            // A null or empty COLLECTION_NAME makes the library throw, which is mapped to code 40.
            collection = db.collection(collectionName);
        } catch (Exception e) {
            resCode = RETCODE_ERROR_COLLECTION_NOT_FOUND;
            resText = e.getMessage();
            resStackTrace = Arrays.toString(e.getStackTrace());
        }

        if (collection == null) {
            resCode = RETCODE_ERROR_COLLECTION_NOT_FOUND;
        }

        return collection;
    }

    /**
     * return the document reference used in the single document operations (get, update,...).
     * @param db the Firestore reference.
     * @param collection the CollectionReference to which the document belongs to.
     * @param aDataTable a datatable that contains the parameter necessary for the invoke method.
     * @return a DocumentReference object that represent an unique identified document.
     */
    private DocumentReference getDocumentReference(Firestore db, CollectionReference collection,
            SPIWsCConnectorInput aDataTable) {

        DocumentReference docRef = null;
        try {
            String docId = aDataTable.getData(ID);
            // An empty ID sets code 41, but the document call below still runs and usually throws;
            // the error code is kept either way.
            if (Strings.isNullOrEmpty(docId)) {
                resCode = RETCODE_ERROR_DOCUMENTREFERENCE_NOT_FOUND;
            }
            docRef = collection.document(docId);
        } catch (Exception e) {
            resCode = RETCODE_ERROR_DOCUMENTREFERENCE_NOT_FOUND;
            resText = e.getMessage();
            resStackTrace = Arrays.toString(e.getStackTrace());
        }

        if (docRef == null) {
            resCode = RETCODE_ERROR_DOCUMENTREFERENCE_NOT_FOUND;
        }

        return docRef;
    }

    /**
     * returns the document data using the documentreference passed.
     * @param db the Firestore reference.
     * @param collection the CollectionReference to which the document belongs to.
     * @param aDataTable a datatable that contains the parameter necessary for the invoke method.
     * @param future the pending read of the document.
     * @return a map that contains the name and the value of the field of the document.
     */
    private Map<String, Object> getDocumentData(Firestore db, CollectionReference collection,
            SPIWsCConnectorInput aDataTable, ApiFuture<DocumentSnapshot> future) {

        Map<String, Object> result = null;

        try {
            DocumentSnapshot document = future.get();
            // A non-existent document is not an error: an empty map is returned.
            if (document.exists()) {
                result = document.getData();
            } else {
                result = new HashMap<String, Object>();
            }

        } catch (Exception e) {
            resCode = RETCODE_ERROR_DOCUMENT_NOT_FOUND;
            resText = e.getMessage();
            resStackTrace = Arrays.toString(e.getStackTrace());
        }

        return result;
    }

    /**
     * return all the documents of a certain collection.
     * @param collection the CollectionReference to which the document belongs to.
     * @return a map that contains each document name and it's fields{name, value}.
     */
    Map<String, Map<String, Object>> getDocuments(CollectionReference collection) {
        return getDocuments(collection, null);
    }

    /**
     * return all the documents of a certain collection respecting the filters passed.
     * @param collection the CollectionReference to which the document belongs to.
     * @param filters a list of filter object that will be used to filter the result of the operation.
     * @return a map that contains each document name and it's fields{name, value}.
     */
    Map<String, Map<String, Object>> getDocuments(CollectionReference collection, List<FirebaseFilter> filters) {

        HashMap<String, Map<String, Object>> list = new HashMap<String, Map<String, Object>>();

        try {
            // A CollectionReference is a Query, so with no filters this reads the whole
            // collection.
            Query query = collection;
            if (filters != null) {
                for (int i = 0; i < filters.size(); i++) {
                    FirebaseFilter filter = filters.get(i);

                    // Only "=", "<=" and ">=" are applied; any other operator is an invalid filter.
                    switch (filter.getTest()) {
                        case "=":
                            // Filter values are always strings, so they match only string fields;
                            // a numeric field 5 does not equal "5".
                            query = query.whereEqualTo(filter.getFieldName(), filter.getValue());
                            break;
                        case "<=":
                            query = query.whereLessThanOrEqualTo(filter.getFieldName(), filter.getValue());
                            break;
                        case ">=":
                            query = query.whereGreaterThanOrEqualTo(filter.getFieldName(), filter.getValue());
                            break;
                        default:
                            resCode = RETCODE_ERROR_INVALID_FILTER;
                            resText = String.format("Invalid filter test: %s", filter.getTest());
                            return list;
                    }
                }
            }

            ApiFuture<QuerySnapshot> future = query.get();
            List<QueryDocumentSnapshot> documents = future.get().getDocuments();
            for (QueryDocumentSnapshot document : documents) {
                // Keyed by document id, so ids are unique keys and the map has no defined order.
                list.put(document.getId(), document.getData());
            }
        } catch (Exception e) {
            resCode = RETCODE_ERROR_DOCUMENT_NOT_FOUND;
            resText = e.getMessage();
            resStackTrace = Arrays.toString(e.getStackTrace());
        }

        return list;
    }

    /**
     * generate the filters to apply to the collection using the datatable passed.
     * @param aDataTable a datatable that contains the parameter necessary for the invoke method.
     * @return the filter list.
     */
    private List<FirebaseFilter> getFilters(SPIWsCConnectorInput aDataTable) {

        List<FirebaseFilter> filters = new ArrayList<FirebaseFilter>();
        try {
            if (aDataTable.getData(COLLECTION_FILTERS) != null) {
                String collectionFilters = aDataTable.getData(COLLECTION_FILTERS);
                if (!Strings.isNullOrEmpty(collectionFilters)) {
                    // Format: field;operator;value entries separated by "|", e.g.
                    // "age;>=;18|city;=;Rome" gives two filters. Entries without exactly three
                    // parts are dropped without an error.
                    String[] elements = collectionFilters.split("\\|");

                    if (elements.length > 0) {
                        for (int i = 0; i < elements.length; i++) {
                            String element = elements[i];
                            // A value containing ";" splits into more than three parts and the
                            // whole entry is skipped.
                            String[] elementParts = element.split(";");
                            if (elementParts.length == 3) {
                                FirebaseFilter filter = new FirebaseFilter(elementParts[0], elementParts[1], elementParts[2]);
                                filters.add(filter);
                            }
                        }
                    } else {
                        return filters;
                    }

                } else {
                    return filters;
                }
            } else {
                return filters;
            }
        } catch (Exception e) {
            // errore creazione filtri
            // parametri non validi
            resCode = RETCODE_ERROR_INVALID_FILTER;
            resText = e.getMessage();
            resStackTrace = Arrays.toString(e.getStackTrace());
        }

        return filters;
    }

    /**
     * generate the parameters to use in the write and update operations.
     * @param aDataTable a datatable that contains the parameter necessary for the invoke method.
     * @return the parameter list.
     */
    private Map<String, Object> getParameters(SPIWsCConnectorInput aDataTable) {

        Map<String, Object> parameters = new HashMap<String, Object>();
        try {
            if (aDataTable.getData(COLLECTION_PARAMETERS) != null) {
                String collectionParameters = aDataTable.getData(COLLECTION_PARAMETERS);
                if (!Strings.isNullOrEmpty(collectionParameters)) {
                    // Format: name;value entries separated by "|", e.g. "a;1|b;x" gives {a="1",
                    // b="x"}. Values are stored as strings; a repeated name keeps the last value.
                    String[] elements = collectionParameters.split("\\|");

                    if (elements.length > 0) {
                        for (int i = 0; i < elements.length; i++) {
                            String element = elements[i];
                            String[] elementParts = element.split(";");

                            // "name;" splits into one part and is skipped, so a field cannot be
                            // set to an empty string this way.
                            if (elementParts.length == 2) {
                                parameters.put(elementParts[0], elementParts[1]);
                            }

                        }
                    } else {
                        return parameters;
                    }
                } else {
                    return parameters;
                }
            } else {
                return parameters;
            }
        } catch (Exception e) {
            // errore nei parametri
            // parametri non validi
            resCode = RETCODE_ERROR_INVALID_PARAMETER;
            resText = e.getMessage();
            resStackTrace = Arrays.toString(e.getStackTrace());
        }

        return parameters;
    }

    /**
     * delete the document identified by the document reference passed.
     * @param docRef the DocumentReference that identifies the document to delete.
     */
    void deleteDocument(DocumentReference docRef) {

        try {
            ApiFuture<WriteResult> result = docRef.delete();
            // The update time from the write result is reported; Firestore deletes succeed even
            // when the document did not exist.
            resText = "document deleted: " + result.get().getUpdateTime();
        } catch (Exception e) {
            resCode = RETCODE_ERROR_DELETE_FAILED;
            resText = e.getMessage();
            resStackTrace = Arrays.toString(e.getStackTrace());
        }
    }

    /**
     * update a document using the document reference and the parameters passed.
     * @param docRef the DocumentReference that identifies the document to update.
     * @param values the values to use in the operation.
     */
    void updateDocument(DocumentReference docRef, Map<String, Object> values) {

        try {
            // update fails if the document does not exist, giving code 46; an empty parameter map
            // also makes the library reject the call.
            ApiFuture<WriteResult> result = docRef.update(values);
            resText = "document updated: " + result.get().getUpdateTime();
        } catch (Exception e) {
            resCode = RETCODE_ERROR_UPDATE_FAILED;
            resText = e.getMessage();
            resStackTrace = Arrays.toString(e.getStackTrace());
        }
    }

    /**
     * insert a new Document in the collection referenced.
     * @param collection the collection reference in which the document is inserted.
     * @param values the values to use in the operation.
     */
    void writeDocument(CollectionReference collection, Map<String, Object> values) {

        try {
            // add creates a document with a generated id; the ID input is not used for writes.
            ApiFuture<DocumentReference> result = collection.add(values);
            resText = "document written. Id: " + result.get().getId();
        } catch (Exception e) {
            resCode = RETCODE_ERROR_WRITE_FAILED;
            resText = e.getMessage();
            resStackTrace = Arrays.toString(e.getStackTrace());
        }
    }

    /**
     * Format the response.
     * @return a SPIWsCConnectorResponse object that contains the response fields.
     */
    private SPIWsCConnectorResponse getResponse() {
        SPIWsCConnectorResponse resp = new SPIWsCConnectorResponse();
        HashMap<String, String> tab1Out = new HashMap<String, String>();
        ArrayList<HashMap<String, String>> vGrid = new ArrayList<HashMap<String, String>>();
        log("Return Code: " + resCode);
        log("Response: " + resText);
        log("StackTrace: " + resStackTrace);

        tab1Out.put(RESPONSECODE, resCode);
        // Same identity comparison as in invoke: only the RETCODEOK constant yields *OK.
        tab1Out.put(STATUS, resCode == RETCODEOK ? "*OK" : "*ERROR");
        tab1Out.put(RESPONSERAWTEXT, resText);
        tab1Out.put(ERRORSTACKTRACE, resStackTrace);

        vGrid.add(tab1Out);

        resp.setDataTable(vGrid);

        return resp;
    }

    /**
     * Set environment variables.
     */
    protected static void setEnv(Map<String, String> newenv) throws Exception {
        try {
            Class<?> processEnvironmentClass = Class.forName("java.lang.ProcessEnvironment");
            Field theEnvironmentField = processEnvironmentClass.getDeclaredField("theEnvironment");
            theEnvironmentField.setAccessible(true);
            Map<String, String> env = (Map<String, String>) theEnvironmentField.get(null);
            env.putAll(newenv);
            Field theCaseInsensitiveEnvironmentField = processEnvironmentClass.getDeclaredField("theCaseInsensitiveEnvironment");
            theCaseInsensitiveEnvironmentField.setAccessible(true);
            Map<String, String> cienv = (Map<String, String>) theCaseInsensitiveEnvironmentField.get(null);
            cienv.putAll(newenv);
        } catch (NoSuchFieldException e) {
            Map<String, String> env = System.getenv();
            Class<?> envClass = env.getClass();
            Field field = envClass.getDeclaredField("m");
            field.setAccessible(true);
            Map<String, String> writableEnv = (Map<String, String>) field.get(env);
            writableEnv.putAll(newenv);
        }
    }

    /**
     * Method to authenticate the firebase admin SDK with the key provided.
     * @return {@code true} if the authentication was successfully, {@code false} otherwise.
     */
    private boolean connect() {
        boolean result = false;
        Map<String, String> newenv = new HashMap<String, String>();

        // Application Default Credentials read GOOGLE_APPLICATION_CREDENTIALS, so it must point at
        // the file init wrote before Init runs.
        newenv.put(GOOGLE_APPLICATION_CREDENTIALS, credentialJsonPath);
        try {
            setEnv(newenv);
        } catch (Exception e) {
            e.printStackTrace();
            log("Set enviroment variable GOOGLE_APPLICATION_CREDENTIALS failed");
            return result;
        }
        // If Init throws, for example when no project id can be found, the exception propagates
        // out of invoke.
        if (FirestoreDatabase.Init(databaseUrl)) {
            log("Firebase authentication succeded!");
            result = true;
        }
        return result;
    }

}
