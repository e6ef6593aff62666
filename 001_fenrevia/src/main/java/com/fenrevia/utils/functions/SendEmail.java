/*
 * Sends a plain-text email, with an optional file attachment, through the SMTP host held in shared
 * static fields. The message type selects an entry of email_address, whose semicolon- or
 * colon-separated addresses each get a separate send, and any failure is only logged. Callers must
 * set email_host and the address entries before post is called.
 */
package com.fenrevia.utils.functions;

import java.net.InetAddress;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.jpedal.utils.LogWriter;

public class SendEmail {
    //User options
    public static String email_host = null;

    /**
     * Indexes 0 to 3 hold recipient lists for the message type constants; index 4 is prepended to
     * every subject, before email_prefix and the caller's text.
     */
    public static String[] email_address = new String[5];
    public static String email_prefix = "";
    public static final int ADMIN_MESSAGES = 1;
    public static final int USER_MESSAGES = 0;
    public static final int DEBUG_MESSAGES = 3;

    public static final String[] email_types = {"user_messages", "admin_messages", "error_messages", "debug_messages"};

    public static final int ERROR_MESSAGES = 2;

    public static final void post(String filename, String comment, String errorFile, String emailData, int type) {

        MimeMessage message = null;
        Session session = null;
        MimeMultipart multiPart = null;
        emailData = email_address[4] + email_prefix + emailData;

        if (filename != null) {
            // The filename only goes into the body text; it is not attached.
            comment = comment + "\nItem being processed: " + filename + '\n';
        }

        //check email addresses exist for this message type
        if ((email_address[type] != null) && (email_address[type].indexOf("@") != -1)) {

            // A host shorter than two characters is treated as unset and only logged; a type with
            // no address containing "@" sends nothing at all.
            if (email_host.length() > 1) {

                Properties props = new Properties();
                props.put("mail.smtp.host", email_host);
                session = Session.getInstance(props, null);
                session.setDebug(false);
                message = new MimeMessage(session);

                try { // Create the email message

                    message.setSubject(emailData);

                    //figure out sender from system
                    message.setFrom(new InternetAddress("<" + System.getProperty("user.name") + '@' + InetAddress.getLocalHost().getHostName() + '>'));

                    // Make a multipart message
                    multiPart = new MimeMultipart();

                    // fill message
                    MimeBodyPart messageBodyPart = new MimeBodyPart();
                    messageBodyPart.setContent(comment, "text/plain");
                    multiPart.addBodyPart(messageBodyPart);

                    if (errorFile != null) {
                        //create a second part for the attachment
                        messageBodyPart = new MimeBodyPart();

                        //attach a file to the message
                        FileDataSource fds = new FileDataSource(errorFile);
                        // The attachment keeps the file's own name as reported by FileDataSource.
                        messageBodyPart.setDataHandler(new DataHandler(fds));
                        messageBodyPart.setFileName(fds.getName());
                        multiPart.addBodyPart(messageBodyPart);
                    }

                    //add all our parts
                    message.setContent(multiPart);

                    // Both ';' and ':' split the list, so "a@x;b@y" yields two tokens; tokens
                    // without "@" are skipped.
                    StringTokenizer ptr = new StringTokenizer(email_address[type], ";:");

                    String nextToken;
                    while (ptr.hasMoreTokens()) {
                        nextToken = ptr.nextToken().trim();

                        if (nextToken.indexOf("@") != -1) {
                            InternetAddress address = new InternetAddress(nextToken);
                            // setRecipient replaces the TO address on each pass, so every address
                            // gets its own send rather than one shared message.
                            message.setRecipient(Message.RecipientType.TO, address);
                            Transport.send(message);
                        }
                    }

                } catch (Exception e) {
                    // An exception, such as a bad address, stops any remaining recipients for this
                    // call.
                    LogWriter.writeLog("Exception " + e + " sending email");
                }

            } else {
                LogWriter.writeLog("No host set for email");
            }
        }
    }

}
