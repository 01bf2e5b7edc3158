/*
 * Sends one fixed plain-text test message to a single address, using the configured SMTP settings.
 */
package norbelio.messaging;

public class MailTester {
	
	public static void main(String[] args)
	{
		try{
			MailMessage mm = new MailMessage();
			System.out.println("Sending.....");
			mm.send("recipient@mail.example", "TESTCO: to testco ", "The quick brown fox jumped over the lazy dog.");
			System.out.println("Sent!");
		}catch(Exception e){
			System.out.println(e);
		}
	}

}
