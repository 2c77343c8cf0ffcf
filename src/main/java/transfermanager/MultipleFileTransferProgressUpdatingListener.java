package transfermanager;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListenerChain;
import com.amazonaws.services.s3.transfer.TransferProgress;
import com.amazonaws.services.s3.transfer.internal.TransferProgressUpdatingListener;

/**
 * General progress listener of every sub-transfer of a multi-file upload or download. It adds the
 * bytes of each event to the shared TransferProgress and passes the event on to the listeners
 * added to the multi-file transfer.
 */
public class MultipleFileTransferProgressUpdatingListener extends TransferProgressUpdatingListener {

	private final ProgressListenerChain listeners;

	public MultipleFileTransferProgressUpdatingListener(TransferProgress progress, ProgressListenerChain listeners) {
		super(progress);
		this.listeners = listeners;
	}

	@Override
	public void progressChanged(ProgressEvent progressEvent) {
		super.progressChanged(progressEvent);
		listeners.progressChanged(progressEvent);
	}

	/**
	 * Listeners that block, as the shell's do on a failure, are then called off the transfer
	 * threads.
	 */
	@Override
	public boolean isSyncCallSafe() {
		return listeners.isSyncCallSafe();
	}
}
