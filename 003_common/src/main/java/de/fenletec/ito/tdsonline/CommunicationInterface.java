package de.fenletec.ito.tdsonline;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The single sign-on service that hands out a user's login and password for a service.
 */
public interface CommunicationInterface extends Remote {

    String getLogin(String service) throws RemoteException;

    String getPassword(String service) throws RemoteException;
}
