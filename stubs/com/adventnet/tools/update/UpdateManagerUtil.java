// Stand-in for the Update Manager's helpers: progress on the console or in the install dialog, and the files of the
// PPM being installed (the files under Patch/<version>/<context>/, each context one file group).
package com.adventnet.tools.update;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import com.adventnet.tools.update.installer.ConsoleOut;

public class UpdateManagerUtil
{
    private static JDialog parent;
    private static JProgressBar progressBar;
    private static JLabel statusLabel;

    public static void updateProgress(int percent, String currentStatus, String onGoingProcess)
    {
        ConsoleOut.println("[" + percent + "%] " + onGoingProcess + (currentStatus == null || currentStatus.isEmpty() ? "" : " - " + currentStatus));
    }

    public static void updateInstallUIProgress(int percent, String currentStatus, String onGoingProcess)
    {
        getParent();
        SwingUtilities.invokeLater(() -> {
            progressBar.setValue(percent);
            statusLabel.setText("<html>" + onGoingProcess + "<br>" + currentStatus + "</html>");
        });
    }

    /** The install dialog, made and shown on first use. */
    public static synchronized JDialog getParent()
    {
        if (parent == null)
        {
            parent = new JDialog((java.awt.Frame) null, "Update Manager");
            progressBar = new JProgressBar(0, 100);
            statusLabel = new JLabel(" ");
            parent.getContentPane().add(statusLabel, java.awt.BorderLayout.CENTER);
            parent.getContentPane().add(progressBar, java.awt.BorderLayout.SOUTH);
            parent.setSize(460, 140);
            parent.setVisible(true);
        }
        return parent;
    }

    public static XmlData getXmlData()
    {
        XmlData xmlData = new XmlData();
        Path patchDir = Path.of(System.getProperty("server.home"), "Patch", System.getProperty("patchversion", ""));
        File[] contexts = patchDir.toFile().listFiles(File::isDirectory);
        for (File context : contexts == null ? new File[0] : contexts)
        {
            FileGroup group = new FileGroup();
            try (Stream<Path> files = Files.walk(context.toPath()))
            {
                files.filter(Files::isRegularFile).forEach(f -> group.getFileNameVector().add(context.toPath().relativize(f).toString().replace(File.separatorChar, '/')));
            }
            catch (Exception e)
            {
                ConsoleOut.println("Unable to list " + context + ": " + e.getMessage());
            }
            UpdateData data = new UpdateData();
            data.getContextVector().add(group);
            xmlData.getContextTable().put(context.getName(), data);
        }
        return xmlData;
    }
}
