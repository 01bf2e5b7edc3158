/*
 * Sends email through JavaMail using SMTP settings read from a properties file. The constructor
 * loads that file into a static Properties object shared by every instance. Each send overload
 * then reads mail.from and mail.smtp.auth from it and builds a session: an authenticated one via
 * getSession and the inner Authenticator, or a plain one from the loaded properties. It then fills
 * a MimeMessage and hands it to Transport.send. Every send catches any Exception and only prints
 * its stack trace, so callers never learn whether a message went out.
 */
package norbelio.messaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.TtConfig;

public class MailMessage 
{
	private static final String CONFIG_DIRECTORY_NAME = "conf-local";
	protected static final String PROPERTIES_FILENAME = "mail.conf";
	/**
	 * Static, so constructing any MailMessage reloads the file and replaces the properties for all
	 * instances. If the file cannot be opened, the field keeps whatever it held before (null on
	 * first use), and every send then fails inside its try block.
	 */
	private static Properties props = null;
	
    static Logger logger = LoggerFactory.getLogger(MailMessage.class);
	
	/**
	 * Load errors are logged and not rethrown, so an instance can exist with no usable
	 * configuration, and the failure only shows up at send time as a printed stack trace.
	 */
	public MailMessage()
	{
		try {
			props = LoadConfig();
		} catch(Exception e) {
			logger.error("Error loading mail message configuration file");
		}
	}
	
	/**
	 * Writes the static props field directly as well as returning it, so the field is already
	 * replaced before the constructor assigns the result. Any IOException from opening or reading
	 * is rethrown as a plain Exception naming the file.
	 */
	private Properties LoadConfig() throws Exception
    {
		String filename = TtConfig.cfgFilename(CONFIG_DIRECTORY_NAME, PROPERTIES_FILENAME);
		try {
		    FileInputStream is = new FileInputStream(filename);
		    if (is == null)
		        throw new Exception("Could not load '"+filename+"'");
		
		    props = new Properties();
		    props.load(is);
		    is.close();
		} catch(IOException e) {
			throw new Exception("Could not load '"+filename+"'");
		}
		return props;
    }
	
	/**
	 * Only called when mail.smtp.auth parses to true, which is why that property can be trimmed
	 * below without a null check. The session gets a fresh Properties holding just submitter,
	 * auth, host and port, so other keys in the loaded file do not reach an authenticated session.
	 */
	private Session getSession(Properties props) throws Exception
	{
		String smtpHost = null;
		String smtpPort = null;
		
		// A missing property shows up as a NullPointerException from trim()
		try {
			smtpHost = props.getProperty("mail.smtp.host").trim();
			smtpPort = props.getProperty("mail.smtp.port").trim();
			// User and password are read here only so that a missing one fails early with the
			// explanatory message; the Authenticator reads them again.
			props.getProperty("mail.smtp.user").trim();
			props.getProperty("mail.smtp.password").trim();
		} catch(NullPointerException npe) {
			String message = "Please check config and ensure that the following are included: mail.smtp.host, mail.smtp.port, mail.smtp.user, mail.smtp.password.\n";
			logger.debug(message + " " + npe.toString());
			throw new Exception(message + " " + npe.toString());
		}
		
		Authenticator authenticator = new Authenticator(props);
		
		String isAuth = props.getProperty("mail.smtp.auth").trim();
		Properties properties = new Properties();
		// The configured SMTP user name is also used as the submitter.
		properties.setProperty("mail.smtp.submitter", authenticator.getPasswordAuthentication().getUserName());
		properties.setProperty("mail.smtp.auth", isAuth);
		properties.setProperty("mail.smtp.host", smtpHost);
		properties.setProperty("mail.smtp.port", smtpPort);
		return Session.getInstance(properties, authenticator);
	}
	
	/**
	 * Holds one credential pair from mail.smtp.user and mail.smtp.password, which JavaMail asks
	 * for when the server needs authentication. It shares its name with javax.mail.Authenticator,
	 * which is why the superclass is written in full.
	 */
	private class Authenticator extends javax.mail.Authenticator
	{
		private PasswordAuthentication authentication;

		public Authenticator(Properties props)
		{
			String username = props.getProperty("mail.smtp.user").trim();
			String password = props.getProperty("mail.smtp.password").trim(); 
			authentication = new PasswordAuthentication(username, password);
		}

		protected PasswordAuthentication getPasswordAuthentication()
		{
			return authentication;
		}
	}
	
	/**
	 * Sends to one address with no attachments, as plain text or HTML depending on the body.
	 */
	public synchronized void send(String to, String subject, String message)
    {
		try {
			String fromName = props.getProperty("mail.from").trim();
			// A missing mail.smtp.auth counts as false. Boolean.parseBoolean accepts only "true"
			// in any letter case, so a value such as "yes" also gives an unauthenticated session
			// built straight from the loaded properties.
			String auth = (props.getProperty("mail.smtp.auth")==null?"false":props.getProperty("mail.smtp.auth").trim());
			boolean isAuth = Boolean.parseBoolean(auth);
			
			Session session = null;
			if(isAuth) {	
				session = getSession(props);
			} else {
				session = Session.getInstance(props);
			}
			
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(fromName));
			
			InternetAddress[] address = {new InternetAddress(to)};
			msg.setRecipients(Message.RecipientType.TO, address);
			msg.setSubject(subject, "UTF-8");
			msg.setSentDate(new Date());
			// Case-sensitive test: a body containing "<html>" or "<HTML>" goes out as text/html,
			// while "<Html>" or no tag at all goes out as plain UTF-8 text.
			if(message.indexOf("<html>") == -1 && message.indexOf("<HTML>") == -1) {
				msg.setText(message, "UTF-8");
			} else {
				msg.setContent(message, "text/html; charset=utf-8");
			}

			Transport.send(msg);
		} catch(Exception mex){
			mex.printStackTrace();
		} 
    }
	
	/**
	 * Builds a multipart with the body first and then one part per attachment path, in vector
	 * order. Paths that do not exist or cannot be read are skipped without any error. A null or
	 * empty vector gives a multipart holding only the body.
	 */
	public synchronized void send(String to, String subject, String message, Vector<String> attachments)
    {
		try {
			String fromName = props.getProperty("mail.from").trim();
			String auth = (props.getProperty("mail.smtp.auth")==null?"false":props.getProperty("mail.smtp.auth").trim());
			boolean isAuth = Boolean.parseBoolean(auth);
			
			Session session = null;
			if(isAuth) {	
				session = getSession(props);
			} else {
				session = Session.getInstance(props);
			}
			MimeMessage msg = new MimeMessage(session);  
			msg.setFrom(new InternetAddress(fromName));
			InternetAddress[] address = {new InternetAddress(to)};
			msg.setRecipients(Message.RecipientType.TO, address);
			msg.setSubject(subject, "UTF-8");
			msg.setSentDate(new Date());
			// Create the message part
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart mbp = new MimeBodyPart();
			if(message.indexOf("<html>") == -1 && message.indexOf("<HTML>") == -1) {
				mbp.setText(message, "UTF-8");
			} else {
				mbp.setContent(message, "text/html; charset=utf-8");
			}
			multipart.addBodyPart(mbp);
			if(attachments != null && attachments.size()>0)
			{
				for(int i=0;i<attachments.size();i++)
				{
					String filename = attachments.elementAt(i);
					File file = new File(filename);
					if(file.exists() && file.canRead())
					{
						MimeBodyPart mbpAttachments = new MimeBodyPart();
						FileDataSource fds = new FileDataSource(file);
						mbpAttachments.setDataHandler(new DataHandler(fds));
						// The attachment is named by the file's own name, not its path, e.g.
						// /tmp/r/report.pdf arrives as report.pdf.
						mbpAttachments.setFileName(fds.getName());
						multipart.addBodyPart(mbpAttachments);
					}
				}
			}
			// Set the multipart object to the message object
			msg.setContent(multipart);
			Transport.send(msg);
		} catch(Exception mex){
			mex.printStackTrace();
		} 
    }
	/**
	 * The to address is a single address. The cc string is handed to JavaMail, which parses it as
	 * a comma-separated list, so it can name several recipients; a null or empty cc adds no CC
	 * header.
	 */
	public synchronized void send(String to, String cc, String subject, String message)
    {
		try {
			String fromName = props.getProperty("mail.from").trim();
			String auth = (props.getProperty("mail.smtp.auth")==null?"false":props.getProperty("mail.smtp.auth").trim());
			boolean isAuth = Boolean.parseBoolean(auth);
			
			Session session = null;
			if(isAuth)
			{	
				session = getSession(props);
			} else {
				session = Session.getInstance(props);
			}
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(fromName));
			InternetAddress[] toAddress = {new InternetAddress(to)};
			msg.setRecipients(Message.RecipientType.TO, toAddress);
			if(cc!=null && !cc.equals(""))
			{
				msg.setRecipients( Message.RecipientType.CC, cc );
			}
			msg.setSubject(subject, "UTF-8");
			msg.setSentDate(new Date());
			if(message.indexOf("<html>") == -1 && message.indexOf("<HTML>") == -1) {
				msg.setText(message, "UTF-8");
			} else {
				msg.setContent(message, "text/html; charset=utf-8");
			}
			Transport.send(msg);
		} catch(Exception mex){
			mex.printStackTrace();
		} 
    }
	
	/**
	 * A non-null from replaces mail.from as sender; only null falls back to the configured
	 * address. The to array is set as given, and cc and bcc are added only when non-null.
	 */
	public synchronized void send(InternetAddress[] to, InternetAddress[] cc, InternetAddress[] bcc, String from, String subject, String message)
	{
		try {
			String fromName = props.getProperty("mail.from").trim();
			String auth = (props.getProperty("mail.smtp.auth")==null?"false":props.getProperty("mail.smtp.auth").trim());
			boolean isAuth = Boolean.parseBoolean(auth);

			Session session = null;
			if(isAuth)
			{	
				session = getSession(props);
			} else {
				session = Session.getInstance(props);
			}
			MimeMessage msg = new MimeMessage(session);
			if(from!=null)	msg.setFrom(new InternetAddress(from));
			else msg.setFrom(new InternetAddress(fromName));
			msg.setRecipients( Message.RecipientType.TO, to );
			if(cc!=null)
			{
				msg.setRecipients( Message.RecipientType.CC, cc );
			}
			if(bcc!=null)
			{
				msg.setRecipients( Message.RecipientType.BCC, bcc);
			}
			msg.setSubject(subject, "UTF-8");
			msg.setSentDate(new Date());
			if(message.indexOf("<html>") == -1 && message.indexOf("<HTML>") == -1) {
				msg.setText(message, "UTF-8");
			} else {
				msg.setContent(message, "text/html; charset=utf-8");
			}
			Transport.send(msg);
		} catch(Exception mex){
			mex.printStackTrace();
		}
	}
	
	/**
	 * Takes all three recipient lists from the template. The body is always set as plain UTF-8
	 * text, with no HTML check.
	 */
	public synchronized void send(EmailTemplate template)
    {
		try {
			String fromName = props.getProperty("mail.from").trim();
			String auth = (props.getProperty("mail.smtp.auth")==null?"false":props.getProperty("mail.smtp.auth").trim());
			boolean isAuth = Boolean.parseBoolean(auth);

			Session session = null;
			if(isAuth)
			{	
				session = getSession(props);
			} else {
				session = Session.getInstance(props);
			}
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(fromName));
			msg.setRecipients( Message.RecipientType.TO, template.getToAddresses() );
			msg.setRecipients( Message.RecipientType.CC, template.getCcAddresses() );
			msg.setRecipients( Message.RecipientType.BCC, template.getBccAddresses() );
			msg.setSubject(template.getSubject(), "UTF-8");
			msg.setSentDate(new Date());
			msg.setText(template.getMessageBody(), "UTF-8");
			Transport.send(msg);
		} catch(Exception mex){
			mex.printStackTrace();
		} 
    }
	/**
	 * Same body and attachment handling as the four-argument attachment overload, plus a BCC. Here
	 * strBcc is wrapped directly in one InternetAddress, so it must be a single address.
	 */
	public synchronized void send(String strTo, String strBcc, String strSubject, String strMessage, Vector<String> vecAttachments)
    {
		try {
			String fromName = props.getProperty("mail.from").trim();
			String auth = (props.getProperty("mail.smtp.auth")==null?"false":props.getProperty("mail.smtp.auth").trim());
			boolean isAuth = Boolean.parseBoolean(auth);
			
			Session session = null;
			if(isAuth)
			{	
				session = getSession(props);
			} else {
				session = Session.getInstance(props);
			}	  
			MimeMessage msg = new MimeMessage(session);  
			msg.setFrom(new InternetAddress(fromName));
			InternetAddress[] address = {new InternetAddress(strTo)};
			msg.setRecipients(Message.RecipientType.TO, address);
			InternetAddress[] addressBCC = {new InternetAddress(strBcc)};
			msg.setRecipients(Message.RecipientType.BCC, addressBCC);
			msg.setSubject(strSubject, "UTF-8");
			msg.setSentDate(new Date());
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart mbp = new MimeBodyPart();
			if(strMessage.indexOf("<html>") == -1 && strMessage.indexOf("<HTML>") == -1) {
				mbp.setText(strMessage, "UTF-8");
			} else {
				mbp.setContent(strMessage, "text/html; charset=utf-8");
			}
			multipart.addBodyPart(mbp);
			if(vecAttachments != null && vecAttachments.size()>0)
			{
				for(int i=0;i<vecAttachments.size();i++)
				{
					String filename = vecAttachments.elementAt(i);
					File file = new File(filename);
					if(file.exists() && file.canRead())
					{
						MimeBodyPart mbpAttachments = new MimeBodyPart();
						FileDataSource fds = new FileDataSource(file);
						mbpAttachments.setDataHandler(new DataHandler(fds));
						mbpAttachments.setFileName(fds.getName());
						multipart.addBodyPart(mbpAttachments);
					}
				}
			}
			msg.setContent(multipart);
			Transport.send(msg);
		} catch(Exception mex){
			mex.printStackTrace();
		} 
    }
	
	/**
	 * strFrom, strTo, strCc and strBcc each take effect only when non-null and non-empty, so any
	 * header can be left out. Each address string is wrapped as one InternetAddress, so it holds a
	 * single address.
	 */
	public synchronized void send(String strFrom, String strTo, String strCc, String strBcc, String strSubject, String strMessage, Vector<String> vecAttachments)
    {
		try {
			String fromName = props.getProperty("mail.from").trim();
			if(strFrom!=null && !strFrom.equals(""))
				fromName = strFrom;
			String auth = (props.getProperty("mail.smtp.auth")==null?"false":props.getProperty("mail.smtp.auth").trim());
			boolean isAuth = Boolean.parseBoolean(auth);
			
			Session session = null;
			if(isAuth)
			{	
				session = getSession(props);
			} else {
				session = Session.getInstance(props);
			}	  
			MimeMessage msg = new MimeMessage(session);  
			msg.setFrom(new InternetAddress(fromName));
			if(strTo !=null && !strTo.equals(""))
			{
				InternetAddress[] address = {new InternetAddress(strTo)};
				msg.setRecipients(Message.RecipientType.TO, address);
			}	
			if(strCc !=null && !strCc.equals(""))
			{
				InternetAddress[] addressCC = {new InternetAddress(strCc)};
				msg.setRecipients(Message.RecipientType.CC, addressCC);
			}	
			if(strBcc !=null && !strBcc.equals(""))
			{	
				InternetAddress[] addressBCC = {new InternetAddress(strBcc)};
				msg.setRecipients(Message.RecipientType.BCC, addressBCC);
			}	
			msg.setSubject(strSubject, "UTF-8");
			msg.setSentDate(new Date());
			MimeMultipart multipart = new MimeMultipart();
			
			// The {emailAttachments} marker splits the body; attachments go right after the first part
			if(strMessage.indexOf("{emailAttachments}")!=-1)
			{
				// For example, "Hi{emailAttachments}Bye" splits into "Hi" and "Bye", giving parts
				// Hi, the attachments, then Bye. "Hi{emailAttachments}" gives only "Hi" followed
				// by the attachments, because split drops trailing empty strings.
				String[] splt = strMessage.split("\\{emailAttachments\\}");
				for(int x=0;x<splt.length;x++)
				{
					MimeBodyPart mbp = new MimeBodyPart();
					// The HTML test looks at the whole message rather than the piece, so every
					// piece gets the same content type even when the tag sits in only one of them.
					if(strMessage.indexOf("<html>") == -1 && strMessage.indexOf("<HTML>") == -1) {
						mbp.setText(splt[x], "UTF-8");
					} else {
						mbp.setContent(splt[x], "text/html; charset=utf-8");
					}
					multipart.addBodyPart(mbp);
					
					// The x==0 test puts attachments after the first piece only. A second marker
					// splits the text again but adds no further copies of the attachments.
					if(vecAttachments != null && vecAttachments.size()>0 && x==0)
					{
						for(int i=0;i<vecAttachments.size();i++)
						{
							String filename = vecAttachments.elementAt(i);
							File file = new File(filename);
							if(file.exists() && file.canRead())
							{
								MimeBodyPart mbpAttachments = new MimeBodyPart();
								FileDataSource fds = new FileDataSource(file);
								mbpAttachments.setDataHandler(new DataHandler(fds));
								mbpAttachments.setFileName(fds.getName());
								multipart.addBodyPart(mbpAttachments);
							}
						}
					}					
				}
			} else {
				// With no marker, the layout matches the other attachment overloads: body first,
				// then each readable file.
				MimeBodyPart mbp = new MimeBodyPart();
				if(strMessage.indexOf("<html>") == -1 && strMessage.indexOf("<HTML>") == -1) {
					mbp.setText(strMessage, "UTF-8");
				} else {
					mbp.setContent(strMessage, "text/html; charset=utf-8");
				}
				multipart.addBodyPart(mbp);	
				if(vecAttachments != null && vecAttachments.size()>0)
				{
					for(int i=0;i<vecAttachments.size();i++)
					{
						String filename = vecAttachments.elementAt(i);
						File file = new File(filename);
						if(file.exists() && file.canRead())
						{
							MimeBodyPart mbpAttachments = new MimeBodyPart();
							FileDataSource fds = new FileDataSource(file);
							mbpAttachments.setDataHandler(new DataHandler(fds));
							mbpAttachments.setFileName(fds.getName());
							multipart.addBodyPart(mbpAttachments);
						}
					}
				}				
			}	
			msg.setContent(multipart);
			Transport.send(msg);
		} catch(Exception mex){
			mex.printStackTrace();
		} 
    }
}
