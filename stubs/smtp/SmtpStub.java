/*
 * STAND-IN, not part of the product: a minimal local SMTP server in place of the mail server that
 * norbelio.messaging.MailMessage sends through (conf-local/mail.conf: mail.smtp.host and
 * mail.smtp.port), which cannot be had here.
 *
 * It speaks just enough SMTP for JavaMail without authentication (HELO/EHLO, MAIL FROM, RCPT TO,
 * DATA, RSET, NOOP, QUIT) and delivers nothing: each message is saved as <n>.eml in the mailbox
 * folder, preceded by "X-Envelope-From:" and "X-Envelope-To:" lines with the envelope addresses.
 *
 * Run (JDK 11+ source launcher):  java stubs/smtp/SmtpStub.java [port [mailboxDir]]
 *   port 0 (the default) picks a free one; mailboxDir defaults to ./mailbox. It listens on
 *   127.0.0.1 only and prints "listening on 127.0.0.1:<port>" once it is ready.
 * Point mail.conf at it:  mail.smtp.host=127.0.0.1, mail.smtp.port=<port>, mail.smtp.auth=false
 *   (mail.smtp.user, mail.smtp.password and mail.from must still be present).
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class SmtpStub {
	private static int count = 0;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		File mailbox = new File(args.length > 1 ? args[1] : "mailbox");
		mailbox.mkdirs();
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
		System.out.flush();
		while (true) {
			Socket s = server.accept();
			new Thread(() -> session(s, mailbox)).start();
		}
	}

	private static void session(Socket s, File mailbox) {
		try (Socket socket = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = socket.getOutputStream();
			reply(out, "220 127.0.0.1 SMTP stand-in");
			String from = "";
			List<String> to = new ArrayList<>();
			for (String line; (line = in.readLine()) != null;) {
				String cmd = line.toUpperCase();
				if (cmd.startsWith("EHLO") || cmd.startsWith("HELO")) {
					reply(out, "250 127.0.0.1");
				} else if (cmd.startsWith("MAIL FROM:")) {
					from = line.substring(10).trim();
					to.clear();
					reply(out, "250 OK");
				} else if (cmd.startsWith("RCPT TO:")) {
					to.add(line.substring(8).trim());
					reply(out, "250 OK");
				} else if (cmd.equals("DATA")) {
					reply(out, "354 End data with <CR><LF>.<CR><LF>");
					StringBuilder msg = new StringBuilder("X-Envelope-From: " + from + "\r\nX-Envelope-To: " + String.join(", ", to) + "\r\n");
					for (String d; (d = in.readLine()) != null && !d.equals(".");) {
						msg.append(d.startsWith("..") ? d.substring(1) : d).append("\r\n");
					}
					File f;
					synchronized (SmtpStub.class) {
						f = new File(mailbox, (++count) + ".eml");
					}
					Files.write(f.toPath(), msg.toString().getBytes(StandardCharsets.UTF_8));
					reply(out, "250 OK queued as " + f.getName());
				} else if (cmd.equals("QUIT")) {
					reply(out, "221 Bye");
					return;
				} else if (cmd.equals("RSET") || cmd.equals("NOOP")) {
					reply(out, "250 OK");
				} else {
					reply(out, "502 Command not implemented");
				}
			}
		} catch (Exception e) {
			System.err.println("SMTP stand-in: " + e);
		}
	}

	private static void reply(OutputStream out, String line) throws Exception {
		out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
