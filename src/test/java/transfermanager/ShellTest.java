/*
 * Runs the application as a separate process in shell mode, sends it commands line by line, and
 * checks its output as well as the files in bucket folders and local folders. Each test opens a
 * TestSupport.Shell in a temporary working folder, where the shell writes its .resume_ files, and
 * closes it with try-with-resources. Transfers run in the background, so results are awaited
 * either by a text in the output through waitFor or by polling the files. Large files from bigFile
 * keep transfers going long enough to pause them.
 */
package transfermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static transfermanager.TestSupport.bigFile;
import static transfermanager.TestSupport.bucket;
import static transfermanager.TestSupport.folder;
import static transfermanager.TestSupport.hasFolder;
import static transfermanager.TestSupport.read;
import static transfermanager.TestSupport.sameBytes;
import static transfermanager.TestSupport.tempDir;
import static transfermanager.TestSupport.waitUntil;
import static transfermanager.TestSupport.write;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The S3 shell, "S3TransferManager --no-gui", fed line by line. */
public class ShellTest {

	@Test
	public void uploadsFileAndFolder() throws Exception {
		File b = bucket("shell-upload"), local = tempDir();
		File a = write(new File(local, "a.txt"), "hello\n");
		File dir = folder(local);
		// The shell's working folder is the one that holds the files to upload.
		try (TestSupport.Shell shell = new TestSupport.Shell(local)) {
			// A target of bucket/docs puts the file at docs/a.txt, the prefix plus the file's
			// name.
			shell.send("upload " + a + " s3://shell-upload/docs");
			shell.waitFor("Single file transfer completed!");
			assertEquals("hello\n", read(new File(b, "docs/a.txt")));

			shell.send("upload " + dir + " s3://shell-upload/up");
			// The folder upload is awaited by polling the bucket.
			waitUntil("the folder in the bucket", () -> hasFolder(new File(b, "up")));
		}
	}

	@Test
	public void folderTransfersSkipFilesOfTheSameSizeUnlessOverwrite() throws Exception {
		File b = bucket("shell-overwrite"), local = tempDir(), out = new File(local, "out");
		write(new File(local, "dir/1.txt"), "one\n");
		write(new File(local, "dir/2.txt"), "two\n");
		write(new File(b, "dir/1.txt"), "old\n");
		write(new File(b, "dir/2.txt"), "older\n");
		write(new File(out, "dir/1.txt"), "new\n");
		write(new File(out, "dir/2.txt"), "newer\n");
		try (TestSupport.Shell shell = new TestSupport.Shell(local)) {
			// The trailing false turns overwriting off: 2.txt, 4 bytes against the 6 of older, is
			// sent, while 1.txt, 4 bytes on both sides, is skipped.
			shell.send("upload " + local + "/dir s3://shell-overwrite false");
			waitUntil("the object of another size", () -> "two\n".equals(read(new File(b, "dir/2.txt"))));
			// Downloads follow the same rule: newer is 6 bytes against 4, so 2.txt is replaced,
			// and 1.txt, 4 bytes on both sides, is kept.
			shell.send("download s3://shell-overwrite/dir/ " + out + " false");
			waitUntil("the file of another size", () -> "two\n".equals(read(new File(out, "dir/2.txt"))));
			// The skipped file counts as done, so the two 4-byte files make 8 B of 8 B.
			shell.status("8 B of 8 B done");
			// A second gives any wrong overwrite of 1.txt time to land before it is ruled out.
			Thread.sleep(1000);
			assertEquals("old\n", read(new File(b, "dir/1.txt")));
			assertEquals("new\n", read(new File(out, "dir/1.txt")));

			// With true, files of the same size are sent as well.
			shell.send("upload " + local + "/dir s3://shell-overwrite true");
			waitUntil("the object of the same size", () -> "one\n".equals(read(new File(b, "dir/1.txt"))));
			shell.send("download s3://shell-overwrite/dir/ " + out + " true");
			waitUntil("the file of the same size", () -> "one\n".equals(read(new File(out, "dir/1.txt"))));
		}
	}

	/** A folder download before an object download. */
	@Test
	public void downloadsPrefixAndObject() throws Exception {
		File b = bucket("shell-download"), local = tempDir(), out = new File(local, "out");
		out.mkdir();
		write(new File(b, "docs/a.txt"), "hello\n");
		folder(b);
		try (TestSupport.Shell shell = new TestSupport.Shell(local)) {
			// Downloading the dir/ prefix into out puts it at out/dir, not at a nested
			// out/dir/dir.
			shell.send("download s3://shell-download/dir/ " + out);
			waitUntil("the prefix at out/dir", () -> hasFolder(out));
			assertFalse(new File(out, "dir/dir").exists());
			shell.status("8 B of 8 B done");

			shell.send("download s3://shell-download/docs/a.txt " + out);
			waitUntil("the object at out/docs/a.txt", () -> "hello\n".equals(read(new File(out, "docs/a.txt"))));
			// The output length is marked before status so that only its new text is checked.
			int statusFrom = shell.out.length();
			shell.status("6 B of 6 B done");
			// After the object download, status no longer names the earlier prefix download.
			assertFalse("status shows the last download only", shell.out.substring(statusFrom).contains("shell-download/dir/"));

			// A missing bucket and a missing key are each reported, and the shell keeps reading
			// commands, as help still answers after them.
			shell.send("download s3://no-such-bucket/dir/ " + out);
			shell.waitFor("Bucket does not exist!");
			shell.send("download s3://shell-download/no-such-key " + out);
			shell.waitFor("File does not exists!");
			shell.send("help");
			shell.waitFor("CLI options:");
		}
	}

	/** Single-file uploads: a large file resumes from .resume_upload. */
	@Test
	public void singleFileUploadPausesResumesAndAborts() throws Exception {
		File b = bucket("shell-pause-up"), local = tempDir(), big = bigFile(new File(local, "big.bin"));
		try (TestSupport.Shell shell = new TestSupport.Shell(local)) {
			// Uploads to the bucket root, so the key is just the file's name, big.bin.
			shell.send("upload " + big + " s3://shell-pause-up");
			// The resume file appears in the working folder while the upload runs, so pause comes
			// mid-transfer.
			waitUntil("the resume file", () -> new File(local, ".resume_upload").length() > 0);
			shell.send("pause");
			// While paused, status still names the upload's target.
			shell.send("status");
			shell.waitFor("Uploading to shell-pause-up/big.bin");
			assertFalse(new File(b, "big.bin").exists());
			shell.send("resume");
			shell.waitFor("Single file transfer completed!");
			// Resume finishes the same upload, and the object matches byte for byte.
			assertTrue(sameBytes(big, new File(b, "big.bin")));

			shell.send("upload " + big + " s3://shell-pause-up/again");
			waitUntil("the resume file", () -> new File(local, ".resume_upload").length() > 0);
			// After abort status has no upload, and the resume file has been deleted.
			shell.send("abort");
			shell.send("status");
			shell.waitFor("No current uploads available!");
			assertFalse(new File(local, ".resume_upload").exists());
		}
		// The wait gives any stray part of the aborted upload time to land before the check.
		Thread.sleep(1000);
		assertFalse(new File(b, "again/big.bin").exists());
	}

	/** Single-file downloads: a large object resumes from .resume_download. */
	@Test
	public void singleFileDownloadPausesAndResumes() throws Exception {
		File b = bucket("shell-pause-down"), local = tempDir(), out = new File(local, "out");
		File big = bigFile(new File(b, "big.bin"));
		out.mkdir();
		try (TestSupport.Shell shell = new TestSupport.Shell(local)) {
			shell.send("download s3://shell-pause-down/big.bin " + out);
			// The single-file download writes .resume_download in the working folder, not in out.
			waitUntil("the resume file", () -> new File(local, ".resume_download").length() > 0);
			shell.send("pause");
			Thread.sleep(1000); // the paused download lets go of its file
			shell.send("status");
			shell.waitFor("Downloading from shell-pause-down/big.bin");
			// The partial file shows that the download stopped short of the object's size.
			assertTrue(new File(out, "big.bin").length() < big.length());
			shell.send("resume");
			shell.waitFor("Transfer completed!");
			waitUntil("the whole object", () -> sameBytes(big, new File(out, "big.bin")));

			// Abort after the finished download clears it, so status has nothing to report.
			shell.send("abort");
			shell.send("status");
			shell.waitFor("No download available. Nothing to report!");
		}
	}

	/**
	 * Folder uploads: the large file resumes from its own .resume_ file, and a file of
	 * the same size in the bucket is skipped and counts as done.
	 */
	@Test
	public void folderUploadPausesAndResumes() throws Exception {
		File b = bucket("shell-pause-upfolder"), local = tempDir();
		File big = bigFile(new File(local, "dir/big.bin"));
		write(new File(local, "dir/a.txt"), "hello\n");
		new File(b, "dir").mkdir();
		Files.copy(big.toPath(), new File(b, "dir/same.bin").toPath());
		Files.copy(big.toPath(), new File(local, "dir/same.bin").toPath());
		// In a folder upload the large file's resume file is named after its canonical path, with
		// each '/' turned into '-'.
		File resume = new File(local, ".resume_" + big.getCanonicalPath().replace('/', '-'));
		try (TestSupport.Shell shell = new TestSupport.Shell(local)) {
			shell.send("upload " + local + "/dir s3://shell-pause-upfolder");
			waitUntil("the resume file", () -> resume.length() > 0);
			shell.send("pause");
			shell.send("status");
			shell.waitFor("Multi file upload:");
			shell.waitFor(" of 106.0 MB done");
			// The done amount is read out of the status line so that it can be compared as a
			// number.
			Matcher done = Pattern.compile("([\\d.]+) MB of 106.0 MB done").matcher(shell.out);
			// same.bin is already in the bucket with the same size, so it is skipped and counted
			// as done: at least half of the 106.0 MB, 53 MB, shows as done while paused.
			assertTrue(shell.out.toString(), done.find() && Double.parseDouble(done.group(1)) >= 53);
			// big.bin itself is not yet in the bucket while paused.
			assertFalse(new File(b, "dir/big.bin").exists());
			shell.send("resume");
			waitUntil("the folder in the bucket", () -> sameBytes(big, new File(b, "dir/big.bin"))
					&& "hello\n".equals(read(new File(b, "dir/a.txt"))));
		}
	}

	@Test
	public void folderDownloadPausesResumesAndAborts() throws Exception {
		File b = bucket("shell-pause-downfolder"), local = tempDir(), out = new File(local, "out");
		File big = bigFile(new File(b, "dir/big.bin"));
		write(new File(b, "dir/a.txt"), "hello\n");
		out.mkdir();
		try (TestSupport.Shell shell = new TestSupport.Shell(local)) {
			shell.send("download s3://shell-pause-downfolder/dir/ " + out);
			// Some bytes in the local big.bin mean the folder download is running.
			waitUntil("the download under way", () -> new File(out, "dir/big.bin").length() > 0);
			shell.send("pause");
			Thread.sleep(1000); // the paused download lets go of its file
			shell.send("status");
			shell.waitFor("Downloading from shell-pause-downfolder/dir/");
			// Paused short of the object's full size.
			assertTrue(new File(out, "dir/big.bin").length() < big.length());
			shell.send("resume");
			waitUntil("the folder", () -> sameBytes(big, new File(out, "dir/big.bin"))
					&& "hello\n".equals(read(new File(out, "dir/a.txt"))));

			// Abort after the finished download leaves none for status.
			shell.send("abort");
			shell.send("status");
			shell.waitFor("No download available. Nothing to report!");
		}
	}

	/** A large object that changed while its folder download was paused is fetched anew. */
	@Test
	public void folderDownloadOfAChangedObjectStartsAnew() throws Exception {
		File b = bucket("shell-changed"), local = tempDir(), out = new File(local, "out");
		File big = bigFile(new File(b, "dir/big.bin"));
		out.mkdir();
		// In a folder download the resume file is named after the local target file's canonical
		// path.
		File resume = new File(local, ".resume_" + new File(out, "dir/big.bin").getCanonicalPath().replace('/', '-'));
		try (TestSupport.Shell shell = new TestSupport.Shell(local)) {
			shell.send("download s3://shell-changed/dir/ " + out);
			waitUntil("the resume file", () -> resume.length() > 0);
			shell.send("pause");
			Thread.sleep(1000); // the paused download lets go of its file, and a new second begins
			// The object's first byte is changed while its size stays the same, so only the
			// content differs from what was partly fetched.
			byte[] changed = Files.readAllBytes(big.toPath());
			changed[0]++;
			Files.write(big.toPath(), changed);
			shell.send("resume");
			// The finished file must match the changed object, so the part fetched before the
			// change was not kept.
			waitUntil("the changed object", () -> sameBytes(big, new File(out, "dir/big.bin")));
		}
	}

	@Test
	public void shellCommands() throws Exception {
		bucket("shell-quit");
		File local = tempDir(), a = write(new File(local, "a.txt"), "hello\n");
		try (TestSupport.Shell shell = new TestSupport.Shell(local)) {
			// This upload gives the second shell below an object to fetch.
			shell.send("upload " + a + " s3://shell-quit/x");
			shell.waitFor("Single file transfer completed!");
			shell.send("help");
			shell.waitFor("CLI options:");
			// clear and an empty line print no error; only no-such-command does, as the count at
			// the end checks.
			shell.send("clear");
			shell.send("");
			shell.send("no-such-command");
			shell.waitFor("Unknown command!");
			shell.send("quit");
			shell.waitFor("S3FileManager exit!");
			// quit ends the process with status 0 within thirty seconds.
			assertTrue(shell.process.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, shell.process.exitValue());
			// split with limit -1 keeps trailing empty strings, so the number of parts less one is
			// the number of times the text appears.
			assertEquals(1, shell.out.toString().split("Unknown command!", -1).length - 1);
		}
		// A fresh shell in a new folder downloads the object into local, at x/a.txt, and exit ends
		// it the way quit did.
		try (TestSupport.Shell shell = new TestSupport.Shell(tempDir())) {
			shell.send("download s3://shell-quit/x/a.txt " + local);
			shell.waitFor("Transfer completed!");
			assertEquals("hello\n", read(new File(local, "x/a.txt")));
			shell.send("exit");
			shell.waitFor("S3FileManager exit!");
			assertTrue(shell.process.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, shell.process.exitValue());
		}
	}

	@Test
	public void parameterErrors() throws Exception {
		try (TestSupport.Shell shell = new TestSupport.Shell(tempDir())) {
			// An upload with a single argument lacks its target.
			shell.send("upload only-a-path");
			shell.waitFor("Parameter Error!");
			// An s3 address with no key is a parameter error for download.
			shell.send("download s3://bucket-without-key " + tempDir());
			shell.waitFor("Parameter Error!");
			// The missing local folder is reported as a non valid path.
			shell.send("download s3://shell-download/docs/a.txt /no/such/folder");
			shell.waitFor("non valid path");
			// A local file that does not exist is refused.
			shell.send("upload /no/such/file s3://shell-upload");
			shell.waitFor("File to upload does not exist");
		}
	}
}
