/*
 * Drives the window's third tab, DirectTransfer, through its fields, buttons and file chooser, and
 * checks the files that arrive in temporary folders on this machine. Each transfer sets the remote
 * path, picks the local path in the chooser and clicks a start button. Its end is detected by
 * counting established TCP connections to port 22 in /proc until none are left, so the tests need
 * Linux and no other SSH client connection open. The tab's fields keep their values across
 * transfers, so each step sets the ones it relies on.
 */
package transfermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static transfermanager.TestSupport.all;
import static transfermanager.TestSupport.choose;
import static transfermanager.TestSupport.click;
import static transfermanager.TestSupport.folder;
import static transfermanager.TestSupport.hasFolder;
import static transfermanager.TestSupport.labelled;
import static transfermanager.TestSupport.read;
import static transfermanager.TestSupport.tempDir;
import static transfermanager.TestSupport.waitUntil;
import static transfermanager.TestSupport.write;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The window's DirectTransfer tab against this machine's OpenSSH server on port 22, with the
 * key ~/.ssh/id_rsa authorised and the host key in ~/.ssh/known_hosts (see the README).
 */
public class DirectUploadTest {

	/**
	 * Finds the text field by the label beside it and sets its text on the Swing event thread,
	 * where Swing components must be changed; invokeAndWait returns only once the text is set.
	 */
	private static void set(String label, String text) throws Exception {
		JTextField field = (JTextField) labelled(TestSupport.tab(2), label);
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}

	/**
	 * The remote path is set and the local file or folder picked before the button is clicked, so
	 * both are in place when the transfer starts.
	 */
	private static void transfer(String button, String remotePath, File localPath) throws Exception {
		set("Remote Path (absolute): ", remotePath);
		click(TestSupport.tab(2), "Choose local path ...");
		choose(localPath);
		click(TestSupport.tab(2), button);
	}

	/** Established client connections to an SSH port, from /proc/net/tcp and tcp6. */
	private static long sshConnections() throws IOException {
		long n = 0;
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" })
			for (String line : Files.readAllLines(Paths.get(table))) {
				// After trimming the leading padding, f[2] is the remote address as hex IP:port
				// and f[3] is the state in hex.
				String[] f = line.trim().split("\\s+");
				// Port 22 is 0016 in hex and state 01 is ESTABLISHED, so only live connections to
				// an SSH port count; the header line holds rem_address and st there and never
				// matches.
				if (f[2].endsWith(":0016") && f[3].equals("01"))
					n++;
			}
		return n;
	}

	/** Waits for the transfer to end, which closes its SSH session. */
	private static void ended() throws Exception {
		// Also returns at once if the session closed before the first check.
		waitUntil("the SSH session to close", () -> sshConnections() == 0);
	}

	private static boolean hasLargeFolder(File root, String large) {
		// True only if the hasFolder checks pass and both 200 000-character files arrived whole.
		return hasFolder(root) && large.equals(read(new File(root, "dir/3.txt"))) && large.equals(read(new File(root, "dir/sub/4.txt")));
	}

	@Test
	public void uploadsAndDownloadsFileAndFolder() throws Exception {
		File local = tempDir(), remote = tempDir(), back = tempDir();
		File a = write(new File(local, "a.txt"), "hello\n");
		File dir = folder(local);
		String large = "x".repeat(200_000); // many SFTP reads and writes
		write(new File(dir, "3.txt"), large);
		write(new File(dir, "sub/4.txt"), large);
		set("Username: ", System.getProperty("user.name"));
		click(TestSupport.tab(2), "Choose SSH Key ...");
		// The server on this machine must already accept this private key.
		choose(new File(System.getProperty("user.home"), ".ssh/id_rsa"));
		set("[Optional] Remote IP: ", "127.0.0.1");
		set("[Optional] Remote Host Name: ", "");
		// After each completed transfer this bar is expected to be full, and after Cancel to be
		// back at zero.
		JProgressBar bar = all(TestSupport.tab(2), JProgressBar.class).get(0);

		transfer("Start Secure Upload", remote.getPath(), a);
		ended();
		assertEquals("hello\n", read(new File(remote, "a.txt")));
		assertEquals(bar.getMaximum(), bar.getValue());
		for (int i = 0; i < 2; i++) { // the second time over the files of the first
			transfer("Start Secure Upload", remote.getPath(), dir);
			ended();
			assertTrue(hasLargeFolder(remote, large));
		}

		set("[Optional] Remote IP: ", "");
		set("[Optional] Remote Host Name: ", "localhost");
		// Downloads address the host by name, so the tab's host-name path is exercised as well as
		// the IP path used for the uploads.
		transfer("Start Secure Download", new File(remote, "a.txt").getPath(), back);
		ended();
		assertEquals("hello\n", read(new File(back, "a.txt")));
		for (int i = 0; i < 2; i++) {
			transfer("Start Secure Download", new File(remote, "dir").getPath(), back);
			ended();
			assertTrue(hasLargeFolder(back, large));
			assertEquals(bar.getMaximum(), bar.getValue());
		}
		// The transfer has ended already; Cancel still resets the bar.
		click(TestSupport.tab(2), "Cancel");
		assertEquals(0, bar.getValue());
	}

	@Test
	public void missingHostIsReported() throws Exception {
		set("[Optional] Remote IP: ", "");
		set("[Optional] Remote Host Name: ", "");
		// System.err is swapped for a buffer around the click and restored in finally, so a
		// failing click cannot leave the capture in place for later tests.
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			click(TestSupport.tab(2), "Start Secure Download");
		} finally {
			System.setErr(err);
		}
		// The captured text is the assertion message, so a failure shows what was printed.
		assertTrue(captured.toString(), captured.toString().contains("Either remote host IP or hostname have to be set!"));
	}
}
