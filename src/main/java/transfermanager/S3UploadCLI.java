/*
 * Command-line wrapper that drives an S3Upload built on a TransferManager. upload checks the
 * bucket, local path and key prefix, starts the transfer, then attaches one shared progress
 * listener; pause and abort detach it and resume reattaches it. The listener reacts to completion
 * and failure events by printing byte totals or error messages, and calls abort once a single or
 * multi-file transfer is finished. Attach the listener only after the upload has started, since it
 * reads s3Upload.upload and s3Upload.mupload.
 */
package transfermanager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.transfer.TransferManager;

import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.concurrent.CancellationException;

/**
 * Interface to TransferManager
 *
 */
public class S3UploadCLI {
    /**
     * Created in the constructor, so every other method can assume it is non-null.
     */
    S3Upload s3Upload = null;

    /**
     * A single instance is kept so that removeProgressListener in pause and abort detaches the
     * same object that upload and resume attached.
     */
    ProgressListener progressListener = new ProgressListener() {
        public void progressChanged(ProgressEvent progressEvent) {
            if (s3Upload.upload == null && s3Upload.mupload == null) {
                System.err.println("Download not Initialized correctly!");
                return;
            }

            switch (progressEvent.getEventType()) {

            case TRANSFER_COMPLETED_EVENT:
                // A single-file transfer counts as finished only when bytes transferred equal the
                // total. For example, 1,048,576 of 1,048,576 prints the size and aborts, while
                // 1,000,000 of 1,048,576 prints nothing.
                if (s3Upload.isSinglefileUpload()) {

                    // Transfer is done
                    if (s3Upload.upload.getProgress().getBytesTransferred() == s3Upload.upload.getProgress()
                            .getTotalBytesToTransfer()) {
                        System.out.println("Single file transfer completed! Uploaded: "
                                + S3FileManager.humanReadableByteCount(s3Upload.upload.getProgress()
                                        .getBytesTransferred(), true));
                        // This calls the outer abort, which also removes this listener, so no
                        // further events are handled after completion is reported.
                        abort();
                    }
                }
                if (s3Upload.isMultifileUpload()) {

                    // check if there are any un-finished transfers
                    boolean isDone = true;
                    // isDone is the AND of every sub-upload's isDone, so one unfinished file keeps
                    // it false. An empty collection leaves it true.
                    Collection<? extends com.amazonaws.services.s3.transfer.Upload> coll = s3Upload.mupload
                            .getSubTransfers();
                    for (com.amazonaws.services.s3.transfer.Upload u : coll) {
                        isDone &= u.isDone();
                    }
                    if (isDone == true) {
                        System.out.println("Multi file transfer completed! Uploaded: "
                                + S3FileManager.humanReadableByteCount(s3Upload.mupload.getProgress()
                                        .getBytesTransferred(), true));
                        abort();
                    }

                }
                break;

            // waitForException returns the transfer's failure. A CancellationException is treated
            // as a finished transfer and leads to abort instead of an error message.
            case TRANSFER_FAILED_EVENT:
                try {
                    AmazonClientException e = null;

                    if (s3Upload.isSinglefileUpload() && s3Upload.upload != null) {
                        try {
                            e = s3Upload.upload.waitForException();
                        } catch (CancellationException ce) {
                            System.out.println("Transfer completed!!!");
                            abort();
                        }
                    }
                    if (s3Upload.isMultifileUpload() && s3Upload.mupload != null) {
                        try {
                            e = s3Upload.mupload.waitForException();
                        } catch (CancellationException ce) {
                            System.out.println("Transfer completed!!!");
                            abort();
                        }
                    }

                    // e stays null when neither branch ran or when a cancellation was caught, so
                    // no error is printed in those cases.
                    if (e != null)
                        System.err.println("Unable to upload file to Amazon S3: " + e.getMessage()
                                + "Error Downloading File");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * S3UploadCLI Constructor.
     * 
     * @param transferManager
     *            TransferManager instance that will be used to perform any
     *            operations
     */
    public S3UploadCLI(TransferManager transferManager) {
        // create new S3Upload instace
        s3Upload = new S3Upload(transferManager);
    }

    /**
     * Pause upload
     */
    public void pause() {
        s3Upload.pause();
        // The listener is detached after pausing so that events raised while paused are not
        // reported.
        s3Upload.removeProgressListener(progressListener);
    }

    /**
     * Abort upload
     */
    public void abort() {
        s3Upload.abort();
        s3Upload.removeProgressListener(progressListener);
    }

    /**
     * Get upload status
     */
    public void getStatus() {
        s3Upload.getStatus();
    }

    /**
     * Resume upload
     * 
     * @param overwrite
     *            overwrite flag passed on when a multi file upload is restarted
     */
    public void resume(boolean overwrite) {
        // A multi-file upload is restarted from scratch through upload(overwrite). A single-file
        // upload resumes from the saved resume file with the flag set to true.
        if (s3Upload.isMultifileUpload()) {
            s3Upload.upload(overwrite);
        } else {
            s3Upload.resume(s3Upload.getResumeFilename(), true);
        }
        // The listener is reattached after the transfer restarts, mirroring its removal in pause.
        s3Upload.setProgressListener(progressListener);
    }

    /**
     * Start the upload.
     * 
     * @param localFileName
     *            Upload local file or path
     * @param bucketName
     *            Amazon S3 bucket to upload file/dir to
     * @param keyName
     *            key prefix
     * @throws AmazonClientException
     * 
     */
    public void upload(String localFileName, String bucketName, String keyName, boolean overwrite)
            throws AmazonClientException {

        /**
         * Initialize upload. Abort all active uploads.
         */
        s3Upload.abort();

        // Only the bucket and local name must be non-empty. An empty keyName is allowed and means
        // no prefix.
        if (bucketName.equals("") || localFileName.equals(""))
            throw new AmazonClientException("Invalid Paramters");

        System.out.println("Upload: " + localFileName + " Bucket name: " + bucketName + " Key name:" + keyName);

        // if key name is not empty then check if key path already exists in
        // bucket
        boolean isValidRemotePath = false;
        // A non-empty key gets a trailing slash. For example, "logs" becomes "logs/", and that
        // prefix is then probed with getObjectMetadata.
        if (!keyName.equals("")) {

            // append / to key
            if (!keyName.endsWith("/"))
                keyName = keyName.concat("/");

            try

            {
                // The path is accepted only when this lookup throws AmazonS3Exception. If metadata
                // for "logs/" is returned, isValidRemotePath stays false.
                s3Upload.tx.getAmazonS3Client().getObjectMetadata(bucketName, keyName);
            } catch (AmazonS3Exception e) {
                isValidRemotePath = true;
            }

        } else {
            isValidRemotePath = true;
        }

        // Reached only for a non-empty prefix whose metadata lookup succeeded.
        if (!isValidRemotePath)
            throw new AmazonClientException("Invalid bucket path!");

        /**
         * Set the file name, key prefix and bucket name for the upload.
         */
        try {
            // A FileNotFoundException is rethrown as AmazonClientException, so callers handle a
            // single exception type.
            s3Upload.setLocalFileName(localFileName);
        } catch (FileNotFoundException e) {
            System.err.println("File to upload does not exist");
            throw new AmazonClientException("File to upload does not exist", e);
        }
        s3Upload.setBucketName(bucketName);
        s3Upload.setRemoteFilePrefix(keyName);

        // Upload
        s3Upload.upload(overwrite);

        // The listener is registered after the upload starts because its null check on upload and
        // mupload would otherwise report an initialization error.
        s3Upload.setProgressListener(progressListener);
    }
}
