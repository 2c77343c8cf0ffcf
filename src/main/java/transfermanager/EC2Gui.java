/*
 * Builds a Swing panel that starts, deletes and inspects a cluster run as an AWS CloudFormation
 * stack. The region combo box drives a shared EC2 client and a shared CloudFormation client, and
 * both parameter tabs fill their menus from that EC2 client. A button press reads the key/value
 * map of the selected tab into a Parameters object and the stackName field, then sends a create or
 * delete request. A new thread then polls the stack every ten seconds and writes progress to the
 * info text area. createContentPane must be called after the constructor, since it places the
 * widgets and tabs the constructor builds.
 */
package transfermanager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.autoscaling.AmazonAutoScalingClient;
import com.amazonaws.services.autoscaling.model.AutoScalingInstanceDetails;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingInstancesResult;
import com.amazonaws.services.cloudformation.AmazonCloudFormation;
import com.amazonaws.services.cloudformation.AmazonCloudFormationClient;
import com.amazonaws.services.cloudformation.model.AlreadyExistsException;
import com.amazonaws.services.cloudformation.model.CreateStackRequest;
import com.amazonaws.services.cloudformation.model.DeleteStackRequest;
import com.amazonaws.services.cloudformation.model.DescribeStacksRequest;
import com.amazonaws.services.cloudformation.model.DescribeStacksResult;
import com.amazonaws.services.cloudformation.model.InsufficientCapabilitiesException;
import com.amazonaws.services.cloudformation.model.LimitExceededException;
import com.amazonaws.services.cloudformation.model.Parameter;
import com.amazonaws.services.cloudformation.model.Stack;
import com.amazonaws.services.cloudformation.model.StackStatus;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Holds the widgets and AWS clients that the inner listener classes share; the listeners read and
 * write the stackName and done fields of this object.
 */
public class EC2Gui  {
	
	/*
	 * 1. Select region
	 * 2. Default parameter
	 * 3. Advanced parameter
	 */
	
	/*
	 * button page: 
	 * 		1. start: start new cluster
	 * 		2. delete: delete old cluster
	 * 		3. info: get the status and IPs of the cluster
	 */
	private JButton button_start, button_delete,button_info;
	/**
	 * Output area for every message; addTextToInfo appends to it, and waitForCompletion also
	 * colours its background green or red when a stack finishes.
	 */
	private JTextArea info_label;
	
	/**
	 * Tab order set in createContentPane matters: readParameter takes index 0 as the default tab
	 * and index 1 as the advanced tab.
	 */
	private JTabbedPane tabbedPane;
	
	
	private JComboBox<String> regionsSelection;
	JScrollPane jsp; 
	
	/**
	 * Its region always moves together with ec2 through ItemChangeListener, so both clients talk
	 * to the region shown in the combo box.
	 */
	private AmazonCloudFormation stackbuilder;
	/**
	 * Written by setParameters and read by the create, delete and info paths and by getPublicIPs,
	 * which matches Auto Scaling group names against it.
	 */
	private String stackName;
	
	AmazonEC2Client ec2;
	
	/**
	 * Reset to false when a deletion starts and set to true once waitForCompletion leaves its
	 * polling loop.
	 */
	boolean done = false;
	
	EC2Gui_DefaultParameter default_paras;
	EC2Gui_AdvancedParameter adv_paras;
	
	
    /**
     * Keeps both AWS clients and both parameter tabs in step with the selected region.
     */
    class ItemChangeListener implements ItemListener {

		@Override 
		public void itemStateChanged(ItemEvent event) {
			// A combo box change fires a DESELECTED event for the old item and a SELECTED event
			// for the new one; filtering here runs the update once per change.
			if (event.getStateChange() == ItemEvent.SELECTED) {
				String item = (String) event.getItem();
				ec2.setRegion(RegionUtils.getRegion(item));
				stackbuilder.setRegion(RegionUtils.getRegion(item));
				// The menus are refreshed only after ec2 has its new region, so they list that
				// region's data.
				default_paras.updateSelectionMenus(ec2);
				adv_paras.updateSelectionMenus(ec2);			
			}			
		}    	
    }

	/*
	 * Start: Constructor and GUI functions
	 * */	

	private GridBagConstraints createGbc(int x, int y) {
		// Lays out a two-column label/value row: column 0 hugs the west edge with a small weight
		// of 0.1, and any other column hugs the east edge and takes weight 1.0, so extra width
		// goes to the value side.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;

		gbc.anchor = (x == 0) ? GridBagConstraints.WEST
				: GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;

		gbc.insets = (x == 0) ? WEST_INSETS : EAST_INSETS;
		gbc.weightx = (x == 0) ? 0.1 : 1.0;
		gbc.weighty = 1.0;
		return gbc;
	}
	
	/**
	 * Wraps a left component and a right component in their own GridBagLayout panel at columns 0
	 * and 1 of row 0, using createGbc for each cell.
	 */
	private JPanel createParameter(Component compl, Component compr) {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		GridBagConstraints gbc = createGbc(0,0);
		panel.add(compl, gbc);
		gbc = createGbc(1,0);
		panel.add(compr,gbc);
		return panel;
	}

	/**
	 * The order matters: the clients must exist before the region items and parameter tabs are
	 * built, and the listener must be attached before the final selection calls so that they reach
	 * it.
	 */
	public EC2Gui(AWSCredentials credentials, boolean useGUI) throws Exception 
	{
	
		 button_start = new JButton("Start Cluster");
		 button_start.addActionListener(new ButtonStartListener());
		 
		 button_delete = new JButton("Delete Cluster");
		 button_delete.addActionListener(new ButtonDeleteListener());
		 
		 button_info = new JButton("Get Cluster Info");  
		 button_info.addActionListener(new ButtonInfoListener());
		 
		 tabbedPane = new JTabbedPane();
		 
		 info_label = new JTextArea("");
		 
		 regionsSelection = new JComboBox<String>();
		 regionsSelection.setPreferredSize(new Dimension(200, 20));
		 regionsSelection.setMinimumSize(new Dimension(200, 20));
		 regionsSelection.setMaximumSize(new Dimension(200, 20));
		 
		 jsp = new JScrollPane(info_label,
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jsp.setAutoscrolls(true);
		
		// Both clients use the credentials passed in here; later region changes reuse these
		// objects instead of building new ones.
		stackbuilder = new AmazonCloudFormationClient(credentials);
		ec2 = new AmazonEC2Client(credentials);
		
		// add region		
		List<Region> regions = RegionUtils.getRegions();
		
		for (Region r : regions) {
			regionsSelection.addItem(r.getName());
		}
		
		// The first item added to an empty JComboBox becomes selected, so this gives a first
		// endpoint from the first region name; the listener later replaces it by setting the
		// region.
		ec2.setEndpoint("https://ec2."+regionsSelection.getSelectedItem()+".amazonaws.com");
		stackbuilder.setEndpoint("https://ec2."+regionsSelection.getSelectedItem()+".amazonaws.com");
		
		// Attached after the items are added, so adding them fires nothing; only the two
		// setSelectedIndex calls below reach it.
		regionsSelection.addItemListener(new ItemChangeListener());
		
		// add default parameter tab
		default_paras = new EC2Gui_DefaultParameter(ec2);
		
		// add advanced parameters
		adv_paras = new EC2Gui_AdvancedParameter(ec2);
		
		
		// Index 0 is already selected, so selecting it again would fire no event. Moving to index
		// 1 and back forces a SELECTED event for the first region, which updates both clients and
		// both tabs. This needs at least two regions, since setSelectedIndex rejects an index out
		// of range.
		regionsSelection.setSelectedIndex(1);
		regionsSelection.setSelectedIndex(0);

	}			

	/**
	 * Returns the public IPs of the EC2 instances behind every Auto Scaling group whose name
	 * contains stackName, or an empty list when none match.
	 */
	private List<String> getPublicIPs(){
		
		   List<String> publicIpsList = new LinkedList<String>();
		   Collection<String> instanceIds = new LinkedList<String>();
		   
			// Built with the SDK's no-argument constructor, so it takes credentials from the SDK's
			// default chain rather than from the constructor argument, and its region comes from
			// the combo box on each call.
			AmazonAutoScalingClient autoScaling = new AmazonAutoScalingClient();		
			autoScaling = autoScaling.withRegion(RegionUtils.getRegion((String)regionsSelection.getSelectedItem()) );			
						
			DescribeAutoScalingInstancesResult asResult = autoScaling.describeAutoScalingInstances();
			List<AutoScalingInstanceDetails> listOfAutoscalingInstances = asResult.getAutoScalingInstances();
			
			for(AutoScalingInstanceDetails d : listOfAutoscalingInstances){
				// A substring test, so stack name A matches any group whose name contains A, for
				// example A-Storage-1 and also BA-Storage-1.
				if (d.getAutoScalingGroupName().contains(stackName)){
					instanceIds.add(d.getInstanceId());
				}
			}
			
			// Returning here matters: an EC2 describe request with an empty id list describes
			// every instance in the region rather than none.
			if (instanceIds.size() <= 0){				
				return publicIpsList;
			}
			
			/*
			 * Get public ip
			 */
			DescribeInstancesRequest instancesRequest = new DescribeInstancesRequest();
			instancesRequest.setInstanceIds(instanceIds);
			DescribeInstancesResult result = ec2.describeInstances(instancesRequest);
			List<Reservation> reservations = result.getReservations();

			if (reservations != null && reservations.size() > 0) {
				
				for (Reservation res : reservations) {
					List<Instance> instances = res.getInstances();
					for (Instance ins : instances) {
					  // One entry is added per described instance; an instance without a public
					  // address contributes the value its getter returns.
					  publicIpsList.add(ins.getPublicIpAddress());
					}
				}
				
			}else{				
				return publicIpsList;
			}
				
		return publicIpsList;
	}
	
	/**
	 * Polls the named stack every ten seconds until it reaches a final state and returns its
	 * status and reason as "STATUS (reason)". For creation, a failed describe call returns
	 * "Error:" plus the message at once. For deletion, it means the stack is gone. It runs on a
	 * thread started by the button listeners, so the button handler does not wait for it.
	 */
	private String waitForCompletion(AmazonCloudFormation stackbuilder, String stackName, boolean isDeletion) throws Exception 
	{
		DescribeStacksRequest describeRequest = new DescribeStacksRequest();
		describeRequest.setStackName(stackName);
		boolean completed = false;
		String stackStatus = "Unknown";
		String stackReason = "";

		if (isDeletion)
			addTextToInfo("DELETION_IN_PROGRESS: ");
		else
			addTextToInfo("CREATE_IN_PROGRESS: ");
		
		// These preset values are what a deletion returns when the stack can no longer be
		// described or its list is empty. They are also returned after DELETE_COMPLETE, which does
		// not overwrite them: "NO_SUCH_STACK (Stack has been deleted)".
		stackStatus = "NO_SUCH_STACK";
		stackReason = "Stack has been deleted";
		
		// Any state not tested below, such as an update or a rollback still in progress, leaves
		// completed false, so the loop keeps polling.
		while (!completed) {
			List<Stack> stacks;
			try {
				// The request names one stack, so the list normally holds at most that stack.
				DescribeStacksResult stackResult = stackbuilder.describeStacks(describeRequest);
				stacks = stackResult.getStacks();
			} catch (AmazonServiceException e) {
				if (!isDeletion)
					return "Error:    " + e.getMessage();
				addTextToInfo("No Stack to delete!");
				return (stackStatus + " (" + stackReason + ")");
			}
			
			if(stacks.isEmpty())
			{
				addTextToInfo("No Stack to delete!");
				return (stackStatus + " (" + stackReason + ")");
			}
			
			for (Stack stack : stacks) {
				if (stack.getStackStatus().equals(
						StackStatus.CREATE_COMPLETE.toString())) {					
					
					// Shows the first public IP of the new cluster before the final status line
					// that the caller appends.
					addTextToInfo(getPublicIPs().get(0));
					info_label.setBackground(new Color(0, 128, 0));
					
					completed = true;
					stackStatus = stack.getStackStatus();
					stackReason = stack.getStackStatusReason();
				}
				if (stack.getStackStatus().equals(
						StackStatus.DELETE_COMPLETE.toString())) {
					addTextToInfo("Deletion completed ");
					// stackStatus and stackReason keep their preset values here.
					completed = true;					
				}

				// Failure states
				if (stack.getStackStatus().equals(
								StackStatus.CREATE_FAILED.toString())
								|| stack.getStackStatus().equals(
										StackStatus.ROLLBACK_COMPLETE.toString())
								|| stack.getStackStatus().equals(
										StackStatus.ROLLBACK_FAILED.toString())
								|| stack.getStackStatus()
										.equals(StackStatus.DELETE_FAILED
												.toString())) {					
					// Covers both creation and deletion failures; the stack's own status and
					// reason replace the presets.
					addTextToInfo("Error!");
					info_label.setBackground(new Color(255, 0, 0));
					completed = true;
					stackStatus = stack.getStackStatus();
					stackReason = stack.getStackStatusReason();
				}
				
				if(stack.getStackStatus().equals(
						StackStatus.CREATE_IN_PROGRESS.toString())
						|| stack.getStackStatus().equals(
								StackStatus.DELETE_IN_PROGRESS.toString())
					)					
				{
					// One dot per poll in progress, about one every ten seconds, on the same line
					// as the IN_PROGRESS label written above.
					info_label.append(".");
				}
		
			}	
			
			System.out.print(".");
			// No sleep after the last poll, so the result is returned as soon as a final state is
			// seen.
			if(!completed)
				Thread.sleep(10000);
		}
 
		this.done = true;
		System.out.print("done\n");
		return (stackStatus + " (" + stackReason + ")");
	}
	
	/**
	 * Writes the named stack's status, then the cluster size and each public IP, and finally the
	 * first IP as the address to connect to.
	 */
	class ButtonInfoListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent ae) {
			try {				
				try {
					// Called for the side effect of setting stackName; the returned Parameters
					// object is discarded.
					readParameter();
				}
				catch (NullPointerException e) {
					// setParameters assigns stackName before any required field can throw, so
					// stackName holds the name even when a later field is missing. Only an empty
					// name stops here; otherwise the lookup goes on with whatever name was read.
					if("".equals(stackName))
					{
						addTextToInfo("Please set name of the stack!");
						return;
					}
				}
				
					DescribeStacksRequest describeRequest = new DescribeStacksRequest();
					// A request with no stack name lists the stacks visible in the region, and the
					// loop below keeps those whose name equals stackName exactly.
					DescribeStacksResult describeResult = stackbuilder.describeStacks(describeRequest);

					Stack stack = null;
					boolean listed = false;
					List<Stack> listOfStacks = describeResult.getStacks();
					for(Iterator<Stack> itt = listOfStacks.iterator(); itt.hasNext();)
					{
						stack = itt.next();
						if (stack.getStackName().equals(stackName)) {
							addTextToInfo("Stack : " + stack.getStackName() + " [" + stack.getStackStatus() + "]");
							listed = true;
						}
					}

				// Auto Scaling instances are matched by the group-name substring test in
				// getPublicIPs.
				List<String> ips = getPublicIPs();
				// Without matching Auto Scaling instances, a listed stack has no running instances
				// yet, and an unlisted one is missing.
				if(ips == null || ips.isEmpty()){				
					addTextToInfo(listed ? "No running instances in stack " + stackName + "!" : "No stack with name " + stackName + " available!");
					return;
				}					
								
				// Each getPublicIPs call below queries Auto Scaling and EC2 again rather than
				// reusing ips.
				addTextToInfo("Size of Cluster: " + getPublicIPs().size() + " instances");
				
				addTextToInfo("Public IPs: " );
				for(int i=0; i<getPublicIPs().size(); i++)				
					addTextToInfo("\t" + getPublicIPs().get(i));
				
				addTextToInfo("Connect to: " + getPublicIPs().get(0));               		
				
			} catch (AmazonServiceException e) {
				addTextToInfo("No stack exists");
			}
		}
	}

	/**
	 * Each field starts as a display label. getParameter uses it as the exception message when a
	 * required value is absent, then the field is overwritten with the actual value.
	 */
	public class Parameters {

		public String availZone = "Availability Zone";
		public String totalEBSSize = "EBS size";
		public String firstBoot = "First Boot";
		public String instanceType = "Instance Type";
		public String keyName = "Key Name";
		public String parallelDataPath = "Mount Point";
		public String processingNodeCount = "Processing Node Count";
		public String storageNodeCount = "Storage Node Count";
		public String rawLocalDataPath = "BeeGFS data chunks";
		public String spotPrice = "Spot Price";
		public String sshLocation = "Ssh Location";
		public String username = "Username";		
		public String password = "Password";
		
		public String ebsType = "Ebs Type";
		public String ebsBaseline = "Ebs Baseline";
		public String deleteOnTermination = "Delete on Termination";

	}
	
	/**
	 * Returns value when it is present, else def. When both are null it throws a
	 * NullPointerException whose message is paramName, which the start listener shows to the user.
	 */
	String getParameter(String paramName, String value, String def) throws NullPointerException{
		if(value == null){
			if (def == null)
				throw new NullPointerException(paramName);
			else
				return def;
		}else{
			return value;
		}		 
	}
	
	/**
	 * Every key is read from the map by the same name as its field. Only availZone, totalEBSSize,
	 * storageNodeCount and keyName have no default, so a missing one throws. For example, a map
	 * without keyName throws with the message "Key Name". Other fields fall back to fixed
	 * defaults.
	 */
	void setParameters(Map<String, String> parameterMap, Parameters params) throws NullPointerException {

		// Done first so stackName is set even when a later required field throws; its default is
		// never null, so this line itself cannot throw.
		stackName = getParameter(stackName, parameterMap.get("stackName"), "BeeGFSCluster");
		params.availZone = getParameter(params.availZone, parameterMap.get("availZone"), null);
		params.totalEBSSize = getParameter(params.totalEBSSize, parameterMap.get("totalEBSSize"), null);
		params.processingNodeCount = getParameter(params.processingNodeCount, parameterMap.get("processingNodeCount"), "0");
		params.storageNodeCount = getParameter(params.storageNodeCount, parameterMap.get("storageNodeCount"), null);
		params.firstBoot = getParameter(params.firstBoot, parameterMap.get("firstBoot"), "No");
		params.instanceType = getParameter(params.instanceType, parameterMap.get("instanceType"), "c4.4xlarge");
		params.keyName = getParameter(params.keyName, parameterMap.get("keyName"), null);
		params.parallelDataPath = getParameter(params.parallelDataPath, parameterMap.get("parallelDataPath"), "/data_parallel");
		params.rawLocalDataPath = getParameter(params.rawLocalDataPath, parameterMap.get("rawLocalDataPath"), "/data_ebs");
		params.spotPrice = getParameter(params.spotPrice, parameterMap.get("spotPrice"), "0.00");
		params.username = getParameter(params.username, parameterMap.get("username"), "beegfsuser");
		params.password = getParameter(params.password, parameterMap.get("password"), "beegfs1234");
		params.ebsType = getParameter(params.ebsType, parameterMap.get("ebsType"), "gp2");
		params.ebsBaseline = getParameter(params.ebsBaseline, parameterMap.get("ebsBaseline"), "1000");
		params.deleteOnTermination = getParameter(params.deleteOnTermination, parameterMap.get("deleteOnTermination"), "false");
		params.sshLocation = getParameter(params.sshLocation, parameterMap.get("sshLocation"), "0.0.0.0/0");
		
	}

	/**
	 * Picks the key/value map from the selected tab and turns it into a new Parameters object.
	 * stackName is updated as a side effect.
	 */
	private Parameters readParameter() throws NullPointerException {

		Map<String, String> parameterMap = null;

		if (tabbedPane.getSelectedIndex() == 0) {			
			parameterMap = default_paras.getParameterMap();
		}

		if (tabbedPane.getSelectedIndex() == 1) {			
			parameterMap = adv_paras.getParameterMap();
		}

		// A new Parameters object each time, so labels used as error messages always start from
		// their original text.
		Parameters para = new Parameters();
		setParameters(parameterMap, para);	
		return para;	
	}
	
	/**
	 * Validates the parameters, builds the CloudFormation create request and starts a thread that
	 * polls until the stack finishes.
	 */
	class ButtonStartListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ae) {
			Parameters para = null;
			try{
				para = readParameter();
			}catch (NullPointerException e){
				// setText rather than append, so the error replaces any earlier output in the info
				// area.
				info_label.setText("ERROR: Not all required parameters set - Cluster start aborted.\n" + e.getMessage());
				return;
			}
			
			// Splits the total EBS size over the storage nodes, takes a quarter of each share and
			// rounds up. For example, 1000 over 3 nodes gives 333.33/4 = 83.33, so 84. A count of 0
			// divides to Infinity, which the cast turns into Integer.MAX_VALUE.
			int sizePerEBSVol, storageNodesM1;
			try{
				sizePerEBSVol = (int)Math.ceil((Float.parseFloat(para.totalEBSSize)/Float.parseFloat(para.storageNodeCount))/4f);
			
				// parseInt is stricter than the parseFloat above: a count of "3.5" passes the
				// division but throws here, and the NumberFormatException handler reports it. A
				// count of 3 is sent to the template as 2.
				storageNodesM1 = Integer.parseInt(para.storageNodeCount)-1;
			}catch (NumberFormatException e){
				info_label.setText("ERROR: Not a number - Cluster start aborted.\n" + e.getMessage());
				return;
			}
			
			try {
				
				CreateStackRequest createRequest = new CreateStackRequest();
				createRequest.setStackName(stackName);
				createRequest.setTemplateURL("https://templates.example/beegfs_advanced_nosupport.template");

				Collection<Parameter> parameters = new ArrayList<Parameter>();
				parameters.add(new Parameter().withParameterKey("AvailabilityZones").withParameterValue(para.availZone));
				parameters.add(new Parameter().withParameterKey("EBSVolSize").withParameterValue(Integer.toString(sizePerEBSVol)));
				parameters.add(new Parameter().withParameterKey("FirstBoot").withParameterValue(para.firstBoot));				
				parameters.add(new Parameter().withParameterKey("InstanceType").withParameterValue(para.instanceType));			
				parameters.add(new Parameter().withParameterKey("KeyName").withParameterValue(para.keyName));				
				parameters.add(new Parameter().withParameterKey("ParallelDataPath").withParameterValue(para.parallelDataPath));
				parameters.add(new Parameter().withParameterKey("RawLocalDataPath").withParameterValue(para.rawLocalDataPath));
				parameters.add(new Parameter().withParameterKey("ProcessingNodeCount").withParameterValue(para.processingNodeCount));
				parameters.add(new Parameter().withParameterKey("StorageNodeCount").withParameterValue(Integer.toString(storageNodesM1)));
				parameters.add(new Parameter().withParameterKey("SpotPrice").withParameterValue(para.spotPrice));
				parameters.add(new Parameter().withParameterKey("SSHLocation").withParameterValue(para.sshLocation));				
				parameters.add(new Parameter().withParameterKey("Username").withParameterValue(para.username));
				parameters.add(new Parameter().withParameterKey("UserPW").withParameterValue(para.password));
				
				createRequest.setParameters(parameters);

				Collection<String> capabilities = new ArrayList<String>();
				// Acknowledges that the stack may create IAM resources; CloudFormation refuses
				// such a template without it, raising InsufficientCapabilitiesException, which is
				// handled below.
				capabilities.add("CAPABILITY_IAM");
				createRequest.setCapabilities(capabilities);

				addTextToInfo("\nCreating a stack called "
						+ createRequest.getStackName() + ".");
				try{
					// These three rejections are reported and end the handler before any polling
					// thread starts; other service errors fall through to the outer handlers.
					stackbuilder.createStack(createRequest);
				}catch(LimitExceededException | AlreadyExistsException | InsufficientCapabilitiesException e){
					System.out.println(e.getErrorMessage());
					addTextToInfo("Error:    " + e.getErrorMessage());
					return;
				}
				
				// Polls on its own thread so this handler returns right away; the final status
				// line is appended when the stack finishes.
				new Thread(new Runnable() {
						public void run() {
							try {
								addTextToInfo(waitForCompletion(stackbuilder, stackName, false));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
				}).start();

				
			} catch (AmazonServiceException ase) {
				System.out.println("Caught an AmazonServiceException, which means your request made it "
						+ "to AWS CloudFormation, but was rejected with an error response for some reason.");
				System.out.println("Error Message:    " + ase.getMessage());
				addTextToInfo("Error:    " + ase.getMessage());
				
				System.out.println("HTTP Status Code: " + ase.getStatusCode());
				System.out.println("AWS Error Code:   " + ase.getErrorCode());
				System.out.println("Error Type:       " + ase.getErrorType());
				System.out.println("Request ID:       " + ase.getRequestId());
			} catch (AmazonClientException ace) {
				System.out.println("Caught an AmazonClientException, which means the client encountered "
						+ "a serious internal problem while trying to communicate with AWS CloudFormation, such as not "
						+ "being able to access the network.");
				addTextToInfo("Error:    " + ace.getMessage());
				System.out.println("Error Message: " + ace.getMessage());
			} catch (Exception e) {
				System.out.println("Wait for completion error");
				e.printStackTrace();
			}
		}
	}
	/**
	 * Each message goes on its own line. Because the separator comes first, the first message
	 * after an empty area starts on the second line.
	 */
	void addTextToInfo(String s)
	{
		info_label.append(System.lineSeparator() + s);
	}
	
	/**
	 * Sends a delete request for stackName and starts a thread that polls until the stack is gone.
	 */
	class ButtonDeleteListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ae) {			
			
			try {
				
				try {
					readParameter();
				}
				catch (NullPointerException e) {
					// As in the info listener, stackName is already set when a later required
					// field is missing, so only an empty name cancels the deletion.
					if("".equals(stackName))
						return;
				}
					
					// Cleared before the request so it turns true only when this deletion's
					// polling ends.
					done = false;
					
					DeleteStackRequest deleteRequest = new DeleteStackRequest();
					deleteRequest.setStackName(stackName);

					
					addTextToInfo("Deleting the stack called "
							+ deleteRequest.getStackName() + ".");
					// A failure here is handled by the AmazonServiceException or
					// AmazonClientException handler below, and no polling thread is started.
					stackbuilder.deleteStack(deleteRequest);
					
					new Thread(new Runnable() {
						public void run() {
							try {
								// Runs waitForCompletion in deletion mode, where a failed describe
								// call counts as the stack being gone.
								addTextToInfo(waitForCompletion(stackbuilder, stackName, true));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
				}).start();
							
			} catch (AmazonServiceException ase) {
				System.out.println("Caught an AmazonServiceException, which means your request made it "
						+ "to AWS CloudFormation, but was rejected with an error response for some reason.");
				addTextToInfo("Error:    " + ase.getMessage());
				System.out.println("Error Message:    " + ase.getMessage());
				System.out.println("HTTP Status Code: " + ase.getStatusCode());
				System.out.println("AWS Error Code:   " + ase.getErrorCode());
				System.out.println("Error Type:       " + ase.getErrorType());
				System.out.println("Request ID:       " + ase.getRequestId());
				
			} catch (AmazonClientException ace) {
				System.out.println("Caught an AmazonClientException, which means the client encountered "
						+ "a serious internal problem while trying to communicate with AWS CloudFormation, such as not "
						+ "being able to access the network.");
				addTextToInfo("Error:    " + ace.getMessage());
				System.out.println("Error Message: " + ace.getMessage());
			} catch (Exception e) {
				System.out.println("Wait for completion error");
				e.printStackTrace();
			}
			
		}
	}	
	
    
    /**
     * Column 0 keeps 5 pixels on its right and column 1 keeps 5 pixels on its left, so a label and
     * its value sit 10 pixels apart.
     */
    private static final Insets WEST_INSETS = new Insets(5, 0, 5, 5);
    private static final Insets EAST_INSETS = new Insets(5, 5, 5, 0);
	
	
    static final boolean shouldFill = true;
    static final boolean shouldWeightX = true;
    static final boolean RIGHT_TO_LEFT = false;	
	
    /**
     * Builds the whole window content once: the region row (Step1), the parameter tabs (Step2),
     * the action buttons (Step3) and the scrolling info area, stacked top to bottom.
     */
    public JPanel createContentPane() {
    	
		Border blackline = BorderFactory.createLineBorder(Color.black);		
		TitledBorder titleBorder = BorderFactory.createTitledBorder(blackline, "Upload");
		titleBorder.setTitleJustification(TitledBorder.LEFT);
		
		JPanel panel_region = new JPanel(new GridLayout(1,2));		
		
		JPanel ptmp = new JPanel();
		ptmp.setBorder(BorderFactory.createEmptyBorder(0, 80, 0, 80));			
		// Uses the combo box created in the constructor, so region changes made here reach
		// ItemChangeListener.
		ptmp.add(createParameter(new JLabel("Select Region: "),regionsSelection ));			
		ptmp.setMaximumSize(new Dimension(640, 60));
		ptmp.setPreferredSize(new Dimension(640, 60));
		ptmp.setMinimumSize(new Dimension(640, 60));		
		panel_region.add(ptmp);		
		

		titleBorder = BorderFactory.createTitledBorder(blackline, "Step1");
		panel_region.setMaximumSize(new Dimension(640, 60));
		panel_region.setPreferredSize(new Dimension(640, 60));
		panel_region.setMinimumSize(new Dimension(640, 60));
		panel_region.setBorder(titleBorder);
		
		/****************************************************
		 * Upper Panel - Choose Parameters
		 ****************************************************/

		JPanel panel_tab = new JPanel(new FlowLayout()); 
		
		// Set up the tabbed pane.
		tabbedPane.addTab(
				"Default Parameter", 
				default_paras.createContentPane());
		// Alt+1 selects the default tab and Alt+2 the advanced tab; the tab indices 0 and 1 must
		// match the ones readParameter tests.
		tabbedPane.setMnemonicAt(0, KeyEvent.VK_1);

		// This is the second tab. It'll show the settings for advanced features.
		tabbedPane.addTab("Advanced Parameter", adv_paras.createContentPane());
		tabbedPane.setMnemonicAt(1, KeyEvent.VK_2);
		
		tabbedPane.setPreferredSize(new Dimension(600, 400));
	
		panel_tab.add(tabbedPane);
				
		titleBorder = BorderFactory.createTitledBorder(blackline, "Step2");
		panel_tab.setBorder(titleBorder);
		
		/****************************************************
		 * Middle Panel - Cluster Actions
		 ****************************************************/
		
		JPanel panel_buttons = new JPanel(new GridBagLayout());
		
		 // One constraints object is reused for the three buttons, each placed in its own column
		 // of row 0 with equal weight 0.5, so they share the width evenly.
		 GridBagConstraints buttonConstraints = new GridBagConstraints();
		 buttonConstraints.fill = GridBagConstraints.HORIZONTAL;
		 
		 buttonConstraints.weightx = 0.5;
		 buttonConstraints.gridx = 0;
		 buttonConstraints.gridy = 0;
		 panel_buttons.add(button_start, buttonConstraints);
		 
		 buttonConstraints.fill = GridBagConstraints.HORIZONTAL;
		 buttonConstraints.weightx = 0.5;
		 buttonConstraints.gridx = 1;
		 buttonConstraints.gridy = 0;
		 panel_buttons.add(button_delete, buttonConstraints);
		
		 buttonConstraints.fill = GridBagConstraints.HORIZONTAL;
		 buttonConstraints.weightx = 0.5;		 
		 buttonConstraints.gridx = 2;
		 buttonConstraints.gridy = 0;
		 panel_buttons.add(button_info, buttonConstraints);
		 
		
		panel_buttons.setMaximumSize(new Dimension(640, 60));
		panel_buttons.setPreferredSize(new Dimension(640, 60));
		panel_buttons.setMinimumSize(new Dimension(640, 60));
		
		titleBorder = BorderFactory.createTitledBorder(blackline, "Step3");
		panel_buttons.setBorder(titleBorder);
		
		/****************************************************
		 * Bottom Panel - Information
		 ****************************************************/
	
		JPanel panel_info = new JPanel();
		panel_info.setLayout(new BoxLayout(panel_info, BoxLayout.Y_AXIS));
		
		titleBorder = BorderFactory.createTitledBorder(blackline, "Info");

		// The scroll pane made in the constructor wraps info_label, so long output scrolls instead
		// of growing the panel.
		panel_info.add(jsp, BorderLayout.CENTER);
		
		
		panel_info.setPreferredSize(new Dimension(640, 200));
		panel_info.setMinimumSize(new Dimension(640, 200));

		panel_info.setBorder(titleBorder);
		
		/****************************************************
		 * Arrange Panel
		 ****************************************************/
	
		JPanel center_panel = new JPanel();
		// Stacks the tabs and buttons vertically with a 5-pixel rigid gap between them, at a fixed
		// size of 640 by 500.
		center_panel.setLayout(new BoxLayout(center_panel, BoxLayout.PAGE_AXIS));
		
		center_panel.add(panel_tab);
		center_panel.add(Box.createRigidArea(new Dimension(0,5)));
		center_panel.add(panel_buttons);
		
		center_panel.setMaximumSize(new Dimension(640, 500));
		center_panel.setPreferredSize(new Dimension(640, 500));
		center_panel.setMinimumSize(new Dimension(640, 500));
	
		
		JPanel borderPanel = new JPanel();
		// The final order from top to bottom is region row, tabs and buttons, then info area.
		borderPanel.setLayout(new BoxLayout(borderPanel, BoxLayout.PAGE_AXIS));
		
		borderPanel.add(panel_region);		
		borderPanel.add(center_panel);
		borderPanel.add(panel_info);
		
		return borderPanel;
	}
}
