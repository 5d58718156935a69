package com.galrerio.android.dna.util;

/**
 * Implementations decide whether to honour wait; the tasks shown ignore it.
 */
public interface Refreshable {
	
	public void refresh(boolean wait);
}
