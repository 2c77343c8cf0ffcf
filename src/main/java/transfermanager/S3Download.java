package transfermanager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.event.ProgressListenerChain;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.MultipleFileDownload;
import com.amazonaws.services.s3.transfer.PersistableDownload;
import com.amazonaws.services.s3.transfer.PersistableTransfer;
import com.amazonaws.services.s3.transfer.Transfer;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferProgress;
import com.amazonaws.services.s3.transfer.exception.FileLockException;
import com.amazonaws.services.s3.transfer.internal.DownloadImpl;
import com.amazonaws.services.s3.transfer.internal.MultipleFileDownloadImpl;
import com.amazonaws.services.s3.transfer.internal.MultipleFileTransferMonitor;
import com.amazonaws.services.s3.transfer.internal.S3ProgressListener;
import com.amazonaws.services.s3.transfer.internal.S3SyncProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 * S3Download is a console-based implementation of a AWS TransferManager Download.
 * It can download single File or multi File downloads.
 *  
 *
 */
public class S3Download {
	/**
	 * RESUME_FAILED means no usable resume data was found. RESUME_ERROR means the data was read
	 * but the transfer could not be restarted.
	 */
	public static enum Resume_E {RESUME_FAILED, RESUME_SUCCEEDED, RESUME_ERROR };
	private String bucketName;
	private String keyName = "";
	private TransferManager tx;
	
    // Basic Download support
	public Download download = null;
	
	// Multi-File support
	public MultipleFileDownload mdownload;
	
	
	private boolean validated = false;
	
	private File resume_file = null;
	public final String RESUME_FILENAME=".resume_download";
	private boolean is_prefix = false;
	
	private File savePath;
	private List<String> resume_file_names = new Vector<String>(); 
	private List<DownloadImpl> downloads = new ArrayList<DownloadImpl>();

	/**
	 * Resets entire download object.
	 * For this to work, transfer has to be stopped.
	 */
	private void reset() {
		bucketName = "";
		keyName = "";
		download = null;
		validated = false;
		resume_file = null;
		is_prefix = false;
		this.mdownload = null;
		this.savePath = null;
		this.resume_file_names.clear();
		this.downloads.clear();

	}
	
	
	public boolean isMultifileDownload() {
		if(mdownload != null)
			return true;
		return false;
	}
	
	public boolean isSinglefileDownload() {
		if (download != null)
			return true;
		
		return false;
	}
	
	public String getBucketName() {
		return bucketName;
	}

	
	public void setBucketName(String bucketName_p) {
		this.bucketName = bucketName_p;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	/**
	 * Can't set progress updater directly as it must be passed at creation time.
	 * Instead we add a progress updater to the download.
	 * 
	 * @param listener
	 */
	public void setProgressListener (ProgressListener listener) {
		// Before download() has run, neither transfer exists and this call does nothing. A
		// listener can instead be passed to download().
		if(isSinglefileDownload())
			download.addProgressListener(listener);
		if(isMultifileDownload())
			mdownload.addProgressListener(listener);
		
	}
	
	public void removeProgressListener(ProgressListener listener) {
		if(isSinglefileDownload())
			download.removeProgressListener(listener);
		if(isMultifileDownload())
			mdownload.removeProgressListener(listener);
		
	}

	public void pause() {
		if(isSinglefileDownload())
			this.download.pause();
		if (isMultifileDownload()) {
			for (Download d:downloads) {
				d.pause();
			}
			// After pausing, the per-file list is emptied, so a later abort() reaches only the
			// multi-file transfer.
			this.downloads.clear();
		}
		
	}
	
	public void abort() {
		
		if (isSinglefileDownload()) {
			try {
				if (download != null)
					download.abort();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		
		if (isMultifileDownload()) {
			if (mdownload != null) {
				try {
					mdownload.abort();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				
				for (Download d:downloads) {
					try {
						d.abort();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				this.downloads.clear();
			}
		}
	}

	/**
	 * Stops the download and clears associated data.
	 * Full Reset of the download.
	 */
	public void abort_and_clear() {
		// The order matters. deleteResumeFiles() needs download and mdownload still set to know
		// which files to remove, so reset() must come last.
		abort();
		this.deleteResumeFiles();
		this.reset();
	}
	
	
	/**
	 * Attempts to read the serialized data from the saved resume file.
	 * 
	 */
	public Resume_E resume(final String filename)  {
		FileInputStream fis = null;
    	resume_file = new File(filename);
    	PersistableDownload persistableDownload = null;

		try {

			fis = new FileInputStream(resume_file);
		} catch (FileNotFoundException e) {
			System.err.println("Resume not available!");
			return S3Download.Resume_E.RESUME_FAILED;
		}
		
		try {
			persistableDownload = PersistableTransfer.deserializeFrom(fis);
		} catch (UnsupportedOperationException e) {
			System.err.println("Transfer type extracted from the serialized representation is not supported!");
			try { fis.close(); } catch (IOException e1) { e1.printStackTrace(); }
			return S3Download.Resume_E.RESUME_FAILED;
		}
		
		try {
			fis.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			return S3Download.Resume_E.RESUME_ERROR;
		}
		
	    try {
	    	// The resumed transfer is stored in the download field. downloadDirectory() reads it
	    	// from there.
	    	download = tx.resumeDownload(persistableDownload);
	    } catch(FileLockException e) {   
	        // Thrown when unable to acquire a lock to the destination, which ensures
	        // only a single transfer is writing to the destination
	    	System.out.println("Warning: Download could not resume as destination directory cannot be locked.");
	        return S3Download.Resume_E.RESUME_ERROR;
	    } catch(AmazonClientException e) {
	    	// Amazon exceptions extend RuntimeException, so catching them is optional
	    	e.printStackTrace();
	    	return S3Download.Resume_E.RESUME_ERROR;
	    }
	    
	    return S3Download.Resume_E.RESUME_SUCCEEDED;
		
	}
	
	
	/**
	 * First step in any download. This will determine if the bucket and objects actually exist.
	 * 
	 * Bit messy at this point. TODO: clean this up!
	 * 
	 * 
	 * @param s3bucket
	 * @param keyName
	 * @return
	 * @throws AmazonClientException
	 */
	public S3FileManager.Validation validate_bucket(String s3bucket, String keyName) throws AmazonClientException {
		// Empty names are rejected before any request is made.
		if (s3bucket.equals("") || keyName.equals(""))
			return S3FileManager.Validation.BUCKET_ERROR;
		

		
    	ObjectMetadata om;
    	is_prefix = false;
    	try {
			om = tx.getAmazonS3Client().getObjectMetadata(s3bucket, keyName);
			System.out.println(om.toString());
	    } catch (AmazonS3Exception e) {
	    	// A 404 means no object has exactly this key. It is treated as a directory prefix only
	    	// when the key ends with "/".
	    	if (e.getErrorCode().contains("404")) {
	    		// possibly a prefix, but must enforce contract if there is one that they end with /
	    		if (!keyName.endsWith("/")) {
	    			throw new AmazonClientException("File does not exists! Please end with a '/' character if downloading a directory!");
	    		} else {
	    			is_prefix = true;
	    		}
	    	} else {
	    		// Any other error, such as access denied, is the caller's to report.
	    		throw e;
	    	}
	    	
	    }

    	// validated and bucketName are set only when the bucket exists. A missing bucket leaves
    	// both unchanged.
    	if (tx.getAmazonS3Client().doesBucketExist(s3bucket)) {
    		validated = true;
    		bucketName = s3bucket;	
    		return S3FileManager.Validation.BUCKET_EXISTS;
    	} else {
    		return S3FileManager.Validation.BUCKET_DOES_NOT_EXIST;
    	}
	}
	
	/**
	 * Downloads single-file downloads or multi-file (pseudo directories as prefixes) downloads
	 * Which type of download is used will be determined automatically. 
	 * 
	 * @param overwrite
	 * @param listener
	 */
	public void  download(boolean overwrite, ProgressListener listener) {
		// Any previous transfer is aborted first, so only one download is active per instance.
		abort();
		download = null;
		mdownload = null;
		
    	if (is_prefix) {
    		// multifile download
    		mdownload = downloadDirectory(bucketName, keyName, savePath.getAbsoluteFile(), overwrite);
    		if (mdownload != null)
    			mdownload.addProgressListener(listener);
    	} else {	// single file download
        	GetObjectRequest request = new GetObjectRequest(bucketName, keyName).withGeneralProgressListener(listener);
    		
    		
    		// S3SyncProgressListener
        	download = tx.download(request, savePath, new S3SyncProgressListener() {
    		    // A single-thread executor writes the resume snapshots one at a time and keeps
    		    // file I/O off the progress callback. Its thread ends when idle.
    		    ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    		    
    		    // This is the only method you need to implement
    		    public void onPersistableTransfer(final PersistableTransfer persistableTransfer) {
    		        executor.submit(new Runnable() {
    		            @Override
    		            public void run() {
    		                try {
    		                    // Single-file downloads share one fixed resume file name in the
    		                    // working directory.
    		                    resume_file = new File(RESUME_FILENAME);
    		                    if (!resume_file.exists()) {
    		                    	resume_file.createNewFile();
    		                    }
    		                    // FileOutputStream truncates the file, so each snapshot replaces
    		                    // the previous one.
    		                    try (FileOutputStream fos = new FileOutputStream(resume_file)) {
    		                    	persistableTransfer.serialize(fos);
    		                    }
    		                } catch (IOException e) {
    		                    e.printStackTrace();
    		                }
    		            }
    		        });
    		    }
    		});
    		
    		
    	}
		
  	}
	
	public MultipleFileDownload downloadDirectory(String bucketName,
            String keyPrefix, File destinationDirectory, boolean overwrite) {

		// A missing prefix means listing from the bucket root
		if (keyPrefix == null) {
			keyPrefix = "";
		}
		
		// Somewhere we need to store all the download object summaries.
		List<S3ObjectSummary> objectSummaries = new LinkedList<S3ObjectSummary>();
		
		// Use stack to queue
		Stack<String> commonPrefixes = new Stack<String>();
		commonPrefixes.add(keyPrefix);
		long totalSize = 0;
		// This is a do-while because the stack always starts with the root prefix. A null prefix
		// becomes "" and lists the whole bucket.
		do {		// while ! commonPrefixes.isEmpty()
		      String prefix = commonPrefixes.pop();

		      ListObjectsRequest listObjectsRequest = new ListObjectsRequest()
		          .withBucketName(bucketName).withDelimiter("/").withPrefix(prefix);

		      ObjectListing listObjectsResponse = null;
		      // Each prefix is paged until the listing is no longer truncated. Stopping after the
		      // first page would drop objects beyond the first batch.
		      do {	// while ListObjectsResponse.isTruncated()
		    	  if (listObjectsResponse == null) {
		    		  listObjectsResponse = tx.getAmazonS3Client().listObjects(
		    				  listObjectsRequest);
		    	  } else {
		    		  listObjectsResponse = tx.getAmazonS3Client()
		    				  .listNextBatchOfObjects(listObjectsResponse);
		    	  }
		    	  
		    	  for (S3ObjectSummary s : listObjectsResponse
		    			  .getObjectSummaries()) {
		    		  // Keys equal to the prefix itself, and keys whose name plus "/" is also a
		    		  // common prefix, are directory placeholders. They are not downloaded as
		    		  // files.
		    		  if (!(s.getKey().equals(prefix) || listObjectsResponse
		    				  .getCommonPrefixes().contains(s.getKey() + "/"))) {
		    			  objectSummaries.add(s);
		    			  totalSize += s.getSize();
		    		  }
		    	  }
		    	  
		    	  // Sub-prefixes go on the stack, so the tree is walked depth-first until no
		    	  // prefix is left.
		    	  commonPrefixes.addAll(listObjectsResponse.getCommonPrefixes());
		      } while (listObjectsResponse.isTruncated());

		} while (!commonPrefixes.isEmpty());

		
		
		
		ProgressListenerChain additionalListeners = new ProgressListenerChain();
		final TransferProgress transferProgress = new TransferProgress();
		// The total counts every listed object, including ones skipped below because they already
		// exist with the same size. Those count as done.
		transferProgress.setTotalBytesToTransfer(totalSize);

		ProgressListener listener = new MultipleFileTransferProgressUpdatingListener(
				transferProgress, additionalListeners);
		String description = "Downloading from " + bucketName + "/" + keyPrefix;
		MultipleFileDownloadImpl multipleFileDownload = new MultipleFileDownloadImpl(
				description, transferProgress, additionalListeners, keyPrefix,
				bucketName, this.downloads);

		MultipleFileTransferMonitor multipleFileMonitor = new MultipleFileTransferMonitor(
				multipleFileDownload, this.downloads);
		multipleFileDownload.setMonitor(multipleFileMonitor);

		final CountDownLatch latch = new CountDownLatch(1);

		for (S3ObjectSummary summary : objectSummaries) {

			File f = new File(destinationDirectory, summary.getKey().substring(keyPrefix.length()));
			try {
				// Canonical paths are compared, so keys containing ".." or resolving through
				// symlinks outside the destination stop the whole download with an exception.
				if (!isWithinDirectory(destinationDirectory, f)) {
					throw new RuntimeException(
							"Cannot download key " + summary.getKey()
									+ ", its path resolves outside of "
									+ destinationDirectory.getAbsolutePath());
				}
			} catch (IOException e1) {
				e1.printStackTrace();
				return null;
			}
			File parentFile = f.getParentFile();
			if (!parentFile.exists()) {
				if (!parentFile.mkdirs()) {
					throw new RuntimeException(
							"Couldn't create parent directories for "
									+ f.getAbsolutePath());
				}
			}
			
			String tmp="";
			try {
				// The resume file name comes from the target's canonical path with every "/"
				// replaced by "-". For example, "/data/out/a/b.bin" becomes
				// ".resume_-data-out-a-b.bin". It is resolved against the working directory, not
				// the destination directory.
				tmp = ".resume_" + f.getCanonicalPath().replaceAll("/", "-");
			} catch (IOException e1) {
				e1.printStackTrace();
				// probably can do something here, but not much needed
				return null;
			}
			final String resume_file_name = tmp;
			
			
			Path resume_path = Paths.get(resume_file_name);
			boolean sameSize = f.length() == summary.getSize();
			// An object is fetched when overwrite is set, when the file is missing, or when its
			// length differs from the object size. An existing file of equal size is skipped.
			if (overwrite || (f.exists() && !sameSize)
					|| (!f.exists())) {
				
				// Only objects larger than 50 MiB (50 * 1024 * 1024 = 52,428,800 bytes) get a
				// resume file. Smaller ones are always downloaded again from the start.
				if (summary.getSize() > (50L * 1024L * 1024L)) {
					// resume the file, or start resume file
					resume_file_names.add(resume_file_name);
					if (Files.exists(resume_path) && resume(resume_file_name) == Resume_E.RESUME_SUCCEEDED){
						// resume() stores its result in the single-file download field. The entry
						// is moved into the list and the field is cleared, so
						// isSinglefileDownload() stays false during a multi-file download. A
						// resume that fails starts the file anew below.
						downloads.add((DownloadImpl) download);
						download = null;
					} else {
						downloads.add((DownloadImpl) tx.download(
								new GetObjectRequest(summary.getBucketName(),
										summary.getKey())
										.withGeneralProgressListener(listener),
										f, new S3SyncProgressListener() {
								    		    ExecutorService executor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
								    		    
								    		    // This is the only method you need to implement
								    		    public void onPersistableTransfer(final PersistableTransfer persistableTransfer) {
								    		        executor.submit(new Runnable() {
								    		            @Override
								    		            public void run() {
								    		                try {
								    		                    File resume_file = new File(resume_file_name);
								    		                    if (!resume_file.exists()) {
								    		                    	resume_file.createNewFile();
								    		                    }
								    		                    System.out.println("Resume File Path: " + resume_file.getAbsoluteFile());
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
										));
						

					}
				}
				else {
					downloads.add((DownloadImpl) tx.download(
							new GetObjectRequest(summary.getBucketName(),
									summary.getKey())
									.withGeneralProgressListener(listener), f, (S3ProgressListener) null));
					
				}
						
			} else {
				// The skipped file counts as done.
				transferProgress.updateProgress(summary.getSize());
				if (Files.exists(resume_path)) {
					// clean up and erase the resume file
					try {
						Files.deleteIfExists(resume_path);
					} catch (IOException e) {
						
						e.printStackTrace();
					}
					
					Iterator<String> iter = resume_file_names.iterator();
					while(iter.hasNext()) {
						if(iter.next().equals(resume_file_name)) {
							iter.remove();
						}
					}
				}
			}
		}

		// With nothing to fetch, the transfer is marked Completed right away so listeners still
		// see a final state.
		if (downloads.isEmpty()) {
			// No files will be downloaded! Just set state to completed so the
			// user is notified.
			multipleFileDownload.setState(Transfer.TransferState.Completed);
		} else {
			latch.countDown();
		}

		return multipleFileDownload;
	}
	
	
	
	private static boolean isWithinDirectory(File directory, File f) throws IOException {
		// Path.startsWith compares whole name elements, so "/data/out2" is not inside "/data/out".
		Path base = directory.getCanonicalFile().toPath();
		Path target = f.getCanonicalFile().toPath();
		return target.startsWith(base);
	}
	
	void deleteResumeFiles() {
		// The single resume file is removed only while a single-file download is set.
		if (download != null && resume_file != null) {
			try {
				Files.deleteIfExists(FileSystems.getDefault().getPath(resume_file.getPath()));
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		if (mdownload != null) {
			
	        for (String s:this.resume_file_names) {
	            Path p = Paths.get(s);
	            try {
	                Files.deleteIfExists(p);
	            } catch (NoSuchFileException x) {
	                System.err.format("%s: no such" + " file or directory%n", p);
	            } catch (DirectoryNotEmptyException x) {
	                System.err.format("%s not empty%n", p);
	            } catch (IOException x) {
	                // File permission problems are caught here.
	                System.err.println(x);
	            }				
			}
	        
	        this.resume_file_names.clear();
			
		}
	}
	
	public void getStatus() {

		if (isMultifileDownload()) {
			
        	if(this.mdownload != null) {
				long bytes_done = this.mdownload.getProgress().getBytesTransferred();
				long bytes_total = this.mdownload.getProgress().getTotalBytesToTransfer();
	    		System.out.println(this.mdownload.getDescription());
	    		System.out.println("\tState:\t" + this.mdownload.getState());
	    		System.out.println("\t\t" + S3FileManager.humanReadableByteCount(bytes_done, true) + " of " + S3FileManager.humanReadableByteCount(bytes_total, true) + " done");
	    		System.out.println("\t\t" + this.mdownload.getProgress().getPercentTransferred() + "%");
        	} else {
        		System.out.println("Multi file download was aborted. Nothing to report!");
        	}
    		
    		
    		
    	}
		
    	if (isSinglefileDownload()) {
        	if(this.download != null) {
				long bytes_done = this.download.getProgress().getBytesTransferred();
				long bytes_total = this.download.getProgress().getTotalBytesToTransfer();
	    		System.out.println(this.download.getDescription());
	    		System.out.println("\tState:\t" + this.download.getState());
	    		System.out.println("\t\t" + S3FileManager.humanReadableByteCount(bytes_done, true) + " of " + S3FileManager.humanReadableByteCount(bytes_total, true) + " done");
	    		System.out.println("\t\t" + this.download.getProgress().getPercentTransferred() + "%");
        	} else {
        		System.out.println("Single file download was aborted. Nothing to report!");
        	}
    	}
    	
    	if (!isSinglefileDownload() && !isMultifileDownload()) {
    		System.out.println("No download available. Nothing to report!");
    	}
	}
	
	public S3Download(TransferManager tx_p) {
		tx = tx_p;
	}
	
	public boolean isValidated() {
		return validated;
	}

	public void setValidated(boolean validated_p) {
		this.validated = validated_p;
	}

	public File getSavePath() {
		return savePath;
	}

	public void setSavePath(String path_p, String keyName_p)
			throws InvalidPathException {
		String path = path_p;
		// A separator is appended before the key is joined. For example, "/tmp" with key "a/b.txt"
		// gives "/tmp/a/b.txt". Only the base directory has to exist.
		if (!path.endsWith(File.separator)) {
			path = path_p.concat(File.separator);
		}

		if (!Files.exists(Paths.get(path))) {
			throw new InvalidPathException(path, "non valid path");
		} else {
			Path p = Paths.get(path.concat(keyName_p));

			// we need this file handle for multi-file downloads
			savePath = new File(p.toString());

		}
	}
	
	public void setSavePath(String path_p) throws InvalidPathException {
		// This uses the current key name, so setKeyName() must be called first.
		this.setSavePath(path_p, this.getKeyName());
	}
	

}
