/*
 * Runs command-line S3 downloads through one S3Download built from a TransferManager, forwarding
 * status, abort, pause and resume calls to it. A download sets the save path, bucket and key,
 * checks the bucket, then starts the transfer with the shared progressListener. Pause detaches
 * that listener and resume attaches it again.
 */
package transfermanager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.transfer.TransferManager;

import java.nio.file.InvalidPathException;

public class S3DownloadCLI {
	
	private S3Download s3Download = null;

	public S3DownloadCLI(TransferManager tx) {
		s3Download = new S3Download(tx);
	}
	
	public void getStatus() {
		s3Download.getStatus();
	}
	
	public void abort_and_clear() {
		s3Download.abort_and_clear();
	}
	
	/**
	 * Multi-file downloads restart through download with the listener passed in, while single-file
	 * ones resume from the fixed ".resume_download" name and get the listener attached afterwards.
	 */
	public void resume(boolean overwrite_p) {
		if (s3Download.isMultifileDownload()) {
			s3Download.download(overwrite_p, progressListener);
		} else {
			s3Download.resume(".resume_download");
			s3Download.setProgressListener(progressListener);
		}	
	}
	
	public void pause() {
		s3Download.pause();
		s3Download.removeProgressListener(progressListener);
		
	}
	
	public void download(String bucketName, String keyName, String localSavePath, boolean overwrite) throws Exception {		
		System.out.println("Bucket: " + bucketName + " keyName: " + keyName);
		
		try {
			// The path is checked first, so a rejected path is printed and rethrown before bucket
			// or key are stored.
			s3Download.setSavePath(localSavePath, keyName);
		} catch (InvalidPathException e) {
			System.err.println(e.getMessage());
			throw e;
		}
		s3Download.setBucketName(bucketName);
		s3Download.setKeyName(keyName);
		
		S3FileManager.Validation ret;
		try {
			ret = s3Download.validate_bucket(bucketName, keyName);
		} catch (AmazonClientException e) {
			System.err.print("[ERROR] Download aborted: ");
			System.err.println(e.getMessage());
			throw e;
		}
		// Any other result leaves validated unset, yet the download below still starts.
		if (ret == S3FileManager.Validation.BUCKET_DOES_NOT_EXIST) {
			System.out.println("Validation: Bucket does not exist! S3 Bucket Validation failed!");
			throw new Exception();
		}
		if (ret == S3FileManager.Validation.BUCKET_EXISTS) {
			System.out.println("Validation: Bucket exists!");
			s3Download.setValidated(true);
		}
		
		s3Download.download(overwrite, progressListener);
		
	}
	

	/**
	 * This field is initialized before the constructor body runs, but it reads s3Download only
	 * when an event arrives.
	 */
	ProgressListener progressListener = new ProgressListener() {
		public void progressChanged(ProgressEvent progressEvent) {
			if (s3Download.download == null && s3Download.mdownload == null) {
				System.err.println("Download not Initialized correctly!");
				return;
			}
			
			switch (progressEvent.getEventType()) {
				case TRANSFER_COMPLETED_EVENT:
					System.out.println("Transfer completed!");
					s3Download.deleteResumeFiles();
					break;

				case TRANSFER_FAILED_EVENT:
					try {
						AmazonClientException e = null;
						// A null single-file handle means the multi-file handle carries this
						// transfer, so its failure cause is awaited instead.
						if (s3Download.download == null) {
							e = s3Download.mdownload.waitForException();
						} else {
							e = s3Download.download.waitForException();
						}
						System.err.println("Unable to download file to Amazon S3: " + e.getMessage() + "Error Downloading File");
					} catch (InterruptedException e) {
						// interrupted while waiting for the failure cause; nothing to report
					}
					break;
			}
		}
	};

}
