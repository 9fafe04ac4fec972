// Stand-in for the host application's SPI type of the same name: only the members the connectors call.
package Telbetix.smeui.wscspi.datastructure.wscconnector;

import java.util.ArrayList;
import java.util.HashMap;

public class SPIWsCConnectorResponse {

    /** One map of field name to value per row. */
    private ArrayList<HashMap<String, String>> dataTable = new ArrayList<HashMap<String, String>>();

    public void setDataTable(ArrayList<HashMap<String, String>> aDataTable) {
        dataTable = aDataTable;
    }

    public ArrayList<HashMap<String, String>> getDataTable() {
        return dataTable;
    }
}
