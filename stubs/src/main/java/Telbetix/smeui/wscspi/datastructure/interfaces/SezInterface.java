// Stand-in for the host application's SPI type of the same name: only the member the connectors call.
package Telbetix.smeui.wscspi.datastructure.interfaces;

public interface SezInterface {

    void log(String aMessage);
}
