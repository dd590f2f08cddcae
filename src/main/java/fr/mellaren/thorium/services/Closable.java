package fr.mellaren.thorium.services;

import java.io.IOException;

/**
 * AbstractThoriumService implements this alongside ThoriumService but leaves close() to its
 * subclasses.
 */
public interface Closable 
{
    public void close() throws IOException;
}
