package es.zalnetor.osami.xmppclient;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

/**
 * Callbacks in order: xmppConnecting, xmppCreatingAccount (only when requested), xmppLogging,
 * xmppLogged. xmppMessageReceived runs on the reading thread. xmppError can come from run() or
 * from subscribing.
 */
public interface XMPPServiceListener {

	/**
	 * This method is called when starting the connection to XMPP server
	 * @param server is the address of the XMPP server
	 * @param port is the port where the XMPP server is listening
	 */
	void xmppConnecting(String server, int port);

	/**
	 * This method is called when account creation process has been launched
	 * @param user is the username to be created
	 * @param domain is the XMPP server domain
	 */
	void xmppCreatingAccount(String user, String domain);

	/**
	 * This method is called when logging to the XMPP server
	 * @param user is the user that will be logging to the XMPP server
	 * @param domain is the XMPP server domain
	 */
	void xmppLogging(String user, String domain);

	/**
	 * This method is called when a successful login has been performed 
	 */
	void xmppLogged();

	/**
	 * This method handles the incoming message from the XMPP server
	 * @param message is the actual message
	 */
	void xmppMessageReceived(Message message);

	/**
	 * This method handles an error coming from the XMPP server
	 * @param xmppe is the XMPPException sent by the XMPP server
	 */
	void xmppError(XMPPException xmppe);


	/**
	 * This method is called when disconnecting from the XMPP server
	 */
	void xmppDisconnected();
}
