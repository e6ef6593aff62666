/*
 * Starts an in-process GreenMail SMTP server on loopback port 25 before the client and checks the
 * mail sent while PDFs are opened. Decoding a good PDF must send a "File processed" report. A
 * broken one must send a "File failed decoding" mail to a second recipient, with the file's path
 * in the text and the file attached. The steps must run in this order, because each check reads
 * the received messages by index.
 */
package com.fenrevia.storypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * email reports: GreenMail on loopback port 25, where configuration.xml's mail_host (localhost)
 * points; file reports switched on in the copied pdf.xml
 */
public class ClientEmailTest {

    private static GreenMail mail;

    @BeforeClass
    public static void startClient() throws Exception {
        mail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
        mail.start();
        File config = ClientHarness.makeConfig();
        // Switched on in the copied pdf.xml before the client starts.
        ClientHarness.setting(new File(config, "pdf.xml"), "email_file_reports", "true");
        ClientHarness.start(new File(ClientHarness.dir, "input").getPath(), "wd");
    }

    @AfterClass
    public static void stopMail() {
        // Runs once after all tests, so the server lasts as long as the client.
        mail.stop();
    }

    @Test
    public void fileReportAndDecodingFailureArrive() throws Exception {
        ClientHarness.open(ClientHarness.makePdf(new File(ClientHarness.dir, "input/good.pdf")));
        // Waits up to 15 seconds for the first message.
        assertTrue(mail.waitForIncomingEmail(15000, 1));
        MimeMessage report = mail.getReceivedMessages()[0];
        assertEquals("StoryPad (fenrevia 3.1.0b14) File processed", report.getSubject());
        assertEquals("storypad@localhost", report.getRecipients(Message.RecipientType.TO)[0].toString());

        File broken = new File(ClientHarness.dir, "input/broken.pdf");
        FileOutputStream out = new FileOutputStream(broken);
        // Starts with a PDF header but holds no PDF structure, so decoding fails.
        out.write("%PDF-1.4 this is no pdf".getBytes("UTF-8"));
        out.close();
        ClientHarness.open(broken);

        assertTrue(mail.waitForIncomingEmail(15000, 2));
        MimeMessage failure = mail.getReceivedMessages()[1];
        assertEquals("StoryPad (fenrevia 3.1.0b14) File failed decoding", failure.getSubject());
        assertEquals("admin@localhost", failure.getRecipients(Message.RecipientType.TO)[0].toString());
        // Part 0 is the text naming the file's path; part 1 carries the file as an attachment.
        MimeMultipart parts = (MimeMultipart) failure.getContent();
        assertTrue(String.valueOf(parts.getBodyPart(0).getContent()), String.valueOf(parts.getBodyPart(0).getContent()).indexOf(broken.getPath()) != -1);
        assertEquals("broken.pdf", parts.getBodyPart(1).getFileName());
        // The failed file is moved under processed/failed and adds no stories.
        assertTrue(new File(ClientHarness.dir, "processed/failed/broken.pdf").isFile());
        assertEquals(0, ClientHarness.stories(0).size());
    }
}
