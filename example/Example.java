/*
 * Command-line demo that prints each XMPPService event it hears to standard output and logs in to
 * the given server. It then either asks for a subscription to the contact given as the seventh
 * argument, passing the eighth argument as the message, or, if already subscribed, sends that
 * message straight away. After a pause it prints whether the contact is online.
 */
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

import es.zalnetor.osami.xmppclient.XMPPService;
import es.zalnetor.osami.xmppclient.XMPPServiceListener;

/** Usage: Example SERVER PORT USER DOMAIN PASSWORD CREATE CONTACT MESSAGE */
public class Example implements XMPPServiceListener {

	public void xmppConnecting(String server, int port) { System.out.println("connecting to " + server + ":" + port); }
	public void xmppCreatingAccount(String user, String domain) { System.out.println("creating account " + user + "@" + domain); }
	public void xmppLogging(String user, String domain) { System.out.println("logging " + user + "@" + domain); }
	public void xmppLogged() { System.out.println("logged"); }
	public void xmppMessageReceived(Message message) { System.out.println(message.getFrom() + ": " + message.getBody()); }
	public void xmppError(XMPPException xmppe) { System.out.println("error: " + xmppe.getMessage()); }
	public void xmppDisconnected() { System.out.println("disconnected"); }

	public static void main(String[] args) throws InterruptedException {
		// Arguments are read by position, so fewer than eight throws. Boolean.parseBoolean turns
		// anything but "true" (any case) into false.
		XMPPService service = new XMPPService(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4], Boolean.parseBoolean(args[5]));
		// The listener is added before run so that the connecting and login events are printed
		// too.
		service.addXMPPServiceListener(new Example());
		service.run();
		if (!service.amISuscribedTo(args[6])) {
			service.suscribeTo(args[6], args[7]);
		} else {
			service.sendMessage(args[6], args[7]);
		}
		// Gives the contact's presence time to arrive before isOnline is asked.
		Thread.sleep(2000);
		System.out.println(args[6] + " online: " + service.isOnline(args[6]));
	}
}
