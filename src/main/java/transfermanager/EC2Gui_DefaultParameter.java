/*
 * Builds the short form of cluster launch settings. The constructor creates the fields, fills the
 * key-pair and availability-zone menus from EC2 describe calls, and bounds the two node-count
 * fields to whole numbers 0..200. createContentPane lays the six fields out as label/value rows in
 * a padded column. getParameterMap copies their current text or selection into one shared map,
 * using the same keys the advanced form uses for these fields.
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
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.NumberFormatter;

public class EC2Gui_DefaultParameter {

    /**
     * Created in the constructor and refilled on each getParameterMap call, which returns this
     * same object every time.
     */
    Map<String,String> paras;
    JComboBox<String> sshKeyMenu = new JComboBox<String>();
    JComboBox<String> availZoneMenu; 
    JTextField stackNameField;
    JTextField storageField;
    JTextField processingNodesField;
    JTextField storageNodesField;

    /**
     * Clears and refills the key menu, then the zone menu, from EC2 describe calls; errors from
     * either call propagate, and an empty result leaves the menu with a null selection.
     */
    public void updateSelectionMenus(AmazonEC2Client ec2) {
        sshKeyMenu.removeAllItems();
        DescribeKeyPairsResult kpr = ec2.describeKeyPairs();
        List<KeyPairInfo> keys = kpr.getKeyPairs();
        for (final KeyPairInfo k: keys) {
            sshKeyMenu.addItem(k.getKeyName());
        }

        availZoneMenu.removeAllItems();
        DescribeAvailabilityZonesResult res = ec2.describeAvailabilityZones();
        for (final AvailabilityZone az: res.getAvailabilityZones()) {
            availZoneMenu.addItem(az.getZoneName());
        }
    }

    /**
     * Formatter over the default-locale NumberFormat that parses to valueClass, rejects values
     * outside [min, max] and commits the field's value on every valid keystroke.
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

    public EC2Gui_DefaultParameter(AmazonEC2Client ec2) throws Exception {
        sshKeyMenu.setPreferredSize(new Dimension(150,20));
        availZoneMenu = new JComboBox<String>();
        availZoneMenu.setPreferredSize(new Dimension(150,20));

        // availZoneMenu has to be created before this call, as updateSelectionMenus uses it.
        updateSelectionMenus(ec2);

        paras = new HashMap<>();

        stackNameField = new JTextField();
        stackNameField.setText("BeeGFSCluster");
        stackNameField.setPreferredSize(new Dimension(150,20));
        
        storageField = new JTextField();
        storageField.setPreferredSize(new Dimension(50, 20));

        // Declared as JTextField but built as a JFormattedTextField; getParameterMap reads the
        // displayed text, not the committed value.
        processingNodesField = new JFormattedTextField(getFormatter(Integer.class,0, 200));
        processingNodesField.setPreferredSize(new Dimension(50, 20));
        processingNodesField.setText("0");
        
        storageNodesField = new JFormattedTextField(getFormatter(Integer.class,0, 200));
        storageNodesField.setPreferredSize(new Dimension(50, 20));
        storageNodesField.setText("2");
    }


    /**
     * Overwrites the six keys in paras with current values and returns the same map; an empty
     * combo box yields a null value.
     */
    public Map<String,String> getParameterMap() {
        paras.put("stackName",stackNameField.getText());
        paras.put("availZone",(String)availZoneMenu.getSelectedItem());
        paras.put("totalEBSSize",storageField.getText());
        paras.put("processingNodeCount",processingNodesField.getText());
        paras.put("storageNodeCount",storageNodesField.getText());
        paras.put("keyName",(String)sshKeyMenu.getSelectedItem());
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
        // Column 0 is the left-anchored label, and column 1 the right-anchored control, which
        // takes most spare width through its 1.0 weightx.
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
     * Builds a separate one-row grid panel per field, so rows line up only through their left and
     * right anchors.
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
     * Returns a plain panel rather than a scroll pane, since six rows fit; the border adds 40
     * pixels above and below and 80 at each side.
     */
    public JPanel createContentPane () {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        panel.add(createParameter("Cluster Name: ",stackNameField));
        panel.add(createParameter("Availability Zone: ",availZoneMenu));
        panel.add(createParameter("Total Storage Capacity (GB): ",storageField));
        panel.add(createParameter("SSH Key: ",sshKeyMenu));
        panel.add(createParameter("Number of Storage Nodes: ",storageNodesField));
        panel.add(createParameter("Number of Processing Nodes: ",processingNodesField));

        panel.setBorder(BorderFactory.createEmptyBorder(40,80,40,80));
        return panel;
	}
	}
