/*
 * Holds a fixed help text in a wrapping text area and places it in a titled, padded panel for the
 * Readme tab. The constructor fills the text once, addTextToInfo appends further lines, and
 * createContentPane puts that same text area into a new panel each time it is called.
 */
package transfermanager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class S3Readme {

    private JTextArea label_misc;

    void addTextToInfo( String s_add ) {

    	// Each call adds a line separator and then s_add, so the new text always starts on its own
    	// line; on an empty area the first line stays blank.
    	label_misc.setText( label_misc.getText() + System.lineSeparator() + s_add );

    }
    
    public S3Readme() throws Exception {

    	label_misc = new JTextArea();
    	// Minimum, preferred and maximum are all 600x500, and word-boundary line wrapping keeps
    	// long sentences inside that width.
    	label_misc.setMinimumSize(new Dimension(600, 500));
    	label_misc.setPreferredSize(new Dimension(600, 500));
    	label_misc.setMaximumSize(new Dimension(600, 500));
		label_misc.setFont(new Font("Serif", Font.PLAIN, 12));
    	label_misc.setLineWrap(true);
    	label_misc.setWrapStyleWord(true);
    	
    	label_misc.setText( "" +
    			"This program eases the part of starting and stopping a cluster on AWS." +
    			"Additonally you can upload/download file to/from S3 buckets in a parallel " +
    			"and fault tolerant fashion. " +
				"For direct data transfer to your cluster you can use the secure file transfer " +
				"method via the 'DirectTransfer' tab." + System.lineSeparator() + 
				System.lineSeparator() + 
				"AWS credentials must be set via environment variables" + 
				"AWS_ACCESS_KEY_ID='your access key'" +
				"AWS_SECRET_ACCESS_KEY='your secret access key'" + 
				"or via an aws credentials file at default" +
				"search locations. (linux: $home/.aws/credentials)"+ System.lineSeparator() + 
				"----------------" + System.lineSeparator() + 
				"[default]"+ System.lineSeparator() + 
				"AWS_ACCESS_KEY_ID='your access key'" + System.lineSeparator() +
				"AWS_SECRET_ACCESS_KEY='your secret access key'" + System.lineSeparator() + 
				"----------------" + System.lineSeparator() +
				System.lineSeparator() +
				"Start the cluster: " + System.lineSeparator() + 
				"To start a cluster please follow the steps 1 to 3 on the EC2 tab."+ System.lineSeparator() + 
				" 1. Choose your region"+ System.lineSeparator() +
				" 2. Select parameters either via the 'default' or the 'advanced' tab"+ System.lineSeparator() + 
				" 3. Start your cluster"+ System.lineSeparator() + 
				"On succesfull startup the puplic IP Addresses will be posted in the 'Info' section." +
				"To receive the current status of the cluster please use the 'get Info' button. " + System.lineSeparator() +
				System.lineSeparator() +
				"Upload/Download files and directories to a S3 bucket." + System.lineSeparator() +
				"For single file transfers it is possible to stop the transfer" +
				"and resume later. Even if the  S3 File Manager is closed and" +
				"restarted again the last upload is available via the " +
				"resume button. For multifile transfers just reupload" + 
				"with overwrite = false " + System.lineSeparator() + 
				System.lineSeparator() +
				"Note: Too many consecutive request may result in " +
				"AWS access failures! " + System.lineSeparator() + 
				"Known issues: Progress bar restarts at 0% after " +
				"multifile upload is resumed." + System.lineSeparator() +
				System.lineSeparator() +
				"Storage Node = Node with EBS Volumes attached. You can increase " +
				"\t but not decrease the number of storage nodes without data loss or manual data copy." + System.lineSeparator() + 
				"Processing Node = Node without EBS volumes running a BeeGFS Client."
    			);

    }

    public JPanel createContentPane()
    {

        // Border
		Border blackline = BorderFactory.createLineBorder(Color.black);

        TitledBorder title_misc = BorderFactory.createTitledBorder(blackline, "Info");
        title_misc.setTitleJustification(TitledBorder.CENTER);
        
        JPanel panel_misc = new JPanel(new BorderLayout());
		// This BoxLayout replaces the BorderLayout passed to the constructor, stacking the
		// children along the page axis.
		panel_misc.setLayout(new BoxLayout(panel_misc, BoxLayout.PAGE_AXIS));
		// label_misc is a single component, and a Swing component has only one parent, so a second
		// call to this method moves the text area into the new panel.
		panel_misc.add( label_misc );
		panel_misc.setBorder(title_misc);

		//Put the Panels in a Panel that use Borderlayout
        JPanel borderPanel = new JPanel();
        borderPanel.setLayout(new BorderLayout());
        // NORTH keeps the info panel at its preferred height instead of stretching it to fill the
        // tab, and the empty border below adds a 20-pixel margin on every side.
        borderPanel.add(panel_misc, BorderLayout.NORTH);
        
        borderPanel.setBorder(BorderFactory.createEmptyBorder(20,20,20,20));

        return borderPanel;
    }
}
