package fr.mellaren.thorium.services;

import java.io.IOException;

/**
 * AbstractThoriumService implements this alongside ThoriumService but leaves close() to its
 * subclasses. BluetoothBeaconConnection calls sendEot() to check that the link takes a write.
 */
public interface Closable 
{
    public void close() throws IOException;

    /**
     * Writes one EOT byte (0x04) on the link.
     */
    public void sendEot() throws IOException;
}
