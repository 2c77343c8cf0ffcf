/*
 * Builds the full form of cluster launch settings for Amazon EC2. The constructor creates and
 * pre-fills every combo box and text field, and fills the key-pair and availability-zone menus
 * from live EC2 describe calls. It also gives the node-count and spot-price fields formatters that
 * bound their input. createContentPane then lays each field out as a label/value row through
 * createParameter and createGbc, and wraps the column in a scroll pane. getParameterMap reads the
 * current text or selection of each field into one shared map under fixed keys; both methods read
 * fields the constructor assigns, so it must run first.
 */
package transfermanager;

import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.AvailabilityZone;
import com.amazonaws.services.ec2.model.DescribeAvailabilityZonesResult;
import com.amazonaws.services.ec2.model.DescribeKeyPairsResult;
import com.amazonaws.services.ec2.model.KeyPairInfo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.text.InternationalFormatter;
import javax.swing.text.NumberFormatter;

public class EC2Gui_AdvancedParameter {

    /**
     * Created once in the constructor and refilled by every getParameterMap call, so callers
     * always get the same map object, holding the values of the latest read.
     */
    Map<String,String> paras;
    /**
     * The only menu built at its declaration; every other component is created in the constructor.
     */
    JComboBox<String> sshKeyMenu = new JComboBox<String>();
    JComboBox<String> availZoneMenu; 
    JComboBox<String> deleteOnTerminationMenu; 
    JComboBox<String> firstBootMenu;
    JComboBox<String> ebsTypeMenu;
    JComboBox<String> instanceTypeMenu;
    JComboBox<String> rawLocalDataPathMenu;

    JTextField stackNameField;
    JTextField sshLocationField;
    JTextField parallelDataPathField;
    JTextField usernameField;
    JPasswordField passwordField;
    JTextField storageField;
    JTextField processingNodesField;
    JTextField storageNodesField;
    JTextField ebsBaselineField;
    JFormattedTextField spotPriceField;

    /**
     * Clears and refills the key-pair menu, then the zone menu, from two EC2 describe calls; it
     * can be called again later to refresh both. An exception from either call propagates, and if
     * it comes from the zone call the key menu has already been refilled. An account with no key
     * pairs leaves the key menu empty, so its selection is null.
     */
    public void updateSelectionMenus(AmazonEC2Client ec2) {
        sshKeyMenu.removeAllItems();
        DescribeKeyPairsResult kpr = ec2.describeKeyPairs();
        List<KeyPairInfo> keys = kpr.getKeyPairs();
        for (final KeyPairInfo k: keys) {
            sshKeyMenu.addItem(k.getKeyName());
        }

        // availZoneMenu must already be constructed here, because this field is not initialised at
        // its declaration.
        availZoneMenu.removeAllItems();
        DescribeAvailabilityZonesResult res = ec2.describeAvailabilityZones();
        for (final AvailabilityZone az: res.getAvailabilityZones()) {
            availZoneMenu.addItem(az.getZoneName());
        }
    }

    /**
     * Only appends, so a second call would duplicate every entry; the first name added, t2.micro,
     * becomes the initial selection of the empty menu.
     */
    void setInstanceTypes() {
        instanceTypeMenu.addItem("t2.micro");
        instanceTypeMenu.addItem("t2.small");
        instanceTypeMenu.addItem("m4.2xlarge");
        instanceTypeMenu.addItem("m4.4xlarge");
        instanceTypeMenu.addItem("m4.10xlarge");
        instanceTypeMenu.addItem("m3.xlarge");
        instanceTypeMenu.addItem("m3.2xlarge");
        instanceTypeMenu.addItem("c4.xlarge");
        instanceTypeMenu.addItem("c4.2xlarge");
        instanceTypeMenu.addItem("c4.4xlarge");
        instanceTypeMenu.addItem("c4.8xlarge");
        instanceTypeMenu.addItem("r3.2xlarge");
        instanceTypeMenu.addItem("r3.4xlarge");
        instanceTypeMenu.addItem("r3.8xlarge");
        instanceTypeMenu.addItem("i2.xlarge");
        instanceTypeMenu.addItem("i2.2xlarge");
        instanceTypeMenu.addItem("i2.4xlarge");
        instanceTypeMenu.addItem("i2.8xlarge");
        instanceTypeMenu.addItem("g2.2xlarge");
        instanceTypeMenu.addItem("g2.8xlarge");
    }

    /**
     * Wraps the default-locale NumberFormat so that committed text is converted to valueClass and
     * values outside [min, max] are rejected. Committing on valid edit updates the field's value
     * on each keystroke that leaves valid text, not only on Enter or focus loss. The bounds are
     * compared with the parsed value, so they are passed as the same class, e.g. Integer 0 and
     * 200.
     */
    NumberFormatter getFormatter(Class<?> valueClass, Comparable<?> min, Comparable<?> max) {
        NumberFormat format = NumberFormat.getInstance();
        NumberFormatter formatter = new NumberFormatter(format);
        formatter.setValueClass(valueClass);
        formatter.setMinimum(min);
        formatter.setMaximum(max);
        formatter.setCommitsOnValidEdit(true);
        return formatter;
    }

    public EC2Gui_AdvancedParameter(AmazonEC2Client ec2) throws Exception {
        sshKeyMenu.setPreferredSize(new Dimension(150,20));
        availZoneMenu = new JComboBox<String>();
        availZoneMenu.setPreferredSize(new Dimension(150,20));
        deleteOnTerminationMenu = new JComboBox<String>();
        deleteOnTerminationMenu.setPreferredSize(new Dimension(100,20));
        // The first item added to each empty menu becomes its initial selection, so the defaults
        // are "false", "No", "gp2" and "/data_ebs".
        deleteOnTerminationMenu.addItem("false");
        deleteOnTerminationMenu.addItem("true");
        firstBootMenu = new JComboBox<String>();
        firstBootMenu.setPreferredSize(new Dimension(100,20));
        firstBootMenu.addItem("No");
        firstBootMenu.addItem("Yes");
        ebsTypeMenu = new JComboBox<String>();
        ebsTypeMenu.setPreferredSize(new Dimension(100,20));
        ebsTypeMenu.addItem("gp2");
        ebsTypeMenu.addItem("io1");
        ebsTypeMenu.addItem("standard");
        rawLocalDataPathMenu = new JComboBox<String>();
        rawLocalDataPathMenu.setPreferredSize(new Dimension(100,20));
        rawLocalDataPathMenu.addItem("/data_ebs");
        rawLocalDataPathMenu.addItem("/data_ssd");
        instanceTypeMenu = new JComboBox<String>();
        instanceTypeMenu.setPreferredSize(new Dimension(120,20));
        setInstanceTypes();
            
        // This must stay after availZoneMenu is created; sshKeyMenu is already set at its
        // declaration.
        updateSelectionMenus(ec2);

        paras = new HashMap<>();

        stackNameField = new JTextField();
        stackNameField.setText("BeeGFSCluster");
        stackNameField.setPreferredSize(new Dimension(150,20));
        stackNameField.setMinimumSize(new Dimension(150,20));
        
        storageField = new JTextField();
        storageField.setPreferredSize(new Dimension(50, 20));
        storageField.setMinimumSize(new Dimension(50, 20));

        // Declared as JTextField but built as a JFormattedTextField holding whole numbers 0..200;
        // getParameterMap reads getText, so it gets the displayed text rather than the committed
        // value.
        processingNodesField = new JFormattedTextField(getFormatter(Integer.class,0, 200));
        processingNodesField.setPreferredSize(new Dimension(50, 20));
        processingNodesField.setMinimumSize(new Dimension(50, 20));
        processingNodesField.setText("0");
        
        storageNodesField = new JFormattedTextField(getFormatter(Integer.class,0, 200));
        storageNodesField.setPreferredSize(new Dimension(50, 20));
        storageNodesField.setMinimumSize(new Dimension(50, 20));
        storageNodesField.setText("2");

        ebsBaselineField = new JTextField();
        ebsBaselineField.setPreferredSize(new Dimension(50, 20));
        ebsBaselineField.setMinimumSize(new Dimension(50, 20));
        ebsBaselineField.setText("1000");
        
        spotPriceField = new JFormattedTextField();
        // The field asks this factory for a formatter and gets a newly built one each time, all
        // configured alike.
        spotPriceField.setFormatterFactory(new JFormattedTextField.AbstractFormatterFactory() {
                @Override
                    public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
                    // Locale.US fixes '.' as the decimal separator whatever the default locale is.
                    // Two fixed fraction digits with HALF_UP rounding mean an entry of 0.125 is
                    // shown as 0.13 once formatted.
                    NumberFormat format = DecimalFormat.getInstance(Locale.US);
                    format.setMinimumFractionDigits(2);
                    format.setMaximumFractionDigits(2);
                    format.setRoundingMode(RoundingMode.HALF_UP);
                    InternationalFormatter formatter  = new InternationalFormatter(format);
                    // With invalid edits refused, a keystroke that would leave the text unparsable
                    // or outside 0.00..1000.0 is dropped and the field keeps its last valid text.
                    formatter.setAllowsInvalid(false); // does not allow out of range numbers
                    formatter.setMinimum(0.00);
                    formatter.setMaximum(1000.0);
                    return formatter;
                }
            });

        spotPriceField.setPreferredSize(new Dimension(50, 20));
        spotPriceField.setMinimumSize(new Dimension(50, 20));
        // The starting value 0.00 is the case the label in createContentPane describes as
        // on-demand pricing.
        spotPriceField.setText("0.00");

        sshLocationField = new JTextField();
        sshLocationField.setPreferredSize(new Dimension(150,20));
        sshLocationField.setMinimumSize(new Dimension(150,20));
        sshLocationField.setText("0.0.0.0/0");
        
        parallelDataPathField = new JTextField();
        parallelDataPathField.setPreferredSize(new Dimension(150,20));
        parallelDataPathField.setMinimumSize(new Dimension(150,20));
        parallelDataPathField.setText("/data_parallel");

        usernameField = new JTextField();
        usernameField.setPreferredSize(new Dimension(150,20));
        usernameField.setMinimumSize(new Dimension(150,20));
        usernameField.setText("beegfsuser");

        passwordField = new JPasswordField();
        passwordField.setPreferredSize(new Dimension(150,20));
        passwordField.setMinimumSize(new Dimension(150,20));
        passwordField.setText("beegfsuser1234");

    }


    /**
     * Copies each field's current text or selected item into paras under fixed keys and returns
     * that same map. Combo selections are cast to String, and an empty menu yields a null value,
     * which HashMap stores. Text is read as shown, so an untouched storageField yields "" for
     * totalEBSSize.
     */
    public Map<String,String> getParameterMap() {
        paras.put("stackName",stackNameField.getText());
        paras.put("availZone",(String)availZoneMenu.getSelectedItem());
        paras.put("totalEBSSize",storageField.getText());
        paras.put("processingNodeCount",processingNodesField.getText());
        paras.put("storageNodeCount",storageNodesField.getText());
        paras.put("firstBoot",(String)firstBootMenu.getSelectedItem());
        paras.put("instanceType",(String)instanceTypeMenu.getSelectedItem());
        paras.put("keyName",(String)sshKeyMenu.getSelectedItem());
        paras.put("parallelDataPath",parallelDataPathField.getText());
        paras.put("spotPrice",spotPriceField.getText());
        paras.put("username",usernameField.getText());
        // getPassword returns a char array, turned into a String here because the map holds only
        // strings.
        paras.put("password",new String(passwordField.getPassword()));

        paras.put("ebsType",(String)ebsTypeMenu.getSelectedItem());
        paras.put("rawLocalDataPath",(String)rawLocalDataPathMenu.getSelectedItem());
        paras.put("ebsBaseline",ebsBaselineField.getText());
        paras.put("deleteOnTermination",(String)deleteOnTerminationMenu.getSelectedItem());
        paras.put("sshLocation",sshLocationField.getText());

        return paras;
    }



    /** Insets used on the west side of JComponents */
    private static final Insets WEST_INSETS = new Insets(5, 0, 5, 5);
    /** Insets used on the east side of JComponents */
    private static final Insets EAST_INSETS = new Insets(5, 5, 5, 0);

    /**
     * Creates a <code>GridBagConstraints</code> suitable for use in the custom layout
     * manager.
     * 
     * @param x
     *            gridx value
     * @param y
     *            gridy value
     * @return the constraints for the given cell
     */
    private GridBagConstraints createGbc(int x, int y) {
        // Column 0 holds the label, anchored left with no left inset, and column 1 the control,
        // anchored right with no right inset. The 0.1 against 1.0 weightx gives most spare width
        // to column 1, pushing the control to the right edge. fill NONE keeps both at their
        // preferred sizes.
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
     * Each row is its own one-row grid panel, so rows share no columns; they line up only because
     * labels sit left and controls sit right.
     */
    private JPanel createParameter(String s, Component comp) {
        JPanel p = new JPanel();
        p.setLayout(new GridBagLayout());
        GridBagConstraints gbc = createGbc(0, 0);
        p.add(new JLabel(s, JLabel.LEFT), gbc);
        gbc = createGbc(1, 0);
        p.add(comp, gbc);
        return p;
    }

    /**
     * Stacks one row per field, top to bottom, in a panel fixed at 380x600 and returns it in a
     * scroll pane 400 high, so the lower rows scroll vertically. The 80-pixel empty side borders
     * leave 220 pixels of width for the rows. A Swing component has one parent, so a second call
     * moves the same fields into the new pane.
     */
    public JScrollPane createContentPane () {
        JPanel borderPanel = new JPanel();
        borderPanel.setLayout(new BoxLayout(borderPanel, BoxLayout.PAGE_AXIS));

        borderPanel.add(createParameter("Cluster Name: ",stackNameField));
        borderPanel.add(createParameter("Availability Zone: ",availZoneMenu));
        borderPanel.add(createParameter("Total Storage Capacity (GB): ",storageField));
        borderPanel.add(createParameter("SSH Key: ",sshKeyMenu));
        borderPanel.add(createParameter("Number of Storage Nodes: ",storageNodesField));
        borderPanel.add(createParameter("Number of Processing Nodes: ",processingNodesField));
        borderPanel.add(createParameter("Delete EBS Volumes on Cluster Deletion: ",deleteOnTerminationMenu));
        borderPanel.add(createParameter("EBS Volume Type: ",ebsTypeMenu));
        borderPanel.add(createParameter("EBS Baseline Performance (IOPS): ",ebsBaselineField));
        borderPanel.add(createParameter("Raw Local Data Path: ",rawLocalDataPathMenu));
        borderPanel.add(createParameter("First Boot: ",firstBootMenu));
        borderPanel.add(createParameter("Instance Type: ",instanceTypeMenu));
        borderPanel.add(createParameter("BeeGFS Mount Point: ",parallelDataPathField));
        borderPanel.add(createParameter("Spot Market max. Price (0.00 = on Demand): ",spotPriceField));
        borderPanel.add(createParameter("Restrict SSH access to address range: ",sshLocationField));
        borderPanel.add(createParameter("Username: ",usernameField));
        borderPanel.add(createParameter("Password: ",passwordField));

        borderPanel.setPreferredSize(new Dimension(380,600));
        borderPanel.setMaximumSize(new Dimension(380,600));
        borderPanel.setMinimumSize(new Dimension(380,600));
        borderPanel.setBorder(BorderFactory.createEmptyBorder(0,80,0,80));

        JScrollPane scrollFrame = new JScrollPane(borderPanel);
        borderPanel.setAutoscrolls(true);

        scrollFrame.setPreferredSize(new Dimension(380,400)); 
        return scrollFrame;
	}
	}
