package callbacks;

/**
 * Receives the remaining time in milliseconds on each tick.
 */
public interface TickListener {

	/**
	 * The value is in milliseconds, as given by the caller.
	 */
	void onTick(long millisUntilFinished) ;
	
}
