package norbelio.messaging;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XNodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.TtConfig;

/**
 * Send a file to a bluetooth recipient.
 * 
 * Recipients are defined in the bluetooth.conf file, which
 * associates each recipient name with a command used to send to it.
 * The name of the message file is appended to that command.
 *
 */
public class Bluetooth implements Runnable {
    
    static Logger logger = LoggerFactory.getLogger(Bluetooth.class);
    
    private String command = null;
    private String msgFile = null;

    private final static String CONFIG_DIRECTORY = "conf";
    private final static String CONFIG_FILENAME = "bluetooth.conf";
    private final static String MESSAGE_DIRECTORY = "bluetooth";
    
    /**
     * Send a bluetooth message.
     * 
     * @param recipient Message to be sent to this recipient.
     * @param message Content of the message file.
     * @param fileSuffix Suffix for the file sent by bluetooth.
     * @throws EvnoriaException
     */
    public void sendMessage(String recipient, String message, String fileSuffix) throws EvnoriaException {

        // Open the bluetooth config file.
        String configFile = TtConfig.cfgFilename(CONFIG_DIRECTORY, CONFIG_FILENAME);
        String dirname = TtConfig.cfgLocalDirectory(MESSAGE_DIRECTORY);
        String sep = System.getProperty("file.separator");
        // With recipient "phone1" and suffix ".txt" this gives
        // "<dirname>/1700000000000_phone1.txt". The millisecond timestamp keeps repeated sends to
        // one recipient apart.
        String msgFile = dirname + sep + System.currentTimeMillis() + "_" + recipient + fileSuffix;
        String command;
        try {
            FileInputStream is = new FileInputStream(configFile);
            XData config = new XData(is);
            is.close();
            config.getDocument();   // Parse the document
            
            // Look for this name and extract the command to handle it.
            XNodes nodes = config.getNodes("/*/recipient");
            // Stays null for an unknown recipient, which is rejected below.
            command = null;
            while (nodes.next()) {
                String name = nodes.getText("name");
                // The first entry whose name matches exactly, including case, is used.
                if (name.equals(recipient)) {
                    command = nodes.getText("command");
                    break;
                }
            }
            if (command == null) {
                throw new EvnoriaException("Bluetooth message cannot be sent to unknown recipient '" + recipient + "'");
            }
            
        } catch (IOException e) {
            throw new EvnoriaException("Error loading bluetooth configuration (" + configFile + "):" + e);
        }
        
        // The message file must lie within the message directory
        try {
            // The recipient and suffix come from the caller and end up in the file name, so "../"
            // could point outside the directory. This check runs before anything is written.
            String dirPath = new File(dirname).getCanonicalPath();
            String filePath = new File(msgFile).getCanonicalPath();
            // The trailing separator also rejects sibling directories that share the prefix, such
            // as "bluetooth2".
            if (!filePath.startsWith(dirPath + File.separator)) {
                throw new EvnoriaException("Invalid bluetooth message file name '" + msgFile + "'");
            }
        } catch (IOException e) {
            throw new EvnoriaException("Error checking message file name (" + msgFile + "): " + e);
        }
        
        // Create the message file that we will send
        try {
            FileOutputStream os = new FileOutputStream(msgFile);
            PrintWriter out = new PrintWriter(os);
            out.print(message);
            // Closing flushes the writer, so the file is complete before the command can read it.
            out.close();
        } catch (FileNotFoundException e) {
            throw new EvnoriaException("Error creating message file: " + e);
        }
        
        logger.debug("command=" + command + " " + msgFile);
        
        // Run the command in the background
        Bluetooth task = new Bluetooth();
        task.command = command;
        task.msgFile = msgFile;
        Thread thread = new Thread(task);
        // The call returns at once. Command failures are only logged by run() and never reach the
        // caller.
        thread.start();
   }

    /**
     * Run the command, copying its output to standard output.
     */
    @Override
    public void run() {
        try {
            Runtime rt = Runtime.getRuntime();
            // The command is split on whitespace into separate arguments; the file path is
            // added whole as the last argument.
            String[] words = command.trim().split("\\s+");
            String[] args = Arrays.copyOf(words, words.length + 1);
            args[words.length] = msgFile;
            Process process = rt.exec(args);
            final InputStream stream = process.getInputStream();
            byte arr[] = new byte[1024];
            while (true) {
                // read returns -1 once the process closes its output, which ends the loop. Only
                // standard output is copied.
                int len = stream.read(arr);
                if (len <= 0) {
                    break;
                }
                System.out.write(arr, 0, len);
            }
            
            int exitStatus = process.waitFor();
            logger.debug("Exited with status " + exitStatus);
            // A failing status is logged only; no exception is raised.
            if (exitStatus != 0) {
                logger.error("Could not send bluetooth message (error status " + exitStatus + ")");
            }
            
        } catch (IOException e) {
            logger.error("Could not send bluetooth message: " + e, e);
        } catch (InterruptedException e) {
            logger.error("Could not send bluetooth message: " + e, e);
        }
    }
}
