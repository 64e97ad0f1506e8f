/*
 * Sends one mail when the action runs. It looks up the named mailbox, resolves the recipient, and
 * builds SMTP session properties from the mailbox host and user. It then sends a UTF-8 message
 * whose sender name, subject and text pass through replace. Problems are logged through the script
 * rather than thrown.
 */
package quabedex.base;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * sendmail(mailbox, recipient, "sender name", "subject", "text"): sends a plain text mail over
 * the SMTP server of the mailbox ("host" or "host:port"), from the mailbox's address, to the
 * address held by the recipient variable (or written). Sender name, subject and text get the
 * script's text replacements.
 */
final class SendMailAction extends ScriptAction {
	private final String mailbox;
	private final String recipient;
	private final String sender;
	private final String subject;
	private final String text;

	SendMailAction(String mailbox, String recipient, String sender, String subject, String text) {
		this.mailbox = mailbox;
		this.recipient = recipient;
		this.sender = sender;
		this.subject = subject;
		this.text = text;
	}

	@Override
	void execute(SurveyScript script) {
		Mailbox box = script.getMailbox(mailbox);
		// An unknown mailbox ends the action before any session is built.
		if (box == null) {
			script.logError("sendmail: unknown mailbox " + mailbox);
			return;
		}
		Variable2 to = script.getVariable(recipient);
		// A recipient naming a known variable sends to that variable's text; otherwise the
		// recipient string itself is taken as the address.
		String address = to != null ? to.getText() : recipient;
		Properties props = new Properties();
		String host = box.getHost();
		// lastIndexOf splits "mail.host:587" into host "mail.host" and port "587"; a host without
		// a colon uses port 25.
		int colon = host.lastIndexOf(':');
		props.put("mail.smtp.host", colon > 0 ? host.substring(0, colon) : host);
		props.put("mail.smtp.port", colon > 0 ? host.substring(colon + 1) : "25");
		// Authentication is requested only when the mailbox has a user name; the authenticator
		// then supplies that user and the mailbox password.
		props.put("mail.smtp.auth", String.valueOf(!box.getUser().isEmpty()));
		props.put("mail.smtp.starttls.enable", "true");
		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(box.getUser(), box.getPassword());
			}
		});
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(box.getAddress(), replace(sender, script), "UTF-8"));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(address));
			message.setSubject(replace(subject, script), "UTF-8");
			message.setText(replace(text, script), "UTF-8");
			Transport.send(message);
		} catch (MessagingException | java.io.UnsupportedEncodingException e) {
			script.logError("sendmail to " + address + ": " + e.getMessage());
		}
	}
}
