// Stand-in for the host application's SPI base class of the same name: only the members the connectors override.
package Telbetix.smeui.wscspi.interaction;

import Telbetix.smeui.wscspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorConf;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorInput;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorResponse;

public abstract class SPIWsCConnectorAdapter {

    public abstract boolean init(SezInterface aSez, SPIWsCConnectorConf aConfiguration);

    public abstract SPIWsCConnectorResponse invoke(String aMetodo, SPIWsCConnectorInput aDataTable);

    public abstract boolean unplug();

    public abstract boolean ping();

    public abstract SezInterface getSez();
}
