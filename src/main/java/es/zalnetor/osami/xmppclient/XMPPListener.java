/*
 * Polls the connection for chat messages on a separate non-daemon thread and hands each one that
 * has a body to every listener in the shared vector, in vector order. After each poll the loop
 * checks the connection and ends once it is no longer connected, then cancels the collector.
 */
package es.zalnetor.osami.xmppclient;

import java.util.Vector;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class XMPPListener extends Thread {

	private XMPPConnection xmppConnection;
	private Vector<XMPPServiceListener> xmppServiceListeners;
	private boolean finish;

	public XMPPListener(XMPPConnection xmppConnection, Vector<XMPPServiceListener> xmppServiceListeners) {
		super();

		this.setDaemon(false);
		this.finish = false;
		this.xmppConnection = xmppConnection;
		this.xmppServiceListeners = xmppServiceListeners;
	}

	public void run() {

		PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
		PacketCollector packetCollector = this.xmppConnection.createPacketCollector(filter);

		while (!finish) {

			// When nothing arrives within 1500 ms this returns null, so a dropped connection is
			// noticed within about 1.5 seconds.
			Packet packet = packetCollector.nextResult(1500L); //time out of the request

			if(packet!=null) {
				if (packet instanceof Message) {
					Message message = (Message) packet;
					if (message.getBody() != null) {
						for(int i=0; i<xmppServiceListeners.size(); i++) {
							xmppServiceListeners.elementAt(i).xmppMessageReceived(message);
						}
					}
				}
			}
			finish = !this.xmppConnection.isConnected();
		}
		packetCollector.cancel();
	}
}
