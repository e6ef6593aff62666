package com.fenrevia.storypad;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Runs the client as its users do, for tests (under Xvfb): a copy of the shipped config dir, inputs
 * made here, ClientStandard.main, and a thread that answers the modal dialogs (file chooser, http
 * filer, option panes) while commands are clicked in the menu on the event thread.
 */
public class ClientHarness {

    /** the client started by start() */
    public static ClientStandard client;

    /** temp folder: config/ (the copy), input/, output/, processed/, temp/, storypad.log */
    public static File dir;

    /** "title: text" of every dialog answered, in order */
    public static final List dialogs = new ArrayList();

    /** answers for the next dialogs: a path for a file chooser (null cancels, "cancel:" and a path highlights it and cancels), a node name for a tree, else a button */
    private static final LinkedList answers = new LinkedList();

    /** dialogs already answered */
    private static final Map answered = new WeakHashMap();

    /** true once the answering thread runs */
    private static boolean answering = false;

    /** status given to System.exit while exits are trapped (-1 if none) */
    public static volatile int exitStatus = -1;

    /** make dir (deleted at exit) with config/ copied from the module's config, its folders and log pointed into dir */
    public static File makeConfig() throws Exception {
        dir = File.createTempFile("client", "");
        dir.delete();
        final File made = dir;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                delete(made);
            }
        });
        File config = new File(dir, "config");
        copy(new File(System.getProperty("user.dir"), "config"), config);
        File paths = new File(config, "configuration.xml");
        setting(paths, "log_file", new File(dir, "storypad.log").getPath());
        setting(paths, "input_dir", new File(dir, "input").getPath());
        setting(paths, "output_dir", new File(dir, "output").getPath());
        setting(paths, "processed_dir", new File(dir, "processed").getPath());
        new File(dir, "input").mkdirs();
        return config;
    }

    /** set attribute key to value on every element of a config xml file that has it */
    public static void setting(File xml, String key, String value) throws Exception {
        Document doc = new SAXBuilder().build(xml);
        Iterator elements = doc.getDescendants(new ElementFilter());
        while (elements.hasNext()) {
            Element element = (Element) elements.next();
            if (element.getAttribute(key) != null)
                element.setAttribute(key, value);
        }
        OutputStream out = new FileOutputStream(xml);
        new XMLOutputter().output(doc, out);
        out.close();
    }

    /** 2-page PDF: running header, 24pt headline over two columns of body text; page 2 header, text and a blue image */
    public static File makePdf(File file) throws Exception {
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage();
        doc.addPage(page);
        PDPageContentStream out = new PDPageContentStream(doc, page);
        text(out, PDType1Font.HELVETICA, 8, 50, 760, "DAILY PLANET Monday edition");
        text(out, PDType1Font.HELVETICA_BOLD, 24, 50, 700, "Storm Hits The Coast As Rivers Rise");
        String[] left = {"Heavy rain fell across the coast", "through the night and roads", "were closed in three towns", "near the harbour by morning."};
        String[] right = {"Rescue teams worked until dawn", "to move families from homes", "beside the swollen river while", "the wind brought down trees."};
        for (int i = 0; i < left.length; i++) {
            text(out, PDType1Font.TIMES_ROMAN, 10, 50, 670 - 12 * i, left[i]);
            text(out, PDType1Font.TIMES_ROMAN, 10, 320, 670 - 12 * i, right[i]);
        }
        out.close();
        page = new PDPage();
        doc.addPage(page);
        out = new PDPageContentStream(doc, page);
        text(out, PDType1Font.HELVETICA, 8, 50, 760, "DAILY PLANET Monday edition");
        text(out, PDType1Font.TIMES_ROMAN, 10, 50, 700, "The harbour wall after the \u2018worst storm\u2019 passed.");
        BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.blue);
        g.fillRect(0, 0, 120, 80);
        g.dispose();
        out.drawImage(LosslessFactory.createFromImage(doc, image), 100, 400, 120, 80);
        out.close();
        doc.save(file);
        doc.close();
        return file;
    }

    /** text file of stories {headline, byline, body} with the HEADLINE:/BYLINE:/BODY: triggers of Data_dictionary */
    public static File makeText(File file, String[][] stories) throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < stories.length; i++)
            text.append("HEADLINE: ").append(stories[i][0]).append("\nBYLINE: ").append(stories[i][1])
                    .append("\nBODY: ").append(stories[i][2]).append('\n');
        OutputStream out = new FileOutputStream(file);
        out.write(text.toString().getBytes("UTF-8"));
        out.close();
        return file;
    }

    /** start the client as ClientStandard.main does: args config dir, input, group fenrevia, options (without 'o') */
    public static ClientStandard start(String input, String options) throws Exception {
        return start(input, options, new String[0]);
    }

    /** start as start(input, options) does, answering the dialogs shown meanwhile with these answers */
    public static ClientStandard start(String input, String options, String[] replies) throws Exception {
        startAnswering();
        expect(replies);
        DecoderPaths.temp_dir = new File(dir, "temp").getPath(); //keep temp files out of the module dir
        ClientStandard.main(new String[]{new File(dir, "config").getPath(), input, "fenrevia", options});
        Field instance = ClientStandard.class.getDeclaredField("client_applet");
        instance.setAccessible(true);
        client = (ClientStandard) instance.get(null);
        checkAnswered();
        return client;
    }

    /** click the menu item named command on the event thread, answering the dialogs shown with these answers; returns what it threw */
    public static Throwable command(final String command, String[] replies) throws Exception {
        final JMenuItem item = menuItem(command);
        if (item == null)
            throw new AssertionError("no menu item " + command);
        return onEDT(new Runnable() {
            public void run() {
                item.doClick();
            }
        }, replies);
    }

    /** open a file through File > open as a user does: the file chooser answered with the file */
    public static void open(File file) throws Exception {
        Throwable thrown = command("open", new String[]{file.getPath()});
        if (thrown != null)
            throw new AssertionError("open threw " + thrown);
    }

    /** run on the event thread (waits up to 2 minutes) while the dialogs get these answers; returns what it threw */
    public static Throwable onEDT(final Runnable action, String[] replies) throws Exception {
        expect(replies);
        final Throwable[] thrown = new Throwable[1];
        final boolean[] done = new boolean[1];
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 120000;
            while (!done[0] && System.currentTimeMillis() < end)
                done.wait(500);
            if (!done[0])
                throw new AssertionError("command still running after 2 minutes; dialogs " + dialogs);
        }
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        checkAnswered();
        return thrown[0];
    }

    /** the answers for the next dialogs */
    private static void expect(String[] replies) {
        synchronized (answers) {
            answers.clear();
            for (int i = 0; i < replies.length; i++)
                answers.add(replies[i]);
        }
    }

    /** fail if an answer was left (its dialog was not shown) */
    private static void checkAnswered() {
        synchronized (answers) {
            if (!answers.isEmpty())
                throw new AssertionError("no dialog took the answers " + answers + "; dialogs " + dialogs);
        }
    }

    /** click story index of the available list (0) or the changed list (1) as a user does */
    public static void click(final int list, final int index) throws Exception {
        onEDT(new Runnable() {
            public void run() {
                JList stories = (list == 0 ? client.available_stories : client.changed_stories).story_list;
                stories.setSelectedIndex(index);
                stories.dispatchEvent(new MouseEvent(stories, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
            }
        }, new String[0]);
    }

    /** wait up to 30 s until the available list holds count stories; returns the count reached */
    public static int waitForStories(int count) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (client.available_stories.getStorySize() != count && System.currentTimeMillis() < end)
            Thread.sleep(100);
        return client.available_stories.getStorySize();
    }

    /** story names of the available list (0) or the changed list (1) */
    public static List stories(int list) {
        javax.swing.ListModel model = (list == 0 ? client.available_stories : client.changed_stories).story_list.getModel();
        List names = new ArrayList();
        for (int i = 0; i < model.getSize(); i++)
            names.add(model.getElementAt(i));
        return names;
    }

    /** Display panes now shown: "FIELD=text" for a text pane, "FIELD=[image WxH]" for an image pane */
    public static List panes() {
        List panes = new ArrayList();
        Component[] shown = client.text_data.getComponents();
        for (int i = 0; i < shown.length; i++) {
            if (!(shown[i] instanceof JPanel))
                continue;
            JPanel pane = (JPanel) shown[i];
            String name = "", value = "";
            Component[] parts = pane.getComponents();
            for (int j = 0; j < parts.length; j++) {
                if (parts[j] instanceof JLabel)
                    name = ((JLabel) parts[j]).getText();
                else if (parts[j] instanceof JScrollPane) {
                    Component view = ((JScrollPane) parts[j]).getViewport().getView();
                    if (view instanceof JTextComponent)
                        value = ((JTextComponent) view).getText();
                    else if (view instanceof Container) {
                        JLabel image = (JLabel) find((Container) view, JLabel.class);
                        if (image != null && image.getIcon() != null)
                            value = "[image " + image.getIcon().getIconWidth() + "x" + image.getIcon().getIconHeight() + "]";
                    }
                }
            }
            panes.add(name + "=" + value);
        }
        return panes;
    }

    /** menu item of the client's menu bar with this text, or null */
    public static JMenuItem menuItem(String text) {
        JMenuBar bar = (JMenuBar) find(ClientStandard.main_frame.getContentPane(), JMenuBar.class);
        for (int i = 0; bar != null && i < bar.getMenuCount(); i++) {
            JMenu menu = bar.getMenu(i);
            for (int j = 0; j < menu.getItemCount(); j++)
                if (menu.getItem(j) != null && text.equals(menu.getItem(j).getText()))
                    return menu.getItem(j);
        }
        return null;
    }

    /** first component of this class inside container (breadth first), or null */
    public static Component find(Container container, Class type) {
        LinkedList queue = new LinkedList();
        queue.add(container);
        while (!queue.isEmpty()) {
            Component next = (Component) queue.removeFirst();
            if (type.isInstance(next) && next != container)
                return next;
            if (next instanceof JMenu)
                queue.addAll(java.util.Arrays.asList(((JMenu) next).getMenuComponents()));
            else if (next instanceof Container)
                queue.addAll(java.util.Arrays.asList(((Container) next).getComponents()));
        }
        return null;
    }

    /** make System.exit throw (status kept in exitStatus) instead of ending the JVM (Java 17 allows a SecurityManager) */
    public static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(java.security.Permission perm) {
            }

            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit " + status + " trapped");
            }
        });
    }

    /** run ClientHarness.main in a child JVM with the test classpath; returns {exit status, stderr} */
    public static String[] runChild(String[] args) throws Exception {
        List command = new ArrayList();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(ClientHarness.class.getName());
        for (int i = 0; i < args.length; i++)
            command.add(args[i]);
        ProcessBuilder builder = new ProcessBuilder(command);
        File out = File.createTempFile("child", ".out");
        out.deleteOnExit();
        builder.redirectOutput(out);
        Process process = builder.start();
        InputStream err = process.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = err.read(buffer)) != -1)
            text.write(buffer, 0, read);
        if (!process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroy();
            throw new AssertionError("child still running: " + text);
        }
        return new String[]{"" + process.exitValue(), text.toString("UTF-8")};
    }

    /** child JVM entry: answers dialogs (texts echoed to stderr) and runs ClientStandard.main(args) */
    public static void main(String[] args) {
        startAnswering();
        ClientStandard.main(args);
    }

    /** start the daemon thread answering dialogs (once) */
    private static synchronized void startAnswering() {
        if (answering)
            return;
        answering = true;
        Thread thread = new Thread("dialog answers") {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(150);
                        Window[] windows = Window.getWindows();
                        for (int i = 0; i < windows.length; i++) {
                            if (windows[i] instanceof JDialog && windows[i].isShowing() && !answered.containsKey(windows[i])) {
                                answered.put(windows[i], "");
                                final JDialog dialog = (JDialog) windows[i];
                                Thread.sleep(200);
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        answer(dialog);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /** answer one dialog (event thread) with the next answer, else its default button */
    private static void answer(JDialog dialog) {
        String reply;
        synchronized (answers) {
            reply = answers.isEmpty() ? null : (String) answers.removeFirst();
        }
        JFileChooser chooser = (JFileChooser) find(dialog.getContentPane(), JFileChooser.class);
        String text = dialog.getTitle() + ": " + (chooser != null ? "file chooser" : text(dialog.getContentPane()).trim());
        synchronized (dialogs) {
            dialogs.add(text);
        }
        System.err.println("dialog " + text + " -> " + reply);
        if (chooser != null) {
            if (reply == null)
                chooser.cancelSelection();
            else if (reply.startsWith("cancel:")) {
                chooser.setSelectedFile(new File(reply.substring(7)));
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(new File(reply));
                chooser.approveSelection();
            }
            return;
        }
        JTree tree = (JTree) find(dialog.getContentPane(), JTree.class);
        if (tree != null && reply != null) {
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
            for (Enumeration nodes = root.depthFirstEnumeration(); nodes.hasMoreElements(); ) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
                if (reply.equals(node.getUserObject()))
                    tree.setSelectionPath(new TreePath(node.getPath()));
            }
            reply = "Open";
        }
        JOptionPane pane = (JOptionPane) find(dialog.getContentPane(), JOptionPane.class);
        if (reply == null && pane != null && pane.getInitialValue() != null)
            reply = pane.getInitialValue().toString();
        AbstractButton button = button(dialog.getContentPane(), reply == null ? "OK" : reply);
        if (button != null)
            button.doClick();
        else
            dialog.dispose();
    }

    /** button with this text inside container, or null */
    private static AbstractButton button(Container container, String label) {
        Component[] parts = container.getComponents();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] instanceof AbstractButton && label.equals(((AbstractButton) parts[i]).getText()))
                return (AbstractButton) parts[i];
            if (parts[i] instanceof Container) {
                AbstractButton found = button((Container) parts[i], label);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** texts of the labels, text components and tree nodes inside container */
    private static String text(Container container) {
        StringBuffer text = new StringBuffer();
        Component[] parts = container.getComponents();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] instanceof JLabel && ((JLabel) parts[i]).getText() != null)
                text.append(((JLabel) parts[i]).getText()).append(' ');
            else if (parts[i] instanceof JTextComponent)
                text.append(((JTextComponent) parts[i]).getText()).append(' ');
            else if (parts[i] instanceof JTree) {
                Enumeration nodes = ((DefaultMutableTreeNode) ((JTree) parts[i]).getModel().getRoot()).preorderEnumeration();
                while (nodes.hasMoreElements())
                    text.append(nodes.nextElement()).append(' ');
            } else if (parts[i] instanceof Container)
                text.append(text((Container) parts[i]));
        }
        return text.toString();
    }

    private static void text(PDPageContentStream out, PDFont font, float size, float x, float y, String text) throws Exception {
        out.beginText();
        out.setFont(font, size);
        out.newLineAtOffset(x, y);
        out.showText(text);
        out.endText();
    }

    private static void delete(File file) {
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++)
            delete(inside[i]);
        file.delete();
    }

    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            String[] names = from.list();
            for (int i = 0; i < names.length; i++)
                copy(new File(from, names[i]), new File(to, names[i]));
        } else
            java.nio.file.Files.copy(from.toPath(), to.toPath());
    }
}
