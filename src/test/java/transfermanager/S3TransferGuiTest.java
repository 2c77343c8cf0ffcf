/*
 * Drives the Upload and Download sub-tabs of the S3 Transfers tab through their buttons, file
 * choosers and message dialogs, and checks the objects in bucket folders and the local files that
 * result. Each transfer first needs Validate Bucket with its dialog answered, then Choose
 * Source... or Choose Path... to pick the local side. The transfer then runs in the background and
 * is awaited by polling. Pause, Resume and Abort are checked through the resume files written in
 * the working folder, the progress bar's colour and value, and whether the object appears.
 */
package transfermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static transfermanager.TestSupport.all;
import static transfermanager.TestSupport.answer;
import static transfermanager.TestSupport.bigFile;
import static transfermanager.TestSupport.bucket;
import static transfermanager.TestSupport.choose;
import static transfermanager.TestSupport.click;
import static transfermanager.TestSupport.folder;
import static transfermanager.TestSupport.hasFolder;
import static transfermanager.TestSupport.read;
import static transfermanager.TestSupport.sameBytes;
import static transfermanager.TestSupport.tempDir;
import static transfermanager.TestSupport.waitUntil;
import static transfermanager.TestSupport.write;

import java.awt.Color;
import java.awt.Container;
import java.io.File;

import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The window's S3 Transfers tab, driven through its buttons and dialogs. */
public class S3TransferGuiTest {

	/** 0 the Upload tab, 1 the Download tab. */
	private static Container s3Tab(int index) throws Exception {
		// The S3 Transfers tab holds one tabbed pane whose children are the Upload and Download
		// panels.
		return (Container) all(TestSupport.tab(1), JTabbedPane.class).get(0).getComponentAt(index);
	}

	/** Types the text into the tab's field, clicks Validate Bucket and answers the dialog. */
	private static String validate(Container tab, String text, String answer) throws Exception {
		// The bucket field is the first text field of the panel.
		JTextField field = all(tab, JTextField.class).get(0);
		SwingUtilities.invokeAndWait(() -> field.setText(text));
		click(tab, "Validate Bucket");
		// Returns the dialog's text after pressing the given button in it.
		return answer(answer);
	}

	private static JProgressBar bar(Container tab) {
		return all(tab, JProgressBar.class).get(0);
	}

	/** Upload tab: validation, a new bucket, and one Choose Source... after another. */
	@Test
	public void uploadTabValidatesAndUploadsAgainAndAgain() throws Exception {
		Container up = s3Tab(0);
		File b = bucket("gui-created"), local = tempDir();
		// The folder is removed again so that validation finds no bucket and offers to create it.
		b.delete();
		File a = write(new File(local, "a.txt"), "hello\n"), c = write(new File(local, "c.txt"), "see\n");
		File dir = folder(local);

		// An empty name and a name starting with '/' are each refused with their own dialog text.
		assertEquals("No Bucketname entered", validate(up, "", "OK"));
		click(up, "Abort");
		assertEquals("Invalid Bucket Name", validate(up, "/gui", "OK"));
		// Choosing a source without a valid bucket only opens a dialog asking for validation.
		click(up, "Choose Source...");
		assertEquals("Please validate S3 bucket!", answer("OK"));

		// Answering Yes creates the bucket; the part after the bucket name, gui, becomes the key
		// prefix of the uploads that follow.
		assertEquals("Bucket does not exist! Create Anyway?", validate(up, "gui-created/gui", "Yes"));
		assertTrue(b.isDirectory());

		// Three uploads in a row, a file, a folder, then a file, check that the tab takes a new
		// source after each finished transfer.
		click(up, "Choose Source...");
		choose(a);
		waitUntil("the file", () -> "hello\n".equals(read(new File(b, "gui/a.txt"))));
		click(up, "Choose Source...");
		choose(dir);
		waitUntil("the folder", () -> hasFolder(new File(b, "gui")));
		click(up, "Choose Source...");
		choose(c);
		waitUntil("the file after the folder", () -> "see\n".equals(read(new File(b, "gui/c.txt"))));
		// Neither the missing local file nor the prefix missing may lead to an object; the
		// second's wait gives any stray upload time to land.
		validate(up, "gui-created/missing", "OK");
		click(up, "Choose Source...");
		choose(new File(local, "no-such-file"));
		Thread.sleep(1000);
		assertFalse(new File(b, "missing").exists());

		assertEquals("Bucket exists!", validate(up, "gui-created", "OK"));
	}

	/** Upload tab: Pause, Resume and Abort, of a folder after a file and of a large file after a folder. */
	@Test
	public void uploadTabPausesResumesAndAborts() throws Exception {
		Container up = s3Tab(0);
		File b = bucket("gui-pause-up"), local = tempDir(), resume = new File(".resume_upload");
		File a = write(new File(local, "a.txt"), "hello\n"), big = bigFile(new File(local, "dir/big.bin"));
		// In a folder upload, each large file's resume file is named after its canonical path with
		// '/' turned into '-', while a single-file upload uses .resume_upload.
		File folderResume = new File(".resume_" + big.getCanonicalPath().replace('/', '-'));
		validate(up, "gui-pause-up", "OK");
		click(up, "Choose Source...");
		choose(a);
		waitUntil("the file", () -> "hello\n".equals(read(new File(b, "a.txt"))));

		click(up, "Choose Source...");
		choose(big.getParentFile());
		// The resume file appears once the large file's upload is under way, so Pause lands on a
		// running transfer.
		waitUntil("the folder's resume file", () -> folderResume.length() > 0);
		click(up, "Pause");
		// Paused short of its end, the object is not yet in the bucket.
		assertFalse(new File(b, "dir/big.bin").exists());
		click(up, "Resume");
		waitUntil("the uploaded folder", () -> sameBytes(big, new File(b, "dir/big.bin")));

		// A resume file left from before is removed so that the wait below sees the one of this
		// upload.
		resume.delete();
		click(up, "Choose Source...");
		choose(big);
		waitUntil("the resume file", () -> resume.length() > 0);
		click(up, "Pause");
		// A paused transfer turns its progress bar yellow.
		assertEquals(Color.yellow, bar(up).getForeground());
		assertFalse(new File(b, "big.bin").exists());
		click(up, "Resume");
		waitUntil("the uploaded file", () -> sameBytes(big, new File(b, "big.bin")));
		// The bar reaches 100 at the end, so its scale runs from 0 to 100.
		waitUntil("a full progress bar", () -> bar(up).getValue() == 100);

		validate(up, "gui-pause-up/again", "OK");
		resume.delete();
		click(up, "Choose Source...");
		choose(big);
		waitUntil("the resume file", () -> resume.length() > 0);
		click(up, "Abort");
		// Abort empties the bar at once; a second later the aborted object must still be absent.
		assertEquals(0, bar(up).getValue());
		Thread.sleep(1000);
		assertFalse(new File(b, "again/big.bin").exists());
	}

	/** Download tab: validation, then an object and a prefix. */
	@Test
	public void downloadTabValidatesAndDownloads() throws Exception {
		Container down = s3Tab(1);
		File b = bucket("gui-download"), out = tempDir();
		write(new File(b, "docs/a.txt"), "hello\n");
		folder(b);

		// A download needs both a bucket and a key; a bucket alone is refused.
		assertEquals("No valid bucket and object entered. <bucket>/<object>", validate(down, "gui-download", "OK"));
		assertEquals("Bucket does not exist!", validate(down, "no-such-bucket/dir/", "OK"));

		assertEquals("Bucket exists!", validate(down, "gui-download/docs/a.txt", "OK"));
		click(down, "Choose Path...");
		choose(out);
		// The object keeps its key path under the chosen folder, docs/a.txt here.
		waitUntil("the object", () -> "hello\n".equals(read(new File(out, "docs/a.txt"))));

		// A key ending in '/' downloads the whole prefix.
		assertEquals("Bucket exists!", validate(down, "gui-download/dir/", "OK"));
		click(down, "Choose Path...");
		choose(out);
		waitUntil("the prefix", () -> hasFolder(out));
	}

	/** Download tab: Pause, Resume and Abort of a large object. */
	@Test
	public void downloadTabPausesResumesAndAborts() throws Exception {
		Container down = s3Tab(1);
		File b = bucket("gui-pause-down"), out = tempDir(), resume = new File(".resume_download");
		File big = bigFile(new File(b, "big.bin"));
		// Removes any earlier resume file, so that the wait sees this download's.
		resume.delete();
		validate(down, "gui-pause-down/big.bin", "OK");
		click(down, "Choose Path...");
		choose(out);
		waitUntil("the resume file", () -> resume.length() > 0);
		click(down, "Pause");
		assertEquals(Color.yellow, bar(down).getForeground());
		Thread.sleep(1000); // the paused download lets go of its file
		assertTrue(new File(out, "big.bin").length() < big.length());
		click(down, "Resume");
		waitUntil("the downloaded object", () -> sameBytes(big, new File(out, "big.bin")));
		waitUntil("a full progress bar", () -> bar(down).getValue() == 100);

		click(down, "Abort");
		assertEquals(0, bar(down).getValue());
		// Executor threads made with the default thread factory are named pool-N-thread-M, so this
		// checks that every such thread, such as those writing resume files, has ended after
		// Abort.
		waitUntil("no thread left by the transfers' resume file writers",
				() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("pool-")));
	}
}
