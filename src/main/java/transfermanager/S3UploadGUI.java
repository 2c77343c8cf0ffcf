/*
 * Builds a Swing panel that drives an S3 upload through a shared S3Upload helper wrapped around
 * the given TransferManager. The user first checks a bucket typed as a bucket name, optionally
 * followed by a key prefix. Only a successful check stores the bucket and prefix on S3Upload and
 * marks it validated. Choosing a source is refused until then; once a file or directory is picked,
 * the upload starts and one shared progress listener is attached. Pause and Abort detach that
 * listener and Resume reattaches it. The listener reports completion and failure and refreshes the
 * progress bar and speed label; createContentPane arranges the components the constructor made.
 */
package transfermanager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CancellationException;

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

/**
 * This class is a gui for s3-transfermanager to upload files or directories
 */
public class S3UploadGUI
{

/**
 * Holds a percentage from 0 to 100. It turns green while an upload runs and yellow after Pause;
 * the listener only sets it to 100 once the upload reports done.
 */
private JProgressBar progressBar;
private JFrame frame;
private JButton button_choose;
private JButton button_pause;
private JButton button_resume;
private JButton button_checks3;
private JButton button_abort;
private JTextField txtfield;
private JLabel speed_label;
private JCheckBox overwriteCheckBox;

/**
 * Shared upload state read by every button listener and by progressListener; the constructor
 * creates it around the supplied TransferManager.
 */
S3Upload s3Upload = null;

/**
 * Creates the components and wires their listeners but places nothing on screen; createContentPane
 * uses these fields, so it must be called after construction. parentFrame owns every dialog shown
 * here.
 */
public S3UploadGUI(TransferManager transferManager, JFrame parentFrame,
        boolean useGUI) throws Exception {

    this.frame = parentFrame;

    s3Upload = new S3Upload(transferManager);

    button_choose = new JButton("Choose Source...");
    button_choose.addActionListener(new ButtonListener());

    button_pause = new JButton("Pause");
    button_pause.addActionListener(new ButtonPauseListener());
    button_resume = new JButton("Resume");
    button_resume.addActionListener(new ButtonResumeListener());
    button_checks3 = new JButton("Validate Bucket");
    button_checks3.addActionListener(new ButtonS3Listener());
    button_abort = new JButton("Abort");
    button_abort.addActionListener(new ButtonAbortListener());
    speed_label = new JLabel("Speed: - kb/s");
    overwriteCheckBox = new JCheckBox("Overwrite existing files");

    // Receives the bucket text that ButtonS3Listener passes to S3FileManager.splitS3String.
    txtfield = new JTextField(50);
    txtfield.setPreferredSize(new Dimension(250, 20));
    txtfield.setMaximumSize(new Dimension(250, 20));
    txtfield.setMinimumSize(new Dimension(250, 20));

    progressBar = new JProgressBar(0,100);
    progressBar.setStringPainted(true);
    progressBar.setForeground(Color.blue);
}

/**
 * A single instance is attached on start or resume and removed on pause or abort, so its counter,
 * byte baseline and timestamp carry across those calls.
 */
ProgressListener progressListener = new ProgressListener() {
    // Post-incremented at the throttle below, so events 0, 100, 200 and so on refresh the display;
    // the first event after creation always does.
    private int progress_listener_counter = 0;
    // Bytes transferred at the previous display update.
    private long bytes_transferred = 0;
    // Timestamp of the last display update, first taken when the GUI object is built, so the first
    // speed reading spans the time since then.
    private long time = System.nanoTime();

    public void progressChanged(final ProgressEvent progressEvent) {

        // Events that arrive before any single or multi-file upload object exists are ignored
        // entirely.
        if(s3Upload.upload == null && s3Upload.mupload == null)
        {
            return;
        }

        switch(progressEvent.getEventType())
        {
            case TRANSFER_COMPLETED_EVENT:
                // A completion event alone is not taken as the end; the Upload must also report
                // done before the bar is set to 100 and deleteResumeFiles runs.
                if(s3Upload.isSinglefileUpload() && s3Upload.upload.isDone())
                {
                    System.out.println("Single file transfer completed!");
                    progressBar.setValue(100);
                    s3Upload.deleteResumeFiles();
                }
                if(s3Upload.isMultifileUpload())
                {
                    // ANDs isDone over every sub-transfer, so one pending upload keeps it false;
                    // an empty collection leaves it true.
                    boolean isDone = true;
                    Collection<? extends Upload> coll = s3Upload.mupload.getSubTransfers();
                    Iterator<? extends Upload> itr = coll.iterator();
                    while (itr.hasNext()) {
                        Upload u = itr.next();
                        isDone &= u.isDone();
                    }

                    if(isDone)
                    {
                        System.out.println("Multi file transfer completed!");
                        progressBar.setValue(100);
                        s3Upload.deleteResumeFiles();
                    }
                }
                break;
            case TRANSFER_FAILED_EVENT:
                try {
                    // Stays null when the transfer ended without an exception or was cancelled, in
                    // which case no error dialog appears.
                    AmazonClientException e = null;
                    if(s3Upload.isSinglefileUpload())
                    {
                        try
                        {
                            // waitForException blocks this callback until the transfer ends. A
                            // cancelled transfer surfaces as CancellationException, which is
                            // logged, and the bar still goes to 100 if the upload counts as done.
                            e = s3Upload.upload.waitForException();
                        }
                        catch (CancellationException ce)
                        {
                            System.err.println(ce.getMessage());

                            if(s3Upload.upload.isDone())
                            {
                                progressBar.setValue(100);
                                System.out.println("Transfer completed!!!");
                            }
                        }
                    }

                    if(s3Upload.isMultifileUpload())
                    {
                        try
                        {
                            e = s3Upload.mupload.waitForException();
                        }
                        catch (CancellationException ce)
                        {
                            System.err.println(ce.getMessage());

                            if(s3Upload.mupload.isDone())
                            {
                                progressBar.setValue(100);
                                System.out.println("Transfer completed!!!");
                            }
                        }
                    }

                    if(e != null)
                    {
                        System.err.println("Unable to download file to Amazon S3: "
                                + e.getMessage()
                                + "Error uploading file");
                        JOptionPane.showMessageDialog(frame, "Unable to download file to Amazon S3: "
                                        + e.getMessage(),
                                "Error uploading file",
                                JOptionPane.ERROR_MESSAGE);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

        // The switch above runs for every event, so completion and failure are never throttled;
        // only the bar and speed refresh are limited to every 100th event.
        if (progress_listener_counter++ % 100 != 0)//only update speed and progress every 100th listener iteration
            return;

        // Example: if the last refresh saw 1,048,576 bytes and getBytesTransferred now returns
        // 3,145,728, the delta is 2,097,152 and the baseline becomes 3,145,728.
        long bytes_delta = 0;
        if(s3Upload.isSinglefileUpload())
        {
            progressBar.setValue((int) s3Upload.upload.getProgress().getPercentTransferred());
            bytes_delta = s3Upload.upload.getProgress().getBytesTransferred() - bytes_transferred;
        }
        if(s3Upload.isMultifileUpload())
        {
            progressBar.setValue((int) s3Upload.mupload.getProgress().getPercentTransferred());
            bytes_delta = s3Upload.mupload.getProgress().getBytesTransferred() - bytes_transferred;
        }
        bytes_transferred += bytes_delta;

        long currentTime = System.nanoTime();
        long timediff = currentTime - time;
        time = currentTime;

        // The division by 1024 is integer division done before conversion, so 1,500 bytes count as
        // 1 kb. Continuing the example, 2,097,152 bytes give 2048 kb; over 2,000,000,000 ns, which
        // is 2 s, that shows 1024 kb/s.
        double kbytes_transferred = bytes_delta / 1024;
        double seconds = timediff / 1000000000.0;
        speed_label.setText("Speed: " + (int) (kbytes_transferred / seconds) + " kb/s");
    };
};

/**
 * Validates the bucket text. Each early return leaves the validated flag and the stored bucket as
 * they were.
 */
class ButtonS3Listener implements ActionListener
{
    public void actionPerformed( ActionEvent ae )
    {
        String s3bucket;
        s3bucket = txtfield.getText();

        if( "".equals(s3bucket) )
        {
            JOptionPane.showMessageDialog(frame,
                "No Bucketname entered",
                    "S3 Bucket Validation failed!",
                JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            S3FileManager.Validation validation_ret = null;

            // A null result ends the click silently. Otherwise index 0 is the bucket and an
            // optional index 1 is the key prefix.
            String[] output = S3FileManager.splitS3String(s3bucket);

            if(output == null)
                return;

            try
            {
                // Client-side failures, such as a missing connection or missing credentials, are
                // shown in a dialog and end the check.
                validation_ret = S3FileManager.validate_bucket(output[0]);
            }
            catch(AmazonClientException e)
            {
                System.err.println(e.getMessage());
                e.printStackTrace();
                JOptionPane.showMessageDialog(frame,
                        e.getMessage(),
                        "S3 Bucket Validation failed!",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            try
            {
                if( validation_ret == S3FileManager.Validation.BUCKET_DOES_NOT_EXIST)
                {
                    // With null options the dialog shows the default Yes and No buttons. Closing
                    // it returns CLOSED_OPTION, which is not NO_OPTION, so the bucket is then
                    // created as if Yes were chosen.
                    int choice = JOptionPane.showOptionDialog(frame,"Bucket does not exist! Create Anyway?",
                            "S3 Bucket Validation failed!",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null, null, null);

                    // Declining creation skips storing the bucket below, as every error does, so
                    // the upload button stays blocked.
                    if ( choice == JOptionPane.NO_OPTION)
                    {
                        return;
                    }
                    // The bucket is created through the client of the shared TransferManager; a
                    // failure lands in the catch below and nothing is stored.
                    s3Upload.tx.getAmazonS3Client().createBucket(output[0]);
                }
                else if(validation_ret == S3FileManager.Validation.BUCKET_ERROR)
                {
                    JOptionPane.showMessageDialog(frame,
                            "Invalid Bucket Name",
                            "Error Creating Bucket",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                else
                {
                    JOptionPane.showMessageDialog(frame,
                            "Bucket exists!",
                            "S3 Bucket Validation succeeded!",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            }
            catch (AmazonClientException ace)
            {
                JOptionPane.showMessageDialog(frame,
                        "Unable to create a new Amazon S3 bucket: " + ace.getMessage(),
                        "Error Creating Bucket",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            String filePrefix = "";
            // Ensures a trailing slash on the prefix: "photos" becomes "photos/", "photos/" is
            // kept as is, and with no prefix part it stays "".
            if(output.length > 1)
                filePrefix = (output[1].endsWith("/")) ? output[1] : output[1].concat("/");

            // Only an existing or newly created bucket is stored and marked as validated.
            s3Upload.setRemoteFilePrefix(filePrefix);
            s3Upload.setBucketName(output[0]);
            s3Upload.setValidated(true);
        }
    }
}

/**
 * Pauses the transfer, marks the bar yellow, clears the speed text and detaches the listener, so
 * the display freezes until Resume.
 */
class ButtonPauseListener implements ActionListener
{
    public void actionPerformed( ActionEvent ae )
    {
        s3Upload.pause();
        progressBar.setForeground(Color.yellow);
        progressBar.repaint();
        speed_label.setText("Speed: - kb/s");
        s3Upload.removeProgressListener(progressListener);
    }
}

class ButtonResumeListener implements ActionListener
{
    public void actionPerformed( ActionEvent ae )
    {
        // The condition reduces to "not a multi-file upload". A single-file upload, or none yet,
        // is resumed from the ".resume_upload" file, and a null result shows an error and stops
        // here.
        if(s3Upload.isSinglefileUpload() || (!s3Upload.isSinglefileUpload() && !s3Upload.isMultifileUpload()))
            if(s3Upload.resume(".resume_upload", true) == null)
            {
                JOptionPane.showMessageDialog(frame,
                        "ERROR",
                        "Resume failed",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

        // A multi-file upload is started again through upload, passing the current state of the
        // overwrite box.
        if(s3Upload.isMultifileUpload())
            s3Upload.upload(overwriteCheckBox.isSelected());

        // Reattaches the same listener, whose counter and byte baseline continue from where the
        // pause left them.
        s3Upload.setProgressListener(progressListener);
        progressBar.setForeground(Color.green);
        System.out.println("Resumed Upload");
    }
}

class ButtonListener implements ActionListener
{
    /**
     * One chooser is reused for every click, so it reopens in the directory last used.
     */
    final JFileChooser fileChooser = new JFileChooser();


    public void actionPerformed( ActionEvent ae )
    {
        // Choosing a source is refused until ButtonS3Listener has stored a bucket and set the
        // validated flag.
        if(s3Upload.isValidated() == false)
        {
            JOptionPane.showMessageDialog(frame,
                    "Please validate S3 bucket!",
                    "Error on S3 bucket validation",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        fileChooser.setDialogTitle("Upload Files or Directories");
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

        int returnVal = fileChooser.showOpenDialog(frame);
        if (returnVal != JFileChooser.APPROVE_OPTION)
        {
            return;
        }

        // Resume data from any earlier upload is cleared before the new source is set, so a later
        // Resume cannot pick it up.
        s3Upload.deleteResumeFiles();

        try
        {
            // If the selection does not exist, only a message on standard error is given and no
            // upload starts.
            s3Upload.setLocalFileName(fileChooser.getSelectedFile());
        } catch (FileNotFoundException e) {
            System.err.println("Choosen file does not exist!");
            e.printStackTrace();
            return;
        }
        s3Upload.upload(overwriteCheckBox.isSelected());
        s3Upload.setProgressListener(progressListener);
        progressBar.setForeground(Color.green);
    }
}

/**
 * Aborts the transfer, resets the bar to 0 and detaches the listener. The label becomes "Speed:
 * -", which differs from the initial "Speed: - kb/s" text.
 */
class ButtonAbortListener implements ActionListener
{
    public void actionPerformed( ActionEvent ae )
    {
        s3Upload.abort();
        progressBar.setValue(0);
        speed_label.setText("Speed: " + "-");
        s3Upload.removeProgressListener(progressListener);
    }
}

/**
 * The left column gets no left inset and the right column no right inset, so each row's outer
 * edges stay flush with its panel.
 */
private static final Insets WEST_INSETS = new Insets(5, 0, 5, 5);
private static final Insets EAST_INSETS = new Insets(5, 5, 5, 0);

/**
 * Builds one-cell constraints for a two-column row. Column 0 is anchored west with weight 0.1 and
 * column 1 east with weight 1.0, so most spare width goes to the right column; fill NONE keeps
 * both at their preferred sizes.
 */
private GridBagConstraints createGbc(int x, int y) {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = x;
    gbc.gridy = y;

    gbc.gridwidth = 1;
    gbc.gridheight = 1;

    gbc.anchor = (x == 0) ? GridBagConstraints.WEST : GridBagConstraints.EAST;//anchor the left components to the west, the right components to the east
    gbc.fill = (GridBagConstraints.NONE);
    gbc.insets = (x == 0) ? WEST_INSETS : EAST_INSETS;//insets to the left and right components
    gbc.weightx = (x == 0) ? 0.1 : 1.0;//leave the left components at the minimum size
    gbc.weighty = 1.0;

    return gbc;
}

/**
 * Makes a one-row panel with a left-aligned text label in column 0 and comp in column 1.
 */
private JPanel createParameter(String text, Component comp) {
    JPanel p = new JPanel();
    p.setLayout(new GridBagLayout());
    GridBagConstraints gbc = createGbc(0, 0);
    p.add(new JLabel(text, JLabel.LEFT), gbc);
    gbc = createGbc(1, 0);
    p.add(comp, gbc);

    return p;
}

/**
 * Same row layout as the label version, but with any component on the left, as used for the bucket
 * field and the overwrite box.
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
 * Stacks three sections top to bottom: bucket validation, source choice with progress, and the
 * pause, resume and abort buttons.
 */
public JPanel createContentPane ()
{
    //We create a bottom JPanel to place everything on.
    Border blackline = BorderFactory.createLineBorder(Color.black);

    JPanel panel_s3 = new JPanel(new BorderLayout());

    // Replaces the BorderLayout given in the constructor call, so the panel's children stack
    // vertically.
    panel_s3.setLayout(new BoxLayout(panel_s3, BoxLayout.Y_AXIS));
    TitledBorder title1 = BorderFactory.createTitledBorder(blackline, "S3 Validation");
    title1.setTitleJustification(TitledBorder.LEFT);
    panel_s3.setBorder(title1);

    JPanel validationPanel = new JPanel();
    validationPanel.setLayout(new BoxLayout(validationPanel, BoxLayout.Y_AXIS));
    validationPanel.setBorder(BorderFactory.createEmptyBorder(5,60,5,60));
    validationPanel.add(createParameter(txtfield, button_checks3));

    panel_s3.add(validationPanel);

    // Preferred, minimum and maximum sizes are equal, so the vertical BoxLayout keeps this section
    // at 600 by 80 instead of stretching it.
    panel_s3.setPreferredSize(new Dimension(600, 80));
    panel_s3.setMinimumSize(new Dimension(600, 80));
    panel_s3.setMaximumSize(new Dimension(600, 80));

    JPanel fileProgressPanel = new JPanel();

    fileProgressPanel.setLayout(new BoxLayout(fileProgressPanel, BoxLayout.Y_AXIS));
    fileProgressPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

    fileProgressPanel.setPreferredSize(new Dimension(600, 130));
    fileProgressPanel.setMinimumSize(new Dimension(600, 130));
    fileProgressPanel.setMaximumSize(new Dimension(600, 130));

    title1 = BorderFactory.createTitledBorder(blackline, "Upload");
    title1.setTitleJustification(TitledBorder.LEFT);
    fileProgressPanel.setBorder(title1);

    JPanel startPanel = new JPanel();
    startPanel.setBorder(BorderFactory.createEmptyBorder(5,100,5,100));
    startPanel.add(createParameter(overwriteCheckBox, button_choose));
    fileProgressPanel.add(startPanel);

    JPanel progressPanel = new JPanel();
    progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.Y_AXIS));
    progressPanel.add(progressBar);
    progressPanel.add(speed_label);
    fileProgressPanel.add(progressPanel);

    // Pause sits at the line start, Resume in the centre taking the leftover width, and Abort at
    // the line end.
    final JPanel buttonPanel =    new JPanel(new BorderLayout());
    buttonPanel.add(button_pause, BorderLayout.LINE_START);
    buttonPanel.add(button_resume, BorderLayout.CENTER);
    buttonPanel.add(button_abort, BorderLayout.LINE_END);

    buttonPanel.setPreferredSize(new Dimension(600, 25));
    buttonPanel.setMinimumSize(new Dimension(600, 25));
    buttonPanel.setMaximumSize(new Dimension(600, 25));

    JPanel borderPanel = new JPanel();
    borderPanel.setLayout(new BoxLayout(borderPanel, BoxLayout.Y_AXIS));
    // BoxLayout does not use the BorderLayout constants passed here; the order of the add calls
    // alone sets the top-to-bottom placement.
    borderPanel.add(panel_s3, BorderLayout.NORTH);
    borderPanel.add(fileProgressPanel, BorderLayout.CENTER);
    borderPanel.add(buttonPanel, BorderLayout.SOUTH);
    borderPanel.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));

    return borderPanel;
}

}
