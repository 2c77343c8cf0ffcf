package transfermanager;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Test helpers: the AWS stand-in of stubs/ (started once per test run, with the AWS SDK pointed
 * at it as the README's start command does), the S3 shell as a process, and the window's buttons
 * and dialogs.
 */
class TestSupport {

	static final File DATA = new File("target/standin-data").getAbsoluteFile();
	private static String proxyPort;
	private static JFrame frame;

	/** Starts the stand-in, which logs its requests to target/standin.log. */
	static synchronized void startStandIn() throws Exception {
		if (proxyPort != null)
			return;
		File log = new File("target/standin.log");
		Process p = new ProcessBuilder(java(), "stubs/AwsStandIn.java", "0", DATA.getPath(), "standin-key,second-key")
				.redirectErrorStream(true).redirectOutput(log).start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		Matcher m = Pattern.compile("listening on 127.0.0.1:(\\d+)").matcher("");
		waitUntil("the stand-in to start", () -> m.reset(String.valueOf(read(log))).find() || !p.isAlive());
		if (!p.isAlive())
			throw new IOException("stand-in did not start: " + read(log));
		proxyPort = m.group(1);
		for (String[] property : proxySettings())
			System.setProperty(property[0], property[1]);
	}

	static String[][] proxySettings() {
		return new String[][] { { "https.proxyHost", "127.0.0.1" }, { "https.proxyPort", proxyPort },
				{ "com.amazonaws.sdk.disableCertChecking", "true" } };
	}

	static String java() {
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	/** An empty bucket of the stand-in: a folder of its data folder. */
	static File bucket(String name) throws Exception {
		startStandIn();
		File b = new File(DATA, name);
		if (b.exists())
			try (Stream<Path> old = Files.walk(b.toPath())) {
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		b.mkdirs();
		return b;
	}

	static File write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Writes dir/1.txt and dir/sub/2.txt under root and returns root/dir. */
	static File folder(File root) throws IOException {
		write(new File(root, "dir/1.txt"), "one\n");
		write(new File(root, "dir/sub/2.txt"), "two\n");
		return new File(root, "dir");
	}

	/** Whether root holds the folder that folder() writes. */
	static boolean hasFolder(File root) {
		return "one\n".equals(read(new File(root, "dir/1.txt"))) && "two\n".equals(read(new File(root, "dir/sub/2.txt")));
	}

	/** Over 50 MB, so transfers of it keep .resume_* files. */
	static File bigFile(File f) throws IOException {
		byte[] b = new byte[53_000_000];
		new Random(7).nextBytes(b);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
		return f;
	}

	static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	static boolean sameBytes(File a, File b) {
		try {
			return a.length() == b.length() && Arrays.equals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
		} catch (IOException e) {
			return false;
		}
	}

	static File tempDir() throws IOException {
		return Files.createTempDirectory(new File("target").toPath(), "t").toFile().getAbsoluteFile();
	}

	static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60_000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for: " + what);
			Thread.sleep(20);
		}
	}

	/** The program as a process, in its own working directory, against the stand-in. */
	static class Shell implements AutoCloseable {
		final Process process;
		final StringBuffer out = new StringBuffer();
		final Writer in;
		final Thread reader;
		int exitCode, mark;

		Shell(File dir) throws Exception {
			this(dir, null, "--no-gui");
		}

		Shell(File dir, File credentials, String... args) throws Exception {
			startStandIn();
			List<String> cmd = new ArrayList<>(Arrays.asList(java(), "-cp", System.getProperty("java.class.path")));
			for (String[] property : proxySettings())
				cmd.add("-D" + property[0] + "=" + property[1]);
			cmd.add("transfermanager.S3FileManager");
			cmd.addAll(Arrays.asList(args));
			ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
			if (credentials != null)
				pb.environment().put("AWS_CREDENTIAL_PROFILES_FILE", credentials.getPath());
			process = pb.start();
			in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
			reader = new Thread(() -> {
				try {
					for (int c; (c = process.getInputStream().read()) != -1;)
						out.append((char) c);
				} catch (IOException e) {
					// the process ended
				}
			});
			reader.start();
		}

		void send(String line) throws IOException {
			in.write(line + "\n");
			in.flush();
		}

		/** Waits for text printed after what an earlier wait found. */
		void waitFor(String text) throws Exception {
			waitUntil("'" + text + "' in:\n" + out, () -> out.indexOf(text, mark) >= 0);
			mark = out.indexOf(text, mark) + text.length();
		}

		/** Asks for the status until it shows the text given. */
		void status(String text) throws Exception {
			waitUntil("status '" + text + "' in:\n" + out, () -> {
				send("status");
				Thread.sleep(200);
				return out.indexOf(text, mark) >= 0;
			});
			mark = out.indexOf(text, mark) + text.length();
		}

		@Override
		public void close() {
			System.out.println(out);
			process.destroy();
		}
	}

	// ---------------------------------------------------------------- the window

	/** Opens the window as "S3TransferManager" without options does, once per test run. */
	static synchronized JFrame window() throws Exception {
		if (frame == null) {
			startStandIn();
			S3FileManager.main(new String[0]);
			for (Frame f : Frame.getFrames())
				if (f instanceof JFrame && f.isShowing())
					frame = (JFrame) f;
		}
		return frame;
	}

	/** A main tab: 0 EC2, 1 S3 Transfers, 2 DirectTransfer, 3 Readme. */
	static Container tab(int index) throws Exception {
		return (Container) all(window(), JTabbedPane.class).get(0).getComponentAt(index);
	}

	@SuppressWarnings("unchecked")
	static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add((T) c);
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	/** The input that stands beside the label given. */
	static Component labelled(Container root, String label) {
		for (JLabel l : all(root, JLabel.class))
			if (label.equals(l.getText()))
				return l.getParent().getComponent(1);
		throw new AssertionError("no field " + label);
	}

	static AbstractButton button(Container root, String text) {
		for (AbstractButton b : all(root, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/** Clicks as a user does: on the event thread, which a dialog may then hold. */
	static void click(Container root, String text) throws Exception {
		AbstractButton b = button(root, text);
		SwingUtilities.invokeLater(b::doClick);
		idle();
	}

	/** Waits until the event thread has handled what is queued (a modal dialog keeps it going). */
	static void idle() throws Exception {
		SwingUtilities.invokeAndWait(() -> { });
	}

	static JDialog dialog() throws Exception {
		JDialog[] found = new JDialog[1];
		waitUntil("a dialog", () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					found[0] = (JDialog) w;
			return found[0] != null;
		});
		return found[0];
	}

	/** Answers the open message dialog with the button given and returns its message. */
	static String answer(String buttonText) throws Exception {
		JDialog d = dialog();
		String message = String.valueOf(all(d.getContentPane(), JOptionPane.class).get(0).getMessage());
		SwingUtilities.invokeAndWait(() -> button(d.getContentPane(), buttonText).doClick());
		waitUntil("the dialog to close", () -> !d.isShowing());
		idle();
		return message;
	}

	/** Picks a file or folder in the open file chooser. */
	static void choose(File f) throws Exception {
		JDialog d = dialog();
		JFileChooser chooser = all(d.getContentPane(), JFileChooser.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		});
		waitUntil("the chooser to close", () -> !d.isShowing());
		idle();
	}
}
