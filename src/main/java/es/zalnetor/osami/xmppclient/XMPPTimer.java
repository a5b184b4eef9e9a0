/*
 * A Swing timer started by waitForSuscription fires once after the delay and reports the key to
 * the listener, unless stopWaitingForSuscription runs first.
 */
package es.zalnetor.osami.xmppclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class XMPPTimer implements ActionListener {

	private XMPPTimerListener xmppTimerListener = null;
	private Timer timer = null;
	private String toKey = null;
	private int delay = 5000; //by default waits 5.000 milliseconds for every suscription attempt

	public XMPPTimer(String toKey){
		this.toKey = toKey;
	}

	public void waitForSuscription(){
		timer = new Timer(this.getDelay(), this);
		timer.start();
	}

	public void stopWaitingForSuscription(){
		timer.stop();
	}

	public int getDelay() {
		return delay;
	}

	/**
	 * Non-positive values are ignored; the delay is read only when waitForSuscription builds the
	 * timer, so it must be set before that.
	 */
	public void setDelay(int delay) {
		if (delay > 0) {
			this.delay = delay;
		}
	}

	public void setXMPPTimerListener(XMPPTimerListener xmppTimerListener) {
		this.xmppTimerListener = xmppTimerListener;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Swing timers repeat, so stopping here reports the expiry only once.
		timer.stop();
		xmppTimerListener.suscriptionLost(toKey);
		
	}
}
