/*
 * Integration tests that drive XMPPService against a local server, with plain Smack connections
 * playing the other party. Callbacks land as strings in a Recorder's list. Tests assert on that
 * list directly, or poll it with waitFor when the events come later. Each account name gets a
 * nanoTime suffix, so runs never reuse accounts. The subscription tests depend on the timer's
 * roughly five-second wait and on the sleeps placed around it.
 */
package es.zalnetor.osami.xmppclient;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;

/** Needs the XMPP server that .ci/run starts on 127.0.0.1:5222, domain localhost. */
public class XMPPServiceTest {

	private static final String PASSWORD = "secret";

	/**
	 * Implements both listener interfaces, so the timer test can reuse it on its own.
	 */
	private static class Recorder implements XMPPServiceListener, XMPPTimerListener {
		/**
		 * Synchronized because the test thread reads the list while callbacks may still be adding
		 * to it from the service's threads.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		public void xmppConnecting(String server, int port) { calls.add("connecting " + server + " " + port); }
		public void xmppCreatingAccount(String user, String domain) { calls.add("creating " + user + " " + domain); }
		public void xmppLogging(String user, String domain) { calls.add("logging " + user + " " + domain); }
		public void xmppLogged() { calls.add("logged"); }
		public void xmppMessageReceived(Message message) { calls.add("message " + message.getBody()); }
		public void xmppError(XMPPException xmppe) { calls.add("error"); }
		public void xmppDisconnected() { calls.add("disconnected"); }
		public void suscriptionLost(String toKey) { calls.add("lost " + toKey); }
	}

	private static String fresh(String name) {
		return name + System.nanoTime();
	}

	/**
	 * Adds the listener before run, so the very first connecting event is recorded; run has
	 * finished by the time the service is returned.
	 */
	private static XMPPService service(Recorder recorder, String user, String password, boolean createAccount) {
		XMPPService service = new XMPPService("127.0.0.1", 5222, user, "localhost", password, createAccount);
		service.addXMPPServiceListener(recorder);
		service.run();
		return service;
	}

	/** a plain Smack connection, logged in as user; the account is created when mode is given */
	private static XMPPConnection peer(String user, Roster.SubscriptionMode mode) throws XMPPException {
		XMPPConnection peer = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "localhost"));
		peer.connect();
		// A null mode means the account already exists, so it is only logged into.
		if (mode != null) {
			peer.getAccountManager().createAccount(user, PASSWORD);
			// The mode is set before login so that requests arriving right after it are handled by
			// that mode. manual leaves them for the test to answer, and accept_all answers them
			// itself.
			peer.getRoster().setSubscriptionMode(mode);
		}
		peer.login(user, PASSWORD, mode == null ? "Smack" : "peer");
		return peer;
	}

	private static PacketCollector chats(XMPPConnection peer) {
		return peer.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before the deadline, so a condition met just in time still
		// passes; after 10 s the assertion fails.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(100);
		}
	}

	@Test
	public void connectsCreatesTheAccountAndLogsIn() {
		Recorder recorder = new Recorder();
		String user = fresh("user");
		service(recorder, user, PASSWORD, true);
		List<String> expected = Arrays.asList("connecting 127.0.0.1 5222", "creating " + user + " localhost",
				"logging " + user + " localhost", "logged");
		// retainAll keeps list order, so this checks that these four events came in this order,
		// whatever else was recorded.
		recorder.calls.retainAll(expected);
		assertEquals(expected, recorder.calls);
	}

	@Test
	public void reportsErrorsWithoutLoggingIn() throws Exception {
		String user = fresh("user");
		// The account is created first. With "wrong" the service logs in with a bad password; with
		// PASSWORD it tries to create an account that already exists. Both must end in an error.
		peer(user, Roster.SubscriptionMode.accept_all);
		for (String password : new String[] {"wrong", PASSWORD}) {
			Recorder recorder = new Recorder();
			service(recorder, user, password, password.equals(PASSWORD));
			assertTrue(recorder.calls.contains("error"));
			assertFalse(recorder.calls.contains("logged"));
		}
	}

	@Test
	public void handsOnReceivedChatMessagesWithABody() throws Exception {
		Recorder recorder = new Recorder();
		String user = fresh("user");
		service(recorder, user, PASSWORD, true);
		XMPPConnection peer = peer(fresh("peer"), Roster.SubscriptionMode.accept_all);
		// A chat message with no body. The last assertion expects it not to reach the listener as
		// "message null".
		peer.sendPacket(new Message(user + "@localhost", Message.Type.chat));
		for (String body : new String[] {"first", "second"}) {
			Message message = new Message(user + "@localhost", Message.Type.chat);
			message.setBody(body);
			peer.sendPacket(message);
		}
		waitFor(() -> recorder.calls.contains("message second"));
		assertTrue(recorder.calls.contains("message first"));
		assertFalse(recorder.calls.contains("message null"));
	}

	@Test
	public void sendsChatMessages() throws Exception {
		String name = fresh("peer");
		PacketCollector received = chats(peer(name, Roster.SubscriptionMode.accept_all));
		service(new Recorder(), fresh("user"), PASSWORD, true).sendMessage(name + "@localhost", "hello");
		// nextResult returns null after 10 s, which would fail the cast's getBody with a
		// NullPointerException.
		assertEquals("hello", ((Message) received.nextResult(10000)).getBody());
	}

	@Test
	public void subscribesToAContactThatAcceptsAndSendsTheMessageOnce() throws Exception {
		String name = fresh("peer"), contact = name + "@localhost", user = fresh("user");
		XMPPConnection peer = peer(name, Roster.SubscriptionMode.manual);
		PacketCollector received = chats(peer);
		XMPPService service = service(new Recorder(), user, PASSWORD, true);
		assertFalse(service.amISuscribedTo(contact));
		assertFalse(service.isOnline(contact));
		// an earlier subscription, superseded before its 5 s end, must not end the wait for this one
		service.suscribeTo(fresh("earlier") + "@localhost", "earlier");
		// The earlier timer would end at about 5 s. The request below starts at 2 s, and the
		// answer comes at about 6 s, within the second wait only.
		Thread.sleep(2000);
		service.suscribeTo(contact, "welcome");
		Thread.sleep(4000);
		Presence subscribed = new Presence(Presence.Type.subscribed);
		subscribed.setTo(user + "@localhost");
		peer.sendPacket(subscribed);
		waitFor(() -> service.amISuscribedTo(contact) && service.isOnline(contact));
		// A further presence after the subscription succeeds must not send the message again; the
		// 6 s sleep outlasts any timer.
		peer.sendPacket(new Presence(Presence.Type.available, "back", 1, Presence.Mode.away));
		Thread.sleep(6000);
		assertTrue(service.amISuscribedTo(contact));
		assertEquals("welcome", ((Message) received.nextResult(1000)).getBody());
		assertNull(received.pollResult());
	}

	@Test
	public void dropsAnUnansweredSubscriptionAfterTheTimer() throws Exception {
		String name = fresh("peer"), contact = name + "@localhost", user = fresh("user");
		String friendName = fresh("friend"), friend = friendName + "@localhost";
		PacketCollector received = chats(peer(name, Roster.SubscriptionMode.manual));
		XMPPConnection friendPeer = peer(friendName, Roster.SubscriptionMode.accept_all);
		PacketCollector friendReceived = chats(friendPeer);
		// Adds friend to the user's roster before the service logs in, so createAccount below is
		// false.
		peer(user, Roster.SubscriptionMode.accept_all).getRoster().createEntry(friend, null, null);
		XMPPService service = service(new Recorder(), user, PASSWORD, false);
		// Waits for the friend's presence first, so it cannot be taken for the contact's answer.
		waitFor(() -> service.isOnline(friend));
		service.suscribeTo(contact, "welcome");
		waitFor(() -> service.amISuscribedTo(contact));
		// another contact in the roster coming online neither ends the wait nor gets the message
		friendPeer.sendPacket(new Presence(Presence.Type.available, "back", 1, Presence.Mode.away));
		waitFor(() -> !service.amISuscribedTo(contact));
		assertNull(received.pollResult());
		assertNull(friendReceived.pollResult());
	}

	@Test
	public void reportsTheDisconnection() throws Exception {
		Recorder recorder = new Recorder();
		String user = fresh("user");
		// Counts live threads that are XMPPListener instances. The final wait expects the
		// service's one to end after the disconnection.
		Callable<Long> listeners = () -> Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof XMPPListener).count();
		long others = listeners.call();
		service(recorder, user, PASSWORD, true);
		// A second login as the service's own user; the test expects the service to be
		// disconnected by it.
		peer(user, null);
		waitFor(() -> recorder.calls.contains("disconnected"));
		waitFor(() -> listeners.call() <= others);
	}

	@Test
	public void timerReportsTheLostSuscriptionUnlessStopped() throws Exception {
		Recorder recorder = new Recorder();
		// Each name comes back as the key in suscriptionLost, giving "lost lost" for the first
		// timer.
		XMPPTimer lost = new XMPPTimer("lost"), stopped = new XMPPTimer("stopped");
		for (XMPPTimer timer : new XMPPTimer[] {lost, stopped}) {
			timer.setDelay(200);
			timer.setXMPPTimerListener(recorder);
			timer.waitForSuscription();
		}
		stopped.stopWaitingForSuscription();
		// Five times the 200 ms delay, so the unstopped timer has surely fired.
		Thread.sleep(1000);
		assertEquals(Arrays.asList("lost lost"), recorder.calls);
	}
}
