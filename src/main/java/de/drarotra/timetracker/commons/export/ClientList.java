package de.drarotra.timetracker.commons.export;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Root wrapper for SimpleXML, so a list of clients can be written as one document.
 */
@Root
public class ClientList {

	@ElementList
	private List<Client> clients;

	/**
	 * Needed by SimpleXML to create instances when reading.
	 */
	public ClientList() {}

	public ClientList(List<Client> clients) {
		this.clients = clients;
	}

}
