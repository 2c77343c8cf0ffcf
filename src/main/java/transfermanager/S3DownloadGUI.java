/*
 * A Swing panel for downloading from Amazon S3. The user enters a "bucket/object" string and
 * validates it, picks a local directory, and starts the download with an optional overwrite flag.
 * Pause, Resume and Abort buttons then control the running transfer. Every button works through
 * the shared s3Download object, which stores the validated bucket and key, the save path and the
 * transfer handles that progressListener reads to drive the progress bar and speed label. Choose
 * Path refuses to start until validation has set the validated flag, and createContentPane must be
 * called to place the components the constructor builds.
 */
package transfermanager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressEventType;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.transfer.TransferManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class S3DownloadGUI {

	private JFrame frame;
	
	private JProgressBar progressBar;
	private JButton button_choose;
	private JButton button_pause;
	private JButton button_resume;
	private JButton button_abort;
	private JButton button_checks3;
	private JTextField txtfield;
	private JLabel dir_label;
	private JLabel speed_label;
	private JCheckBox overwrite;
	S3Download s3Download = null;
	
	/**
	 * With these insets the label column leaves 5 px on its right and the component column 5 px on
	 * its left, so the two cells sit 10 px apart with 5 px above and below.
	 */
	private static final Insets WEST_INSETS = new Insets(5, 0, 5, 5);
    private static final Insets EAST_INSETS = new Insets(5, 5, 5, 0);
    
    /**
     * Builds one single-cell constraint whose look depends only on the column: column 0 is
     * anchored west with weight 0.1, and any other column is anchored east with weight 1.0, so the
     * right cell takes most of any spare width.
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
     * Lays out a text label and a component as one two-column row, using the column rules of
     * createGbc.
     */
    private JPanel createParameter(String label, java.awt.Component comp) {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
 
        GridBagConstraints gbc = createGbc(0, 0);
        panel.add(new JLabel(label, JLabel.LEFT), gbc);
 
        gbc = createGbc(1, 0);
        panel.add(comp, gbc);
 
        return panel;
    }
    
    /**
     * Same two-column row as the label overload, but with any component on the left, such as the
     * text field or the checkbox.
     */
    private JPanel createParameter(java.awt.Component compl, java.awt.Component compr) {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
 
        GridBagConstraints gbc = createGbc(0, 0);
        panel.add(compl, gbc);
 
        gbc = createGbc(1, 0);
        panel.add(compr, gbc);
 
        return panel;
    }

	/**
	 * Only creates the components and wires their listeners. The frame is used solely as the
	 * parent of dialogs and the file chooser, and the bar's 0 to 100 range matches the percentages
	 * the listener writes.
	 */
	public S3DownloadGUI(TransferManager tx, JFrame parentFrame, boolean useGUI) {
		
		frame = parentFrame;
		
		s3Download = new S3Download(tx);
		
		button_choose = new JButton("Choose Path...");
		button_choose.addActionListener( new ButtonListener() );
		button_pause = new JButton("Pause");
		button_pause.addActionListener(new ButtonPauseListener());
		button_resume = new JButton("Resume");
		button_resume.addActionListener(new ButtonResumeListener());
		button_abort= new JButton("Abort");
		button_abort.addActionListener(new ButtonAbortListener());
		button_checks3= new JButton("Validate Bucket");
		button_checks3.addActionListener(new ButtonS3Listener());
		
		overwrite = new JCheckBox("Overwrite existing files");
		
		dir_label = new JLabel("Save to: ");
		speed_label = new JLabel("Speed: - kb/s");
		
		// The size is pinned to 250x20 in all three size hints, so the 50-column width does not
		// decide the layout.
		txtfield = new JTextField(50);
		txtfield.setPreferredSize(new Dimension(250,20));
		txtfield.setMaximumSize(new Dimension(250,20));
		txtfield.setMinimumSize(new Dimension(250,20));
		
		
		progressBar = new JProgressBar(0, 100);
		
		progressBar.setStringPainted(true);
		progressBar.setForeground(Color.blue);
		      
	}
	
	/**
	 * Parses the text field as "bucket/object" and records both parts in s3Download once
	 * validation has not failed. Empty text, an unsplittable string, fewer than two parts or an
	 * empty key all stop with an error dialog.
	 */
	class ButtonS3Listener implements ActionListener {
		public void actionPerformed(ActionEvent ae) { 
			String s3bucket = txtfield.getText();
			if( s3bucket.isEmpty() )
			{
				JOptionPane.showMessageDialog(frame, "No Bucketname entered", "S3 Bucket Validation failed!", JOptionPane.ERROR_MESSAGE);
				return;
			}
		
			String [] output = S3FileManager.splitS3String(s3bucket);
			if( output == null || output.length < 2 || output[1].equals(""))
			{
				JOptionPane.showMessageDialog(frame, "No valid bucket and object entered. <bucket>/<object>", "S3 Bucket Validation failed!", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			String bucketName = output[0];
			String keyName = output[1];
			
			try{
				// Only the two failure values return early. Any other result, with or without the
				// success dialog, reaches the setters below.
				S3FileManager.Validation ret = s3Download.validate_bucket(bucketName, keyName);
			
				if( ret == S3FileManager.Validation.BUCKET_DOES_NOT_EXIST ||
						ret == S3FileManager.Validation.BUCKET_ERROR )
				{
					JOptionPane.showMessageDialog(frame, "Bucket does not exist!", "S3 Bucket Validation failed!", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if( ret == S3FileManager.Validation.BUCKET_EXISTS )
				{
					JOptionPane.showMessageDialog(frame, "Bucket exists!", "S3 Bucket Validation succeeded!", JOptionPane.INFORMATION_MESSAGE);
				}
			}catch(AmazonClientException ace)
			{
				JOptionPane.showMessageDialog(frame, ace.getMessage(), "Error Validating Bucket", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// The validated flag is what ButtonListener checks before it lets a download start.
			s3Download.setKeyName(keyName);
			s3Download.setBucketName(bucketName);
			s3Download.setValidated(true);
		}
	}
	
	/**
	 * Detaching the listener stops progress and speed updates while paused, and yellow marks the
	 * paused state until Resume turns the bar green.
	 */
	class ButtonPauseListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ae) {
			
			s3Download.pause();

			s3Download.removeProgressListener(progressListener);
			progressBar.setForeground(Color.yellow);
			progressBar.repaint();
			
			speed_label.setText("Speed: - kb/s");
		}
	}
	
	private void reset()
	{
		progressBar.setValue(0);
		speed_label.setText("Speed: - kb/s");
		dir_label.setText("Save to: - ");
	}
	
	class ButtonResumeListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ae) {
			
			// This test reduces to "single-file, or not multi-file". For example, multi-file only
			// skips the resume file, while both flags set, or neither, still tries it.
			if(s3Download.isSinglefileDownload() ||
					(!s3Download.isSinglefileDownload() && !s3Download.isMultifileDownload()))
			{
				// A file resume is tried for single-file downloads or when no mode is set.
				S3Download.Resume_E ret = s3Download.resume(".resume_download");
				if( ret == S3Download.Resume_E.RESUME_FAILED )
				{
					JOptionPane.showMessageDialog(frame, "No previous download to resume", "Resume failed", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if( ret == S3Download.Resume_E.RESUME_ERROR )
				{
					JOptionPane.showMessageDialog(frame, "ERROR", "Resume failed", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			
			// A multi-file transfer is restarted through download() with the current overwrite
			// choice rather than through the resume file.
			if(s3Download.isMultifileDownload())
				s3Download.download(overwrite.isSelected(), progressListener);

			// Reattaches the listener that Pause removed.
			s3Download.setProgressListener(progressListener);
			progressBar.setForeground(Color.green);
			System.out.println("Resumed Download");
			speed_label.setText("Speed: - kb/s");
		}
	}
	
	/**
	 * Clears the transfer in s3Download, detaches the listener and blanks the bar and labels.
	 */
	class ButtonAbortListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ae) {
			
			s3Download.abort_and_clear();
			
			s3Download.removeProgressListener(progressListener);
			reset();
		}
	}
	
	/**
	 * The chooser is a field, so a single instance serves every click and keeps its last directory
	 * between them.
	 */
	class ButtonListener implements ActionListener {
		JFileChooser fileChooser = new JFileChooser();
		 
		public void actionPerformed(ActionEvent ae) { 
			
			// The display is cleared first, so a rejected click still leaves a blank bar and
			// labels.
			reset();
			
			if(!s3Download.isValidated())
			{
				JOptionPane.showMessageDialog(frame, "Please validate S3 bucket!", "Error on S3 bucket validation", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			fileChooser.setDialogTitle("Store Directory");
		    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		    
		    int showOpenDialog = fileChooser.showOpenDialog(frame);
	         
	         if (showOpenDialog == JFileChooser.APPROVE_OPTION) {

	         	System.out.println("getCurrentDirectory(): " 
	                  + fileChooser.getCurrentDirectory());
	         	System.out.println("getSelectedFile() : " 
	                  + fileChooser.getSelectedFile());
	         	
	        	// A trailing separator is added, so for example a chosen "/tmp/out" becomes
	        	// "/tmp/out/".
	        	String savePath = fileChooser.getSelectedFile().getAbsolutePath().concat(File.separator);
	        	
	        	s3Download.setSavePath(savePath);
	        	
	        	dir_label.setText("Save to: "+s3Download.getSavePath().getAbsolutePath());
	        	
	        	// The listener is handed straight to the download, so Pause and Abort later detach
	        	// this same instance.
	        	s3Download.download(overwrite.isSelected(), progressListener);
	        	progressBar.setForeground(Color.green);
	        }
		}
	}
	
	/**
	 * Stacks three 600-pixel-wide sections vertically: validation, download start and progress,
	 * and the Pause, Resume and Abort row, inside a 20-pixel margin.
	 */
	public JPanel createContentPane (){
		
		Border blackline = BorderFactory.createLineBorder(Color.black);

		JPanel panel_s3 = new JPanel(new BorderLayout());
		panel_s3.setLayout(new BoxLayout(panel_s3, BoxLayout.Y_AXIS));
		TitledBorder title1 = BorderFactory.createTitledBorder(blackline, "S3 Validation");
		title1.setTitleJustification(TitledBorder.LEFT);
		panel_s3.setBorder(title1);
		
		//Procedure S3 + Dir:
		JPanel validationPanel = new JPanel();
		validationPanel.setLayout(new BoxLayout(validationPanel, BoxLayout.Y_AXIS));
		validationPanel.setBorder(BorderFactory.createEmptyBorder(5,60,5,60));
		
		validationPanel.add(this.createParameter(txtfield, button_checks3));
		
		panel_s3.add(validationPanel);
				
		// Equal preferred, minimum and maximum sizes keep the box layout from stretching or
		// shrinking this section.
		panel_s3.setPreferredSize(new Dimension(600,80));
		panel_s3.setMinimumSize(new Dimension(600,80));
		panel_s3.setMaximumSize(new Dimension(600,80));
		
		
		//Procedura Download
		JPanel fileProgressPanel = new JPanel();
		fileProgressPanel.setLayout(new BoxLayout(fileProgressPanel, BoxLayout.Y_AXIS));
		fileProgressPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		fileProgressPanel.setPreferredSize(new Dimension(600,130));
		fileProgressPanel.setMinimumSize(new Dimension(600,130));
		fileProgressPanel.setMaximumSize(new Dimension(600,130));	
		
		title1 = BorderFactory.createTitledBorder(blackline, "Download");
		title1.setTitleJustification(TitledBorder.LEFT);
		fileProgressPanel.setBorder(title1);
				
		JPanel startPanel = new JPanel();
		startPanel.setBorder(BorderFactory.createEmptyBorder(5,100,5,100));
				
		startPanel.add(this.createParameter(overwrite, button_choose));
		
		fileProgressPanel.add(startPanel);
		
		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.Y_AXIS));
		progressPanel.add(dir_label);
		progressPanel.add(progressBar);
		progressPanel.add(speed_label);
		fileProgressPanel.add(progressPanel);
		
		//Procedure Static buttons
		JPanel buttonPanel = new JPanel(new BorderLayout());
		// Pause sits at the left and Abort at the right, and Resume fills the centre.
		buttonPanel.add(button_pause, BorderLayout.LINE_START);
	    buttonPanel.add(button_resume, BorderLayout.CENTER);
	    buttonPanel.add(button_abort, BorderLayout.LINE_END);
	    
	    buttonPanel.setPreferredSize(new Dimension(600,25));
		buttonPanel.setMinimumSize(new Dimension(600,25));
		buttonPanel.setMaximumSize(new Dimension(600,25));	
		
		JPanel borderPanel = new JPanel();
		borderPanel.setLayout(new BoxLayout(borderPanel, BoxLayout.Y_AXIS));
		borderPanel.add(panel_s3, BorderLayout.NORTH);
		borderPanel.add(fileProgressPanel, BorderLayout.CENTER);
		borderPanel.add(buttonPanel,BorderLayout.SOUTH);
		borderPanel.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
		
		return borderPanel;
	}
	
	/**
	 * Time of the previous speed reading, in System.nanoTime units. It starts at 0.
	 */
	protected long nanoTime;
	
    // Controls the % progress bar.
    ProgressListener progressListener = new ProgressListener() {
    	//This counter avoids too much update() calls on the main thread..
    	private int progress_listener_counter;

    	// Bytes transferred at the previous speed reading, which was taken at nanoTime.
    	private long bytes_transferred;
    	   	
        @Override
        public void progressChanged(ProgressEvent progressEvent) 
        {   
        	// With no transfer handle in s3Download there is nothing to read, so the event is
        	// ignored.
        	if(s3Download.download == null && s3Download.mdownload == null) return;

        	// The default is the previous reading, so if neither mode flag is set the byte
        	// difference is 0, the speed is 0 and no label is written.
        	long bytes_done = bytes_transferred;
        	if(s3Download.isMultifileDownload())
            {
        		// The cast truncates the percentage, so 99.9 % is shown as 99 until the completion
        		// event sets 100.
        		progressBar.setValue((int)s3Download.mdownload.getProgress().getPercentTransferred());
        		bytes_done = s3Download.mdownload.getProgress().getBytesTransferred();
            }
            
            if(s3Download.isSinglefileDownload())
            {
           		progressBar.setValue((int)s3Download.download.getProgress().getPercentTransferred());
                bytes_done = s3Download.download.getProgress().getBytesTransferred();
            }
         
            	
        	switch(progressEvent.getEventType())
        	{
        		// A finished transfer leaves nothing to resume, so the resume files are deleted.
        		case TRANSFER_COMPLETED_EVENT:
        			progressBar.setValue(100);
        			s3Download.deleteResumeFiles();
        			break;
        		case TRANSFER_FAILED_EVENT:
    		        // The handle to wait on is chosen by which field is set: a null single
    		        // download means the multi-file handle. An interruption skips the dialog.
    		        try {
    		        	AmazonClientException e;
    					if( s3Download.download == null )
					        e = s3Download.mdownload.waitForException();
    					else
    						e = s3Download.download.waitForException();
    					
    			        JOptionPane.showMessageDialog(frame, "Unable to download file to Amazon S3: " + e.getMessage(), "Error Downloading File", JOptionPane.ERROR_MESSAGE);
    				} catch (InterruptedException e) {
    				}
    		        // The event switch runs before the counter check, so completion and failure
    		        // are handled on every event, not only on every fiftieth.
    		        break;
    			default:
    				break;
        	}
        	
        	//For best performance we have to limit the update() calls for the mainThread
        	//its not looking for the correct event, just for some event if the timer expires.
        	//But better to increase the update counter than using a time check..
        	if( progress_listener_counter++ % 50 != 0 ) return;
        	
        	// The speed covers the bytes and the time since the previous reading. The first
        	// reading, with nanoTime still 0, comes out below 1 kb/s and is not shown.
        	long now = System.nanoTime();
        	double bytes_transferred_d = (bytes_done - bytes_transferred) / 1024.0;
        	// toMillis drops the sub-millisecond part, so 2,000,700,000 ns becomes 2000 ms, which
        	// is 2.0 s.
        	double seconds = TimeUnit.NANOSECONDS.toMillis(now - nanoTime) / 1000.0;
        	bytes_transferred = bytes_done;
        	nanoTime = now;
        	
        	// An interval under a millisecond gives Infinity, or NaN for 0/0, and the check below
        	// drops it. Example: 4882 kB over 2 s is shown as "Speed: 2441 kb/s".
        	double speed = bytes_transferred_d / seconds;
        	if(Double.isNaN(speed) || Double.isInfinite(speed) || speed < 1 )
        		return;
        	
        	// The cast truncates, so 2441.7 kb/s is shown as 2441.
        	speed_label.setText("Speed: "+(int)speed+" kb/s");
        }
    };
}
