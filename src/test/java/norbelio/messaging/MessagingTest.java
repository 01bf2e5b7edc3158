/*
 * Sends mail from the messaging classes to a separate Java process that listens on a local port
 * and writes each message it receives to a numbered .eml file in a temporary mailbox folder.
 * Before each test, a writable copy of the configuration home gets a mail.conf that points at that
 * process, and the cache is flushed so the new settings are read. After each test the process is
 * ended, the copy closed and the cache flushed again. Tests then send a message and read the file
 * back, checking envelope lines, headers and bodies.
 */
package norbelio.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnoria.data.XData;
import com.evnoria.misc.AltLang;
import com.evnoria.xpc.XpcSecurity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import norbelio.repository.HomeCopy;
import norbelio.repository.NorbeLio;
import norbelio.testutil.MainRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Mail through the SMTP stand-in (stubs/smtp), configured by conf-local/mail.conf in a copy of
 * the configuration home; templates from email-templates/; HTML bodies from a definition.
 */
public class MessagingTest {

	/**
	 * A new folder for each test, removed afterwards, so message numbering starts again at 1.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HomeCopy home;
	private Process smtp;
	private File mailbox;

	@Before
	public void setUp() throws Exception {
		home = new HomeCopy();
		// Flushing here keeps configuration cached by an earlier test from hiding the copy's
		// files.
		NorbeLio.flushCache();
		mailbox = tmp.newFolder("mailbox");
		// The basedir property, when set, gives the project root; otherwise the current directory
		// is used.
		File stub = new File(System.getProperty("basedir", "."), "stubs/smtp/SmtpStub.java");
		// Errors are merged into standard output, so if startup fails the first line read shows
		// the error in the assertion message.
		smtp = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", stub.getAbsolutePath(), "0", mailbox.getPath())
				.redirectErrorStream(true).start();
		// The read blocks until the process prints its first line, or returns null if it exits
		// first.
		String ready = new BufferedReader(new InputStreamReader(smtp.getInputStream(), "UTF-8")).readLine();
		assertTrue(ready, ready != null && ready.startsWith("listening on 127.0.0.1:"));
		home.write("devel/custom/config/conf-local/mail.conf", "mail.smtp.host=127.0.0.1\nmail.smtp.port="
				+ ready.substring(ready.lastIndexOf(':') + 1) + "\nmail.smtp.user=nobody\nmail.smtp.password=none\n"
				+ "mail.smtp.auth=false\nmail.from=helpdesk@mail.example\n");
	}

	@After
	public void tearDown() throws Exception {
		// Ending the process keeps it and its port from outliving the test.
		smtp.destroy();
		home.close();
		NorbeLio.flushCache();
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, for message n to appear, since delivery
	 * runs in the other process.
	 */
	private String delivered(int n) throws Exception {
		File f = new File(mailbox, n + ".eml");
		for (int i = 0; i < 100 && !f.exists(); i++) {
			Thread.sleep(50);
		}
		assertTrue("no message " + n, f.exists());
		return MainRunner.read(f);
	}

	@Test
	public void mailTesterSendsThroughTheConfiguredServer() throws Exception {
		// Runs in its own JVM, with the home system property pointing at the copy so it reads the
		// mail.conf written above.
		MainRunner r = MainRunner.run(tmp.getRoot(), null, new String[] {"-DNORBELIO_HOME=" + home.dir}, "norbelio.messaging.MailTester");
		assertTrue(r.out + r.err, r.out.contains("Sending.....\nSent!"));
		String mail = delivered(1);
		assertTrue(mail, mail.contains("X-Envelope-From: <helpdesk@mail.example>"));
		assertTrue(mail, mail.contains("X-Envelope-To: <recipient@mail.example>"));
		assertTrue(mail, mail.contains("Subject: TESTCO: to testco"));
		assertTrue(mail, mail.contains("The quick brown fox jumped over the lazy dog."));
	}

	@Test
	public void templateFillsInParametersAndGoesToEveryAddress() throws Exception {
		// The second to element is empty; the expected envelope lists the to, cc and bcc addresses
		// once each and skips it.
		home.write("devel/custom/config/email-templates/welcome.xml", "<email><contentType>text</contentType>"
				+ "<subject>Welcome {0}</subject><body>Hello {0}, your number is {1}.</body><from>x@mail.example</from>"
				+ "<to>ann@mail.example</to><to></to><cc>boss@mail.example</cc><bcc>audit@mail.example</bcc></email>");
		// The cast picks which AltLang constructor receives the null.
		EmailTemplate template = new EmailTemplate("welcome.xml", new AltLang((XpcSecurity) null));
		template.setSubjectParameters(new String[] {"Ann"});
		template.setMessageParameters(new String[] {"Ann", "42"});

		new MailMessage().send(template);
		String mail = delivered(1);
		assertTrue(mail, mail.contains("X-Envelope-To: <ann@mail.example>, <boss@mail.example>, <audit@mail.example>"));
		assertTrue(mail, mail.contains("Subject: Welcome Ann"));
		assertTrue(mail, mail.contains("Hello Ann, your number is 42."));
	}

	@Test
	public void htmlBodyIsSentAsHtml() throws Exception {
		// The null second argument leaves out the copy recipient, so no Cc header is expected.
		new MailMessage().send("ann@mail.example", null, "Report", "<html><body>Done</body></html>");
		String mail = delivered(1);
		assertTrue(mail, mail.contains("Content-Type: text/html; charset=utf-8"));
		assertTrue(mail, !mail.contains("Cc:"));
	}

	@Test
	public void missingMailFromSendsNothing() throws Exception {
		String conf = "devel/custom/config/conf-local/mail.conf";
		home.write(conf, home.read(conf).replace("mail.from=helpdesk@mail.example\n", ""));
		new MailMessage().send("ann@mail.example", "Subject", "Text");
		// Nothing arrives to poll for, so a fixed wait is used before checking that the mailbox is
		// still empty.
		Thread.sleep(300);
		assertEquals(0, mailbox.list().length);
	}

	@Test
	public void bodyBuilderLaysOutSalutationTextAndClosing() throws Exception {
		XData definition = new XData("<email><section mode='body'>"
				+ "<field><type>salutation</type><label>Hi</label><xpath>/*/name</xpath></field>"
				+ "<field><type>text</type><text>Call</text><xpath>/*/number</xpath><bold>true</bold></field>"
				+ "</section></email>");
		// The escaped ampersand in the data stays escaped in the HTML body.
		XData data = new XData("<call><name>Ann &amp; Bob</name><number>C-7</number></call>");
		String body = new MessageBodyBuilder(definition, data, new AltLang((XpcSecurity) null)).getMessageBody();
		assertTrue(body, body.contains("Hi&nbsp;<b>Ann &amp; Bob</b>:"));
		assertTrue(body, body.contains("<b>Call&nbsp;C-7</b>"));
		// A closing containing Regards is placed after the field text.
		assertTrue(body, body.indexOf("Regards") > body.indexOf("C-7"));
	}

	@Test
	public void bodyBuilderWritesALinkWithItsParameters() throws Exception {
		XData definition = new XData("<email><section mode='body'><field><type>link</type><label>Open</label>"
				+ "<link>http://host.example/call</link><parameters><param><name>id</name><xpath>/*/number</xpath></param>"
				+ "<param><name>customer</name><xpath>/*/name</xpath></param></parameters>"
				+ "</field></section></email>");
		XData data = new XData("<call><number>C-7</number><name>Ann &amp; Bob</name></call>");
		String body = new MessageBodyBuilder(definition, data, new AltLang((XpcSecurity) null)).getMessageBody();
		// Parameters are added in order after ? and joined by &, with values form-encoded, so Ann
		// & Bob becomes Ann+%26+Bob.
		assertTrue(body, body.contains("<a href=\"http://host.example/call?id=C-7&customer=Ann+%26+Bob\">Open</a>"));
	}
}
