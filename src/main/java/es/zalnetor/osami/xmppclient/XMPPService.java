/*
 * Connects and logs in to an XMPP server, then reports chat messages, errors, disconnects and
 * subscription outcomes to registered listeners. run must finish first: it connects, optionally
 * creates the account, logs in, starts the message-polling thread and only then assigns the
 * connection and roster that sendMessage, amISuscribedTo, suscribeTo and isOnline rely on. A
 * subscription request arms a timer; an available presence from that user cancels it and sends the
 * stored message, while expiry removes the roster entry.
 */
package es.zalnetor.osami.xmppclient;

import java.util.Collection;
import java.util.Vector;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class XMPPService implements ConnectionListener, RosterListener, XMPPTimerListener{

	private XMPPConnection xmppConnection;
	/**
	 * Static, so a listener added through any instance receives events from all instances; the
	 * same vector object goes to each XMPPListener, which therefore sees later additions.
	 */
	private static Vector<XMPPServiceListener> xmppServiceListeners = new Vector<XMPPServiceListener>();

	private String server;
	private int port;
	private String user;
	private String domain;
	private String password;
	private boolean createAccount;
	private Roster roster;
	private XMPPTimer timer = null;
	private String messageToSendWhenSuscribed;
	private String userToSuscribe;

	public XMPPService(String server, int port, String user, String domain, String password, boolean createAccount) {

		super();

		this.xmppConnection = null;
		this.server = server;
		this.port = port;
		this.user = user;
		this.domain = domain;
		this.password = password;
		this.createAccount = createAccount;
	}

	/**
	 * Any XMPPException from connecting, account creation or login stops the sequence at that step
	 * and is reported to every listener through xmppError.
	 */
	public void run() {
		try {
			runImpl();
		} catch (XMPPException xmppe) {
			for(int i=0; i<xmppServiceListeners.size(); i++) {
				xmppServiceListeners.elementAt(i).xmppError(xmppe);
			}
		}
	}

	private void runImpl() throws XMPPException{
		/* connect the XMPP server */
		XMPPConnection.DEBUG_ENABLED = false;
		ConnectionConfiguration config = new ConnectionConfiguration(
				this.server, this.port, this.domain);

		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		this.xmppConnection = new XMPPConnection(config);
		for(int i=0; i<xmppServiceListeners.size(); i++) {
			xmppServiceListeners.elementAt(i).xmppConnecting(this.server, this.port);
		}
		this.xmppConnection.connect();

		/* requested for user creation */
		if (createAccount){
			for(int i=0; i<xmppServiceListeners.size(); i++) {
				xmppServiceListeners.elementAt(i).xmppCreatingAccount(this.user, this.domain);
			}
			AccountManager accountManager = xmppConnection.getAccountManager();
			accountManager.createAccount(this.user, this.password);
		}

		/*login */
		for(int i=0; i<xmppServiceListeners.size(); i++) {
			xmppServiceListeners.elementAt(i).xmppLogging(this.user, this.domain);
		}
		this.xmppConnection.login(this.user, this.password);
		for(int i=0; i<xmppServiceListeners.size(); i++) {
			xmppServiceListeners.elementAt(i).xmppLogged();
		}

		XMPPListener xmppListener = new XMPPListener(xmppConnection, getXMPPServiceListener());
		xmppListener.start();

		// These listeners are added only after the polling thread starts, so connection-closed and
		// presence events are not reported before this point.
		this.xmppConnection.addConnectionListener(this);
		this.roster = xmppConnection.getRoster();
		this.roster.addRosterListener(this);
	}

	public void sendMessage(String to, String message) {
        Message chatMessage = new Message(to, Message.Type.chat);
        chatMessage.setBody(message);
        this.xmppConnection.sendPacket(chatMessage);
	}

	/**
	 * Reloads the roster from the server, then reports only whether the address has an entry,
	 * whatever the subscription state of that entry.
	 */
	public boolean amISuscribedTo(String user) {
		roster.reload();
		if (!roster.contains(user)){
			return false;
		}
		return true;
	}

	public void suscribeTo(String user, String messageToSendWhenSuscribed) {
		try {
			// One subscription is pending at a time: a new call overwrites the stored user and
			// message and stops any earlier timer before arming a fresh one.
			this.messageToSendWhenSuscribed = messageToSendWhenSuscribed;
			this.userToSuscribe = user;
			if (timer != null) {
				timer.stopWaitingForSuscription();
			}
			timer = new XMPPTimer(user);
			timer.setXMPPTimerListener(this);
			timer.waitForSuscription();
			roster.createEntry(user, null, null);
		} catch (XMPPException e) {
			for(int i=0; i<xmppServiceListeners.size(); i++) {
				xmppServiceListeners.elementAt(i).xmppError(e);
			}
		}
	}

	public boolean isOnline(String user) {
		roster.reload();
		Presence presence = roster.getPresence(user);
		if (!presence.getType().equals(Presence.Type.available)) {
			return false;
		}
		return true;
	}

	public void addXMPPServiceListener(XMPPServiceListener xmppServiceListener) {

		xmppServiceListeners.add(xmppServiceListener);
	}

	public Vector<XMPPServiceListener> getXMPPServiceListener() {
		return XMPPService.xmppServiceListeners;
	}

	@Override
	public void entriesAdded(Collection<String> addresses) {
	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {
	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {
	}

	@Override
	public void presenceChanged(Presence presence) {
		// presence updates also arrive when no subscription is pending, and from other contacts
		if (timer != null && presence.getType().equals(Presence.Type.available)
				&& StringUtils.parseBareAddress(presence.getFrom()).equalsIgnoreCase(userToSuscribe)) {
			timer.stopWaitingForSuscription();
			timer = null;
			sendMessage(presence.getFrom(), messageToSendWhenSuscribed);
		}
	}

	@Override
	public void connectionClosed() {
		for(int i=0; i<xmppServiceListeners.size(); i++) {
			xmppServiceListeners.elementAt(i).xmppDisconnected();
		}
	}

	@Override
	public void connectionClosedOnError(Exception error) {
		for(int i=0; i<xmppServiceListeners.size(); i++) {
			xmppServiceListeners.elementAt(i).xmppDisconnected();
		}
	}

	@Override
	public void reconnectingIn(int seconds) {
	}

	@Override
	public void reconnectionFailed(Exception error) {
	}

	@Override
	public void reconnectionSuccessful() {
		// The earlier polling thread ends once the connection drops, so a new one is started after
		// reconnecting to resume message delivery.
		new XMPPListener(xmppConnection, getXMPPServiceListener()).start();
	}

	@Override
	public void suscriptionLost(String toKey) {
		try {
			// Runs when the timer expires: the pending entry is removed, and clearing timer keeps
			// a later presence from that user from sending the stored message.
			roster.removeEntry(roster.getEntry(toKey));
			timer = null;
		} catch (XMPPException e) {}
	}
}
