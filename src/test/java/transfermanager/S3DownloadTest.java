/*
 * Checks S3Download's bucket validation and save-path joining directly, without the window.
 * TestSupport.bucket gives a folder whose files show up as objects of that bucket, so the object
 * written first is what validate_bucket finds.
 */
package transfermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static transfermanager.TestSupport.bucket;
import static transfermanager.TestSupport.tempDir;
import static transfermanager.TestSupport.write;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.services.s3.transfer.TransferManager;

import java.io.File;
import java.nio.file.InvalidPathException;

import org.junit.Test;

public class S3DownloadTest {

	@Test
	public void validateBucketResults() throws Exception {
		write(new File(bucket("validate"), "dir/a.txt"), "hello\n");
		S3Download d = new S3Download(new TransferManager(new ProfileCredentialsProvider().getCredentials()));
		// An empty bucket name and an empty key each give BUCKET_ERROR.
		assertEquals(S3FileManager.Validation.BUCKET_ERROR, d.validate_bucket("", "dir/a.txt"));
		assertEquals(S3FileManager.Validation.BUCKET_ERROR, d.validate_bucket("validate", ""));
		assertEquals(S3FileManager.Validation.BUCKET_EXISTS, d.validate_bucket("validate", "dir/a.txt"));
		// A key ending in '/' is treated as a prefix and passes when objects lie under it.
		assertEquals(S3FileManager.Validation.BUCKET_EXISTS, d.validate_bucket("validate", "dir/"));
		assertEquals(S3FileManager.Validation.BUCKET_DOES_NOT_EXIST, d.validate_bucket("no-such-bucket", "dir/"));
		try {
			// Without a trailing slash the key must name an object; dir is only a prefix, so the
			// call throws instead of returning a result.
			d.validate_bucket("validate", "dir");
			fail("a key that is neither an object nor ends in '/' is refused");
		} catch (AmazonClientException e) {
			assertEquals("File does not exists! Please end with a '/' character if downloading a directory!", e.getMessage());
		}
	}

	@Test
	public void setSavePathJoinsFolderAndKey() throws Exception {
		File dir = tempDir();
		// setSavePath does not use the TransferManager, so null is enough here.
		S3Download d = new S3Download(null);
		d.setSavePath(dir.getPath(), "docs/a.txt");
		assertEquals(new File(dir, "docs/a.txt"), d.getSavePath());
		// A trailing separator on the folder is not doubled in the joined path.
		d.setSavePath(dir.getPath() + File.separator, "a.txt");
		assertEquals(new File(dir, "a.txt"), d.getSavePath());
		try {
			d.setSavePath(new File(dir, "missing").getPath(), "a.txt");
			fail("a missing folder is refused");
		} catch (InvalidPathException e) {
			// The message shows the folder with a separator appended, so the folder path is
			// normalised before the check fails.
			assertEquals("non valid path: " + new File(dir, "missing") + File.separator, e.getMessage());
		}
	}
}
