package norbelio.transform;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XDataNotFoundException;
import com.evnoria.data.XNodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import norbelio.repository.RepositoryException;

/**
 * One version of a batch, such as "1" or the retry "1.1", with its files in the batch directory.
 */
public class TransformBatchRun implements Comparable<TransformBatchRun> {
	public static final String DESCRIPTION_READY_TO_RUN = "Ready to Run";
	public static final String DESCRIPTION_WAITING_FOR_FILES = "Waiting for Files";
	public static final String DESCRIPTION_COMPLETE = "Complete";
	public static final String DESCRIPTION_PARTIAL = "Partially completed";
	public static final String DESCRIPTION_FAILED = "Failed";
	public static final String DESCRIPTION_RETRY = "Retry";
	
	private String batchName;
	private String version;
	private String startStep = "";
	private String endStep = "";
	
	public TransformBatchRun(String batchName, String version) {
		this.batchName = batchName;
		this.version = version;
	}

	/**
	 * Start and end steps are compared as strings, so "step10" sorts before "step2". An empty
	 * field means no step has been seen yet.
	 */
	public void foundStep(String step) {
		if (startStep.equals("") || startStep.compareTo(step) > 0) {
			this.startStep = step;
		}
		if (endStep.equals("") || endStep.compareTo(step) < 0) {
			this.endStep = step;
		}
	}
	
	public String getBatchName() {
		return batchName;
	}

	public String getVersion() {
		return version;
	}

	public String getStartStep() {
		return startStep;
	}

	public String getEndStep() {
		return endStep;
	}
	
	private String statusFilename(String status) throws RepositoryException {
		return "" + TransformBatch.batchDir(batchName) + "/" + version + "-" + TransformBatch.STATUS_PREFIX + status;
	}
	
	/**
	 * Returns the suffix of the first file matching "<version>-status-", or null when there is
	 * none. setStatus keeps at most one such file.
	 */
	public String findStatus() throws RepositoryException {
		String prefix = "" + version + "-" + TransformBatch.STATUS_PREFIX;	// will be something like "1-status-"
		File dir = new File(TransformBatch.batchDir(batchName));
		String[] files = dir.list();
		if (files == null) {
			return null;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].startsWith(prefix)) {
				return files[i].substring(prefix.length());
			}
		}
		return null;
	}
	
	/**
	 * Changes the status by replacing the marker file: the old file is deleted, then an empty one
	 * is created. Setting the current status again does nothing.
	 */
	public void setStatus(String status) throws RepositoryException, IOException {
		String currentStatus = findStatus();
		if (currentStatus != null  &&  currentStatus.equals(status)) {
			return;
		}
		if (currentStatus != null) {
			// Get rid of old status file
			File oldFile = new File(statusFilename(currentStatus)); 
			oldFile.delete();
		}
		
		// Create the status file
		File newFile = new File(statusFilename(status)); 
		newFile.createNewFile();
	}
	
	/**
	 * No status file, "new" and "retry" all count as not yet run.
	 */
	public boolean hasRun() throws RepositoryException {
		String batchStatus = findStatus();
		if (batchStatus != null
				&&  !batchStatus.equals("new")
				&&  !batchStatus.equals("retry")) {
			return true;
		}
		return false;
	}
	
	public String statusDescription()
	throws EvnoriaException {
		String batchStatus = findStatus();
		String desc = "";
		// A missing status is treated as "new". Readiness is then decided by the files on disk.
		if (batchStatus == null  ||  batchStatus.equals("new")) {
			if ( readyToRun() ) {
				desc = TransformBatchRun.DESCRIPTION_READY_TO_RUN;
			} else {
				desc = TransformBatchRun.DESCRIPTION_WAITING_FOR_FILES;				
			}
		} else if (batchStatus.equals("done")) {
			desc = TransformBatchRun.DESCRIPTION_COMPLETE;
		} else if (batchStatus.equals("partial")) {
			desc = DESCRIPTION_PARTIAL;
		} else if (batchStatus.equals("retry")) {
			desc = DESCRIPTION_RETRY;
		} else if (batchStatus.equals("failed")) {
			desc = TransformBatchRun.DESCRIPTION_FAILED;
		} else {
			// An unrecognised status is shown as the raw suffix.
			desc = batchStatus;
		}
		return desc;
	}
	
	/**
	 * Check if this run is ready to run.
	 * 
	 * The 1st time through (i.e. for version "1") this means that the input files are
	 * all present. If any of them are missing then the run is not ready to run.
	 * 
	 * For a second or subsequent run (e.g. version "1.1", "1.2") this means that the data
	 * files required to run from the break point are present. If any are missing then not
	 * ready to run.
	 * 
	 * @return
	 * @throws RepositoryException
	 * @throws XDataNotFoundException
	 * @throws XDataException
	 */
	public boolean readyToRun()
	throws RepositoryException, XDataNotFoundException, XDataException {
		
		// Get the name of the file with the rules definition.
		String path = TransformBatch.definitionFile(batchName);
		File defFile = new File(path);
		if (!defFile.exists()) {
			return false;
		}
		
		// Parse the rules file.
		XData def = XData.loadXDataFromFile(path, false, true);
		
		// Versions without a dot are first runs. A dotted version is a restart only if a restart
		// spreadsheet exists for it.
		int restartStep = findRestartStep();
		if (restartStep < 0) {
			XNodes list;
			// A new run - make sure all the inputs are present.
			list = def.getNodes("/*/input");
			int numInputs = list.getNumNodes();
			// Inputs are numbered from 1 in document order, matching inputFilename.
			for (int fileNo = 1; fileNo <= numInputs; fileNo++) {
				// Find the input's file
				String filename = inputFilename(fileNo);
				File file = new File(filename);
				if (!file.exists()) {
					return false;
				}
			}
		} else {
			// A restart. Make sure all the required files are present.
			XNodes steps = def.getNodes("/*/step");
			// Moves the cursor onto the restart step. Steps are numbered from 1, so step 3 takes
			// three next() calls.
			for (int i = 1; i <= restartStep; i++) {
				steps.next();
			}
			XNodes list = steps.getNodes("./input");
			int numInputs = list.getNumNodes();
			for (int fileNo = 1; fileNo <= numInputs; fileNo++) {
				// Each input of the restart step needs a "<version>-step<n>-restart<k>.*.xls"
				// file.
				String filename = findStepDataFile(restartStep, "restart", fileNo);
				if (filename == null) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * If this is a restart run, find the step from which we are restarting running.
	 * 
	 * @return -1 if this is not a restart run or no restart file was found
	 * @throws RepositoryException
	 */
	public int findRestartStep()
	throws RepositoryException {
		
		// Return -1 if this is not a restart run
		if (version.indexOf(".") < 0) {
			return -1;
		}
		
		// Using the files in the transform-run directory, find the step
		// were we are to restart processing.
		String prefix = version + "-" + TransformBatch.STEP_PREFIX;
		String restartPattern = "-restart";
		File dir = new File( TransformBatch.batchDir(batchName) );
		String[] files = dir.list();
		if (files == null) {
			return -1;
		}
		for (int i = 0; i < files.length; i++) {
			String filename = files[i];
			// The parsed name is "<version>-step<n>-restart<k>.xls". The step number is the text
			// between "step" and "-restart".
			if (filename.startsWith(prefix)) {
				String str = filename.substring(prefix.length());
				// Get the step number and the input number
				int pos = str.indexOf(restartPattern);
				if (pos < 0) {
					continue;
				}
				String stepNoStr = str.substring(0, pos);
				if (!str.endsWith(".xls")) {
					continue;
				}
				try {
					int stepNo = Integer.parseInt(stepNoStr);
					// Looks like the 1st restart file
					return stepNo;
				} catch (NumberFormatException e) {}
			}
		}
		return -1;
	}
	
	public String inputFilename(int fileNo)
	throws RepositoryException {
		String filename = "" + TransformBatch.batchDir(batchName) + "/" + version
			+ "-input" + fileNo + ".xls";
		return filename;
	}
	
	public String outputFilename(int fileNo)
	throws RepositoryException {
		String filename = "" + TransformBatch.batchDir(batchName) + "/" + version
			+ "-output" + fileNo + ".xls";
		return filename;
	}
	
	/**
	 * Builds the exact name, such as "1-step2-output1.xls". findStepDataFile instead matches any
	 * name starting with the same prefix plus ".".
	 */
	public String stepDataFile(int stepNo, String fileType, int fileNo)
	throws RepositoryException {
		String filename = "" + TransformBatch.batchDir(batchName) + "/" + version
			+ "-" + TransformBatch.STEP_PREFIX + stepNo + "-" + fileType + fileNo + ".xls";
		return filename;
	}
	
	public String findStepDataFile(int stepNo, String fileType, int fileNo)
	throws RepositoryException {
		String prefix = "" + version
			+ "-" + TransformBatch.STEP_PREFIX + stepNo + "-" + fileType + fileNo + ".";	// something like "1-step1-restart2."
		File dir = new File( TransformBatch.batchDir(batchName) );
		String[] files = dir.list();
		if (files == null) {
			return null;
		}
		for (int i = 0; i < files.length; i++) {
			String filename = files[i];
			if (files[i].startsWith(prefix)) {
				if (filename.endsWith(".xls")) {
					// Separators are mixed: this uses File.separator while the other builders use
					// "/".
					return TransformBatch.batchDir(batchName) + File.separator + filename;
				}
			}
		}
		return null;
	}
	
	private String stepStatusFilename(int stepNo, String status)
	throws RepositoryException {
		String filename = "" + TransformBatch.batchDir(batchName) + "/" + version
			+ "-" + TransformBatch.STEP_PREFIX + stepNo + "-" + TransformBatch.STATUS_PREFIX + status;
		return filename;
	}
	
	/**
	 * Has the same one-file-per-step convention as findStatus.
	 */
	public String findStepStatus(int stepNo) throws RepositoryException {
		String prefix = "" + version + "-" + TransformBatch.STEP_PREFIX
			+ stepNo + "-" + TransformBatch.STATUS_PREFIX;	// will be something like "1-step1-status-"
		File dir = new File(TransformBatch.batchDir(batchName));
		String[] files = dir.list();
		if (files == null) {
			return null;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].startsWith(prefix)) {
				return files[i].substring(prefix.length());
			}
		}
		return null;
	}
	
	public void setStepStatus(int stepNo, String status) throws RepositoryException, IOException {
		String currentStatus = findStepStatus(stepNo);
		if (currentStatus != null  &&  currentStatus.equals(status)) {
			return;
		}
		if (currentStatus != null) {
			// Get rid of old status file
			File oldFile = new File(stepStatusFilename(stepNo, currentStatus)); 
			oldFile.delete();
		}
		
		// Create the status file
		File newFile = new File(stepStatusFilename(stepNo, status)); 
		newFile.createNewFile();
	}
	
	/**
	 * Find the file to use for an input, given the input name.
	 * 
	 * @param def
	 * @param currentStep
	 * @param inputStr
	 * @return null if the file cannot be found
	 * @throws EvnoriaException
	 */
	private String findFileToUseForInput(XData def, int currentStep, String inputStr) throws EvnoriaException {
		// Allow "stepNo.outputNo", "stepName.outputNo", "stepNo.outputName", "stepName.outputName"
		String stepName = null;
		String fileName = null;
		int pos = inputStr.indexOf(".");
		if (pos < 0) {
			// Assume this is step "current - 1"
			fileName = inputStr;
		} else {
			stepName = inputStr.substring(0, pos);
			fileName = inputStr.substring(pos + 1);
		}
		
		// Find the step number
		int stepNo = currentStep - 1;
		if (stepName == null) {
			// The file is from the previous step, so we have already defaulted the stepNo to currentStep - 1.
		} else {
			// Find the file from one of the inputs
			if (stepName.equals("input")) {
				XNodes inputs = def.getNodes("/*/input");
				int numInputs = inputs.getNumNodes();
				
				// Is this the file number?
				int inputNo = -1;
				try { inputNo = Integer.parseInt(fileName); } catch (NumberFormatException e) {}
				// A numeric name must lie between 1 and the number of inputs. Anything non-numeric
				// is looked up by name.
				if (inputNo >= 0) {
					if (inputNo <= 0  ||  inputNo > numInputs) {
						return null;		// invalid input number
					}
					return inputFilename(inputNo);
					
				} else {
					// Find by name
					inputNo = 1;
					while (inputs.next()) {
						String name = inputs.getText("name");
						// A nameless input is matched on its text content.
						if (name.equals("")) {
							name = inputs.getText(".");
						}
						if (name.equals(fileName)) {
							return inputFilename(inputNo);
						}
						inputNo++;
					}
					return null;
				}
			} else {
				// Is the stepName the same as the stepNo?
				try {
					stepNo = Integer.parseInt(stepName);
				} catch (NumberFormatException e) {
					// Assume it is the step name
					stepNo = 0;
				}
			}
		}
		// Then find the file from one of the outputs. If stepNo is zero,
		// but stepName is defined, look up the step by name.
		XNodes steps = def.getNodes("/*/step");
		int numSteps = steps.getNumNodes();
		// A step part that is not a number sets stepNo to 0. When a step name was
		// given, the step is then found by name, counting from 1.
		if (stepNo <= 0) {
			if (stepName == null) {
				return null;
			} else {
				// Find the step by step name
				stepNo = 1;
				while(true) {
					if (!steps.next()) {
						return null;
					}
					String name = steps.getText("name");
					if (name.equals(stepName)) {
						break;
					}
					stepNo++;
				}
			}
		} else {
			// Make sure the step number is valid
			if (stepNo < 0  ||  stepNo > numSteps) {
				return null;
			}
			
			// Moves the cursor onto the step, which is numbered from 1.
			for (int i = 1; i <= stepNo; i++) {
				steps.next();
			}
		}
		XNodes outputs = steps.getNodes("./output");
		int numOutputs = outputs.getNumNodes();
		
		// Is this the file number?
		int outputNo = -1;
		try { outputNo = Integer.parseInt(fileName); } catch (NumberFormatException e) {}
		// 0 and numbers past the last output return null. Non-numeric names are matched against
		// the output names.
		if (outputNo >= 0) {
			if (outputNo > 0  &&  outputNo <= numOutputs) {
				return findStepDataFile(stepNo, "output", outputNo);
			}
			
		} else {
			// Find by name
			outputNo = 1;
			while (outputs.next()) {
				String name = outputs.getText("name");
				if (name.equals("")) {
					name = outputs.getText(".");
				}
				if (name.equals(fileName)) {
					return findStepDataFile(stepNo, "output", outputNo);
				}
				outputNo++;
			}
		}
		return null;
	}
	
	/**
	 * Run the transform batch. The transform is conducted as a set of steps.
	 * If the batch has been run before (i.e. is a 'retry') then only those steps
	 * that have no status, or a 'retry' status, are run.
	 * 
	 * @throws IOException
	 * @throws TransformException
	 * @throws EvnoriaException
	 */
	public void run()
	throws IOException, TransformException, EvnoriaException {
		// Retry versions are this version plus ".1", ".2" and so on, one for each step that ends
		// partial or failed in this run.
		int retryNo = 1;		// sequence number if the batch fails/partial, and needs to be retried
		
        // Get the name of the file with the rules definition.
        String definitionFilename = TransformBatch.definitionFile(batchName);
        File file = new File(definitionFilename);
        if (!file.exists()) {
        	System.err.println("Unknown file: " + definitionFilename);
        	// A missing rules file ends the whole JVM rather than throwing.
        	System.exit(1);
        }
        
        // Parse the rules file.
        XData def = XData.loadXDataFromFile(definitionFilename, false, true);
        
        // Create the directory that will hold the data if required.
        File dir = new File(TransformBatch.batchDir(batchName));
        if (!dir.exists()) {
        	dir.mkdir();
        }
        
		// Process each transform step in turn. The output from one step becomes the
		// input (as defined in <input>) for the next one.
        boolean wasPartial = false;				// true if any of the steps ended up partial
        boolean wasFailed = false;				// true if any of the steps ended up failed
        String finalStatus = "done";	// the status of the last step
        XNodes stepList = def.getNodes("/*/step");
        int stepNo = 1;
        while (stepList.next()) {
            
            String stepName = stepList.getText("name");
            String stepStatus = findStepStatus(stepNo);
            // Steps that already have a status other than "retry" are skipped. This is how a rerun
            // resumes.
            if (stepStatus == null || stepStatus.equals("retry")) {
            	
            	// Read the inputs required by this step.
            	XNodes inputList = stepList.getNodes("./input");
            	int numInputs = inputList.getNumNodes();
            	TransformData inputs[] = new TransformData[numInputs];
            	int inputCnt = 0;
            	while(inputList.next()) {
            		String str = inputList.getText(".");
            		String inputFilename = findFileToUseForInput(def, stepNo, str);
            		if (inputFilename == null) {
            			// An input that cannot be resolved aborts the run before the plug-in runs
            			// and before any status is written.
            			throw new TransformException("Step " + stepNo + ": invalid input (" + str + ")");
            		}
            		inputs[inputCnt] = Spreadsheet.readSpreadsheet(inputList, inputFilename);
            		inputCnt++;
            	}
            	
            	// Create an instance of the transform plug-in class.
            	TransformPlugin t;
                String type = stepList.getText("type");
                if (type.equals("copy")) {
                	 t = new TransformPlugin_copy();
                } else if (type.equals("transform")) {
                	t = new TransformPlugin_transform();
                } else if (type.equals("literal")) {
                	t = new TransformPlugin_literal();
                } else if (type.equals("sort")) {
                	t = new TransformPlugin_sort();
                } else if (type.equals("join")) {
                	t = new TransformPlugin_join();
                } else if (type.equals("dbSelect")) {
                	t = new TransformPlugin_dbSelect();
                } else if (type.equals("itasmSelect")) {
                	t = new TransformPlugin_itasmSelect();
                } else if (type.equals("checkColumns")) {
                	t = new TransformPlugin_checkColumns();
				} else if (type.equals("assetLoad")) {
                	t = new TransformPlugin_assetLoad();
				} else if (type.equals("employeeUpdate")) {
                	t = new TransformPlugin_employeeUpdate();
                	
				} else if (type.equals("employeeUpdate")) {
                	t = new TransformPlugin_employeeUpdate();
				} else if (type.equals("ldif")) {
                	t = new TransformPlugin_ldif();
					
                } else {
                    // Any other type is taken as a fully qualified TransformPlugin class name.
                    t = findTransformClass(type);
                }
                
                // Do the transform and return the result. The transform plug-in puts
                // the transform data into the 'outputs' part of the params structure.
                TransformParams files = new TransformParams();
                files.inputs = inputs;
                // Plug-ins get ten output and ten retry slots. Output k is written as
                // "output<k+1>".
                files.outputs = new TransformData[10];
                files.retryInputs = new TransformData[10];
                String status = t.transform(stepList, files);
                
                // Write the output to the file system.
                XNodes outputList = stepList.getNodes("./output");
                for (int outputCnt = 0; outputCnt < files.outputs.length; outputCnt++) {
                	if (files.outputs[outputCnt] != null) {
                		// Output descriptions are assigned in order to the non-null outputs, not
                		// by slot index.
                		if (outputList.next()) {
                			String description = outputList.getText(".");
                			files.outputs[outputCnt].setDescription(description);
                		}
                		String outputFilename = stepDataFile(stepNo, "output", outputCnt + 1);
                		Spreadsheet.writeSpreadsheet(null, files.outputs[outputCnt], outputFilename);
                	}
                }
                
                // Mark the status of this particular step.
                setStepStatus(stepNo, status);
                
                // If we've not done the complete batch, save the partially
                // updated record, for turning around.
                if (status.equals("partial")  ||  status.equals("failed")) {
					
                    String retryPrefix = version + "." + retryNo++;						// version is something like "1", retry is something like "1.1"
                    TransformBatchRun newRun = new TransformBatchRun(batchName, retryPrefix);
	    			// Retry inputs are written only up to the first null slot, into the new retry
	    			// version's step files.
	    			for (int fileCnt = 0; fileCnt < files.retryInputs.length; fileCnt++) {
	    				if (files.retryInputs[fileCnt] == null) break;
	    				if (files.retryInputs[fileCnt] == null) break;
	                	String filename = newRun.stepDataFile(stepNo, "input", fileCnt + 1);		// should be something like "1.1-step1-input1.xls"
	                	Spreadsheet.writeSpreadsheet(null, files.retryInputs[fileCnt], filename);
	    			}
                }
				
				// Save details on the most recent step's status, for the end of the batch.
				finalStatus = status;
                if (status.equals("partial")) {
                	wasPartial = true;
                	
                } else if (status.equals("failed")) {
                	wasFailed = true;
                } else if (status.equals("retry")) {
                	// A "retry" status stops the run. Later steps stay unstatused for the next
                	// attempt.
                	break;		// no more steps after this one
                }
            } else {
            	// This step has already been run.
            	if (stepStatus.equals("partial")) {
            		wasPartial = true;
            	} else if (stepStatus.equals("failed")) {
            		wasFailed = true;
            	}
            	System.out.println("Skipping step " + stepNo + "(" + stepName + ")");
            }
            
            stepNo++;
        }
        
        // Copy the final outputs to where the user wants them.
        XNodes outputList = def.getNodes("/*/output");
        int outputCnt = 1;
        while (outputList.next()) {				// loop for each output element
        	String str = outputList.getText("source");
        	// Sources for the final outputs are resolved as if from outside any step, so they need
        	// an explicit "step.file" form. Unresolved sources are skipped, but the output number
        	// still advances.
        	String inputFilename = findFileToUseForInput(def, -1, str);
        	if (inputFilename != null) {
        		String outputFilename = outputFilename(outputCnt);
        		// Copy input file to output file
        		copyFile(inputFilename, outputFilename);
        	}
        	outputCnt++;
        }
        
        // Store the status for the batch as a whole. This status is deduced from the
        // statuses of individual steps above.
		// A step left to retry keeps the batch open; on the rerun, a failed step still fails it.
		if (finalStatus.equals("retry")) {
			setStatus(finalStatus);
		} else if (wasFailed) {
			setStatus("failed");
		} else if (wasPartial) {
			setStatus("partial");
		} else {
			setStatus("done");
		}
	}
	
	
	private void copyFile(String from, String to) throws TransformException {
		FileInputStream is = null;
		FileOutputStream os = null;
		try {
			is = new FileInputStream(from);
			os = new FileOutputStream(to);
			byte buf[] = new byte[4096];
			while(true) {
				int len = is.read(buf);
				// A zero-length read is also treated as the end, along with -1.
				if (len <= 0) {
					break;
				}
				os.write(buf, 0, len);
			}
			is.close();
			os.close();
		
		} catch (IOException e) {
			try { if (is != null) is.close(); } catch (IOException e1) {}
			try { if (os != null) os.close(); } catch (IOException e1) {}
			// After a failure the partly written target is removed.
			new File(to).delete();
			throw new TransformException("Could not copy to file " + to);
		}
	}

	
	
	/**
	 * Find an instance of a transform class.
	 */
	private TransformPlugin findTransformClass(String className) throws TransformException {
		try {
			Class<?> pluginClass = Class.forName(className);
			// Needs a public no-argument constructor. Other failures inside the constructor are
			// not caught here.
			Object plugin = pluginClass.newInstance();
			if (!(plugin instanceof TransformPlugin)) {
				throw new TransformException("'" + className + "' is not of type " + TransformPlugin.class.getName());
			}
			return (TransformPlugin) plugin;

		} catch (NoClassDefFoundError e) {
			throw new TransformException("Class no longer exists: " + className);

		} catch (ClassNotFoundException e) {
			throw new TransformException("Unknown class: " + className);

		} catch (InstantiationException e) {
			throw new TransformException("Interface or abstract class: " + className);

		} catch (IllegalAccessException e) {
			throw new TransformException("Class is not public or does not have null constructor: " + className);
		}
	}

	
	/**
	 * Compare two TransformBatchRun instances, for sorting
	 */
	@Override
	public int compareTo(TransformBatchRun other) {
        // Compare batch names
        int rv = batchName.compareTo(other.batchName);
        if (rv != 0) { return rv; }
        
        // Compare versions
        String version1 = version;
        String version2 = other.version;
        // Compares dot-separated parts numerically. Higher numbers sort first, so "2" comes before
        // "1", and "1.2" before "1.1". Non-numeric parts count as 0.
        while (true) {
        	if (version1.equals("")) {
        		if (version2.equals("")) {
        			return 0;
        		} else {
        			// When all shared parts are equal, the shorter version sorts after the longer,
        			// so "1.1" comes before "1".
        			return 1;
        		}
        	}
        	if (version2.equals("")) {
        		return -1;
        	}
        	int pos1 = version1.indexOf(".");
        	String val1 = (pos1 > 0)? version1.substring(0, pos1) : version1;
        	version1 = (pos1 > 0)? version1.substring(pos1 + 1) : "";
        	
        	int pos2 = version2.indexOf(".");
        	String val2 = (pos2 > 0)? version2.substring(0, pos2) : version2;
        	version2 = (pos2 > 0)? version2.substring(pos2 + 1) : "";
        	
        	
        	int num1 = 0;
        	try { num1 = Integer.parseInt(val1); } catch (NumberFormatException e) {}
        	int num2 = 0;
        	try { num2 = Integer.parseInt(val2); } catch (NumberFormatException e) {}
        	rv = num2 - num1;
        	if (rv != 0) {
        		return rv;
        	}
        }
	}
    
}
