/*
 * Checks S3FileManager's start-up as a separate process, the window that main builds, and two
 * static helpers. run starts a Shell with the given credentials file and arguments, waits for the
 * process to exit and then joins the output reader, so the whole output is there before it is
 * checked.
 */
package transfermanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.junit.Test;

public class S3FileManagerTest {

	/** The start options and the credentials check. */
	@Test
	public void startOptionsAndCredentials() throws Exception {
		// --help prints the option list and exits with status 0.
		TestSupport.Shell help = run(null, "--help");
		assertEquals(help.out.toString(), 0, help.exitCode);
		assertTrue(help.out.toString(), help.out.toString().contains("CLI options:"));

		TestSupport.Shell bogus = run(null, "--bogus");
		// An unknown option exits with status 1.
		assertEquals(1, bogus.exitCode);
		assertTrue(bogus.out.toString(), bogus.out.toString().contains("Option not valid"));

		// A credentials file that does not exist ends the start with status 1, and the option list
		// is printed too.
		TestSupport.Shell noCredentials = run(new File("target/no-such-credentials"), "--no-gui");
		assertEquals(1, noCredentials.exitCode);
		assertTrue(noCredentials.out.toString(), noCredentials.out.toString().contains("Cannot load the credentials"));
		assertTrue(noCredentials.out.toString().contains("CLI options:"));
	}

	private static TestSupport.Shell run(File credentials, String... args) throws Exception {
		TestSupport.Shell s = new TestSupport.Shell(TestSupport.tempDir(), credentials, args);
		s.exitCode = s.process.waitFor();
		// The reader is joined after the exit so the captured output is complete; the wait is
		// capped at five seconds.
		s.reader.join(5000);
		return s;
	}

	/** The readme, in the window that main builds with its four tabs. */
	@Test
	public void windowHasItsTabsAndTheReadme() throws Exception {
		JTabbedPane tabs = TestSupport.all(TestSupport.window(), JTabbedPane.class).get(0);
		// The four titles are checked in order, since the other tests reach the tabs by index 0 to
		// 3.
		assertEquals(4, tabs.getTabCount());
		assertEquals("EC2 S3 Transfers DirectTransfer Readme",
				tabs.getTitleAt(0) + " " + tabs.getTitleAt(1) + " " + tabs.getTitleAt(2) + " " + tabs.getTitleAt(3));
		String readme = TestSupport.all(TestSupport.tab(3), JTextArea.class).get(0).getText();
		assertTrue(readme, readme.contains("To start a cluster please follow the steps 1 to 3 on the EC2 tab."));
	}

	@Test
	public void splitS3String() {
		assertArrayEquals(new String[] { "bucket", "folder/example" }, S3FileManager.splitS3String("s3://bucket/folder/example"));
		assertArrayEquals(new String[] { "bucket" }, S3FileManager.splitS3String("bucket"));
		assertArrayEquals(new String[] { "bucket", "dir/" }, S3FileManager.splitS3String("bucket/dir/"));
	}

	@Test
	public void humanReadableByteCount() {
		assertEquals("999 B", S3FileManager.humanReadableByteCount(999, true));
		// Values below one unit stay in plain bytes, negative ones too.
		assertEquals("-5 B", S3FileManager.humanReadableByteCount(-5, true));
		assertEquals("1.5 kB", S3FileManager.humanReadableByteCount(1500, true));
		// SI units divide by 1000, so 1500 is 1.5 kB; binary units divide by 1024, so 1536 is 1.5
		// KiB.
		assertEquals("1.5 KiB", S3FileManager.humanReadableByteCount(1536, false));
		// Long.MAX_VALUE, about 9.2 times 10 to the 18th, still formats in the largest unit.
		assertEquals("9.2 EB", S3FileManager.humanReadableByteCount(Long.MAX_VALUE, true));
	}
}
