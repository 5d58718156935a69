package com.galrerio.android.dna.util;

import com.galrerio.android.dna.HardwareInventory.HardwareInventoryProvider;
import com.galrerio.android.dna.HardwareInventory.contracts.Labelled;
import com.galrerio.android.dna.MainActivity;
import com.galrerio.android.dna.SystemAgentController;
import com.galrerio.android.dna.WebBrowser.Browser.BrowserSettingsFragment;

public class HardwareInventoryTask extends AgentTask implements Refreshable{
		
		/**
		 * Returns true only when the server replies with an empty string. A "-1" reply is retried
		 * every 500 ms with no limit.
		 */
		public boolean updateHardwareInventory(){
			
				HardwareInventoryProvider hwrInvProvider = new HardwareInventoryProvider();
				Labelled hwrInvent = hwrInvProvider.createInventory();
				String hwInventoryXml = hwrInvent.toXml();
 
			    String result = MainActivity.SendHardwareInventoryToServer(hwInventoryXml);
			    while(result.equals("-1")){
			    	Logger.logDebug(HardwareInventoryTask.class.getSimpleName() , "updateHWInventory()"+result);
					
			    	try {
						Thread.sleep(500);
					} catch (InterruptedException ignored) {
						// Restores the interrupt flag and clears both init flags before giving up.
						Thread.currentThread().interrupt();
						SystemAgentController.initInProgress = false;
						BrowserSettingsFragment.initialising = false;
						return false;
					}
			    	
			    	result = MainActivity.SendHardwareInventoryToServer(hwInventoryXml);
			    }
				// Every non-empty reply, including the two network errors, returns false.
				if(result.isEmpty()){
					return true;
				}else if(result.equals("No route to host")){
					return false;
				}else if(result.equals("Network is unreachable")){
					return false;
				}
			    
				return false;
		}

	@Override
	public void refresh(boolean wait) {
		// The wait flag and the result are both ignored.
		updateHardwareInventory();
	}
}
