// Stand-in for the maker's utility library (com.drarenor.utils): sends a mail through JavaMail
// (Jakarta Mail).
package com.drarenor.utils;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class DWMailUtils {

    /** typeOfConnection: plain SMTP. */
    public static final int CONNECTION_PLAIN = 0;
    /** typeOfConnection: SMTP over SSL/TLS from the start. */
    public static final int CONNECTION_SSL = 1;
    /** typeOfConnection: plain SMTP upgraded by STARTTLS. */
    public static final int CONNECTION_STARTTLS = 2;

    private DWMailUtils() {
    }

    /**
     * Sends an HTML mail. The receiver, cc and bcc lists are comma-separated (empty for none); a
     * blank username sends without logging in.
     */
    public static void doSendMail(String sender, String receiverList, String ccList, String bccList, String smtpHost,
                                  int port, String username, String passwd, String mailSubject, String mailContent,
                                  int typeOfConnection) throws MessagingException {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", smtpHost);
        properties.put("mail.smtp.port", String.valueOf(port));
        boolean login = username != null && !username.trim().isEmpty();
        properties.put("mail.smtp.auth", String.valueOf(login));
        if (typeOfConnection == CONNECTION_SSL) {
            properties.put("mail.smtp.ssl.enable", "true");
        } else if (typeOfConnection == CONNECTION_STARTTLS) {
            properties.put("mail.smtp.starttls.enable", "true");
            properties.put("mail.smtp.starttls.required", "true");
        }
        Session session = Session.getInstance(properties, !login ? null : new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, passwd);
            }
        });
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(sender));
        addRecipients(message, Message.RecipientType.TO, receiverList);
        addRecipients(message, Message.RecipientType.CC, ccList);
        addRecipients(message, Message.RecipientType.BCC, bccList);
        message.setSubject(mailSubject, StandardCharsets.UTF_8.name());
        message.setContent(mailContent, "text/html;charset=UTF-8");
        Transport.send(message);
    }

    private static void addRecipients(MimeMessage message, Message.RecipientType type, String list)
            throws MessagingException {
        if (list != null && !list.trim().isEmpty()) {
            message.addRecipients(type, InternetAddress.parse(list));
        }
    }
}
