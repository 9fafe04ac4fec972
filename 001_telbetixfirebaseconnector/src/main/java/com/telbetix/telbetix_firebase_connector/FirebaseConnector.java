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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Plugin adapter that runs Firestore document operations. Each step reports through resCode,
 * resText and resStackTrace, and getResponse packs them into one row. These are instance fields,
 * so the next invoke overwrites the previous result.
 */
public class FirebaseConnector extends SPIWsCConnectorAdapter {

    /**
     * A reference to the Sez
     */
    protected SezInterface mySez;
    
    /**
     * The return code 
     */
    String resCode = RETCODEOK;
    /**
     * The text response that will be returned 
     */
    String resText = "";
    /**
     * The stack trace error
     */
    String resStackTrace = "";
    
    /**
     * The Database URL
     */
    String databaseUrl = "";
    
    /**
     * The Credential File
     */
    String credentialFile = "";

	/**
	 * FirebaseConnector configuration parameters
	 */
    public static final String DATABASE_URL = "DATABASE_URL"; 
    public static final String CREDENTIAL_FILE = "CREDENTIAL_FILE";

	/**
	 * Operation parameters
	 */
    public static final String ID = "ID";
    public static final String COLLECTION_NAME = "COLLECTION_NAME"; 
    public static final String COLLECTION_FILTERS = "COLLECTION_FILTERS"; 
    public static final String COLLECTION_PARAMETERS = "COLLECTION_PARAMETERS";
        
	/**
	 * Other constants
	 */
	public static final String GOOGLE_APPLICATION_CREDENTIALS = "GOOGLE_APPLICATION_CREDENTIALS";
    
    /**
     * The FirebaseConnector supported methods
     */
    public static final String GET_DOCUMENT = "GET_DOCUMENT";
    public static final String GET_ALL_DOCUMENTS = "GET_ALL_DOCS";
    public static final String GET_ALL_DOCUMENTS_WITH_FILTERS = "GET_DOC_FILTERS";
    public static final String DELETE_DOCUMENT = "DELETE_DOCUMENT";
    public static final String UPDATE_DOCUMENT = "UPDATE_DOCUMENT";
    public static final String WRITE_DOCUMENT = "WRITE_DOCUMENT";
    public static final String CREATE_COLLECTION = "CREATE_COLLECT";
    public static final String DELETE_COLLECTION = "DELETE_COLLECT";

    //The operation completed successfully
    public static final String RETCODEOK = "0";
    //The operation failed with error
    public static final String RETCODE_ERROR_COLLECTION_NOT_FOUND = "40";
    public static final String RETCODE_ERROR_DOCUMENTREFERENCE_NOT_FOUND = "41";
    public static final String RETCODE_ERROR_DOCUMENT_NOT_FOUND = "42";
	public static final String RETCODE_ERROR_INVALID_FILTER = "43";
	public static final String RETCODE_ERROR_DELETE_FAILED = "44";
	public static final String RETCODE_ERROR_INVALID_PARAMETER = "45";
	public static final String RETCODE_ERROR_UPDATE_FAILED = "46";
	public static final String RETCODE_ERROR_WRITE_FAILED = "47";
    // The requested method could not be found
    public static final String RETCODE_ERROR_METHOD_NOT_FOUND = "50";
    //The connection to firestore failed
    public static final String RETCODE_ERROR_CONNECTION = "60";
    
	/**
	 * Messages
	 */
	public static final String RESPONSECODE = "ResponseCode";
	public static final String STATUS = "Status";
	public static final String RESPONSERAWTEXT = "ResponseRawText";
	public static final String ERRORSTACKTRACE = "ErrorStackTrace";

	/**
	 * Plugin interface implementation
	 */
    @Override
    public boolean init(final SezInterface aSez, final SPIWsCConnectorConf aConfiguration) {
        this.mySez = aSez;
        
		// Validate parameters
		if ((aConfiguration.getData(DATABASE_URL) != null)
				&& (aConfiguration.getData(DATABASE_URL).trim().length() > 0)) {
			// Only a non-blank value replaces the empty default. The value is stored untrimmed, so
			// " x " is kept with its spaces.
			this.databaseUrl = aConfiguration.getData(DATABASE_URL);
		}
		// This rejects the case where no non-blank URL was configured, because the field is still
		// empty.
		if ((this.databaseUrl == null) || (this.databaseUrl.length() <= 0)) {
			// invalid database url
			this.log("Invalid parameter " + DATABASE_URL);
			return false;
		}
		if ((aConfiguration.getData(CREDENTIAL_FILE) != null)
				&& (aConfiguration.getData(CREDENTIAL_FILE).trim().length() > 0)) {
			this.credentialFile = aConfiguration.getData(CREDENTIAL_FILE);
		}
		if ((this.credentialFile == null) || (this.credentialFile.length() <= 0)) {
			// invalid credential file
			this.log("Invalid parameter " + CREDENTIAL_FILE);
			return false;
		}		
		
        return true;
    }

    /**
    * Executes the operation described in aMetodo parameter 
    * @param aMetodo name of the operation to be executed (one of GET_DOCUMENT, GET_ALL_DOCUMENTS, GET_ALL_DOCUMENTS_WITH_FILTER, DELETE_DOCUMENT, UPDATE_DOCUMENT, WRITE_DOCUMENT)
    * @param aDataTable contains parameters required for the operation to be executed
    * @return return fields:  ResponseCode, Status, ResponseRawText, ErrorStackTrace
    */
	@Override
	public SPIWsCConnectorResponse invoke(String aMetodo, SPIWsCConnectorInput aDataTable) {
		// The client is static and shared by every connector in the JVM. The first invoke, or the
		// first after unplug, connects lazily.
		Firestore db = FirestoreDatabase.getInstance();
		CollectionReference collection = null;
		DocumentReference docRef = null;
		Map<String, Object> parameters = null;
		
		if (db == null) {
			// Try to init the connection with firebase
			if (this.connect()) {
				db = FirestoreDatabase.getInstance();
			} else {
				// Connection to firestore failed, return error immediately
				this.resCode = RETCODE_ERROR_CONNECTION;
				this.resText = String.format("Connection failed");
				this.resStackTrace = "";
				return this.getResponse();
			}
		}

		// The result fields are reset only after the connection check, so a failure left by an
		// earlier call does not leak into this one.
		this.resCode = RETCODEOK;
		this.resText = "";
		this.resStackTrace = "";
		JSONObject json = null;
		
		// Check which operation must be executed
		this.log("Invoke operation " + aMetodo);
		// Each step signals failure by setting resCode to a constant other than RETCODEOK, and the
		// caller returns straight after. A null aMetodo makes this switch throw
		// NullPointerException instead of returning code 50.
		switch (aMetodo) {
		case GET_DOCUMENT:
			// Get the reference to the document
			collection = this.getCollectionReference(db, aDataTable);
			if (this.resCode != RETCODEOK) {
				return this.getResponse();
			}
			docRef = this.getDocumentReference(db, collection, aDataTable);
			if (this.resCode != RETCODEOK) {
				return this.getResponse();
			}
			// Asynchronously retrieve the document data
			ApiFuture<DocumentSnapshot> future = docRef.get();
			Map<String, Object> result = this.getDocumentData(db, collection, aDataTable, future);
			if (this.resCode != RETCODEOK) {
				return this.getResponse();
			}
			// Create the response json object
			json = new JSONObject();
			// A missing document is not an error. It yields {"response":{}} with code 0.
			json.put("response", result);
			this.resText = json.toString();
			return this.getResponse();

		case GET_ALL_DOCUMENTS:
			collection = this.getCollectionReference(db, aDataTable);
			if (this.resCode != RETCODEOK) {
				return this.getResponse();
			}
			// Keyed by document ID, for example {"response":{"abc":{"text":"hi"}}}.
			Map<String, Map<String, Object>> documents = this.getDocuments(collection);
			if (this.resCode != RETCODEOK) {
				return this.getResponse();
			}
			// Create the response json object
			json = new JSONObject();
			json.put("response", documents);
			this.resText = json.toString();
			return this.getResponse();

		case GET_ALL_DOCUMENTS_WITH_FILTERS:
			collection = this.getCollectionReference(db, aDataTable);
			if (this.resCode != RETCODEOK) {
				return this.getResponse();
			}
			// Malformed filter entries are dropped, so an all-malformed string reads the whole
			// collection.
			List<FirebaseFilter> filters = this.getFilters(aDataTable);
			if (this.resCode != RETCODEOK) {
				return this.getResponse();
			}
			Map<String, Map<String, Object>> filteredDocuments = this.getDocuments(collection, filters);
			if (this.resCode != RETCODEOK) {
				return this.getResponse();
			}
			// Create the response json object
			json = new JSONObject();
			json.put("response", filteredDocuments);
			this.resText = json.toString();
			return this.getResponse();

		case DELETE_DOCUMENT:
			collection = this.getCollectionReference(db, aDataTable);
			if (this.resCode != RETCODEOK) {
				return this.getResponse();
			}
			docRef = this.getDocumentReference(db, collection, aDataTable);
			if (this.resCode != RETCODEOK) {
				return this.getResponse();
			}
			// Both the success message and an exception message end up as the string value of
			// "response".
			this.deleteDocument(docRef);
			// Create the response json object
			json = new JSONObject();
			json.put("response", this.resText);
			this.resText = json.toString();
			return this.getResponse();

		case UPDATE_DOCUMENT:
			collection = this.getCollectionReference(db, aDataTable);
			if (this.resCode != RETCODEOK) {
				return this.getResponse();
			}
			docRef = this.getDocumentReference(db, collection, aDataTable);
			if (this.resCode != RETCODEOK) {
				return this.getResponse();
			}
			// Every parameter value is a String, so fields are written as strings, never as
			// numbers.
			parameters = this.getParameters(aDataTable);
			if (this.resCode != RETCODEOK) {
				return this.getResponse();
			}
			this.updateDocument(docRef, parameters);
			// Create the response json object
			json = new JSONObject();
			json.put("response", this.resText);
			this.resText = json.toString();
			return this.getResponse();

		case WRITE_DOCUMENT:
			collection = this.getCollectionReference(db, aDataTable);
			if (this.resCode != RETCODEOK) {
				return this.getResponse();
			}
			parameters = this.getParameters(aDataTable);
			if (this.resCode != RETCODEOK) {
				return this.getResponse();
			}
			// Unlike update, this needs no ID; Firestore generates one and it is reported in the
			// text.
			this.writeDocument(collection, parameters);
			// Create the response json object
			json = new JSONObject();
			json.put("response", this.resText);
			this.resText = json.toString();
			return this.getResponse();

		default:
			// Any name without a case here lands in this branch, with the name echoed in the text.
			this.resCode = RETCODE_ERROR_METHOD_NOT_FOUND;
			this.resText = String.format("Method name: %s", aMetodo);
			this.resStackTrace = "";
			return this.getResponse();
		}
	}

    @Override
    public boolean unplug() {
        try {
			// Errors from closing are printed and ignored, so the instance is cleared below
			// whatever happens and the next invoke reconnects.
			FirestoreDatabase.getInstance().close();
			FirebaseApp.getInstance().delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		FirestoreDatabase.setInstance(null);
        return false;
    }

    @Override
    public boolean ping() {
		// This reports only whether a client exists; no request is sent to the server.
		Firestore db = FirestoreDatabase.getInstance();
		if (db != null) {
			return true;
		} else {
			return false;
		}
    }

    /**
     * Prints a message to the debug console/log.
     * @param aMessage Text to send to the debug console/log.
     */
    public void log(final String aMessage) {
        SezInterface vSez = this.getSez();
        if (vSez != null) {
            vSez.log(aMessage);
        } else { 
            System.out.println(aMessage);
        }
    }
    
    /**
     * Get the reference to the Sez
     * @return Sez instance
     */
    @Override
    public SezInterface getSez() {
        return this.mySez;
    }
    

	/**
	 * Get the CollectionReference, containing all the documents to be manipulated
	 * @param db
	 * @param aDataTable
	 * @return
	 */
	private CollectionReference getCollectionReference(Firestore db, SPIWsCConnectorInput aDataTable) {
		// Any exception while building the reference, such as a missing or invalid name, maps to
		// code 40 along with its message.
		CollectionReference collection = null;
		try {
			String collectionName = aDataTable.getData(COLLECTION_NAME);
			collection = db.collection(collectionName);
		} catch (Exception e) {
			this.resCode = RETCODE_ERROR_COLLECTION_NOT_FOUND;
			this.resText = e.getMessage();
			this.resStackTrace = Arrays.toString(e.getStackTrace());
		}
		if (collection == null) {
			this.resCode = RETCODE_ERROR_COLLECTION_NOT_FOUND;
		}
		return collection;
	}

	/**
	 * Get the DocumentReference referencing the document to be manipulated
	 * @param db
	 * @param collection
	 * @param aDataTable
	 * @return
	 */
	private DocumentReference getDocumentReference(Firestore db, CollectionReference collection, SPIWsCConnectorInput aDataTable) {
		DocumentReference docRef = null;
		try {
			String docId = aDataTable.getData(ID);
			// An empty or missing ID marks code 41. The caller returns on that code even when a
			// reference gets built.
			if (Strings.isNullOrEmpty(docId)) {
				this.resCode = RETCODE_ERROR_DOCUMENTREFERENCE_NOT_FOUND;
			}
			docRef = collection.document(docId);
		} catch (Exception e) {
			this.resCode = RETCODE_ERROR_DOCUMENTREFERENCE_NOT_FOUND;
			this.resText = e.getMessage();
			this.resStackTrace = Arrays.toString(e.getStackTrace());
		}
		if (docRef == null) {
			this.resCode = RETCODE_ERROR_DOCUMENTREFERENCE_NOT_FOUND;
		}
		return docRef;
	}

	/**
	 * Get the full document data
	 * @param db
	 * @param collection
	 * @param aDataTable
	 * @param future
	 * @return
	 */
	private Map<String, Object> getDocumentData(Firestore db, CollectionReference collection, SPIWsCConnectorInput aDataTable,
			ApiFuture<DocumentSnapshot> future) {
		Map<String, Object> result = null;
		try {
			// This blocks until the read finishes. Interruption or a server error is caught and
			// becomes code 42.
			DocumentSnapshot document = future.get();
			if (document.exists()) {
				// Get the document fields as a String-Object map
				result = document.getData();
			} else {
				result = new HashMap<String, Object>();
			}
		} catch (Exception e) {
			this.resCode = RETCODE_ERROR_DOCUMENT_NOT_FOUND;
			this.resText = e.getMessage();
			this.resStackTrace = Arrays.toString(e.getStackTrace());
		}
		return result;
	}

	/**
	 * Get all the documents in this collection, without applying any filter
	 * @param collection of documents to be filtered
	 * @return filtered list of documents
	 */
	Map<String, Map<String, Object>> getDocuments(CollectionReference collection) {
		return this.getDocuments(collection, null);
	}
	
	/**
	 * Get all the documents in this collection, applying the filters list
	 * @param collection of documents to be filtered
	 * @param filters filters to apply 
	 * @return filtered list of documents
	 */
	Map<String, Map<String, Object>> getDocuments(CollectionReference collection, List<FirebaseFilter> filters) {
		// A HashMap keyed by document ID, so the order the query returned is not kept.
		HashMap<String, Map<String, Object>> list = new HashMap<String, Map<String, Object>>();
		try {
			// A CollectionReference is itself a Query, so with no filters this reads every
			// document.
			Query query = collection;
			if (filters != null) {
				for (int i = 0; i < filters.size(); i++) {
					FirebaseFilter filter = filters.get(i);
					// Filters chain, so all of them must match. Only "=", ">=" and "<=" are
					// accepted.
					switch (filter.getTest()) {
						case "=": {
							query = query.whereEqualTo(filter.getFieldName(), filter.getValue());
							break;
						}
						case ">=": {
							query = query.whereGreaterThanOrEqualTo(filter.getFieldName(), filter.getValue());
							break;
						}
						case "<=": {
							query = query.whereLessThanOrEqualTo(filter.getFieldName(), filter.getValue());
							break;
						}
						default: {
							// Any other test is an invalid filter, not a filter to skip
							this.resCode = RETCODE_ERROR_INVALID_FILTER;
							this.resText = String.format("Invalid filter test: %s", filter.getTest());
							// Returns the empty map. The caller sees code 43 and stops.
							return list;
						}
					}
				}
			}
			ApiFuture<QuerySnapshot> future = query.get();
			// future.get() blocks on response
			List<QueryDocumentSnapshot> documents = future.get().getDocuments();
			for (QueryDocumentSnapshot document : documents) {
				list.put(document.getId(), document.getData());
			}
		} catch (Exception e) {
			this.resCode = RETCODE_ERROR_DOCUMENT_NOT_FOUND;
			this.resText = e.getMessage();
			this.resStackTrace = Arrays.toString(e.getStackTrace());
		}
		return list;
	}

	/**
	 * Prepare the server side filter, decoding the filters parameter
	 * @param aDataTable contains the filters list
	 * @return
	 */
	private List<FirebaseFilter> getFilters(SPIWsCConnectorInput aDataTable) {
		// The format is "field;test;value" entries joined by '|'. For example
		// "date;>=;20200101|user;=;DEMOUSR" gives two filters. An entry without exactly three
		// parts is skipped silently. "a;=;" counts as two parts because split drops trailing empty
		// strings.
		List<FirebaseFilter> filters = new ArrayList<FirebaseFilter>();
		try {
			if (aDataTable.getData(COLLECTION_FILTERS) != null) {
				// get the filters list passed from client
				String collectionFilters = aDataTable.getData(COLLECTION_FILTERS);
				if (!Strings.isNullOrEmpty(collectionFilters)) {
					// there are the filters to be applied
					// separate the filters in order to convert them to the appropriate filter object
					String[] elements = collectionFilters.split("\\|");
					if (elements.length > 0) {
						for (int i = 0; i < elements.length; i++) {
							String element = elements[i];
							String[] elementParts = element.split(";");
							if (elementParts.length == 3) {
								FirebaseFilter filter = new FirebaseFilter(elementParts[0], elementParts[1],
										elementParts[2]);
								filters.add(filter);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			this.resCode = RETCODE_ERROR_INVALID_FILTER;
			this.resText = e.getMessage();
			this.resStackTrace = Arrays.toString(e.getStackTrace());
		}
		return filters;
	}

	/**
	 * Parses "name;value" pairs joined by '|'. For example "date;20201111|text;hi" gives
	 * {date="20201111", text="hi"}. A later duplicate name wins, pairs without exactly two parts
	 * are skipped, and an absent or empty input gives an empty map.
	 */
	private Map<String, Object> getParameters(SPIWsCConnectorInput aDataTable) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		try {
			if (aDataTable.getData(COLLECTION_PARAMETERS) != null) {
				// get the parameters list passed from client
				String collectionParameters = aDataTable.getData(COLLECTION_PARAMETERS);
				if (!Strings.isNullOrEmpty(collectionParameters)) {
					// there are the parameters to be applied
					String[] elements = collectionParameters.split("\\|");
					if (elements.length > 0) {
						for (int i = 0; i < elements.length; i++) {
							String element = elements[i];
							String[] elementParts = element.split(";");
							if (elementParts.length == 2) {
								parameters.put(elementParts[0], elementParts[1]);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			this.resCode = RETCODE_ERROR_INVALID_PARAMETER;
			this.resText = e.getMessage();
			this.resStackTrace = Arrays.toString(e.getStackTrace());
		}
		return parameters;
	}

	/**
	 * Delete a document
	 * @param docRef of the document that has to be deleted
	 */
	void deleteDocument(DocumentReference docRef) {
		try {
			ApiFuture<WriteResult> result = docRef.delete();
			// result is available only after completing the operation
			this.resText = "document deleted: " + result.get().getUpdateTime();
		} catch (Exception e) {
			this.resCode = RETCODE_ERROR_DELETE_FAILED;
			this.resText = e.getMessage();
			this.resStackTrace = Arrays.toString(e.getStackTrace());
		}
	}

	/**
	 * Update a document
	 * @param docRef of the document that has to be updated
	 * @param values field values of the document
	 */
	void updateDocument(DocumentReference docRef, Map<String, Object> values) {
		try {
			ApiFuture<WriteResult> result = docRef.update(values);
			// result is available only after completing the operation
			this.resText = "document updated: " + result.get().getUpdateTime();
		} catch (Exception e) {
			this.resCode = RETCODE_ERROR_UPDATE_FAILED;
			this.resText = e.getMessage();
			this.resStackTrace = Arrays.toString(e.getStackTrace());
		}
	}

	/**
	 * Write a document
	 * @param collection
	 * @param values field values of the document
	 */
	void writeDocument(CollectionReference collection, Map<String, Object> values) {
		try {
			ApiFuture<DocumentReference> result = collection.add(values);
			// result is available only after completing the operation
			this.resText = "document written. Id: " + result.get().getId();
		} catch (Exception e) {
			this.resCode = RETCODE_ERROR_WRITE_FAILED;
			this.resText = e.getMessage();
			this.resStackTrace = Arrays.toString(e.getStackTrace());
		}
	}

    /**
    * Build the response from the current result of the operation
    * @return return fields:  ResponseCode, Status, ResponseRawText, ErrorStackTrace
    */
	private SPIWsCConnectorResponse getResponse() {
		// Logs all three values, then returns a single-row table.
		SPIWsCConnectorResponse resp = new SPIWsCConnectorResponse();
		HashMap<String, String> tab1Out = new HashMap<String, String>();
		ArrayList<HashMap<String, String>> vGrid = new ArrayList<HashMap<String, String>>();
		
		this.log("Return Code: " + this.resCode);
		this.log("Response: " + this.resText);
		this.log("StackTrace: " + this.resStackTrace);
		// Set the response in the table
		tab1Out.put(RESPONSECODE, this.resCode); 
		// Status is "*OK" only for code 0; every other code reports "*ERROR".
		tab1Out.put(STATUS, (this.resCode == RETCODEOK) ? "*OK" : "*ERROR"); 
		tab1Out.put(RESPONSERAWTEXT, this.resText); 
		tab1Out.put(ERRORSTACKTRACE, this.resStackTrace);
		
		vGrid.add(tab1Out);
		resp.setDataTable(vGrid);
		
		return resp;
	}

	/**
	 * Writes into the process environment map by reflection, so later System.getenv reads in this
	 * JVM see the new values. The first path targets ProcessEnvironment's static maps. A missing
	 * field switches to the map held inside the unmodifiable view. Any other exception propagates
	 * to the caller.
	 */
	@SuppressWarnings("unchecked")
	protected static void setEnv(Map<String, String> newenv) throws Exception {
		try {
			Class<?> processEnvironmentClass = Class.forName("java.lang.ProcessEnvironment");
			Field theEnvironmentField = processEnvironmentClass.getDeclaredField("theEnvironment");
			theEnvironmentField.setAccessible(true);
			Map<String, String> env = (Map<String, String>) theEnvironmentField.get(null);
			env.putAll(newenv);
			Field theCaseInsensitiveEnvironmentField = processEnvironmentClass
					.getDeclaredField("theCaseInsensitiveEnvironment");
			theCaseInsensitiveEnvironmentField.setAccessible(true);
			Map<String, String> cienv = (Map<String, String>) theCaseInsensitiveEnvironmentField.get(null);
			cienv.putAll(newenv);
		} catch (NoSuchFieldException e) {
			// Fall back to the map wrapped by the unmodifiable view returned by System.getenv()
			Map<String, String> env = System.getenv();
			Class<?> cl = env.getClass();
			Field field = cl.getDeclaredField("m");
			field.setAccessible(true);
			Map<String, String> writableEnv = (Map<String, String>) field.get(env);
			writableEnv.putAll(newenv);
		}
	}

	private boolean connect() {
		boolean result = false;
	
		Map<String, String> newenv = new HashMap<>();
		// GoogleCredentials.getApplicationDefault reads the key file path from this variable, so
		// it must be set before Init.
		newenv.put(GOOGLE_APPLICATION_CREDENTIALS, this.credentialFile);
		try {
			this.setEnv(newenv);
		} catch (Exception e) {
			e.printStackTrace();
			this.log("Set enviroment variable " + GOOGLE_APPLICATION_CREDENTIALS + " failed");
			return result;
		}
		// A failed Init leaves the instance null, so the next invoke retries the connection.
		if (FirestoreDatabase.Init(this.databaseUrl)) {
			this.log("Firebase authentication succeded!");
			result = true;
		}
		return result;
	}

}
