package de.fenletec.ito.common.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IRemoteServer extends Remote {
	/**
	 * Returns the Version corresponding to this rmi-Interface.
	 * 
	 * @return The Version string of the actual implementation of the rmi-Interface
	 * @throws RemoteException
	 *             if an error ocurres while processing the call
	 */
	public String getVersion() throws RemoteException;

	/**
	 * Returns the rmi-port as reported to the server upon binding some rmi-services
	 * 
	 * @return the port as reported to the server upon binding some rmi-services
	 * @throws RemoteException
	 *             if the servernode could not be reached
	 */
	public int getRmiPort() throws RemoteException;

	/**
	 * Tells this remote server to "stop" itself
	 * 
	 * @exception RemoteException
	 *                if the host coud not be reached or if a RemoteExcetion ocurres
	 */
	public void stop() throws RemoteException;

	/**
	 * Returns the name of the server
	 * 
	 * @return the name of the server
	 * @exception RemoteException
	 *                if the host coud not be reached or if a RemoteExcetion ocurres
	 */
	public String getServerName() throws RemoteException;
}
