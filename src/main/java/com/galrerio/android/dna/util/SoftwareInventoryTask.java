package com.galrerio.android.dna.util;

import com.galrerio.android.dna.HardwareInventory.contracts.Labelled;
import com.galrerio.android.dna.MainActivity;
import com.galrerio.android.dna.SoftwareInventory.SoftwareInventoryProvider;

public class SoftwareInventoryTask extends AgentTask implements Refreshable{

	@Override
	public void refresh(boolean wait) {
		updateSoftwareInventory();
	}

	/**
	 * Builds the report, then keeps sending it until the reply is not "-1". The outcome is not
	 * returned.
	 */
	public void updateSoftwareInventory(){
		
			SoftwareInventoryProvider swrInvProvider = new SoftwareInventoryProvider();
			Labelled swrInvReport = swrInvProvider.createReport();
			String swInventoryXml = swrInvReport.toXml();
		    
			String result;
			do{
				result = MainActivity.SendSoftwareInventoryToServer(swInventoryXml);
				// After a "-1" reply the send is tried again after a pause, until the thread is interrupted.
				try {
					if (result.equals("-1")) Thread.sleep(500);
				} catch (InterruptedException ignored) {
					// Restores the interrupt flag so the caller can see the interruption.
					Thread.currentThread().interrupt();
					return;
				}
			}while (result.equals("-1"));

		    // Every other reply, including the network errors, is dropped the same way.
		    if(result.isEmpty()){
				return;
			}else if(result.equals("No route to host")){
				return;
			}else if(result.equals("Network is unreachable")){
				return;
			}
			
	}
}
