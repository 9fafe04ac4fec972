// Stand-in for the host application's SPI type of the same name: only the members the connectors call.
package Telbetix.smeui.wscspi.datastructure.wscconnector;

import java.util.HashMap;
import java.util.Map;

public class SPIWsCConnectorConf {

    private final Map<String, String> data = new HashMap<String, String>();

    public void addData(String aName, String aValue) {
        data.put(aName, aValue);
    }

    public String getData(String aName) {
        return data.get(aName);
    }
}
