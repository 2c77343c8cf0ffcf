package transfermanager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.event.ProgressListenerChain;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.MultipleFileUpload;
import com.amazonaws.services.s3.transfer.ObjectMetadataProvider;
import com.amazonaws.services.s3.transfer.PersistableTransfer;
import com.amazonaws.services.s3.transfer.PersistableUpload;
import com.amazonaws.services.s3.transfer.Transfer;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferProgress;
import com.amazonaws.services.s3.transfer.Upload;
import com.amazonaws.services.s3.transfer.exception.PauseException;
import com.amazonaws.services.s3.transfer.internal.MultipleFileTransferMonitor;
import com.amazonaws.services.s3.transfer.internal.MultipleFileUploadImpl;
import com.amazonaws.services.s3.transfer.internal.S3SyncProgressListener;
import com.amazonaws.services.s3.transfer.internal.UploadImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class S3Upload {	
	private boolean isMultiFileUpload = false;
	private boolean isSingleFileUpload = false;
	private boolean overwrite = false;
	private boolean overwriteIsSet = false;
	
	public TransferManager tx;
	public Upload upload = null;
	public MultipleFileUpload mupload = null;
	private String bucketName;
	private String localFileName = "";
	private String remotekeyNameWithPrefix;
	private List<String> resume_file_names = new Vector<String>();
	private List<UploadImpl> uploads = new LinkedList<UploadImpl>();

	private File fileToUpload = null;	
	
	private boolean validated = false;
	private File resume_file = null;
	final String RESUME_FILENAME =  ".resume_upload";
	
	public long bytes_transferred = 0;
	private long startTime = 0; 
	
	public long getStartTime(){
		return startTime;
	}
	public void setValidated(boolean b){
		this.validated = b;
	}
	public boolean isValidated(){
		return validated;
	}
	
	public void setStartTime(){
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * The start time and the TransferManager are kept.
	 */
	private void reset(){
		upload = null;
		mupload = null;
		
		isMultiFileUpload = false;
		isSingleFileUpload = false;
		
		overwrite = false;
		overwriteIsSet = false;
		
		bucketName = "";
		localFileName = "";
		remotekeyNameWithPrefix = "";
		resume_file_names.clear();
		uploads.clear();
		fileToUpload = null;
		validated = false;
		resume_file = null;
		bytes_transferred = 0;
	}
	
	
	/**
	 * Deletes the resume files belonging to the current upload.
	 */
	void deleteResumeFiles(){
		// The two flags are checked independently, so both cleanup branches run if both are set.
		if(isSinglefileUpload()){
			try {
				if(resume_file != null)
					Files.deleteIfExists( FileSystems.getDefault().getPath(resume_file.getPath()) );
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(isMultifileUpload()){
			for(String s : resume_file_names){
				Path p = Paths.get(s);
				try{
				    Files.deleteIfExists(p);
				}
				catch (NoSuchFileException x) {
				    System.err.format("%s: no such" + " file or directory%n", p);
				}
				catch (DirectoryNotEmptyException x) {
				    System.err.format("%s not empty%n", p);
				}
				catch (IOException x) {
				    // File permission problems are caught here.
				    System.err.println(x);
				}
			}
			// Names are dropped even if their deletion failed above.
			resume_file_names.clear();
		}
	}
	
	
	/**
	 * Resumes an upload from the given resume file.
	 * 
	 * <br> Returns the <code>Upload</code> object if the resumption was successful.
	 * <br> Returns <code>null</code> in any other case.
	 */
	Upload resume(String filename, boolean singleFile){
		
		FileInputStream fis = null;
		resume_file = new File(filename);
		
		//try to load the serialized representation of the transfer
		try {
			fis = new FileInputStream(resume_file);
		} catch (FileNotFoundException e) {
			System.err.println("Resume not available!");
			return null;
		}
		
		//Extract stored transfer object
		PersistableUpload persistableUpload = null;
		try{
			persistableUpload = PersistableTransfer.deserializeFrom(fis);
		}catch(UnsupportedOperationException e){
			System.err.println("Transfer type extracted from the serialized representation is not supported!");
			try { fis.close(); } catch (IOException e1) { e1.printStackTrace(); }
			return null;
		}
		
		//Stream not needed anymore
		try {
			// If the stream cannot be closed, the method returns null even though deserialization
			// succeeded.
			fis.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		
		
		//Try to resume / initiate a new transfer based on the stored Persistable Object.
		Upload up;
		try {
			up = tx.resumeUpload(persistableUpload);
		} catch (AmazonClientException e1) {
			e1.printStackTrace();
			return null;
		}
		
		//Set up the upload object
		if(singleFile){
			isSingleFileUpload = singleFile;
			upload = up;
		}
		
		return up;	
		
	}
	
	/**
	 * Aborts the running uploads and resets this object.
	 */
	void abort(){
		// Resume files must be deleted before reset(), because reset() clears resume_file and
		// resume_file_names.
		deleteResumeFiles();
		
		// The upload field is expected to be non-null whenever the single-file flag is set.
		if(isSinglefileUpload() && !upload.isDone()){
			upload.abort();			
		}
		
		
		
		if(isMultifileUpload()){
			Collection<? extends Upload> coll = mupload.getSubTransfers();
			
			for(Upload u : coll){
				if(!u.isDone())
					u.abort();
			}
			
			
			try{
				final long minute = 60 * 1000; //60s
				final long hour = 60 * minute; //60min
				// The cutoff is the start time minus 1 hour and 1 minute. abortMultipartUploads
				// then aborts every multipart upload in the bucket that was started before that
				// cutoff, not just this object's uploads. For example, a start at 12:00:00 gives a
				// cutoff of 10:59:00.
				final Date startDate = new Date( getStartTime() - ( 1 * hour ) - ( 1* minute ));
				
	                tx.abortMultipartUploads(this.bucketName, startDate);
				
			}catch(AmazonClientException e){
				System.err.println("Difficulties appeared during finalizing uploads. Some uploads might still exist.");
			}
		}
		
		reset();
	}
	
	
	 /**
     * Uploads a list of files.
     */
    public MultipleFileUpload uploadFileList(
            final String bucketName, final String virtualDirectoryKeyPrefix,
            final File directory, final List<File> files,
            final ObjectMetadataProvider metadataProvider, boolean overwrite) throws IOException {
        if (directory == null
                || !directory.exists()
                || !directory.isDirectory()) {
            throw new IllegalArgumentException(
                    "Must provide a common base directory for uploaded files");
        }

        String normalizedKeyPrefix;
        // A null or empty prefix means the bucket root. Otherwise the prefix is made to end in
        // "/", so "dir" and "dir/" give the same keys.
        if (virtualDirectoryKeyPrefix == null
                || virtualDirectoryKeyPrefix.length() == 0) {
            normalizedKeyPrefix = "";
        } else {
            if (virtualDirectoryKeyPrefix.endsWith("/")) {
                normalizedKeyPrefix = virtualDirectoryKeyPrefix;
            } else {
                normalizedKeyPrefix = virtualDirectoryKeyPrefix + "/";
            }
        }

        ProgressListenerChain additionalListeners = new ProgressListenerChain();
        TransferProgress progress = new TransferProgress();
        MultipleFileTransferProgressUpdatingListener listener =
                new MultipleFileTransferProgressUpdatingListener(progress, additionalListeners);

        // The same uploads list is passed to the composite transfer and to its monitor. Uploads
        // added below become its sub-transfers.
        MultipleFileUploadImpl multipleFileUpload =
                new MultipleFileUploadImpl("Uploading etc", progress, additionalListeners,
                        normalizedKeyPrefix, bucketName, uploads);

        multipleFileUpload.setMonitor(new MultipleFileTransferMonitor(multipleFileUpload, uploads));
        final CountDownLatch latch = new CountDownLatch(1);

        if (files != null && !files.isEmpty()) {
            // startingPosition is the length of the directory path plus one separator. For
            // example, with /data/in (length 8) it is 9, so /data/in/sub/x.txt gives the key
            // "sub/x.txt".
            int startingPosition = directory.getAbsolutePath().length();
            if (!directory.getAbsolutePath().endsWith(File.separator))
                startingPosition += File.separator.length();
            long totalSize = 0;
            for (File f : files) {
                if (f.isFile()) {
                    totalSize += f.length();
                    String key = f.getAbsolutePath()
                            .substring(startingPosition).replaceAll("\\\\", "/");
                    ObjectMetadata metadata = new ObjectMetadata();
                    if (metadataProvider != null)
                        metadataProvider.provideObjectMetadata(f, metadata);
                    
                    boolean file_exists = true;
                    ObjectMetadata omd = null;
                    try{
                    	omd = tx.getAmazonS3Client().getObjectMetadata( bucketName, normalizedKeyPrefix+key );
                    }catch(AmazonS3Exception e){
                    	file_exists = false;
                    }
                    
                    // Each resume file sits in the working directory, and its name comes from the
                    // file's canonical path. For example, /data/a.bin becomes
                    // ".resume_-data-a.bin", so each local file has its own resume file.
                    String resume_file_name = ".resume_" + f.getCanonicalPath().replaceAll("/", "-");
                    
                    Path resume_path =FileSystems.getDefault().getPath(resume_file_name);
                    
                    
                    // Skip files that already exist remotely with the same size. Their bytes
                    // count as done.
                    if ( file_exists && !overwrite && f.length() == omd.getContentLength()) {
						progress.updateProgress(f.length());
						
						// A resume file left from an earlier run is deleted and its name dropped
						// from the list, so abort() will not try to delete it again.
						if(Files.exists(resume_path)){
							Files.deleteIfExists(resume_path);
							Iterator<String> iter = this.resume_file_names.iterator();
							while(iter.hasNext()){
								if(iter.next().equals(resume_file_name)){
									iter.remove();
								}
							}
						}
						
						
						continue;
					}
                    
                    // Large files get a resume file so they can be resumed later
                    if(f.length() > 50*1024*1024){
                    	resume_file_names.add(resume_file_name);
                    
                    	if(Files.exists(resume_path)){
							// Passing false keeps the upload field unchanged. resume() still sets
							// resume_file to this path. A resume that fails uploads the file anew.
							Upload returnedUpload = resume(resume_file_name,false);
							if(returnedUpload != null){
								returnedUpload.addProgressListener(listener);
								uploads.add( (UploadImpl) returnedUpload );
								continue;
							}
						}
						final UploadImpl upImpl = (UploadImpl) tx.upload(new PutObjectRequest(
									bucketName, normalizedKeyPrefix + key, f)
							.withMetadata(metadata)
							.withGeneralProgressListener(listener),
                        
							new S3SyncProgressListener() {
								// Each listener gets its own single-thread executor. The persist
								// callback runs synchronously on transfer threads, so the file
								// write happens off those threads, and writes run in the order the
								// callbacks were submitted. Its thread ends when idle.
								ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
								public void onPersistableTransfer(final PersistableTransfer persistableTransfer) {
									executor.submit(new Runnable() {
														
														@Override
														public void run() {
															try {
																File resume_file = new File(resume_file_name);
																if (!resume_file.exists()){ 
																	resume_file.createNewFile();
																}
																// FileOutputStream truncates the file, so every
																// callback replaces the previous state with the
																// latest one.
																try (FileOutputStream fos = new FileOutputStream(resume_file)) {
																	persistableTransfer.serialize(fos);
																}
															} catch (IOException e) {
																e.printStackTrace();
															}
														}
														
													});
								}
							}   
						);
						uploads.add(upImpl);
                    }else{
                    	uploads.add((UploadImpl) tx.upload(
                    			new PutObjectRequest(bucketName, normalizedKeyPrefix + key, f)
                                .withMetadata(metadata)
                                .withGeneralProgressListener(listener), null)
                        );
                    }
                }
            }
            progress.setTotalBytesToTransfer(totalSize);
        } else {
            // With no files, or with every file skipped, the transfer is marked Completed so that
            // anyone waiting on it does not block.
            multipleFileUpload.setState(Transfer.TransferState.Completed);
        }
        if (uploads.isEmpty()) {
            multipleFileUpload.setState(Transfer.TransferState.Completed);
        }
        latch.countDown();
        return multipleFileUpload;
    }
	
	 private void listFiles(File dir, List<File> results, boolean includeSubDirectories) {
        // listFiles returns null when dir is not a readable directory, and that case adds nothing.
        File[] found = dir.listFiles();
        if (found != null) {
            for (File f : found) {
                if (f.isDirectory()) {
                    if (includeSubDirectories)
                        listFiles(f, results, includeSubDirectories);
                } else {
                    results.add(f);
                }
            }
        }
    }
	
	/**
     * Uploads all files in the directory given to the bucket named, optionally
     * recursing for all subdirectories.
     * 
     * @param bucketName
     *            The name of the bucket to upload objects to.
     * @param virtualDirectoryKeyPrefix
     *            The key prefix of the virtual directory to upload to. Use the
     *            null or empty string to upload files to the root of the
     *            bucket.
     * @param directory
     *            The directory to upload.
     * @param includeSubdirectories
     *            Whether to include subdirectories in the upload. If true,
     *            files found in subdirectories will be included with an
     *            appropriate concatenation to the key prefix.
     * @param metadataProvider
     *            Optional provider of object metadata for each file.
     * @param overwrite
     *            Whether existing objects of the same size are uploaded again.
     * 
     * @return A MultipleFileUpload object that can be used to check the state of
     *         the upload, listen to progress events, and wait for the upload to
     *         complete.
     */
	private MultipleFileUpload uploadDirectory(String bucketName,
            String virtualDirectoryKeyPrefix, File directory,
            boolean includeSubdirectories,
            ObjectMetadataProvider metadataProvider, boolean overwrite) throws IOException {
        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            throw new IllegalArgumentException(
                    "Must provide a directory to upload");
        }

        List<File> files = new LinkedList<File>();
        listFiles(directory, files, includeSubdirectories);

        return uploadFileList(bucketName, virtualDirectoryKeyPrefix, directory,
                files, metadataProvider, overwrite);
    }
	
	
	
	
	/**
	 * Execute an upload. If no file to upload is set yet, it is taken from the local file name.
	 * The uploading process is asynchronous and this method sets upload or mupload accordingly.
	 * @param overwriteValue Whether Amazon S3 should overwrite the file if it's already existing on the server.
	 */
	void upload(boolean overwriteValue){
		
		// The overwrite value is fixed by the first call. Later calls ignore overwriteValue until
		// reset() clears overwriteIsSet.
		if(!overwriteIsSet){
			overwrite = overwriteValue;
			overwriteIsSet = true;
		}
		
		// setLocalFileName and reset() clear fileToUpload, so a restarted upload sends the file it
		// sent before.
		if(fileToUpload == null){
			
			if(localFileName.equals("")){
				System.err.println("Not enough information given!");
				return;
			}else{
				fileToUpload = Paths.get(this.localFileName).toFile();
			}
		}
		
		
		// Start the timer.
		this.setStartTime();
				
		//Handle multi file uploads:
		if(fileToUpload.isDirectory()){
			isMultiFileUpload = true;
			isSingleFileUpload = false;
			try {
				// The directory's name is appended to the remote prefix. For example, "backup/"
				// and "photos" give "backup/photos/". remotekeyNameWithPrefix must be set before
				// this call, because concat needs a non-null receiver.
				mupload = uploadDirectory(bucketName, remotekeyNameWithPrefix.concat(fileToUpload.getName()), fileToUpload, true, null, overwrite);
			} catch (IOException e) {
				abort();
				e.printStackTrace();
			}
		}else{
			isSingleFileUpload = true;
			isMultiFileUpload = false;
			// No separator is inserted between the prefix and the file name. For example,
			// "backup/" + "a.txt" gives "backup/a.txt", while "backup" gives "backupa.txt".
			PutObjectRequest request = new PutObjectRequest(bucketName, remotekeyNameWithPrefix.concat(fileToUpload.getName()), fileToUpload);
	        	
	        	upload = tx.upload(request,
                    new S3SyncProgressListener() {
                    	ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

                        public void onPersistableTransfer(final PersistableTransfer persistableTransfer) {
                        	executor.submit(new Runnable() {
												
												@Override
												public void run() {
													try {
														
														// All single-file uploads share the fixed name
														// ".resume_upload" in the working directory, so a
														// new upload's state replaces the old one's.
														resume_file = new File(RESUME_FILENAME);
														if (!resume_file.exists()){
															resume_file.createNewFile();
														}
														
														
														try (FileOutputStream fos = new FileOutputStream(resume_file)) {
															persistableTransfer.serialize(fos);
														}
														
													} catch (IOException e) {
														e.printStackTrace();
													}
												}
												
											});
			 			}   
		            }
	        	);
			
		}
	}
	
	
	public void setProgressListener(ProgressListener listener) {
		if(isSinglefileUpload()) 
			upload.addProgressListener(listener);
		if(isMultifileUpload()) {
			mupload.addProgressListener(listener);
		}
	}
	
	public void removeProgressListener(ProgressListener listener) {
		if(isSinglefileUpload()) 
			upload.removeProgressListener(listener);
		if(isMultifileUpload()) 
			mupload.removeProgressListener(listener);
	}
	
	
	/**
	 * Pauses the running uploads.
	 */
	void pause(){
		if(isSinglefileUpload()){
			try {
				upload.pause();
			} catch (PauseException e) {
				System.out.print("Pause failed: "+e.getMessage());
			}
		}
		
		if(isMultifileUpload()){
			for(Upload d: uploads){
				
				// Passing true makes the SDK cancel a sub-transfer that cannot be paused, instead
				// of leaving it running.
				d.tryPause(true);
			}
			// The list is emptied so that the next uploadFileList call rebuilds it, with large
			// files picked up again through their resume files.
			uploads.clear();
		}
	}
	
	 public S3Upload(TransferManager tx) {
		 this.tx = tx;
	 }
	
	public void setBucketName(String name){
		bucketName = name;
	}
	
	public void setRemoteFilePrefix(String prefix){
		remotekeyNameWithPrefix = prefix;
	}
	
	
	/**
	 * The file's existence is checked only here, not again when upload() runs.
	 */
	public void setLocalFileName(String fileName) throws FileNotFoundException{
		File f = new File(fileName);
		if(!f.exists())
			throw new FileNotFoundException();
	
		localFileName = fileName;
		fileToUpload = null;
	}
	public void setLocalFileName(File f) throws FileNotFoundException{
		if(!f.exists())
			throw new FileNotFoundException();
	
		localFileName = f.getAbsolutePath();
		fileToUpload = null;
	}
	
	
	
public void getStatus(){
		
		if(isMultifileUpload()){
			long bytes_done = mupload.getProgress().getBytesTransferred();
			long bytes_total = mupload.getProgress().getTotalBytesToTransfer();
			
			
			System.out.println("Multi file upload: "+mupload.getDescription());
			System.out.println("\tState:\t"+mupload.getState());
			System.out.println("\t\t"+S3FileManager.humanReadableByteCount(bytes_done, true)+" of "+
	    			S3FileManager.humanReadableByteCount(bytes_total, true)+" done");
			
			System.out.println("\t\t"+mupload.getProgress().getPercentTransferred()+"%");
		} 
		
		if(isSinglefileUpload()){
			long bytes_done = upload.getProgress().getBytesTransferred();
			long bytes_total = upload.getProgress().getTotalBytesToTransfer();
			
			System.out.println("Singel file upload: "+upload.getDescription());
			System.out.println("\tState:\t"+upload.getState());
			System.out.println("\t\t"+
			S3FileManager.humanReadableByteCount(bytes_done, true)+" of "+
			S3FileManager.humanReadableByteCount(bytes_total, true)+" done");
			
			System.out.println("\t\t"+upload.getProgress().getPercentTransferred()+"%");
		}
		
		if(!isSinglefileUpload() && !isMultifileUpload()){
			System.out.println("No current uploads available!");
		}
		
	}

	
	/**
	 * This is the fixed name used for single-file resume state only. Multi-file resume files use
	 * per-file names.
	 */
	public String getResumeFilename(){
		return RESUME_FILENAME;
	}
	
	/**
	 * @return Returns true when we are handling the upload of multiple files.
	 */
	public boolean isMultifileUpload() {
		return isMultiFileUpload;
	}

	
	/**
	 * @return Returns true when we are handling only a single file upload.
	 */
	public boolean isSinglefileUpload() {
		return isSingleFileUpload;
	}
	
}
