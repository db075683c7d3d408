/*
 * Gives feedback for a scanned card on the owning GuardManageAdd: it vibrates for 100 ms, plays
 * that activity's current card sound, then binds the task's code to its form.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.app.Service;
import android.os.Vibrator;

class CardScanFeedback implements Runnable{
	final RfidScanTask task;
	
	CardScanFeedback(RfidScanTask task){
		this.task = task;
	}
	
	public void run(){
		Vibrator vibrator = (Vibrator) task.owner.getApplication().getSystemService(Service.VIBRATOR_SERVICE);
		vibrator.vibrate(100);
		GuardManageAdd.getSoundPool(task.owner).play(GuardManageAdd.getCardSoundId(task.owner), 15.0F, 15.0F, 1, 0, 1.0F);
		GuardManageAdd.bindScannedCard(task.owner, task.code);
	}

}
