/*
 * Drives the window's first tab, the EC2 tab, and checks its text output and, through a
 * CloudFormation client built from the default profile, the parameters a started stack was created
 * with. Fields are found by label and set on the Swing event thread, clusters are started from the
 * Default or the Advanced parameter tab, and slow results are awaited by polling the info text
 * area. sentParameters deletes the stack it has read. The region chosen in one test is put back to
 * index 0, since the window keeps its state between tests.
 */
package transfermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static transfermanager.TestSupport.all;
import static transfermanager.TestSupport.click;
import static transfermanager.TestSupport.labelled;
import static transfermanager.TestSupport.waitUntil;

import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.cloudformation.AmazonCloudFormationClient;
import com.amazonaws.services.cloudformation.model.DeleteStackRequest;
import com.amazonaws.services.cloudformation.model.DescribeStacksRequest;
import com.amazonaws.services.cloudformation.model.Parameter;

import java.awt.Container;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The window's EC2 tab against the stand-in's EC2, CloudFormation and Auto Scaling. */
public class EC2GuiTest {

	/**
	 * The text area where each action writes its result; slow stack operations are awaited by
	 * polling its text.
	 */
	private static JTextArea info() throws Exception {
		return all(TestSupport.tab(0), JTextArea.class).get(0);
	}

	/** The Default (0) or Advanced (1) parameter tab, selected. */
	private static Container parameters(int index) throws Exception {
		// The first tabbed pane on the EC2 tab holds the parameter tabs. Selecting one before
		// returning it makes it the tab that Start Cluster reads, which the Advanced-tab test
		// relies on.
		JTabbedPane tabs = all(TestSupport.tab(0), JTabbedPane.class).get(0);
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(index));
		return (Container) tabs.getComponentAt(index);
	}

	private static void set(Container tab, String label, String text) throws Exception {
		JTextField field = (JTextField) labelled(tab, label);
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}

	/** Start Cluster from the Default tab, with 100 GB on 2 storage nodes. */
	private static void start(String name, String processingNodes) throws Exception {
		Container tab = parameters(0);
		set(tab, "Cluster Name: ", name);
		set(tab, "Total Storage Capacity (GB): ", "100");
		set(tab, "Number of Storage Nodes: ", "2");
		set(tab, "Number of Processing Nodes: ", processingNodes);
		// The button sits on the EC2 tab itself, outside the parameter tab.
		click(TestSupport.tab(0), "Start Cluster");
	}

	private static Map<String, String> sentParameters(String stackName) throws Exception {
		// Uses the same profile credentials and the region chosen in the window's first combo box,
		// so it reaches the region the window created the stack in.
		AmazonCloudFormationClient cloudFormation = new AmazonCloudFormationClient(new ProfileCredentialsProvider().getCredentials());
		cloudFormation.setRegion(RegionUtils.getRegion((String) all(TestSupport.tab(0), JComboBox.class).get(0).getSelectedItem()));
		Map<String, String> sent = new HashMap<>();
		// Reads the first stack of that name and maps each parameter key to its value.
		for (Parameter p : cloudFormation.describeStacks(new DescribeStacksRequest().withStackName(stackName)).getStacks().get(0).getParameters())
			sent.put(p.getParameterKey(), p.getParameterValue());
		// The stack is deleted right after it is read, so later runs find no stack of that name.
		cloudFormation.deleteStack(new DeleteStackRequest().withStackName(stackName));
		return sent;
	}

	@Test
	public void regionFillsKeyAndZoneMenusOfBothParameterTabs() throws Exception {
		JComboBox<?> regions = all(TestSupport.tab(0), JComboBox.class).get(0);
		// Choosing another region must refill the zone and key menus of both parameter tabs.
		SwingUtilities.invokeAndWait(() -> regions.setSelectedIndex(2));
		String region = (String) regions.getSelectedItem();
		for (int tab = 0; tab < 2; tab++) {
			JComboBox<?> zones = (JComboBox<?>) labelled(parameters(tab), "Availability Zone: ");
			JComboBox<?> keys = (JComboBox<?>) labelled(parameters(tab), "SSH Key: ");
			// The zones are the region name with a, b and c appended, in that order.
			assertEquals(Arrays.asList(region + "a", region + "b", region + "c"),
					Arrays.asList(zones.getItemAt(0), zones.getItemAt(1), zones.getItemAt(2)));
			assertEquals(Arrays.asList("standin-key", "second-key"), Arrays.asList(keys.getItemAt(0), keys.getItemAt(1)));
		}
		// Restores the first region for the tests that follow.
		SwingUtilities.invokeAndWait(() -> regions.setSelectedIndex(0));
	}

	/** Start Cluster, Get Cluster Info and Delete Cluster, each to its end. */
	@Test
	public void startsListsAndDeletesCluster() throws Exception {
		Container ec2 = TestSupport.tab(0);
		start("TestCluster", "1");
		// Waits for the completion line, of the form CREATE_COMPLETE (...), before the text is
		// checked.
		waitUntil("the created stack", () -> info().getText().contains("CREATE_COMPLETE ("));
		// (?s) lets .* span lines; the text must name the stack and hold a line that is nothing
		// but a 127.0.x.y address.
		assertTrue(info().getText(), info().getText().matches("(?s).*Creating a stack called TestCluster\\..*\\n127\\.0\\.\\d+\\.\\d+\\n.*"));

		click(ec2, "Get Cluster Info");
		waitUntil("the cluster info", () -> info().getText().contains("Connect to: 127.0."));
		String text = info().getText();
		assertTrue(text, text.contains("Stack : TestCluster [CREATE_COMPLETE]"));
		// One processing node plus two storage nodes make three instances.
		assertTrue(text, text.contains("Size of Cluster: 3 instances"));

		click(ec2, "Delete Cluster");
		// Delete Cluster reports the stack as gone with the NO_SUCH_STACK status.
		waitUntil("the deleted stack", () -> info().getText().contains("NO_SUCH_STACK (Stack has been deleted)"));
		click(ec2, "Get Cluster Info");
		waitUntil("no stack", () -> info().getText().contains("No stack with name TestCluster available!"));
	}

	@Test
	public void stackThatRollsBackIsReportedAsFailed() throws Exception {
		start("OverLimit", "30");
		// 30 processing nodes plus 2 storage nodes are the 32 instances in the error, too many, so
		// the stack rolls back and the tab reports Error!.
		waitUntil("the rolled back stack", () -> info().getText().contains("Error!\nROLLBACK_COMPLETE (You have requested more instances (32)"));
	}

	@Test
	public void missingKeyIsReportedAndNothingStarts() throws Exception {
		Container tab = parameters(0);
		JComboBox<?> keys = (JComboBox<?>) labelled(tab, "SSH Key: ");
		set(tab, "Cluster Name: ", "NoKeyCluster");
		set(tab, "Total Storage Capacity (GB): ", "100");
		// Index -1 clears the key menu's selection, so Start Cluster finds no key name.
		SwingUtilities.invokeAndWait(() -> keys.setSelectedIndex(-1));
		click(TestSupport.tab(0), "Start Cluster");
		// Restored before the assertion, so a failure here does not leave the other tests without
		// a key.
		SwingUtilities.invokeAndWait(() -> keys.setSelectedIndex(0));
		// The whole text is this message with the missing parameter, Key Name, on its own line;
		// nothing else is written.
		assertEquals("ERROR: Not all required parameters set - Cluster start aborted.\nKey Name", info().getText());
	}

	@Test
	public void createStackGetsEbsSizePerVolumeAndStorageNodesLessOne() throws Exception {
		start("DefaultSized", "0");
		Map<String, String> sent = sentParameters("DefaultSized");
		// 13 is the per-volume EBS size expected for 100 GB on 2 storage nodes from the Default
		// tab.
		assertEquals("13", sent.get("EBSVolSize"));
		// StorageNodeCount is one less than the storage nodes entered: 2 gives 1 here and 3 gives
		// 2 below.
		assertEquals("1", sent.get("StorageNodeCount"));
		assertEquals("c4.4xlarge", sent.get("InstanceType"));

		Container tab = parameters(1);
		// The Advanced tab holds its password in a JPasswordField; the value it sends is checked
		// as UserPW below.
		assertTrue(labelled(tab, "Password: ") instanceof JPasswordField);
		set(tab, "Cluster Name: ", "AdvancedSized");
		set(tab, "Total Storage Capacity (GB): ", "1000");
		set(tab, "Number of Storage Nodes: ", "3");
		// The Advanced tab's other fields keep their own values, which include the t2.micro
		// instance type.
		click(TestSupport.tab(0), "Start Cluster");
		sent = sentParameters("AdvancedSized");
		assertEquals("84", sent.get("EBSVolSize"));
		assertEquals("2", sent.get("StorageNodeCount"));
		assertEquals("t2.micro", sent.get("InstanceType"));
		assertEquals("beegfsuser1234", sent.get("UserPW"));
	}

	@Test
	public void setParametersAppliesDefaultsAndNamesTheMissingValue() throws Exception {
		// The window is built first; an EC2Gui is then made by hand so setParameters can be called
		// directly.
		TestSupport.window();
		EC2Gui gui = new EC2Gui(new ProfileCredentialsProvider().getCredentials(), true);
		Map<String, String> map = new HashMap<>();
		map.put("availZone", "zone-a");
		map.put("totalEBSSize", "");
		map.put("storageNodeCount", "2");
		map.put("keyName", "standin-key");
		EC2Gui.Parameters params = gui.new Parameters();
		// An empty totalEBSSize is kept as it is, while the absent processing count, instance type
		// and SSH location get defaults.
		gui.setParameters(map, params);
		assertEquals("", params.totalEBSSize);
		assertEquals("0", params.processingNodeCount);
		assertEquals("c4.4xlarge", params.instanceType);
		assertEquals("0.0.0.0/0", params.sshLocation);

		map.remove("availZone");
		// A missing required value is reported as a NullPointerException whose message is the
		// field's label, here Availability Zone.
		try {
			gui.setParameters(map, gui.new Parameters());
			fail("a missing availability zone must be reported");
		} catch (NullPointerException e) {
			assertEquals("Availability Zone", e.getMessage());
		}
	}
}
