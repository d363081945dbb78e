/*
 * Modal dialog that lists the .zip archives directly inside a cache directory, shows each one's
 * name and formatted size, and lets the user delete one archive or all of them after a yes/no
 * confirmation. The constructor builds the fixed layout once, then refreshEntries rebuilds the
 * rows and the footer summary from a fresh directory listing each time it runs. Both delete
 * actions go through the injected FileOperations, then call notifyCacheChanged before
 * refreshEntries so the owner learns of the change before the list is redrawn.
 */
package com.rennedex.updater.ui;

import com.rennedex.updater.service.FileOperations;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public final class CacheManagerDialog extends JDialog {

  private final File cacheDirectory;
  private final FileOperations fileOperations;
  /**
   * May be null; notifyCacheChanged checks for null before running it.
   */
  private final Runnable cacheChangedCallback;

  /**
   * Emptied and refilled by refreshEntries with either one row per archive or a single empty-cache
   * label.
   */
  private final JPanel entriesPanel = new JPanel();
  private final JLabel summaryLabel = new JLabel();
  private final JButton clearCacheButton = new JButton("Clear Cache...");
  private final JButton closeButton = new JButton("Close");

  public CacheManagerDialog(
      Frame owner,
      File cacheDirectory,
      FileOperations fileOperations,
      Runnable cacheChangedCallback) {
    super(owner, "Manage Cache", true);
    this.cacheDirectory = cacheDirectory;
    this.fileOperations = fileOperations;
    this.cacheChangedCallback = cacheChangedCallback;

    buildUi();
    // The first listing is added after buildUi has already packed the dialog, so the window's size
    // comes from the preferred size set there, not from the number of rows.
    refreshEntries();
  }

  private void buildUi() {
    setMinimumSize(new Dimension(640, 420));
    setPreferredSize(new Dimension(720, 480));

    JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
    contentPanel.setBorder(new EmptyBorder(14, 14, 14, 14));

    JLabel titleLabel = new JLabel("Cached Pack Archives");
    // Bold, two points larger than the default label font.
    titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 2f));
    contentPanel.add(titleLabel, BorderLayout.NORTH);

    // Vertical stacking; rows cap their own maximum height in buildEntryRow so BoxLayout does not
    // stretch them to fill the scroll pane.
    entriesPanel.setLayout(new BoxLayout(entriesPanel, BoxLayout.Y_AXIS));
    JScrollPane scrollPane = new JScrollPane(entriesPanel);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    contentPanel.add(scrollPane, BorderLayout.CENTER);

    JPanel footerPanel = new JPanel(new BorderLayout(8, 8));
    summaryLabel.setVerticalAlignment(SwingConstants.CENTER);
    footerPanel.add(summaryLabel, BorderLayout.CENTER);

    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    buttonPanel.add(clearCacheButton);
    buttonPanel.add(closeButton);
    footerPanel.add(buttonPanel, BorderLayout.EAST);
    contentPanel.add(footerPanel, BorderLayout.SOUTH);

    clearCacheButton.addActionListener(e -> clearCache());
    closeButton.addActionListener(e -> dispose());

    setContentPane(contentPanel);
    pack();
    setLocationRelativeTo(getOwner());
  }

  private void refreshEntries() {
    // Clearing first keeps rows from being duplicated on each refresh.
    entriesPanel.removeAll();
    File[] zipFiles = listZipFiles();
    if (zipFiles.length == 0) {
      JLabel emptyLabel = new JLabel("The cache is currently empty.");
      emptyLabel.setBorder(new EmptyBorder(12, 4, 12, 4));
      entriesPanel.add(emptyLabel);
    } else {
      for (File zipFile : zipFiles) {
        entriesPanel.add(buildEntryRow(zipFile));
      }
    }

    summaryLabel.setText(buildSummaryText(zipFiles));
    // Children changed after the dialog may already be visible, so layout and painting must be
    // redone by hand.
    entriesPanel.revalidate();
    entriesPanel.repaint();
    // With zero archives there is nothing to clear, so the button is disabled.
    clearCacheButton.setEnabled(zipFiles.length > 0);
  }

  private JPanel buildEntryRow(File zipFile) {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(new Color(220, 220, 220)),
        new EmptyBorder(10, 10, 10, 10)));

    // Column 0 holds the name (row 0) and size (row 1) and takes all extra width; column 1 holds
    // the Delete button spanning both rows.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(0, 0, 4, 8);

    JLabel nameLabel = new JLabel(zipFile.getName());
    nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
    panel.add(nameLabel, gbc);

    gbc.gridy = 1;
    JLabel detailsLabel = new JLabel(fileOperations.formatBytes(zipFile.length()));
    panel.add(detailsLabel, gbc);

    // The same constraints object is reused, so every field that differs for the button is reset
    // here.
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.gridheight = 2;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets = new Insets(0, 8, 0, 0);

    JButton deleteButton = new JButton("Delete");
    // The lambda captures this row's file, so each button deletes only its own archive.
    deleteButton.addActionListener(e -> deleteEntry(zipFile));
    panel.add(deleteButton, gbc);

    // Height is pinned to the preferred height so BoxLayout keeps rows compact, while the
    // unbounded width lets each row fill the panel horizontally.
    panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height));
    return panel;
  }

  private void deleteEntry(File zipFile) {
    int confirmation = JOptionPane.showConfirmDialog(
        this,
        "Delete cached archive?\n\n" + zipFile.getName(),
        "Delete Cache Entry",
        JOptionPane.YES_NO_OPTION,
        JOptionPane.WARNING_MESSAGE);
    // Choosing No or closing the confirmation window both count as cancel.
    if (confirmation != JOptionPane.YES_OPTION) {
      return;
    }

    try {
      fileOperations.deleteRecursively(zipFile, null, null);
      notifyCacheChanged();
      // Runs only on success; on failure the error box is shown and the list stays as it was.
      refreshEntries();
    } catch (IOException ex) {
      JOptionPane.showMessageDialog(
          this,
          "Could not delete cache entry: " + ex.getMessage(),
          "Error",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  private void clearCache() {
    int confirmation = JOptionPane.showConfirmDialog(
        this,
        "Delete all cached archives from:\n" + cacheDirectory.getAbsolutePath(),
        "Clear Cache",
        JOptionPane.YES_NO_OPTION,
        JOptionPane.WARNING_MESSAGE);
    if (confirmation != JOptionPane.YES_OPTION) {
      return;
    }

    // Stop at the first failure; whatever was deleted so far stays deleted.
    for (File zipFile : listZipFiles()) {
      try {
        fileOperations.deleteRecursively(zipFile, null, null);
      } catch (IOException ex) {
        JOptionPane.showMessageDialog(
            this,
            "Could not clear the cache completely: " + ex.getMessage(),
            "Error",
            JOptionPane.ERROR_MESSAGE);
        break;
      }
    }

    // Runs even after a failure, since some archives may already have been removed and the list
    // and owner must reflect that.
    notifyCacheChanged();
    refreshEntries();
  }

  private File[] listZipFiles() {
    // A null or missing directory yields an empty array, which refreshEntries shows as the
    // empty-cache message.
    if (cacheDirectory == null || !cacheDirectory.isDirectory()) {
      return new File[0];
    }

    // Only regular files at the top level match, and the extension check ignores case, so
    // "PACK.ZIP" is listed but a folder named "old.zip" is not.
    File[] zipFiles = cacheDirectory.listFiles(file ->
        file.isFile() && file.getName().toLowerCase().endsWith(".zip"));
    // listFiles returns null when the directory cannot be read; this is treated as an empty cache.
    if (zipFiles == null) {
      return new File[0];
    }

    // Sorted by name ignoring case, e.g. "alpha.zip", "Beta.zip", "gamma.zip".
    Arrays.sort(zipFiles, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
    return zipFiles;
  }

  private String buildSummaryText(File[] zipFiles) {
    // Sizes are summed from the same listing shown in the rows; e.g. archives of 1000 and 2500
    // bytes give "2 cached archive(s)  |  " plus formatBytes(3500).
    long totalBytes = 0;
    for (File zipFile : zipFiles) {
      totalBytes += zipFile.length();
    }
    return zipFiles.length + " cached archive(s)  |  " + fileOperations.formatBytes(totalBytes);
  }

  private void notifyCacheChanged() {
    if (cacheChangedCallback != null) {
      cacheChangedCallback.run();
    }
  }
}
