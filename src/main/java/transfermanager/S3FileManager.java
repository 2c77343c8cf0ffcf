/*
 * Starts an S3 transfer tool that runs either as a Swing window with tabs or, with --no-gui, as an
 * interactive console. main reads the first argument, loads AWS credentials from the profile file
 * and creates the shared TransferManager tx, which validate_bucket and every transfer object use.
 * In GUI mode it builds the tab objects into static fields and only then constructs S3FileManager,
 * whose content pane reads those fields. In CLI mode a JLine loop parses each line into a command.
 * procType records whether the last transfer started was an upload or a download, so status,
 * pause, resume and abort reach the matching CLI object.
 */
package transfermanager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.services.s3.transfer.TransferManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.io.PrintWriter;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import jline.console.ConsoleReader;
import jline.console.completer.Completer;
import jline.console.completer.FileNameCompleter;
import jline.console.completer.StringsCompleter;

public class S3FileManager {

	/**
	 * Selects which CLI transfer object the status, pause/stop, resume and abort commands act on;
	 * UNSET makes those commands do nothing.
	 */
	enum PROCESS_TYPE { UNSET, UPLOAD, DOWNLOAD };
	
	public enum Validation { BUCKET_EXISTS, BUCKET_DOES_NOT_EXIST, BUCKET_ERROR };
	
	/**
	 * Needs tx to have been created by main first, since the existence check goes through its S3
	 * client. An empty name returns BUCKET_ERROR without a network call, and a client failure
	 * propagates as AmazonClientException.
	 */
	public static Validation validate_bucket( String s3bucket ) throws AmazonClientException {

		if ( s3bucket.equals("") ) {
			return Validation.BUCKET_ERROR;			
		} 

		if ( ! tx.getAmazonS3Client().doesBucketExist( s3bucket ) ) {
			return Validation.BUCKET_DOES_NOT_EXIST;	
		}
		return Validation.BUCKET_EXISTS;
	}
	
    /**
     * Set by the upload and download commands, reset to UNSET on parameter errors and on a failed
     * download, and read by the other commands to pick the CLI object.
     */
    private static PROCESS_TYPE procType = PROCESS_TYPE.UNSET; 

    private static TransferManager tx; // Transfer Manager to upload or download file/dir to/from S3

    private static JFrame frame;

    private JTabbedPane tabbedPane;
    
    private static S3Transfer s3Transfer;
    private static EC2Gui ec2GUI;
    private static DirectUpload directUpload;
    private static S3Readme readmeGUI;
    
    /**
     * Cleared only by the --no-gui argument; main reads it once to choose between GUI and console
     * mode.
     */
    public static boolean useGUI = true; //use swing interface or command line

    
    public static String[] splitS3String( String input /*examples ["s3://bucket_name/folder/example".. "/folder/bucket_name " ]*/ ) {
    	
    	return input.replace("s3://", "").split( "/" ,2 );
    }    
    
    /**
     * Takes the largest power of the unit not above bytes, using a log ratio, and formats the
     * result to one decimal. For example, 1536 with si false uses unit 1024, exp 1 and prefix
     * "Ki", giving "1.5 KiB"; 1500 with si true gives "1.5 kB"; anything below the unit prints as
     * whole bytes, like "999 B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
   	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) return bytes + " B";
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    // exp is at least 1 here because bytes is at least unit, and the six-letter prefix string
	    // covers exponents 1 to 6, enough for any long.
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}  
    
        
    private static void printHelp() {
    	
    	System.out.println( "Help:" );
    	System.out.println( "\t ./S3TransferManager [--no-gui]" ); 
    	System.out.println( "\t Please set either environment variables AWS_ACCESS_KEY_ID=<id> and AWS_SECRET_ACCESS_KEY=<id>" ); 
    	System.out.println( "\t or create aws credentials file: ~/.aws/credentials:" );
    	System.out.println( "\t\t [default]" );
		System.out.println( "\t\t aws_access_key_id=<id>" );
		System.out.println( "\t\t aws_secret_access_key=<id>" );
    	
		System.out.println( "CLI options: " );
    	System.out.println( "\t download <bucket>/<object> <local_path>"); 
    	System.out.println( "\t upload <local_path> <bucket>/<object> " );
    }
    
    public static void main(String[] args) throws Exception {

    	// Only the first argument is examined. The regex accepts "help", "Help" and any number of
    	// leading dashes such as "--help", and any other first argument exits with status 1.
    	if ( args.length > 0 ) {
    		if ( args[0].equals("--no-gui") ) {
    			useGUI = false;		
    			System.out.println( "Using command line interface! Only S3 transfers available!");
    		} else if ( args[0].matches("-*[Hh]elp") ) {
    			printHelp();
    			System.exit(0);    			
    		} else {
    			System.out.println( "Option not valid");
    			System.exit(1);
    		}
    	}
    	//Now create the ProfileCredentialsProvider object to retrieve the provided credentials 
    	//from the credentials file.
    	AWSCredentials credentials = null;
    	try {
    		// Reads the default profile of the credentials file; any failure ends the program with
    		// status 1 before a TransferManager exists.
    		credentials = new ProfileCredentialsProvider().getCredentials();
    	} catch (Exception e) {
    		System.out.println( "Cannot load the credentials from the credential profiles file. "+
    				"Please make sure that your credentials file is at the correct " +
    				"location (~/.aws/credentials), and is in valid format."  );
    		printHelp();
    		System.exit(1);
        }
	 	        	
	    //Create a Transfer Manager. 
        tx = new TransferManager(credentials);

    	//Ctrl-C trap
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
            }
        });
        	    	
        
        // The tab objects must be assigned before new S3FileManager(), because its content pane
        // reads these static fields to fill the tabs.
        if ( useGUI ) { //use GUI version
        	s3Transfer = new S3Transfer( tx, frame, useGUI );
   
        	ec2GUI = 	new EC2Gui(credentials, useGUI);
        
        	readmeGUI = new S3Readme();
        
        	directUpload = new DirectUpload( frame ); 
        
        	new S3FileManager();
        } 
        // use CLI Version
        else {
        	
        	// Both CLI objects share tx and live for the whole loop, so a transfer started on one
        	// line can be paused, resumed or aborted on a later line.
        	S3UploadCLI uploadCLI = new S3UploadCLI( tx );
        	S3DownloadCLI downloadCLI = new S3DownloadCLI( tx );
        	
        	// Kept across loop iterations and overwritten by each upload or download command.
        	String bucketName = "";
            String remote_keyName = "";
        	
        	// ConsoleReader reads input from stdin and outputs to stdout
            ConsoleReader reader;
			try {
				
				reader = new ConsoleReader();
		        reader.setPrompt("S3FileManager> ");
		        
		        //Set of Completers
		        List<Completer> completors = new LinkedList<Completer>();
		        //Add File/Path Completer
		        completors.add(new FileNameCompleter());		
		        //Add String Completer for known commands
		        completors.add( new StringsCompleter(  "upload", "download", "status", "resume", "abort", "stop", "s3://", "false", "true" ) );
		
		        // Both completers are active together, offering local paths and the fixed command
		        // words on Tab.
		        for (Completer c : completors) {
		            reader.addCompleter(c);
		        }
		        
		        PrintWriter out = new PrintWriter(reader.getOutput());
		        String line = "";
		        // readLine returns null at end of input, which ends the loop the same way quit or
		        // exit does.
		        while ((line = reader.readLine()) != null) {

		        	// Reset for each line. Only upload and download read a fourth token into it,
		        	// so resume always passes false.
		        	boolean overwrite = false;
		        	
		        	// Tokens are split on single spaces, so paths cannot contain spaces and
		        	// doubled spaces produce empty tokens. An empty line yields [""], which falls
		        	// through to the silent default case.
		        	String[] input = line.split(" ");
		        	
		        	// quit, exit and clear match case-insensitively and only as the whole line,
		        	// while the switch commands below are case-sensitive.
		        	if ( line.equalsIgnoreCase("quit") || line.equalsIgnoreCase("exit")) {
		                out.println("S3FileManager exit!");
		                out.flush();
		                break;
		            }
		        	
		        	if ( line.equalsIgnoreCase("clear") ) {
		        		reader.clearScreen();
		        		continue;
		        	}
		        	
		        	switch ( input[0] ) {
		        	
		        	//
		    		//upload path/to/file/or/directory s3://bucket/remote_file ( or s3://bucket/existing_remote_dir -> remote_file added as child of existing dir )
		        	case "upload":
		        				        		
		        		// Needs a local path and an S3 target. A fourth token, if present, is
		        		// parsed for overwrite, and anything but "true" (ignoring case) means
		        		// false.
		        		if ( input.length < 3 ) {
                    		out.println("Parameter Error!");
                    		printHelp();
                    		procType = PROCESS_TYPE.UNSET;
                    		break;
                    	}
                    	
                    	if ( input.length > 3 ) {
                    		overwrite = Boolean.parseBoolean( input[3] );
                    	}
                    	
                    	String[] s3_url = splitS3String( input[2] );
                    	
                    	if ( s3_url == null || s3_url.length < 1 ) {
                    		out.println("Parameter Error!");
                    		printHelp();
                    		procType = PROCESS_TYPE.UNSET;
                    		break;
                    	}
                    	
                    	// procType is set before the upload call and stays UPLOAD even if that
                    	// call throws, so later status or abort commands still target the upload
                    	// object.
                    	procType = PROCESS_TYPE.UPLOAD;
                    	bucketName = s3_url[0];
                    	String remoteFileNameWithPrefix = "";
                    	if ( s3_url.length > 1 ) {
                    		remoteFileNameWithPrefix = s3_url[1]; // beginning without "/"
                    	}
                    	try {
                    		uploadCLI.upload( input[1], bucketName, remoteFileNameWithPrefix, overwrite );
                    	} catch ( AmazonClientException e ) {

                    		out.println( e.getMessage() );

                    	}
		        		
		        		break;
		        	//
		    		//show status of download/upload
		
		        	case "status":
		        		if ( procType == PROCESS_TYPE.DOWNLOAD ) {
		        			downloadCLI.getStatus();      				
		        		}
		        		if ( procType == PROCESS_TYPE.UPLOAD ) {
		        			uploadCLI.getStatus();      				
		        		}
		        	 		break;

		        	//
		    		//pause download/upload

		        	case "pause":
		        	// pause and stop are aliases; with procType UNSET nothing happens.
		        	case "stop":
		        		if ( procType == PROCESS_TYPE.DOWNLOAD ) {
		        			downloadCLI.pause();      				
		        		}

		        		if ( procType == PROCESS_TYPE.UPLOAD ) {
		        			uploadCLI.pause();      				
		        		}

		        		break;

		        	//
		    		//resume download/upload

		        	case "resume":
		        		if ( procType == PROCESS_TYPE.DOWNLOAD ) {
		        			downloadCLI.resume( overwrite );
		        		}
		        		if ( procType == PROCESS_TYPE.UPLOAD ) {
		        			uploadCLI.resume( overwrite );		
		        		}
		        		break;

		        	//
		    		//abort and remove download/upload

		        	case "abort":
		        		if ( procType == PROCESS_TYPE.DOWNLOAD ) {
		        			// A download is aborted through abort_and_clear, while an upload uses
		        			// abort.
		        			downloadCLI.abort_and_clear();
		        		}
		        		if ( procType == PROCESS_TYPE.UPLOAD ) {
		        			uploadCLI.abort();
		        		}
		        		break;
		        	//
		    		//download s3://bucket/remote_file local_file
		        	case "download":

                    	if ( input.length < 3 ) {
                    		out.println("Parameter Error!");
                    		printHelp();
                    		procType = PROCESS_TYPE.UNSET;
                    		break;
                    	}
                    	
                    	if ( input.length > 3 ) {
                    		overwrite = Boolean.parseBoolean( input[3] );
                    	}
                    	
                    	s3_url = splitS3String( input[1] );
                    	
                    	if ( s3_url == null || s3_url.length < 2 ) {
                    		out.println("Parameter Error!");
                    		printHelp();
                    		procType = PROCESS_TYPE.UNSET;
                    		break;
                    	}
                    	
                    	bucketName = s3_url[0];
                    	remote_keyName = s3_url[1];
                    	procType = PROCESS_TYPE.DOWNLOAD;
		        		try {
		        			downloadCLI.download(bucketName, remote_keyName, input[2] , overwrite);
		        		} catch ( Exception e ) {
		        			
		        			out.println( e.getMessage() );
		        			// A failed download resets procType so the follow-up commands no
		        			// longer act on it.
		        			procType = PROCESS_TYPE.UNSET;

		        		}
		        		break;

		        	//
		    		//print help

		        	case "help":
		    			printHelp();        		
		        		break;

		        	default:
		        		// An empty line gives an empty first token and is ignored without a
		        		// message.
		        		if ( ! input[0].equals("") ) { out.println("Unknown command!"); }

		        	}		        	

		        }
		        System.exit(0); // transfers leave worker threads running

			} catch (Throwable t) {
				// Any Throwable from the console setup or loop is only printed, and main then
				// returns without reaching the System.exit above.
				t.printStackTrace();
			}
        }
        
    }

    public S3FileManager() throws Exception {
    	
    	frame = new JFrame("BeeGFS AWS Cluster Manager"); 

    	frame.setResizable(true);

        tabbedPane = new JTabbedPane();

        //Put the content pane in the frame
        frame.setLayout(new BorderLayout());               
        frame.add(createContentPane(), BorderLayout.CENTER); // Add panel to frame
        frame.pack();
        frame.setVisible(true);
        // Minimum, preferred and maximum are all 640x480 and are set after pack, so the pack above
        // sized the frame from its content.
        frame.setPreferredSize(new Dimension(640, 480));
        frame.setMinimumSize(new Dimension(640, 480));
        frame.setMaximumSize(new Dimension(640, 480));

        // Closing the window ends the whole JVM, which also stops any transfer threads still
        // running.
        frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
        
    }

    /**
     * Looks the path up on the classpath relative to this class, where a leading slash makes it
     * absolute. Returns null when the resource is missing, and callers then add their tab without
     * an icon.
     */
    public ImageIcon createImageIcon(String path,
            String description) {
        java.net.URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
            return null;
        }
    }

    private JPanel createContentPane() 
    {

    	int icon_size = 20;
        
	    //create components like labels, combo boxes...
    	JPanel panel = new JPanel();
    	panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    	
    	// Each icon is rescaled to an icon_size square only if it loaded; a missing image leaves
    	// the variable null.
    	ImageIcon icon_ec2 = createImageIcon("/images/ec2.png", "EC2 Cluster Setup");
        if (icon_ec2 != null) {
        		Image image = icon_ec2.getImage(); // transform it 
        		Image newimg = image.getScaledInstance(icon_size, icon_size,  java.awt.Image.SCALE_SMOOTH); // scale it the smooth way  
        		icon_ec2 = new ImageIcon(newimg);  // transform it back
        }
        
        ImageIcon icon_down = createImageIcon("/images/arrow-down.png", "Download");
        if (icon_down != null) {
        		Image image = icon_down.getImage(); // transform it 
        		Image newimg = image.getScaledInstance(icon_size, icon_size,  java.awt.Image.SCALE_SMOOTH); // scale it the smooth way  
        		icon_down = new ImageIcon(newimg);  // transform it back
        }
        
        ImageIcon icon_s3 = createImageIcon("/images/AmazonS3.png", "S3 Transfers");
        if (icon_s3 != null) {
        		Image image = icon_s3.getImage(); // transform it 
        		Image newimg = image.getScaledInstance(icon_size, icon_size,  java.awt.Image.SCALE_SMOOTH); // scale it the smooth way  
        		icon_s3 = new ImageIcon(newimg);  // transform it back
        }
        
        ImageIcon icon_readme = createImageIcon("/images/readme.png", "Readme");
        if (icon_readme != null) {
        		Image image = icon_readme.getImage(); // transform it 
        		Image newimg = image.getScaledInstance(icon_size, icon_size,  java.awt.Image.SCALE_SMOOTH); // scale it the smooth way  
        		icon_readme = new ImageIcon(newimg);  // transform it back
        }
    
		ImageIcon icon_transfer = createImageIcon("/images/transfer_up_down.png", "Data Transfer");
		if (icon_transfer != null) {
			Image image = icon_transfer.getImage(); // transform it 
			Image newimg = image.getScaledInstance(icon_size, icon_size, java.awt.Image.SCALE_SMOOTH); // scale it the smooth way  
			icon_transfer = new ImageIcon(newimg);  // transform it back
		}
			
    // Mnemonic indexes follow addTab order, so the four tabs get keys 1 to 4. Reordering the tabs
    // requires updating these indexes.
    tabbedPane.addTab("EC2", icon_ec2, ec2GUI.createContentPane(), "Cluster Control");
    tabbedPane.setMnemonicAt(0, KeyEvent.VK_1);

    tabbedPane.addTab("S3 Transfers", icon_s3, s3Transfer.createContentPane(), "S3 Transfers");
    tabbedPane.setMnemonicAt(1, KeyEvent.VK_2);
    
    tabbedPane.addTab("DirectTransfer", icon_transfer, directUpload.createContentPane(), "Direct Upload/Download to/from Cluster");
    tabbedPane.setMnemonicAt(2, KeyEvent.VK_3);
    
    tabbedPane.addTab("Readme", icon_readme, readmeGUI.createContentPane(), "Readme");
    tabbedPane.setMnemonicAt(3, KeyEvent.VK_4);
    
    panel.add(tabbedPane);
    
    return panel;
    }
              

}
