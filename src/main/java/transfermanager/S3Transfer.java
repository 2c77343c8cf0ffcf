/*
 * Groups the S3 upload and download screens into one tabbed panel for the S3 Transfers tab. The
 * constructor builds one download and one upload GUI object around the shared TransferManager, and
 * createContentPane asks each for its pane and places both under a titled border.
 */
package transfermanager;

import com.amazonaws.services.s3.transfer.TransferManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class S3Transfer {

	S3DownloadGUI d;
	S3UploadGUI   u;

	TransferManager tx;
	
	public S3Transfer( TransferManager tx_p, JFrame frame, boolean useGUI ) throws Exception {
		
		tx = tx_p;
		
		d = new S3DownloadGUI(tx, frame, useGUI );
		u = new S3UploadGUI(tx, frame, useGUI );

	}
	
    public ImageIcon createImageIcon(String path,
            String description) {
        // Returns null when the resource is not on the classpath, and the caller then adds its tab
        // without an icon.
        URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
            return null;
        }
    }
	
	public JPanel createContentPane() {
	
		//create components like labels, combo boxes...
		Border blackline = BorderFactory.createLineBorder(Color.black);
		
		//define titled borders for each of the components
        TitledBorder title1;
        title1 = BorderFactory.createTitledBorder(blackline, "S3 Transfers");
        title1.setTitleJustification(TitledBorder.LEFT);
		    	
    	int icon_size = 20;
    	
    	ImageIcon icon_down = createImageIcon("/images/arrow-down.png", "Download");
        if (icon_down != null) {
        		Image image = icon_down.getImage(); // transform it 
        		Image newimg = image.getScaledInstance(icon_size, icon_size,  java.awt.Image.SCALE_SMOOTH); // scale it the smooth way  
        		icon_down = new ImageIcon(newimg);  // transform it back
        }
        
    	ImageIcon icon_up = createImageIcon("/images/arrow-up.png", "Upload");
        if (icon_up != null) {
        		Image image = icon_up.getImage(); // transform it 
        		Image newimg = image.getScaledInstance(icon_size, icon_size,  java.awt.Image.SCALE_SMOOTH); // scale it the smooth way  
        		icon_up = new ImageIcon(newimg);  // transform it back
        }
        
    	// Upload is tab 0 and download is tab 1, matching the mnemonic indexes for keys 1 and 2.
    	JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("S3 Upload", icon_up, u.createContentPane(), "Upload Data to S3");
		tabs.setMnemonicAt(0, KeyEvent.VK_1);
		tabs.addTab("S3 Download", icon_down, d.createContentPane(), "Download Data from S3");
		tabs.setMnemonicAt(1, KeyEvent.VK_2);
		
		tabs.setPreferredSize(new Dimension(600, 320));
		
		JPanel panel = new JPanel();
		// A plain JPanel uses FlowLayout, which keeps the tabs at the 600x320 preferred size set
		// above.
		panel.add(tabs);
		
		panel.setBorder(title1);
		
		return panel;
		
	}
	
}
