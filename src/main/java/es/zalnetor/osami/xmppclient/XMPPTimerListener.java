package es.zalnetor.osami.xmppclient;

/**
 * Receives XMPPTimer timeouts, which fire on the Swing timer thread.
 */
public interface XMPPTimerListener {

	/**
	 * This method is called when an attempt to suscription has been lost
	 * @param toKey is the id for the attempt
	 */
	public void suscriptionLost(String toKey);

}
