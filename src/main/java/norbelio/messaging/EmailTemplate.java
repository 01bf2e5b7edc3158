package norbelio.messaging;

import com.evnoria.EvnoriaException;
import com.evnoria.data.XData;
import com.evnoria.data.XDataException;
import com.evnoria.data.XNodes;
import com.evnoria.misc.AltLang;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.TtConfig;

/**
 * This class uses the setting specified in an email definition file.
 *
 */
public class EmailTemplate {
    
    static Logger logger = LoggerFactory.getLogger(EmailTemplate.class);

    private static final boolean USE_UNICODE = true;
    
    private static final String EMAIL_TEMPLATE_DIR = "email-templates";
    private ArrayList<Object> toAddress = new ArrayList<Object>();
    private ArrayList<Object> ccAddress = new ArrayList<Object>();
    private ArrayList<Object> bccAddress = new ArrayList<Object>();
    private String fromAddress;
    private String subject;
    private String body;
    private String htmFile;
    private XData template;
    
    /**
     *  Fill the template with the given details
     * @param templateName the file which has the email details (XML format)
     * @param htmlFile the file containing the html body, if any
     * @param lang the language used to select the template text.
     */
    public EmailTemplate(String templateName, String htmlFile, AltLang lang) throws EvnoriaException, IOException {
		// Set before the steps below, because setEmailTemplateParams reads it. The other
		// constructor leaves it null.
		htmFile = htmlFile ;
		setTemplate(templateName);
		setEmailTemplateParams(lang);
    }
    
    /**
     * Fill the template with the given details
     * @param templateName
     * @param lang
     */
    public EmailTemplate(String templateName, AltLang lang) throws EvnoriaException, IOException {
		setTemplate(templateName);
		setEmailTemplateParams(lang);
    }
    
	private void setTemplate(String templateName) throws EvnoriaException, IOException {
		//Open the file
		String path = TtConfig.cfgFilename(EMAIL_TEMPLATE_DIR, templateName);
		// A missing template throws FileNotFoundException here, before the try. The stream is
		// closed in finally even if parsing fails.
		FileInputStream is = new FileInputStream(path);
		try {
			//Parse into an XData
			XData def = new XData(is);
			// Assigned only after a successful parse.
			template = def;
		} catch (XDataException e) {
			throw new EvnoriaException("Cannot parse email definition '" + path + "': " + e); 
		} finally {
			is.close();
		}
	
		// Force parsing of the document contents
		template.getDocument();
	}
	
	private void setEmailTemplateParams(AltLang lang) throws EvnoriaException, IOException {
		String contentType = template.getText(lang, "/*/contentType");
		// Only the exact value "html" selects a file body. Any other value uses the body text
		// itself.
		if (contentType.equals("html")) {
			
			// Read the file containing the html
			String htmlName = "";
			// An explicit html file takes precedence. Otherwise the template's body element names
			// the file.
			if (htmFile != null && !htmFile.equals("")) {
				htmlName = getHtmFile();
			} else {
				htmlName = template.getText(lang,"/*/body");
			}
			String htmlpath = TtConfig.cfgFilename(EMAIL_TEMPLATE_DIR, htmlName);
			// If the config lookup yields no path, the html file name is used as given, as long as
			// that file exists.
			if (htmlpath == null || htmlpath.equals("")) {
				File htmFile1 = new File(htmFile); 
				if (htmFile1.exists()) {
					htmlpath = htmFile ;
				}
			}
			FileInputStream isHtml = new FileInputStream(htmlpath);
			// Read as UTF-8 whatever the platform default encoding is.
			InputStreamReader inHtml = new InputStreamReader(isHtml, "UTF-8");
			body = getContents(inHtml);
			inHtml.close();
			isHtml.close();			
		}
		else {  
			body = template.getText(lang, "/*/body");
		}
		subject = template.getText(lang, "/*/subject");
		// Unlike subject and body, the sender does not depend on the language.
		fromAddress = template.getText("/*/from");
		XNodes toAdds = template.getNodes("/*/to");
		toAdds.first();
		while(toAdds.next()) {
			// Blank entries are skipped. An invalid address makes the constructor fail with
			// EvnoriaException.
			if (!toAdds.getText().equals("")) {
				toAddress.add(toInternetAddress(toAdds.getText()));
			}
		}
		XNodes ccAdds = template.getNodes("/*/cc");
		ccAdds.first();
		while(ccAdds.next()) {
			if (!ccAdds.getText().equals("")) {
				ccAddress.add(toInternetAddress(ccAdds.getText()));
			}
		}
		XNodes bccAdds = template.getNodes("/*/bcc");
		bccAdds.first();
		while(bccAdds.next()) {
			if (!bccAdds.getText().equals("")) {
				bccAddress.add(toInternetAddress(bccAdds.getText()));
			}
		}
	}
	
	// The address lists are returned as InternetAddress arrays, so entries must be stored as InternetAddress.
	private static InternetAddress toInternetAddress(String address) throws EvnoriaException {
		try {
			return new InternetAddress(address);
		} catch (AddressException e) {
			throw new EvnoriaException("Invalid address '" + address + "' in email definition: " + e);
		}
	}
	
	public void setToAddress(String toAddress)throws Exception {
		// Appends to the addresses from the template. An empty string is ignored and an invalid
		// address throws AddressException.
		if (!toAddress.equals("")) {
			this.toAddress.add(new InternetAddress(toAddress)) ;
		}
	}
	
	public InternetAddress[] getToAddresses() {
		int size = toAddress.size();
		InternetAddress[] address = new InternetAddress[size];
		// An empty list gives a zero-length array, never null.
		address = toAddress.toArray(new InternetAddress[0]);
		return address;
	}
	
	public void setCcAddress(String ccAddress)throws Exception {
		if (!ccAddress.equals("")) {
			this.ccAddress.add(new InternetAddress(ccAddress));
		}
	}
	
	public InternetAddress[] getCcAddresses() {
		int size = ccAddress.size();
		InternetAddress[] address = new InternetAddress[size];
		address = ccAddress.toArray(new InternetAddress[0]);
		return address;
	}
	
	public void setBccAddress(String bccAddress)throws Exception {
		if (!bccAddress.equals("")) {
			this.bccAddress.add(new InternetAddress(bccAddress)) ;
		}
	}
	
	public InternetAddress[] getBccAddresses() {
		int size = bccAddress.size();
		InternetAddress[] address = new InternetAddress[size];
		address = bccAddress.toArray(new InternetAddress[0]);
		return address;
	}
	
	public String getFromAddress() {
		return this.fromAddress;
	}
	
	/**
	 * Sets the values in the message bodies template
	 * @param params - String of values to be substituted for {0}, {1}, ... in the email body field
	 */
	public void setMessageParameters(String[] params) {
		// E.g. "Hello {0}, order {1}" with {"guest", "42"} becomes "Hello guest, order 42". Single
		// quotes are MessageFormat escapes. The result replaces the body, so a later call formats
		// the already substituted text.
		body = MessageFormat.format(body, (Object[]) params);
	}
	
	public String getMessageBody() {
		return this.body;
	}
	
	/**
	 * This sets the substitution params required for the subject line
	 * @param params - substitution values for the {0}, {1}, ... in the subject line of the email.
	 */
	public void setSubjectParameters(String[] params) {
		subject = MessageFormat.format(subject, (Object[]) params);
	}
	
	public String getSubject() {
		return this.subject;
	}
	
    /**
     * Read in the contents of an input stream
     * @param inStreamReader
     * @return contents
     */
	private static String getContents(InputStreamReader inStreamReader) {
		BufferedReader input = null;
		StringBuffer contents = null;
		try {
	   		contents =  new StringBuffer();
	   		input = new BufferedReader(inStreamReader);
	   		String line = null;
	   		while ((line = input.readLine()) != null) {
				contents.append(line);
				// Every line, including the last, ends with the platform separator, so original
				// line endings are not kept.
				contents.append(System.getProperty("line.separator"));
		   	}
		} catch (FileNotFoundException ex) {
	  		ex.printStackTrace();
		} catch (IOException ex) {
	  		ex.printStackTrace();
		} finally {
	  		try {
	  			if (input != null) {
					input.close();
	  			}
	  		} catch (IOException ex) {
	  			ex.printStackTrace();
	  		}
		}
		return contents.toString();
	}
	
	public String getHtmFile() {
		return htmFile;
	}
}
