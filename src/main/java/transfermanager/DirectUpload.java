/*
 * Builds a Swing form whose fields take a user name, key path, remote host or IP, remote path and
 * local path, and whose buttons copy a single file or a whole folder between this machine and a
 * remote host over SFTP with JSch. Each Upload or Download click first copies the form into the m*
 * fields through updateParameters. It then opens its own strict-host-key session and SFTP channel
 * and hands the copy to a new thread. Folder copies walk the tree recursively, share one
 * SystemOutProgressMonitor that drives the common progress bar, and check the volatile keepRunning
 * flag, which Cancel clears, before each entry. connect, sendCommand and close use a separate
 * session kept in sshSession, and connect must run before sendCommand.
 */
package transfermanager;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * A secure upload/download to the cluster via SSH using JSch library.
 */

public class DirectUpload {

	/**
	 * Parent window for the two file chooser dialogs.
	 */
	private JFrame frame;

	private JTextField mUserNameField;
	private JTextField mPrivateKeyField;
	private JTextField mConnectionIpField;
	private JTextField mRemoteHostNameField;
	private JTextField mRemotePathField;

	private JButton mScpDownloadButton;
	private JButton mScpUploadButton;

	private JButton mCancelButton;

	private JProgressBar progressBar;

	private JButton button_sshkey;
	/**
	 * Holds the key path that updateParameters copies into mPrivateKey, so choosing a key through
	 * the button is what sets the identity used.
	 */
	private JLabel ssh_label;

	private JButton button_localpath;
	/**
	 * Holds the local file or folder path; updateParameters writes the tilde-expanded form back
	 * into it.
	 */
	private JLabel localpath_label;
	
	private final static Logger LOGGER
		= Logger.getLogger(DirectUpload.class.getName());

	/**
	 * Milliseconds, passed only to sshSession.connect in connect(); the sessions opened by the
	 * buttons connect without a timeout.
	 */
	private final int intTimeOut = 60000;
	/**
	 * Used for every session and printed in each log line.
	 */
	private final int intConnectionPort = 22;
	/**
	 * Used only by connect(); each button click builds its own JSch instance instead.
	 */
	private JSch jschSSHChannel;
	/**
	 * Opened by connect(), used by sendCommand and disconnected by close(); null until connect()
	 * has run.
	 */
	private Session sshSession;

	/**
	 * The m* values below are set by updateParameters on each click; transfer threads read
	 * mLocalPath and mRemotePath only when they run.
	 */
	private String mConnectionIp;
	private String mUserName;
	private String mPrivateKey;
	private String mRemoteHostName;
	private String mRemotePath;
	private String mLocalPath;
	/**
	 * Channel of the most recent transfer, kept so Cancel can disconnect it.
	 */
	ChannelSftp channelSftp;

	/**
	 * Volatile so that a write on the event thread is seen by the transfer threads that poll it.
	 */
	private volatile boolean keepRunning = true;

	/**
	 * Copies the form into the m* fields and throws an Exception with a readable message when no
	 * target host can be found, which makes the calling listener stop before any session is
	 * opened.
	 */
	void updateParameters() throws Exception {

		mUserName = mUserNameField.getText();
		mPrivateKey = ssh_label.getText();
		mRemotePath = mRemotePathField.getText();
		mLocalPath = localpath_label.getText();
		
		mConnectionIp = mConnectionIpField.getText();
		mRemoteHostName = mRemoteHostNameField.getText();
		// Only a leading "~" followed by the separator is expanded: with home "/home/u", "~/data"
		// becomes "/home/u/data", since substring(1) drops just the tilde and keeps the separator.
		// A bare "~" stays as typed.
		if(mLocalPath.startsWith("~" + File.separator)) {
			mLocalPath = System.getProperty("user.home") + localpath_label.getText().substring(1);
			// The label is rewritten so the expanded path is what the next click reads.
			localpath_label.setText(mLocalPath);
		}
		    
		InetAddress address = null;
		// A host name takes precedence over the IP field, and its resolved address overwrites that
		// field. A name that does not resolve stops the transfer.
		if(!mRemoteHostName.isEmpty()) {
			try {
				address = InetAddress.getByName(mRemoteHostNameField.getText());
				mConnectionIp = address.getHostAddress();
				mConnectionIpField.setText(mConnectionIp);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				throw new Exception("Remote host name cannot be resolved: " + mRemoteHostName);
			}
		} else {
			// With no host name, the IP field is used exactly as typed.
			if(mConnectionIp.isEmpty())
				throw new Exception("Either remote host IP or hostname have to be set!");
		}
	}

	/**
	 * Creates every widget with its default value and attaches the listeners. It also loads
	 * known_hosts into jschSSHChannel, where a failure is only logged, so construction still
	 * succeeds.
	 */
	public DirectUpload(JFrame parentFrame) {

		frame = parentFrame;

		mUserNameField = new JTextField();
		mUserNameField.setPreferredSize(new Dimension(150, 20));
		mUserNameField.setMinimumSize(new Dimension(150, 20));
		mUserNameField.setText("beegfsuser");

		mPrivateKeyField = new JTextField();
		mPrivateKeyField.setPreferredSize(new Dimension(150, 20));
		mPrivateKeyField.setMinimumSize(new Dimension(150, 20));
		mPrivateKeyField.setText("~/.ssh/id_rsa");

		mConnectionIpField = new JTextField();
		mConnectionIpField.setPreferredSize(new Dimension(150, 20));
		mConnectionIpField.setMinimumSize(new Dimension(150, 20));

		mRemoteHostNameField = new JTextField();
		mRemoteHostNameField.setPreferredSize(new Dimension(150, 20));
		mRemoteHostNameField.setMinimumSize(new Dimension(150, 20));
		mRemoteHostNameField.setText("");

		mRemotePathField = new JTextField();
		mRemotePathField.setPreferredSize(new Dimension(150, 20));
		mRemotePathField.setMinimumSize(new Dimension(150, 20));
		mRemotePathField.setText("/data_parallel");

		mScpDownloadButton = new JButton("Start Secure Download");
		mScpDownloadButton.addActionListener(new ButtonDownloadListener());
		
		mScpUploadButton = new JButton("Start Secure Upload");
		mScpUploadButton.addActionListener(new ButtonUploadListener());
		
		mCancelButton = new JButton("Cancel");
		mCancelButton.addActionListener(new ButtonCancelListener());
		
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		progressBar.setForeground(Color.blue);
		
		button_sshkey =  new JButton("Choose SSH Key ...");
		button_sshkey.addActionListener(new ButtonSSHKeyListener());

		ssh_label = new JLabel("~/.ssh/id_rsa");
		ssh_label.setPreferredSize(new Dimension(150, 20));
		ssh_label.setMinimumSize(new Dimension(150, 20));
		ssh_label.setMaximumSize(new Dimension(150, 20));

		button_localpath =  new JButton("Choose local path ...");
		button_localpath.addActionListener(new ButtonLocalListener());

		// The local path starts as the user's home directory.
		localpath_label = new JLabel(System.getProperty("user.home"));
		localpath_label.setPreferredSize(new Dimension(150, 20));
		localpath_label.setMinimumSize(new Dimension(150, 20));
		localpath_label.setMaximumSize(new Dimension(150, 20));

		jschSSHChannel = new JSch();

		try {
			jschSSHChannel.setKnownHosts( "~/.ssh/known_hosts");
		} catch(JSchException jschX) {
			logError(jschX.getMessage());
		}

	}

	/**
	 * Logs at SEVERE with the host and port in front, as "<ip>:22 - message". It returns the
	 * message unchanged so a caller can log and pass it on in one step; a null message is not
	 * logged.
	 */
	private String logError(String errorMessage) {
		if(errorMessage != null) {
			LOGGER.log(Level.SEVERE, "{0}:{1} - {2}",
					new Object[]{mConnectionIp, intConnectionPort, errorMessage});
		}

		return errorMessage;
	}

	/**
	 * Same as logError at WARNING level.
	 */
	private String logWarning(String warnMessage) {
		if(warnMessage != null) {
			LOGGER.log(Level.WARNING, "{0}:{1} - {2}",
					new Object[]{mConnectionIp, intConnectionPort, warnMessage});
		}

		return warnMessage;
	}

	/**
	 * Returns null when the session connects and the JSchException message otherwise, so callers
	 * test the result for null instead of catching.
	 */
	public String connect() {

		String errorMessage = null;

		try {
			jschSSHChannel.addIdentity(mPrivateKey);
			sshSession = jschSSHChannel.getSession(mUserName, mConnectionIp, intConnectionPort);
			sshSession.connect(intTimeOut);
		} catch(JSchException jschX) {
			errorMessage = jschX.getMessage();
		}

		return errorMessage;
	}

	/**
	 * This reads command output until end of stream. 0xffffffff is the int value -1. The session
	 * is closed after a successful read, so another command needs connect() first. On failure it
	 * returns null and the session stays open; the exec channel is closed either way.
	 */
	public String sendCommand(String command) {

		StringBuilder outputBuffer = new StringBuilder();
		Channel channel = null;

		try {
			// Relies on connect() having set sshSession.
			channel = sshSession.openChannel("exec");
			((ChannelExec)channel).setCommand(command);
			// The stream is taken before channel.connect() so output that arrives at once is still
			// captured.
			InputStream commandOutput = channel.getInputStream();
			channel.connect();
			int readByte = commandOutput.read();

			while(readByte != 0xffffffff) {
				// Each byte is cast to one char, so a character encoded in several bytes appears
				// as several separate chars.
				outputBuffer.append((char)readByte);
				readByte = commandOutput.read();
			}

			channel.disconnect();
		} catch(IOException ioX) {
			logWarning(ioX.getMessage());

			return null;
		} catch(JSchException jschX) {
			logWarning(jschX.getMessage());

			return null;
		} finally {
			if(channel != null)
				channel.disconnect();
		}

		close();

		return outputBuffer.toString();
	}

	public void close() {

		sshSession.disconnect();
	}

	/**
	 * Copies a remote folder into a new local folder named after its last path element. For
	 * example, remote "/data_parallel/run1" with local "/home/u" gives "/home/u/run1". The remote
	 * tree is sized first so the bar spans every file.
	 */
	public void downloadDir(ChannelSftp sftp, String sourcePath, String destPath) throws SftpException {
		try{
			destPath = destPath.concat(File.separator + Paths.get(sourcePath).getFileName().toString());
			System.out.println(destPath);
			File dest = new File(destPath);
			if(!dest.exists()) {
				dest.mkdirs();
			}
		} catch (Exception e) {
			System.out.println("Error at : "+ destPath);
		}

		// Sets the SFTP local directory to the new folder; the get calls below still pass full
		// local paths.
		sftp.lcd(destPath);

		System.out.println("start folder copy");
		// getRemoteFolderSize adds into the shared field, so it is reset here; without the reset a
		// second download would start from the previous total.
		remoteFolderSize = 0;
		getRemoteFolderSize(sftp, sourcePath);
		
		System.out.println("Remote folder size: " + remoteFolderSize);
		SystemOutProgressMonitor pm = new SystemOutProgressMonitor(remoteFolderSize);
		lsFolderDownload(sftp, sourcePath, destPath, pm);
		
	}

	/**
	 * Remote paths are joined with "/" whatever the local separator is. Local "/home/u/run1" with
	 * remote "/data_parallel" gives "/data_parallel/run1". A failed mkdir, for example on an
	 * existing folder, is only printed and the copy continues.
	 */
	public void uploadDir(ChannelSftp sftp, String sourcePath, String destPath) throws SftpException {
		try{
			destPath = destPath.concat("/" + Paths.get(sourcePath).getFileName().toString());
			System.out.println(destPath);
			sftp.mkdir(destPath);
		} catch (Exception e) {
			System.out.println("Error at : "+ destPath);
		}

		System.out.println("start folder copy");
		long foldersize = folderSize(new File(sourcePath));
		SystemOutProgressMonitor pm = new SystemOutProgressMonitor(foldersize);
		lsFolderUpload(sftp, sourcePath, destPath, pm);
	}
	
	/**
	 * Accumulator written by getRemoteFolderSize during a walk and read by downloadDir afterwards.
	 */
	private long remoteFolderSize = 0;
	
	/**
	 * Adds the size of each non-directory entry under remotePath to remoteFolderSize, descending
	 * into subdirectories depth first.
	 */
	private void getRemoteFolderSize(ChannelSftp sftp, String remotePath) throws SftpException {
		Vector<ChannelSftp.LsEntry> list;
		
		list = sftp.ls(remotePath);

		// An empty or null listing ends this branch of the recursion.
		if(list==null || list.isEmpty()) return;

		for(ChannelSftp.LsEntry oListItem : list)
		{
			if(!oListItem.getAttrs().isDir())
			{									
				System.out.println(oListItem.getFilename() + " " + oListItem.getAttrs().getSize());
				remoteFolderSize += oListItem.getAttrs().getSize();
			}
			else 
			{
				// The test lets the method recurse into every directory except "." and "..", which
				// would lead back into the same folder or its parent.
				if(!(".".equals(oListItem.getFilename()) && "..".equals(oListItem.getFilename())||oListItem.getFilename().equals(".")||oListItem.getFilename().equals("..")))
				{
					getRemoteFolderSize(sftp, remotePath + "/" + oListItem.getFilename());
				}
			}
		}
	}

	/**
	 * Downloads each entry of sourcePath into destPath, joining local paths with File.separator
	 * and remote paths with "/". It recurses into subfolders with the same monitor, so its count
	 * keeps running across all files.
	 */
	private void lsFolderDownload(ChannelSftp sftp, String sourcePath, String destPath, SystemOutProgressMonitor pm)throws SftpException{

		Vector<ChannelSftp.LsEntry> list = sftp.ls(sourcePath);

		for(ChannelSftp.LsEntry oListItem : list){
			
			// A cleared flag ends this level. Each enclosing level checks it again before its next
			// entry, so the whole walk stops without starting another file.
			if(!keepRunning) return;

			if(!oListItem.getAttrs().isDir())
			{
				System.out.println("File:" + oListItem.getFilename());

				File destFile = new File(destPath + File.separator + oListItem.getFilename());

				// an already existing local file is overwritten, and get counts all of its bytes
				if(destFile.exists()) {
					System.out.println("File exists! : " + destPath + File.separator + oListItem.getFilename());
				}

				System.out.println("get:" +sourcePath + File.separator + oListItem.getFilename()+ " to: " + destPath + File.separator + oListItem.getFilename());

				// The shared monitor adds this file's bytes to the running total rather than
				// starting again from zero.
				sftp.get(sourcePath + "/" + oListItem.getFilename(), destPath + File.separator + oListItem.getFilename(), pm);
			}
			else 
			{
				if((".".equals(oListItem.getFilename()) && "..".equals(oListItem.getFilename())));
				else
				{
					System.out.println("Dir: " + oListItem.getFilename());

					if(oListItem.getFilename().equals(".")||oListItem.getFilename().equals("..")) continue;
					else {

						File folder = new File(destPath + File.separator + oListItem.getFilename());
						// The local subfolder is created before recursing so the gets inside it
						// have a target directory.
						folder.mkdirs();
						lsFolderDownload(sftp, sourcePath + "/" + oListItem.getFilename(), destPath + File.separator + oListItem.getFilename(), pm);
					}
				}
			}

		} 

	}

	/**
	 * Uploads each entry of the local folder sourcePath into the remote folder destPath, recursing
	 * into subfolders with the same shared monitor.
	 */
	private void lsFolderUpload(ChannelSftp sftp, String sourcePath, String destPath, SystemOutProgressMonitor pm)throws SftpException{

		File nextFile = new File(sourcePath);
		File[] filesList = nextFile.listFiles();

		for(File file : filesList){

			// Same stop check as in lsFolderDownload, made before each local entry.
			if(!keepRunning) return;

			if(!file.isDirectory())
			{
				System.out.println("File:" + file.getName());

				File destFile = new File(destPath + File.separator + file.getName());

				// put overwrites an existing file and counts all of its bytes
				if(destFile.exists()) {
					System.out.println("File exists! : " + destPath + File.separator + file.getName());
				}

				System.out.println("get:" +sourcePath + File.separator + file.getName()+ " to: " + destPath + File.separator + file.getName());

				// Local source joined with File.separator, remote target with "/".
				sftp.put(sourcePath + File.separator + file.getName(), destPath + "/" + file.getName(), pm);
			}
			else 
			{
				if((".".equals(file.getName()) && "..".equals(file.getName())));
				else
				{
					System.out.println("Dir: " + file.getName());

					if(file.getName().equals(".")||file.getName().equals("..")) continue;
					else {		
						// create the remote directory if it cannot be entered
						try{
							System.out.println(destPath + "/" + file.getName());
							sftp.cd(destPath + "/" + file.getName());
						} catch (SftpException e2){
							sftp.mkdir(destPath + "/" + file.getName());
						}
						sftp.cd("..");
						// Recurses with both paths extended by the subfolder name.
						lsFolderUpload(sftp, sourcePath + File.separator + file.getName(), destPath + "/" + file.getName(), pm);
					}
				}
			}

		} 

	}

	/**
	 * Sums file lengths recursively. A folder holding files of 100 and 200 bytes and a subfolder
	 * with one 50-byte file gives 350.
	 */
	public static long folderSize(File directory) {
		long length = 0;
		for (File file : directory.listFiles()) {
			if (file.isFile())
				length += file.length();
			else
				length += folderSize(file);
		}
		return length;
	}

	class ButtonDownloadListener implements ActionListener {

		/**
		 * Opens a session, checks whether the remote path is a file or a folder, and starts the
		 * matching copy on a new thread. Any exception before the thread starts prints only its
		 * message.
		 */
		public void actionPerformed(ActionEvent ae) {		

			try {
				
				updateParameters();
				
				// Reset so that an earlier Cancel does not stop this run.
				keepRunning = true;
				progressBar.setValue(0);

				JSch jsch = new JSch();
				jsch.setKnownHosts("~/.ssh/known_hosts");
				jsch.addIdentity(mPrivateKey);
				Session session = jsch.getSession(mUserName, mConnectionIp, intConnectionPort);

				Properties config = new Properties();
				// With "yes", the host key must already be in known_hosts, or session.connect()
				// throws and the catch below prints the message.
				config.put("StrictHostKeyChecking", "yes");
				session.setConfig(config);

				session.connect();

				ChannelSftp channel = (ChannelSftp)session.openChannel("sftp");
				channel.connect();

				// Published so Cancel can disconnect this channel.
				channelSftp = channel;
				
				SftpATTRS attrs = null;
				//check if remote path is a folder or single file
				try {
					// stat decides between the single-file and folder branches; a missing remote
					// path closes the session and starts nothing.
					attrs = channelSftp.stat(mRemotePath);
				} catch (SftpException e) {
					System.out.println("Remote path does not exist: " + mRemotePath);
					session.disconnect();
					return;
				}				    
				if(!attrs.isDir()) {
					// When the local path is not an existing file, for example a folder, the
					// remote name is appended: "/home/u" with "/data_parallel/a.txt" gives
					// "/home/u/a.txt". An existing local file is the target itself.
					if(!new File(mLocalPath).isFile()) {
						 mLocalPath = mLocalPath.concat(File.separator + Paths.get(mRemotePath).getFileName().toString());
					}
					
					// The transfer runs on its own thread so the event thread stays free to
					// repaint the bar and handle Cancel. It reads mRemotePath and mLocalPath when
					// it runs, works on its own channel and closes its session at the end.
					Runnable runnable = new Runnable() {
						public void run() {
							try {
								// Created without a size, so init takes the total from the size
								// that get reports.
								channel.get(mRemotePath, mLocalPath, new SystemOutProgressMonitor());
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								session.disconnect();
							}
						}
					};

					Thread thread = new Thread(runnable);
					thread.start();
				} else {
					Runnable runnable = new Runnable() {
						public void run() {
							try {
								downloadDir(channel, mRemotePath, mLocalPath);
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								session.disconnect();
							}
						}
					};

					Thread thread = new Thread(runnable);
					thread.start();
				}
								

			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
		}
	}
	
	class ButtonUploadListener implements ActionListener {
		
		/**
		 * Mirrors the download listener: an existing local file is sent with put, and anything
		 * else is sent as a folder through uploadDir.
		 */
		public void actionPerformed(ActionEvent ae) {		

			try {
				
				updateParameters();
				
				keepRunning = true;
				progressBar.setValue(0);

				JSch jsch = new JSch();
				jsch.setKnownHosts("~/.ssh/known_hosts");
				jsch.addIdentity(mPrivateKey);
				Session session = jsch.getSession(mUserName, mConnectionIp, intConnectionPort);

				Properties config = new Properties();
				config.put("StrictHostKeyChecking", "yes");
				session.setConfig(config);

				session.connect();

				ChannelSftp channel = (ChannelSftp)session.openChannel("sftp");
				channel.connect();

				channelSftp = channel;
				
				// The local path decides the branch here, while the download listener uses the
				// remote path.
				if(new File(mLocalPath).isFile()) {
					SftpATTRS attrs = null;
					try {
						attrs = channelSftp.stat(mRemotePath);
					} catch (Exception e) {
						// A failed stat leaves attrs null, so the remote path is then used as the
						// target file name.
						System.out.println(mRemotePath + " not found");
					}
					if(attrs != null && attrs.isDir()) {
						// An existing remote folder gets the local name appended: "/data_parallel"
						// with "/home/u/a.txt" gives "/data_parallel/a.txt".
						mRemotePath = mRemotePath.concat("/" + Paths.get(mLocalPath).getFileName().toString());
					}
					
					Runnable runnable = new Runnable() {
						public void run() {
							try {
								channel.put(mLocalPath, mRemotePath, new SystemOutProgressMonitor());
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								session.disconnect();
							}
						}
					};

					Thread thread = new Thread(runnable);
					thread.start();
				} else {
					Runnable runnable = new Runnable() {
						public void run() {
							try {
								uploadDir(channel, mLocalPath, mRemotePath);
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								session.disconnect();
							}
						}
					};

					Thread thread = new Thread(runnable);
					thread.start();
				}


			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class ButtonCancelListener implements ActionListener {

		/**
		 * Clears the flag first so folder walks stop at their next entry. It then waits one second
		 * on the event thread, resets the bar and disconnects the latest channel.
		 */
		public void actionPerformed(ActionEvent ae) {
			keepRunning = false;
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			progressBar.setValue(0);
			if(channelSftp != null)
				channelSftp.disconnect();
		}
	}

	/**
	 * The chooser is a field, so it opens again in the directory last visited.
	 */
	class ButtonSSHKeyListener implements ActionListener {
		JFileChooser fileChooser = new JFileChooser();
		
		/**
		 * Only an approved choice changes ssh_label; cancelling the dialog keeps the previous key
		 * path.
		 */
		public void actionPerformed(ActionEvent ae) {
			fileChooser.setDialogTitle("Private SSH Key");
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			int result = fileChooser.showOpenDialog(frame);
			if (result == JFileChooser.APPROVE_OPTION) {
				System.out.println("getCurrentDirectory(): " + fileChooser.getCurrentDirectory());
				System.out.println("getSelectedFile() : " + fileChooser.getSelectedFile());
				String keyPath = fileChooser.getSelectedFile().getAbsolutePath();

				ssh_label.setText(keyPath);
			} else {
				return;
			}
		}
	}

	class ButtonLocalListener implements ActionListener {
		JFileChooser fileChooser = new JFileChooser();
		
		/**
		 * Accepts files and folders, since whether the chosen path is a file decides which
		 * transfer runs.
		 */
		public void actionPerformed(ActionEvent ae) {
			fileChooser.setDialogTitle("Local path");
			fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			int result = fileChooser.showOpenDialog(frame);
			if (result == JFileChooser.APPROVE_OPTION) {
				System.out.println("getCurrentDirectory(): " + fileChooser.getCurrentDirectory());
				System.out.println("getSelectedFile() : " + fileChooser.getSelectedFile());
				String localPath = fileChooser.getSelectedFile().getAbsolutePath();

				localpath_label.setText(localPath);

			} else {
				return;
			}
		}
	}

	private static final Insets WEST_INSETS = new Insets(5, 0, 5, 5); 
	private static final Insets EAST_INSETS = new Insets(5, 5, 5, 0); 
	/**
	 * Column 0 holds labels anchored west, and column 1 holds inputs anchored east. Weights of 0.1
	 * and 1.0 split extra width 1 to 10 between them.
	 */
	private GridBagConstraints createGbc(int x, int y) { 
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x; 
		gbc.gridy = y; 
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.anchor = (x == 0) ? GridBagConstraints.WEST : GridBagConstraints.EAST; 
		gbc.fill = GridBagConstraints.NONE; 
		gbc.insets = (x == 0) ? WEST_INSETS : EAST_INSETS; 
		gbc.weightx = (x == 0) ? 0.1 : 1.0; 
		gbc.weighty = 1.0; 
		return gbc; 
	}

	/**
	 * Builds a one-row panel with a text label on the left and comp on the right.
	 */
	private JPanel createParameter(String s, Component comp) {
		JPanel p = new JPanel(); 
		p.setLayout(new GridBagLayout()); 
		GridBagConstraints gbc = createGbc(0, 0); 
		p.add(new JLabel(s, SwingConstants.LEFT), gbc); 
		gbc = createGbc(1, 0); 
		p.add(comp, gbc); 
		return p; 
	}

	/**
	 * Same row layout with any two components, used for a chooser button and the label showing its
	 * path.
	 */
	private JPanel createParameter(Component compl, Component compr) {
		JPanel p = new JPanel(); 
		p.setLayout(new GridBagLayout()); 
		GridBagConstraints gbc = createGbc(0, 0); 
		p.add(compl, gbc); 
		gbc = createGbc(1, 0); 
		p.add(compr, gbc); 
		return p; 
	}

	/**
	 * Stacks the rows top to bottom, then the three buttons and the bar. It wraps them in a titled
	 * border panel inside an outer panel with an untitled line border.
	 */
	public JPanel createContentPane() {

		Border blackline = BorderFactory.createLineBorder(Color.black);

		JPanel panel_root = new JPanel();

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		panel.add(createParameter("Username: ", mUserNameField));

		panel.add(createParameter(button_sshkey, ssh_label));

		panel.add(createParameter("[Optional] Remote IP: ", mConnectionIpField));
		panel.add(createParameter("[Optional] Remote Host Name: ", mRemoteHostNameField));
		panel.add(createParameter("Remote Path (absolute): ", mRemotePathField));
		
		panel.add(createParameter(button_localpath, localpath_label)); 

		JPanel buttons = new JPanel();
		buttons.setLayout(new FlowLayout());
		buttons.add(mScpDownloadButton);
		buttons.add(mScpUploadButton);
		buttons.add(mCancelButton);

		panel.add(buttons);

		panel.add(progressBar);

		// Adds 20 pixels of padding at top and bottom and 70 at each side.
		panel.setBorder(BorderFactory.createEmptyBorder(20, 70, 20, 70));

		TitledBorder title1;
		title1 = BorderFactory.createTitledBorder(blackline, "Secure Copy to / from Cluster");
		title1.setTitleJustification(TitledBorder.LEFT);
		JPanel help = new JPanel();
		help.add(panel);
		help.setBorder(title1);

		title1 = BorderFactory.createTitledBorder(blackline, "");

		panel_root.setBorder(title1);
		panel_root.add(help);		

		return panel_root;
	}
	
	/**
	 * Drives the shared progressBar from JSch's transfer callbacks. A size of 0 means the size is
	 * taken from the first init call.
	 */
	public class SystemOutProgressMonitor implements SftpProgressMonitor{

		private long maxSize = 0;
		/**
		 * Bytes counted so far. The bar shows them in steps of unit bytes, so that sizes beyond
		 * its int range fit.
		 */
		private long transferred = 0;
		private long unit = 1;
		public SystemOutProgressMonitor() {
			
		}
		
		public SystemOutProgressMonitor(long size) {
			maxSize = size;
		}
		
	    public void init(int op, String src, String dest, long max){
	    	// Folder copies call init once per file with that file's size, but a total given to
	    	// the constructor is kept, so the maximum stays the folder total.
	    	if(maxSize == 0) {
	    		maxSize = max;
	    	}
	    	// The bar holds int values. For maxSize 5,000,000,000, unit is 5,000,000,000 /
	    	// 2,147,483,647 + 1 = 3 and the bar maximum is 1,666,666,666; any size up to
	    	// Integer.MAX_VALUE gives unit 1.
	    	unit = maxSize / Integer.MAX_VALUE + 1;
	    	progressBar.setMaximum((int)(maxSize / unit));
	    }
	    
	    // returning false stops the transfer once all bytes are counted; the bytes, not the bar,
	    // are compared, since end() fills the bar after each file of a folder
	    public boolean count(long bytes){
	    	// JSch passes the bytes moved since the previous call, so the sum is the total
	    	// transferred.
	    	transferred += bytes;

	        progressBar.setValue((int)(transferred / unit));
	        progressBar.repaint();

	        if(transferred < maxSize)
	        {
	            return true;
	        }
	        else
	        {
	            return false;
	        }
	    }

	    public void end() {
	    	// The next file's first count sets the bar back to the running total.
	    	progressBar.setValue(progressBar.getMaximum());
	    }
	  }

}
