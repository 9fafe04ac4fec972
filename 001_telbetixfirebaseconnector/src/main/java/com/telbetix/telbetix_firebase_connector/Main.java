/*
 * Runs one Firestore operation from the command line through the connector. It configures a
 * FirebaseConnector with a database URL and credential path and then picks an operation from the
 * first argument. It fills an input table with the collection name and the data that operation
 * needs, then calls invoke. It prints the "response" object pulled from the result. The connector
 * opens the Firestore connection lazily on that first invoke, so init only needs to run before it.
 */
package com.telbetix.telbetix_firebase_connector;

import Telbetix.smeui.wscspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorConf;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorInput;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorResponse;

import java.util.Map;

import org.json.JSONObject;

public class Main {
	
	public static void main(String[] args) {
		FirebaseConnector connector = new FirebaseConnector();
		String collectionName = "messages";

		SezInterface aSez = null;

		SPIWsCConnectorConf aConfiguration = new SPIWsCConnectorConf();
		aConfiguration.addData(FirebaseConnector.DATABASE_URL, "https://datastore-demo.example/");
		// The credential path comes from the GOOGLE_APPLICATION_CREDENTIALS environment variable
		// when it is set, otherwise from the fixed fallback path; connect later writes it back
		// into that variable before Firestore is initialised.
		aConfiguration.addData(FirebaseConnector.CREDENTIAL_FILE, System.getenv().getOrDefault(
				FirebaseConnector.GOOGLE_APPLICATION_CREDENTIALS, "C:\\Users\\demo\\firebase\\chiave-privata.json"));
		// With a null Sez, every log call in the connector prints to standard output instead.
		connector.init(aSez, aConfiguration);
		
		String operation = "";
		// args[0] selects one of the cases below; with no arguments the run falls back to listing
		// every document in the collection.
		if ((args != null) && (args.length > 0)) {
			operation = args[0];
		} else {
			System.out.println(String.format("Operation required"));
			operation = "getAllDocuments";
		}

		SPIWsCConnectorResponse response = null;
		SPIWsCConnectorInput vInput = null;
		JSONObject json = null;
		
		switch (operation) {
		case "getDocument":
			// Get document - DOCUMENT
			vInput = new SPIWsCConnectorInput();
			vInput.addData(FirebaseConnector.COLLECTION_NAME, collectionName);
			vInput.addData(FirebaseConnector.ID, "1nCeZuEyvbKvdHLGTyAG");
			response = connector.invoke(FirebaseConnector.GET_DOCUMENT, vInput);
			json = extractResponse(response);
			System.out.println("Response: " + json.toString());
			break;

		case "getAllDocuments":
			// Get all documents - COLLECTION
			vInput = new SPIWsCConnectorInput();
			vInput.addData(FirebaseConnector.COLLECTION_NAME, collectionName);
			response = connector.invoke(FirebaseConnector.GET_ALL_DOCUMENTS, vInput);
			json = extractResponse(response);
			System.out.println("Response: " + json.toString());
			break;

		case "getAllDocumentsWithFilters":
			// Get all documents with filters - COLLECTION - id;=;1nCeZuEyvbKvdHLGTyAG
			vInput = new SPIWsCConnectorInput();
			vInput.addData(FirebaseConnector.COLLECTION_NAME, collectionName);
			// Filters are field;test;value triples joined by "|"; test must be =, >= or <=, and
			// getFilters drops any entry that does not split into exactly three parts.
			vInput.addData(FirebaseConnector.COLLECTION_FILTERS, "id;=;1nCeZuEyvbKvdHLGTyAG");
			response = connector.invoke(FirebaseConnector.GET_ALL_DOCUMENTS_WITH_FILTERS, vInput);
			json = extractResponse(response);
			System.out.println("Response: " + json.toString());
			break;

		case "deleteDocument":
			// Delete a document - DOCUMENT
			vInput = new SPIWsCConnectorInput();
			vInput.addData(FirebaseConnector.COLLECTION_NAME, collectionName);
			vInput.addData(FirebaseConnector.ID, "Hbk6oo5KG4caEMVbCuzu");
			response = connector.invoke(FirebaseConnector.DELETE_DOCUMENT, vInput);
			json = extractResponse(response);
			System.out.println("Response: " + json.toString());
			break;

		case "updateDocument":
			// Update a document - COLLECTION
			vInput = new SPIWsCConnectorInput();
			vInput.addData(FirebaseConnector.COLLECTION_NAME, collectionName);
			vInput.addData(FirebaseConnector.ID, "AOTf8t9OuBAuh3650Hyc");
			// getParameters turns this into three string fields: date="20201111", text="ciaoooo7",
			// user="DEMOUSR"; entries that do not split into exactly two parts are skipped.
			vInput.addData(FirebaseConnector.COLLECTION_PARAMETERS, "date;20201111|text;ciaoooo7|user;DEMOUSR");
			response = connector.invoke(FirebaseConnector.UPDATE_DOCUMENT, vInput);
			json = extractResponse(response);
			System.out.println("Response: " + json.toString());
			break;

		case "writeDocument":
			// Write a document - COLLECTION
			vInput = new SPIWsCConnectorInput();
			vInput.addData(FirebaseConnector.COLLECTION_NAME, collectionName);
			vInput.addData(FirebaseConnector.COLLECTION_PARAMETERS, "date;20201215|text;ciaoooo15|user;DEMOUSR");
			response = connector.invoke(FirebaseConnector.WRITE_DOCUMENT, vInput);
			json = extractResponse(response);
			System.out.println("Response: " + json.toString());
			break;

		default:
			System.out.println(String.format("Operation %s not found ()", operation));
			break;
		}
				
	}

	@SuppressWarnings("unchecked")
	private static JSONObject extractResponse(SPIWsCConnectorResponse response) {

		// getResponse always builds a one-row grid, so element 0 holds ResponseCode, Status,
		// ResponseRawText and ErrorStackTrace.
		Map<String, Object> m = (Map<String, Object>) response.getDataTable().toArray()[0];
		String jsonText = (String) m.get(FirebaseConnector.RESPONSERAWTEXT);
		JSONObject json = new JSONObject(jsonText);
		
		JSONObject map = null;
		// Document reads put a map under "response", which parses as a JSONObject and is returned;
		// delete, update and write put a status string there, so those calls yield an empty
		// object.
		if ((json.opt("response") != null) && (json.opt("response").toString() != "")
				&& (json.opt("response") instanceof JSONObject)) {
			map = (JSONObject)json.get("response");
		} else {
			map = new JSONObject(); 
		}
		return map;
	}
}
