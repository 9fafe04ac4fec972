/*
 * Reads the credential file named by GOOGLE_APPLICATION_CREDENTIALS and passes it to init
 * Base64-encoded, with the default database URL. It then turns the remaining arguments into input
 * fields, invokes the method named by the first one, and prints each field of the first response
 * row and the ping result before unplugging. The credential is read and init runs before the
 * argument count is checked, so the variable must name a readable file even when no method is
 * given.
 */
package com.telbetix.telbetix_firebase_connector;

import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorConf;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorInput;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorResponse;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;

/**
 * Runs one method through the connector as the host does: init, invoke, ping, unplug.
 * Arguments: the method name, then KEY=VALUE inputs (ID, COLLECTION_NAME, COLLECTION_FILTERS,
 * COLLECTION_PARAMETERS). The credential is the file that GOOGLE_APPLICATION_CREDENTIALS names.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        FirebaseConnector connector = new FirebaseConnector();

        byte[] credential = Files.readAllBytes(Paths.get(System.getenv(FirebaseConnector.GOOGLE_APPLICATION_CREDENTIALS)));
        SPIWsCConnectorConf aConfiguration = new SPIWsCConnectorConf();
        aConfiguration.addData(FirebaseConnector.DATABASE_URL, FirestoreDatabase.DEFAULT_DATABASE_URL);
        aConfiguration.addData(FirebaseConnector.CREDENTIAL_JSON, Base64.getEncoder().encodeToString(credential));
        connector.init(null, aConfiguration);

        if (args.length == 0) {
            System.out.println("Method required");
            return;
        }
        SPIWsCConnectorInput vInput = new SPIWsCConnectorInput();
        for (int i = 1; i < args.length; i++) {
            // Limit 2 keeps any later "=" in the value: "COLLECTION_FILTERS=date;>=;20201108"
            // gives that key and "date;>=;20201108"; an argument without "=" gets an empty value.
            String[] keyValue = args[i].split("=", 2);
            vInput.addData(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        SPIWsCConnectorResponse response = connector.invoke(args[0], vInput);
        for (Map.Entry<String, String> field : response.getDataTable().get(0).entrySet()) {
            System.out.println(field.getKey() + ": " + field.getValue());
        }

        System.out.println("ping: " + connector.ping());
        connector.unplug();
    }
}
